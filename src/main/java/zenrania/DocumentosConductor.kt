/*
 * Lists the signed-in driver's documents from a Firestore index document and lets the user attach
 * a camera photo, gallery image or PDF to a tapped entry, view its file or delete it. onCreate
 * sets up the list and, when a user is signed in, registers a snapshot listener that rebuilds the
 * rows on every change. Tapping a row stores that entry in documento and opens a menu dialog. Each
 * menu choice starts a picker or the camera, and the result returns in onActivityResult, which
 * uploads the file through FuncionesDocumentoConductor. documento and fileUri carry state from the
 * tap to the result, survive recreation through the saved-instance Bundle, and the listener is
 * detached in onDestroy.
 */
package zenrania

import android.Manifest
import android.annotation.SuppressLint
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
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.gson.Gson
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import modelo.DocumentacionConductor

import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass

import ver_documento.VerDocumento

class DocumentosConductor : AppCompatActivity() {

    /**
     * Entry the user last tapped. onActivityResult reads it to know which document a returned file
     * belongs to, so it must be set before any picker or the camera starts.
     */
    var documento: DocumentacionConductor? = null

    /**
     * Kept so onDestroy can detach the Firestore listener; otherwise snapshots would keep arriving
     * after the activity is gone.
     */
    var listenerRegistration: ListenerRegistration? = null
    /**
     * Assigned only when a snapshot with data arrives. The row click handler indexes into it by
     * adapter position, which matches because each adapter is built from the list assigned at the
     * same moment.
     */
    lateinit var arrDocumentos: ArrayList<DocumentacionConductor>

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zenrania)
        // Kept across a recreation while the camera or a picker is open (onSaveInstanceState).
        documento = savedInstanceState?.getSerializable("documento") as DocumentacionConductor?
        fileUri = savedInstanceState?.getParcelable("fileUri")
        // Keeps the screen in portrait, letting the user's rotation setting choose between normal
        // and reverse portrait.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT

        findViewById<ImageView>(R.id.imbBack).setOnClickListener { finish() }


        var recyclerView = findViewById<RecyclerView>(R.id.recyclerDocumentacion)
        recyclerView.layoutManager =
            LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)
        val mAuth = FirebaseAuth.getInstance()
        val currentUser = mAuth.currentUser
        // With no signed-in user no listener is registered, the list stays empty and onDestroy has
        // nothing to remove.
        if (currentUser != null) {
            obtenerListadoIndice(recyclerView, currentUser)
        }
    }

    /**
     * Listens to CONDUCTORES/{uid}/Indices/DocumentacionPersonal. Firestore calls the listener
     * once with the current state and again on each change until listenerRegistration is removed.
     */
    private fun obtenerListadoIndice(
        recyclerView: RecyclerView,
        user: FirebaseUser
    ) {
        listenerRegistration = FirebaseFirestore.getInstance()
            .collection(CommonClass().CONDUCTORES)
            .document(user.uid)
            .collection("Indices")
            .document("DocumentacionPersonal")
            .addSnapshotListener(EventListener<DocumentSnapshot> { snapshot, e ->
                if (e != null) {
                    // Errors are only logged; rows already shown stay on screen.
                    Log.e("error", "Listen failed!", e)
                    return@EventListener
                }
                if (snapshot != null) {
                    // Each snapshot rebuilds the list and a new adapter from scratch, so the
                    // screen always mirrors the latest Firestore state.
                    // A snapshot with no data, such as a missing index document, leaves the
                    // current list and adapter in place.
                    if (snapshot.data != null) {
                        arrDocumentos = ArrayList<DocumentacionConductor>()
                        // Firestore returns each field value as a plain map; the Gson tree
                        // round-trip maps its keys onto DocumentacionConductor properties. For
                        // example, a field named A holding a map becomes one entry with DocumentId
                        // A.
                        for ((key, value) in snapshot.data!!) {
                            val json =
                                Gson().toJsonTree(value)
                            val documentacionConductor =
                                Gson().fromJson(
                                    json,
                                    DocumentacionConductor::class.java
                                )
                            // Each field of the index document is one entry; the field name
                            // becomes its DocumentId.
                            documentacionConductor.DocumentId = key
                            arrDocumentos.add(documentacionConductor)
                        }
                        var adapter = AdapterDocumentos(arrDocumentos, applicationContext)
                        recyclerView.adapter = adapter

                        // The view passed in is treated as a row of this RecyclerView, and its
                        // adapter position selects the entry. The entry is stored in documento
                        // before the menu opens, so later results know which document to upload
                        // to.
                        adapter.setOnClickListenera(View.OnClickListener { v ->
                            documento = arrDocumentos[recyclerView.getChildAdapterPosition(v)]
                            documento?.let { mostrarMenu(it) }
                        })
                    }
                }
            })
    }

    /**
     * A picker or the camera can cause this activity to be recreated; saving both values lets the
     * later result still find the target document and the camera's output Uri.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("documento", documento)
        outState.putParcelable("fileUri", fileUri)
    }

    /**
     * Detaches the snapshot listener before the activity is torn down.
     */
    override fun onDestroy() {
        if (listenerRegistration != null) {
            listenerRegistration!!.remove()
        }
        super.onDestroy()
    }

    /**
     * Builds a new full-width menu dialog for the given entry on each call.
     */
    internal fun mostrarMenu(documento: DocumentacionConductor){
        val dialogMenuDocumentos = Dialog(this, android.R.style.Theme_Dialog)
        dialogMenuDocumentos.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogMenuDocumentos.setContentView(R.layout.layout_menu_docs)

        val lblGaleria = dialogMenuDocumentos.findViewById<TextView>(R.id.lblGaleria)
        val lblFoto = dialogMenuDocumentos.findViewById<TextView>(R.id.lblFoto)
        val lblDrive = dialogMenuDocumentos.findViewById<TextView>(R.id.lblDrive)
        val lblVerDocumento = dialogMenuDocumentos.findViewById<TextView>(R.id.lblVerDocu)
        val lblCancelar = dialogMenuDocumentos.findViewById<TextView>(R.id.lblCancelar)
        val lblEliminar = dialogMenuDocumentos.findViewById<TextView>(R.id.lblEliminar)
        val divider = dialogMenuDocumentos.findViewById<View>(R.id.divider)
        val divider2 = dialogMenuDocumentos.findViewById<View>(R.id.divider2)

        // A URL that is null or shorter than 10 characters counts as no file attached, so the view
        // and delete options and both dividers are hidden and only the upload choices remain.
        if(documento.urlDocumento==null || documento.urlDocumento.toString().length < 10){
            lblVerDocumento.visibility = View.GONE
            divider.visibility = View.GONE
            divider2.visibility = View.GONE
            lblEliminar.visibility = View.GONE
        }

        lblEliminar.setOnClickListener {
            dialogMenuDocumentos.dismiss()
            // The dialog is dismissed first, then deletion is handed to
            // FuncionesDocumentoConductor with this entry.
            FuncionesDocumentoConductor().mostrarEliminar(this, documento)
        }

        lblGaleria.setOnClickListener {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            // The chosen image comes back in onActivityResult with request code 2 and is uploaded
            // there.
            startActivityForResult(intent, 2)
            dialogMenuDocumentos.dismiss()
        }

        lblFoto.setOnClickListener {
            // The camera does not open here: permissions are checked first, and launchCamera runs
            // only after they are granted.
            askCameraPermission()
            dialogMenuDocumentos.dismiss()
        }

        lblDrive.setOnClickListener {
            // solo aceptar PDF
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "application/pdf"
            startActivityForResult(intent, 7)
            dialogMenuDocumentos.dismiss()
        }

        lblCancelar.setOnClickListener {
            dialogMenuDocumentos.dismiss()
        }

        lblVerDocumento.setOnClickListener{
            dialogMenuDocumentos.dismiss()
            // Opens the viewer with the entry as a serializable extra and tipo set to conductor.
            startActivity(
                Intent(applicationContext, VerDocumento::class.java)
                .putExtra("documento", documento)
                .putExtra("tipo", "conductor"))
        }

        dialogMenuDocumentos.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialogMenuDocumentos.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // A transparent window background lets the layout's own background show; the layout is set
        // to full width and content height, and the soft keyboard stays hidden.
        dialogMenuDocumentos.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogMenuDocumentos.show()
    }

    /**
     * For the camera, set in launchCamera before capture, because the camera writes to this Uri
     * rather than returning one. For the gallery and PDF choices, replaced by the Uri the picker
     * returns.
     */
    private var fileUri: Uri? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 1: cámara, 2: galería, 7: PDF
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            documento?.let {
                FuncionesDocumentoConductor().subirDocumento(
                    fileUri,
                    this,
                    this.documento,
                    ".jpg"
                )
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            // The gallery result carries the chosen image's Uri in data; it is uploaded with a
            // .jpg extension.
            fileUri = data?.data
            FuncionesDocumentoConductor().subirDocumento(
                fileUri,
                this,
                this.documento,
                ".jpg"
            )
        } else if (resultCode == Activity.RESULT_OK && requestCode == 7) {
            // The PDF picker's Uri is uploaded with a .pdf extension, only when a document was
            // tapped.
            fileUri = data?.data
            documento?.let {
                FuncionesDocumentoConductor().subirDocumento(
                    fileUri,
                    this,
                    it,
                    ".pdf"
                )
            }
        } else {
            // Cancelled results and unknown request codes upload nothing and fall through to the
            // default handling.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Inserts a new MediaStore image row with a JPEG MIME type, and its Uri becomes the capture
     * target. If no app can handle ACTION_IMAGE_CAPTURE, nothing is started. The grant flags let
     * the camera app write to and read that Uri.
     */
    private fun launchCamera() {
        val values = ContentValues(1)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg")
        fileUri = contentResolver
            .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.resolveActivity(packageManager) != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
            intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            startActivityForResult(intent, 1)
        }
    }

    /**
     * Requests CAMERA and WRITE_EXTERNAL_STORAGE together through Dexter; the camera starts only
     * if every requested permission is granted.
     */
    private fun askCameraPermission() {
        Dexter.withActivity(this)
            .withPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) { // check if all permissions are granted
                    if (report.areAllPermissionsGranted()) {
                        launchCamera()
                    } else {
                        // If any permission is denied, the user sees only a toast and no capture
                        // starts.
                        Toast.makeText(
                            applicationContext,
                            "All permissions need to be granted to take photo",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                // Shows a rationale dialog: OK continues the pending request, while Cancel or
                // dismissing the dialog cancels it through the permission token.
                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>?,
                    token: PermissionToken?
                ) {
                    AlertDialog.Builder(this@DocumentosConductor)
                        .setTitle("Permissions Error!")
                        .setMessage("Please allow permissions to take photo with camera")
                        .setNegativeButton(
                            android.R.string.cancel
                        ) { dialog, which ->
                            dialog.dismiss()
                            token?.cancelPermissionRequest()
                        }
                        .setPositiveButton(
                            android.R.string.ok
                        ) { dialog, which ->
                            dialog.dismiss()
                            token?.continuePermissionRequest()
                        }
                        .setOnDismissListener { token?.cancelPermissionRequest() }
                        .show()
                }
            }).check()
    }
}
