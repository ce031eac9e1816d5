package utilerias

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/** Observa el ciclo de vida del proceso: activo es true mientras la app está en primer plano. */
class AppLifecycleObserver : DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) {
        activo = true
    }

    override fun onStop(owner: LifecycleOwner) {
        activo = false
    }

    companion object {
        @Volatile
        var activo = false
    }
}
