package utilerias

import modelo.Rider

/** Recibe el pasajero leído por ConsultaFireBase.obtenerRider (null si no existe). */
interface MyCallbackRider {
    fun onCallback(value: Rider?): Rider?
}
