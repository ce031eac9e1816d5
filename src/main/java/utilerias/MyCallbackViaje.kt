package utilerias

import modelo.Viaje

/** Recibe el viaje leído por ConsultaFireBase.obtenerViaje (null si no existe). */
interface MyCallbackViaje {
    fun onCallback(value: Viaje?): Viaje?
}
