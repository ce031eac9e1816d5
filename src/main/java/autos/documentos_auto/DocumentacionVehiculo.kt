/*
 * Shows the documents of one vehicle, read from a Firestore index document under the signed-in
 * driver, and lets the user attach a camera photo, gallery image or PDF to a chosen document, view
 * it or delete it. onCreate reads the Auto from the intent and starts a snapshot listener that
 * rebuilds the list and adapter on every change. Tapping a row stores it in documentoSeleccionado
 * and opens a menu dialog whose options launch activities with request codes. onActivityResult
 * matches those codes and uploads the returned file through FuncionesDocumentosAuto. onDestroy
 * removes the listener.
 */
package autos.documentos_auto

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.gson.Gson
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import java.util.ArrayList

import modelo.Auto
import modelo.DocumentosAuto

import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass

import ver_documento.VerDocumento

class DocumentacionVehiculo : AppCompatActivity() {

    /**
     * Rebuilt from scratch on each snapshot; the row click handler indexes into it, so its order
     * must match the adapter built from it.
     */
    lateinit var arrDocumentos: ArrayList<DocumentosAuto>
    /**
     * Kept so onDestroy can stop listening; stays null when no user was signed in.
     */
    var listenerRegistration: ListenerRegistration? = null
    /**
     * Row last tapped; onActivityResult uploads to this document and does nothing while it is
     * still null.
     */
    var documentoSeleccionado: DocumentosAuto? = null
    /**
     * Replaced by a new adapter on every snapshot; the upload and delete helpers read this field
     * when they are called, so they get the latest one.
     */
    lateinit var adapter: AdapterDocumentacionAuto
    /**
     * For the camera it is set before capture, because the camera result carries no data; for
     * gallery and PDF it is replaced by the returned Uri.
     */
    private var fileUri: Uri? = null
    /**
     * Its documentId selects which index entries belong on screen and it is passed to every upload
     * and delete.
     */
    lateinit var auto: Auto


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_documentos_auto)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT

        var recyclerDocumentacion = findViewById<RecyclerView>(R.id.recyclerDocumentacion)
        recyclerDocumentacion.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
        // Callers must put a serializable Auto under the "auto" extra, or this cast throws.
        auto = intent.getSerializableExtra("auto") as Auto
        obtenerListadoIndice(recyclerDocumentacion, auto.documentId)

        findViewById<View>(R.id.imbBack).setOnClickListener {
            finish()
        }
    }


    /**
     * Listens to the document "DocumentacionVehicular" in the user's "Indices" subcollection.
     * Every field except auto_predeterminado becomes a DocumentosAuto whose documentId is the
     * field key, and only entries whose id_auto matches are kept. For example, fields a1 {id_auto
     * "X"} and a2 {id_auto "Y"} with id_auto "X" give the list [a1].
     */
    private fun obtenerListadoIndice(recyclerView: RecyclerView, id_auto: String) {
        val mAuth: FirebaseAuth = FirebaseAuth.getInstance()

        val user = mAuth.currentUser
        // With no signed-in user nothing is loaded and the list stays empty.
        if (user != null) {
            var db = FirebaseFirestore.getInstance()
            var ref: CollectionReference = db.collection(CommonClass().CONDUCTORES)
            var refDoc = ref.document(user.uid).collection("Indices")
            listenerRegistration = refDoc.document("DocumentacionVehicular").addSnapshotListener(object : com.google.firebase.firestore.EventListener<DocumentSnapshot> {
                override fun onEvent(snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
                    // On a listen error the list already on screen is left unchanged.
                    if (e != null) {
                        Log.e("error", "Listen failed!", e);
                        return
                    }
                    Log.e("Consulta", "DocumentacionVehicular");
                    if (snapshot != null) {
                        arrDocumentos = ArrayList()
                        // A missing index document has no data and shows an empty list.
                        var map = snapshot.data ?: emptyMap()
                        for (index in map) {
                            // Every other field value must bind to DocumentosAuto.
                            if (index.key != "auto_predeterminado") {
                                val gson = Gson()
                                // The Firestore map is turned into a JSON tree and then bound by
                                // Gson, so field names must match the DocumentosAuto properties.
                                val jsonElement = gson.toJsonTree(index.value)
                                val documentosAuto = gson.fromJson<DocumentosAuto>(
                                    jsonElement,
                                    DocumentosAuto::class.java
                                )
                                Log.e("Hola", "" + documentosAuto.orden)
                                documentosAuto.documentId = index.key
                                if (id_auto == documentosAuto.id_auto) {
                                    arrDocumentos.add(documentosAuto)
                                }
                            }
                        }
                        // Rows exist only after this runs, so the menu and the upload paths can
                        // only be reached once a snapshot has arrived.
                        adapter = AdapterDocumentacionAuto(arrDocumentos, applicationContext)
                        recyclerView.adapter = adapter

                        adapter.setOnClickListenera(View.OnClickListener {
                            // The tapped view's adapter position is the same index into
                            // arrDocumentos, because the adapter was built from this list.
                            documentoSeleccionado = arrDocumentos.get(recyclerView.getChildAdapterPosition(it))
                            documentoSeleccionado?.let { it1 ->
                                mostrarMenu(this@DocumentacionVehiculo,it1)
                            }
                        })
                    }
                }
            })

        }
    }


    /**
     * Builds the per-document menu as a plain dialog with no title. Each option closes it and
     * starts one flow: pick an image, take a photo, pick a PDF, view, or delete.
     */
    fun mostrarMenu(activity: Activity?, documento: DocumentosAuto) {
        if (activity == null) return
        val dialog = Dialog(activity, android.R.style.Theme_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setContentView(R.layout.layout_menu_docs)
        val lblGaleria = dialog.findViewById<TextView>(R.id.lblGaleria)
        val lblFoto = dialog.findViewById<TextView>(R.id.lblFoto)
        val lblDrive = dialog.findViewById<TextView>(R.id.lblDrive)
        val lblVerDocu = dialog.findViewById<TextView>(R.id.lblVerDocu)
        val lblCancelar = dialog.findViewById<TextView>(R.id.lblCancelar)
        val lblEliminar = dialog.findViewById<TextView>(R.id.lblEliminar)
        val divider = dialog.findViewById<View>(R.id.divider)
        val divider2 = dialog.findViewById<View>(R.id.divider2)

        // Without an uploaded document there is nothing to view or delete
        if (documento.urlDocumento.length < 10) {
            lblVerDocu.visibility = View.GONE
            divider.visibility = View.GONE
            lblEliminar.visibility = View.GONE
            divider2.visibility = View.GONE
        }
        lblEliminar.setOnClickListener{
            dialog.dismiss()
            Log.e("getDocumentId",documento.documentId+"")
            // Deletion goes to DialogEliminarDocumento, which receives the adapter and the vehicle
            // along with the document.
            DialogEliminarDocumento().mostrarEliminar(this@DocumentacionVehiculo,auto,documento,adapter)
        }
        lblGaleria.setOnClickListener(View.OnClickListener {
            val intentfoto = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            // Request code 2 comes back with the picked image's Uri in the result data.
            startActivityForResult(intentfoto, 2)
            dialog.dismiss()
        })
        lblFoto.setOnClickListener(View.OnClickListener {
            // The camera opens only after the permission check passes; the menu closes right away
            // either way.
            askCameraPermission()
            dialog.dismiss()
        })

        lblDrive.setOnClickListener(View.OnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "application/pdf"
            // Request code 7 limits the chooser to PDF files.
            startActivityForResult(intent, 7)
            dialog.dismiss()
        })
        lblCancelar.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
        })
        lblVerDocu.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
            // VerDocumento receives the document and the type "auto".
            startActivity(Intent(applicationContext, VerDocumento::class.java).putExtra("documento", documento).putExtra("tipo","auto"))
        })
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // Full width with a transparent window background, so only the layout's own background
        // shows.
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        dialog.show()
    }

    // Request codes: 1 camera, 2 gallery, 7 PDF picker
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The camera result carries no Uri, so the upload uses the fileUri set in launchCamera;
        // the other two codes take theirs from the result data.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            Log.e("foto_vam", "vamos");
            documentoSeleccionado?.let {
                FuncionesDocumentosAuto().subirDocumento(fileUri, this, auto, it, adapter, ".jpg")
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            fileUri = data?.data
            Log.e("foto", "vamos");
            documentoSeleccionado?.let {it1->
                FuncionesDocumentosAuto().subirDocumento(fileUri, this@DocumentacionVehiculo, auto, it1, adapter, ".jpg")
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 7) {
            fileUri = data?.data
            documentoSeleccionado?.let {
                FuncionesDocumentosAuto().subirDocumento(fileUri, this@DocumentacionVehiculo,auto,it, adapter, ".pdf")
            }
        } else {
            // Cancelled results and unknown codes upload nothing.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    override fun onDestroy() {
        // Stops snapshot callbacks from rebuilding the adapter once the activity is gone.
        listenerRegistration?.remove()
        super.onDestroy()
    }

    private fun launchCamera() {
        // An empty MediaStore image entry is created first so the camera app writes the photo
        // there.
        val values = ContentValues(1)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg")

        fileUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // With no app able to capture, nothing is launched.
        if (intent.resolveActivity(packageManager) != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
            // The grants let the camera app write to the MediaStore Uri.
            intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            startActivityForResult(intent, 1)
        }
    }

    fun askCameraPermission() {
        // Dexter asks for both permissions together; launchCamera runs only when every one is
        // granted, otherwise a toast explains why no photo was taken.
        Dexter.withActivity(this)
            .withPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(multiplePermissionsReport: MultiplePermissionsReport) {
                    if (multiplePermissionsReport.areAllPermissionsGranted()) {
                        launchCamera()
                    } else {
                        Toast.makeText(
                            applicationContext,
                            "All permissions need to be granted to take photo",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>?,
                    token: PermissionToken?
                ) {
                    // OK resumes the system request and Cancel drops it; dismissing the dialog by
                    // other means also cancels it.
                    AlertDialog.Builder(this@DocumentacionVehiculo)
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
                        .setOnDismissListener { token?.cancelPermissionRequest() }
                        .show()
                }
            }).check()
    }
}
