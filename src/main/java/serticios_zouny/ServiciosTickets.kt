package serticios_zouny

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import ticket.crear_ticket.NewTicket

/** Servicio web de tickets de soporte. */
interface ServiciosTickets {

    /** Registra un ticket; la respuesta trae id, mensaje y status (1 = registrado). */
    @FormUrlEncoded
    @POST("registrarTicket")
    fun registrarTicket(
        @Field("uid") uid: String,
        @Field("correo") correo: String,
        @Field("descripcion") descripcion: String,
        @Field("perfil") perfil: String,
        @Field("asunto") asunto: String
    ): Call<NewTicket>
}
