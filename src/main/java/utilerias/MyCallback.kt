package utilerias

import modelo.Driver

/** Recibe el conductor leído por ConsultaFireBase.obtenerDriver (null si no existe). */
interface MyCallback {
    fun onCallback(value: Driver?): Driver?
}
