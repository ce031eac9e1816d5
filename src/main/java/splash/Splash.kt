package splash

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cajon.CajonActivity
import login.Login

/**
 * Pantalla de entrada. Si la pantalla principal sigue abierta (p. ej. al aceptar un viaje con la
 * app en segundo plano) la trae al frente; si no, abre Login, que inicia sesión solo cuando hay
 * credenciales recordadas.
 */
class Splash : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cajon = CajonActivity.cajon
        if (cajon != null && !cajon.isFinishing && !cajon.isDestroyed) {
            startActivity(
                Intent(this, CajonActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            )
        } else {
            startActivity(Intent(this, Login::class.java))
        }
        finish()
    }
}
