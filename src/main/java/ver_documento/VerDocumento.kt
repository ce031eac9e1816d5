package ver_documento

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.squareup.picasso.Picasso
import modelo.DocumentacionConductor
import modelo.DocumentosAuto
import mx.honeymustard.appzounydriver.R

/**
 * Muestra un documento subido. Extras: "documento" (DocumentosAuto si "tipo" es "auto", si no
 * DocumentacionConductor) y "tipo". Las imágenes se cargan con Picasso; un PDF se abre aparte.
 */
class VerDocumento : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ver_documento)

        val lblTitulo = findViewById<TextView>(R.id.txtTituloDocumento)
        val imgDocumento = findViewById<ImageView>(R.id.imgDocumento)
        val lblPdf = findViewById<TextView>(R.id.txtPdf)

        var titulo: String? = null
        var url: String? = null
        val documento = intent.getSerializableExtra("documento")
        if (intent.getStringExtra("tipo") == "auto") {
            (documento as? DocumentosAuto)?.let {
                // Campos lateinit: faltan si el documento llegó incompleto
                titulo = runCatching { it.titulo }.getOrNull()
                url = runCatching { it.urlDocumento }.getOrNull()
            }
        } else {
            (documento as? DocumentacionConductor)?.let {
                titulo = it.titulo
                url = it.urlDocumento
            }
        }

        lblTitulo.text = titulo ?: ""
        val direccion = url
        if (direccion.isNullOrEmpty()) {
            imgDocumento.visibility = View.GONE
            lblPdf.visibility = View.VISIBLE
            lblPdf.text = "Documento no disponible"
        } else if (direccion.contains(".pdf")) {
            // Picasso sólo decodifica imágenes: el PDF se abre con otra app
            imgDocumento.visibility = View.GONE
            lblPdf.visibility = View.VISIBLE
            lblPdf.text = "Documento PDF\nToca aquí para abrirlo"
            lblPdf.setOnClickListener {
                val abrir = Intent(Intent.ACTION_VIEW, Uri.parse(direccion))
                if (abrir.resolveActivity(packageManager) != null) startActivity(abrir)
            }
        } else {
            lblPdf.visibility = View.GONE
            imgDocumento.visibility = View.VISIBLE
            Picasso.get().load(direccion).into(imgDocumento)
        }
    }
}
