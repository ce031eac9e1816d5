/*
 * Shows the signed-in driver's profile: name, average rating, photo and two swipeable pages kept
 * in step with a radio-button tab bar. onCreate links the pager and the tab group both ways, then
 * asks ConsultaFireBase for the driver by Firebase user id and fills the views from the callback.
 * Tapping the photo opens a menu that leads to the gallery picker (request code 2) or, once Dexter
 * grants camera and storage, to the camera (request code 1). onActivityResult passes the resulting
 * Uri to procesarImagen; fileUri is shared state that launchCamera sets before the capture and the
 * camera branch reads back.
 */
package perfil

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import co.ceryle.radiorealbutton.RadioRealButton
import co.ceryle.radiorealbutton.RadioRealButtonGroup

import com.google.firebase.auth.FirebaseAuth
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import consulta.ConsultaFireBase

import dmax.dialog.SpotsDialog

import java.text.DecimalFormat

import com.squareup.picasso.Picasso

import modelo.Driver

import mx.honeymustard.appzounydriver.R

import utilerias.MyCallback

class Perfil : AppCompatActivity() {


    /**
     * Holds the image Uri across the launch of a capture or pick and the handling of its result;
     * the camera branch depends on it because it reads nothing from the returned Intent.
     */
    var fileUri: Uri? = null
    /**
     * Assigned in onCreate before any listener that uses it can run.
     */
    lateinit var imgFotoPerfil: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_perfil)

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT)

        val lblCalificacion: TextView = findViewById(R.id.lblCalificacion)
        val lblNombre: TextView = findViewById(R.id.lblNombre)
        imgFotoPerfil = findViewById(R.id.imgFotoPerfil)
        val tabButtonGroup: RadioRealButtonGroup = findViewById(R.id.radioRealButtonGroup)

        // Starts the tab bar on the first tab, matching the pager's first page.
        tabButtonGroup.setPosition(0)

        val pager = findViewById<ViewPager>(R.id.pager)
        pager.adapter = PagerAdapter(supportFragmentManager)
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                Log.e("viewPager", "" + position)
            }

            // Pager to tabs: swiping moves the tab highlight; the tab listener below handles the
            // opposite direction.
            override fun onPageSelected(position: Int) {
                tabButtonGroup.setPosition(position)
            }
        })

        findViewById<ImageView>(R.id.imbBack).setOnClickListener { this.finish() }

        tabButtonGroup.setOnPositionChangedListener(object :
            RadioRealButtonGroup.OnPositionChangedListener {

            override fun onPositionChanged(
                button: RadioRealButton?,
                i: Int,
                i2: Int
            ) {

                // Tabs to pager: only indexes 0 and 1 are handled, matching the two pages
                // PagerAdapter provides; any other index is ignored.
                when (i) {
                    0 -> {
                        Log.e("selectid0", "" + i)
                        pager.setCurrentItem(i)
                    }

                    1 -> {
                        Log.e("selectid2", "" + i)
                        pager.setCurrentItem(i)
                    }
                }
            }
        })

        imgFotoPerfil.setOnClickListener {
            mostrarMenuImagenPerfil()
        }

        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        // Profile data is loaded only when a Firebase user is signed in; otherwise the labels keep
        // their layout values.
        if (user != null) {

            val consultaDriver = ConsultaFireBase()

            consultaDriver.obtenerDriver(object : MyCallback {

                override fun onCallback(value: Driver?): Driver? {
                    // A null driver leaves every view unchanged; the callback returns null in
                    // every case.
                    if (value != null) {


                        val foto_perfil = value.foto_perfil

                        // Picasso fetches the photo into the image view without blocking; when
                        // there is no URL the layout's image stays.
                        if (foto_perfil != null) {
                            Log.e("foto", foto_perfil)
                            Picasso.get().load(foto_perfil).into(imgFotoPerfil)
                        }

                        lblNombre.text = value.nombre + " " + value.apellidoPaterno

                        // The edit dialog gets the current name parts plus the label itself.
                        lblNombre.setOnClickListener {
                            val funcionesPerfil = FuncionesPerfil()
                            funcionesPerfil.mostrarDialogEditName(
                                this@Perfil, value.nombre,
                                value.apellidoPaterno, lblNombre
                            )
                        }

                        val df = DecimalFormat("#.##")
                        // Average equals total rating divided by rated trips, as a float: 23 over
                        // 5 gives 4.6, and 14 over 3 gives 4.666…, shown as "4.67" by the #.##
                        // pattern; the zero check stops 0 trips from producing NaN or Infinity.
                        if (value.viajes_calificados != 0) {
                            val ratingPromedio = (value.rating.toFloat() / value.viajes_calificados)
                            Log.e("rating2", "" + ratingPromedio)
                            lblCalificacion.text = df.format(ratingPromedio)

                        } else {
                            // With no rated trips, the label shows 0.0.
                            lblCalificacion.text = "0.0"
                        }


                    }
                    return null
                }
            }, user.uid)
        }
    }

    /**
     * Opens a full-width dialog with a transparent background and three choices; each choice
     * dismisses the dialog before it acts.
     */
    fun mostrarMenuImagenPerfil()
    {
        val dialog = Dialog(this, android.R.style.Theme_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_menu_foto_perfil)
        val lblGaleria = dialog.findViewById<TextView>(R.id.lblGaleria)
        val lblFoto = dialog.findViewById<TextView>(R.id.lblFoto)
        val lblCancelar = dialog.findViewById<TextView>(R.id.lblCancelar)

        lblCancelar.setOnClickListener { dialog.dismiss()}

        lblFoto.setOnClickListener {
            dialog.dismiss()
            askCameraPermission()
        }

        lblGaleria.setOnClickListener {
            dialog.dismiss()
            val action = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            // Request code 2 sends the result to the gallery branch of onActivityResult.
            startActivityForResult(action, 2)
        }

        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }
    /**
     * Only an OK result with request code 1 or 2 is processed; a cancelled pick or capture, or any
     * other code, goes to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1: camera, 2: gallery
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            Log.e("foto", "Desde Camara")
            // The camera writes to the Uri given as EXTRA_OUTPUT, so the image is read from
            // fileUri as launchCamera left it.
            procesarImagen(fileUri)
        } else if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            Log.e("foto", "DESDE GALERIA")
            // The picked Uri replaces fileUri; if the Intent or its data is null, procesarImagen
            // does nothing.
            fileUri = data?.getData()
            procesarImagen(fileUri)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
    fun procesarImagen(fileUri:Uri?)
    {
        // A null Uri returns at once, with no dialog shown.
        if(fileUri!=null)
        {
            val progressDialog = dmax.dialog.SpotsDialog(this)
            progressDialog.show()
            progressDialog.setMessage("Espere un momento...")
            val rotateImg = RotateImage()
            // rotar yields the Uri to display and upload, or null, which dismisses the progress
            // dialog and shows an error toast.
            val imgPerfil = rotateImg.rotar(fileUri,this)

            if (imgPerfil != null){
                // The new photo shows locally right away; the progress dialog goes to upload with
                // it, and this method dismisses it only on the null branch.
                imgFotoPerfil.setImageURI(imgPerfil)
                val funcionesPerfil = FuncionesPerfil()
                funcionesPerfil.upload(imgPerfil,progressDialog)
            }else{
                progressDialog.dismiss()
                Toast.makeText(applicationContext,"Error , Dispositivo no soporta librería",Toast.LENGTH_SHORT).show()
            }
        }
    }
    /**
     * Requests CAMERA and WRITE_EXTERNAL_STORAGE together; launchCamera runs only when both are
     * granted, and a partial grant just shows a toast.
     */
    fun askCameraPermission() {
        val contexto : Context  = this.applicationContext
        Dexter.withActivity(this)
            .withPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ).withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    if (report.areAllPermissionsGranted()) {
                        launchCamera()
                    } else {
                        Toast.makeText(
                            contexto,
                            "All permissions need to be granted to take photo",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                // Explains why the permissions are needed: OK continues the pending request, while
                // Cancel or closing the dialog cancels it through the token.
                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>?,
                    token: PermissionToken?
                ) {
                    AlertDialog.Builder(this@Perfil)
                        .setTitle("Permissions Error!")
                        .setMessage("Please allow permissions to take photo with camera")
                        .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                            dialog.dismiss()
                            token?.cancelPermissionRequest()
                        }
                        .setPositiveButton(android.R.string.ok) { dialog, _ ->
                            dialog.dismiss()
                            token?.continuePermissionRequest()
                        }
                        .setOnDismissListener {
                            token?.cancelPermissionRequest()
                        }
                        .show()
                }
            }).check()
    }


        /**
         * Inserts a MediaStore entry typed as a JPEG to obtain a Uri, stores it in fileUri, and
         * passes it as the capture output with read and write grants so the camera app can write
         * the photo there.
         */
        private fun launchCamera() {

            val values = ContentValues(1)
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg")
            fileUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

            val intent =
                Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The camera starts only if some activity can handle the capture Intent; otherwise
            // fileUri is still set, but nothing is launched.
            if (intent.resolveActivity(packageManager) != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, 1)
            }
        }
}
