// Stand-in start: resets the Firebase stand-ins to a seed, hooks the back end's triggers (Disparadores), serves the FCM send, directions and ticket endpoints on 127.0.0.1, and points CommonClass's settings at them.
package standins

import android.content.Context
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.MessagingStandIn
import com.google.firebase.storage.FirebaseStorage
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import mx.honeymustard.common.CommonClass
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Call start before any request: it resets the Firestore, Auth and Storage objects, sends each
 * Firestore write to Disparadores.alEscribir, and starts one local HTTP server on a free port,
 * whose address it writes into CommonClass's URLs; a later start reuses that server. Unlike
 * Google's Directions API, which follows roads, direcciones always answers with one route and
 * status OK, a straight line split into ten equal steps, and getValue fails if origin or
 * destination is missing. Unlike FCM, which delivers to any valid registered token, enviarFcm
 * delivers only to this device's token or records the message for a token found in PASAJEROS, and
 * reports failure for any other token.
 */
object StandIns {

    /** Messages the FCM stand-in took for riders' devices: to, data, notification. */
    val mensajes = CopyOnWriteArrayList<Map<String, Any?>>()

    private var servidor: HttpServer? = null
    private lateinit var app: Context
    private val gson = Gson()

    /** Starts every stand-in on [seed] (default stubs/seed.json) for the app of [context]. */
    fun start(context: Context, seed: String = Seed.path()) {
        app = context.applicationContext
        System.setProperty("seed", seed)
        FirebaseFirestore.resetStandIn()
        FirebaseFirestore.getInstance().onWrite = Disparadores::alEscribir
        FirebaseAuth.resetStandIn()
        FirebaseStorage.resetStandIn()
        mensajes.clear()
        val base = "http://127.0.0.1:${(servidor ?: iniciarServidor()).address.port}/"
        CommonClass.URL_FCM = base
        CommonClass.URL_DIRECCIONES = base + "maps/api/directions/json"
        CommonClass.URL_WS_TICKETS = base
        // What a device creates at start from the library manifests: androidx.startup's and Picasso's providers.
        for (autoridad in listOf("androidx-startup", "com.squareup.picasso")) {
            app.contentResolver.acquireContentProviderClient("${app.packageName}.$autoridad")?.close()
        }
    }

    private fun iniciarServidor(): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/fcm/send") { responder(it, enviarFcm(it.requestBody.reader().readText())) }
        server.createContext("/maps/api/directions/json") { responder(it, direcciones(parametros(it.requestURI.rawQuery))) }
        server.createContext("/registrarTicket") { responder(it, registrarTicket(parametros(it.requestBody.reader().readText()))) }
        server.start()
        servidor = server
        return server
    }

    private fun responder(exchange: HttpExchange, cuerpo: Any) {
        val bytes = gson.toJson(cuerpo).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parametros(texto: String?): Map<String, String> =
        texto.orEmpty().split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    /** FCM legacy send: the driver's own token reaches the app's push receiver, a rider's is recorded, any other fails. */
    private fun enviarFcm(json: String): Map<String, Any> {
        @Suppress("UNCHECKED_CAST")
        val mensaje = gson.fromJson(json, Map::class.java) as Map<String, Any?>
        val to = mensaje["to"] as? String
        @Suppress("UNCHECKED_CAST")
        val data = (mensaje["data"] as? Map<String, Any?>).orEmpty().mapValues { it.value.toString() }
        val entregado = when {
            to == null -> false
            to == MessagingStandIn.token(app) -> { MessagingStandIn.deliver(app, data); true }
            FirebaseFirestore.getInstance().run(FirebaseFirestore.getInstance().collection(CommonClass().PASAJEROS).whereEqualTo("token", to)).isNotEmpty() -> {
                mensajes.add(mapOf("to" to to, "data" to data, "notification" to mensaje["notification"])); true
            }
            else -> false
        }
        return mapOf("success" to if (entregado) 1 else 0, "failure" to if (entregado) 0 else 1)
    }

    /** One route from origin to destination: a straight line at 30 km/h, its polyline encoded as the app decodes it. */
    private fun direcciones(p: Map<String, String>): Map<String, Any> {
        val (lat1, lng1) = p.getValue("origin").split(',').map { it.toDouble() }
        val (lat2, lng2) = p.getValue("destination").split(',').map { it.toDouble() }
        val metros = distancia(lat1, lng1, lat2, lng2).roundToInt()
        val segundos = (metros / (30000.0 / 3600)).roundToInt()
        val puntos = (0..10).map { lat1 + (lat2 - lat1) * it / 10 to lng1 + (lng2 - lng1) * it / 10 }
        val leg = mapOf(
            "distance" to mapOf("text" to "%.1f km".format(metros / 1000.0), "value" to metros),
            "duration" to mapOf("text" to "${segundos / 60} min", "value" to segundos),
            "start_location" to mapOf("lat" to lat1, "lng" to lng1),
            "end_location" to mapOf("lat" to lat2, "lng" to lng2),
            "steps" to listOf(mapOf("polyline" to mapOf("points" to codificar(puntos))))
        )
        return mapOf("routes" to listOf(mapOf("legs" to listOf(leg))), "status" to "OK")
    }

    private fun distancia(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
        return 6371000 * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    /** Encoded polyline: each coordinate as a delta from the previous one, in 5-bit chunks offset by 63. */
    private fun codificar(puntos: List<Pair<Double, Double>>): String {
        val sb = StringBuilder()
        var prevLat = 0
        var prevLng = 0
        for ((lat, lng) in puntos) {
            val eLat = (lat * 1e5).roundToInt()
            val eLng = (lng * 1e5).roundToInt()
            for (delta in listOf(eLat - prevLat, eLng - prevLng)) {
                var v = if (delta < 0) (delta shl 1).inv() else delta shl 1
                while (v >= 0x20) {
                    sb.append(((0x20 or (v and 0x1f)) + 63).toChar())
                    v = v shr 5
                }
                sb.append((v + 63).toChar())
            }
            prevLat = eLat
            prevLng = eLng
        }
        return sb.toString()
    }

    /** The ticket service: creates the ticket with its first message and the driver's index entry. */
    private fun registrarTicket(p: Map<String, String>): Map<String, Any> {
        val falta = listOf("uid", "correo", "descripcion", "perfil", "asunto").firstOrNull { p[it].isNullOrBlank() }
        if (falta != null) return mapOf("id" to "", "mensaje" to "Falta el campo $falta", "status" to 0)
        val db = FirebaseFirestore.getInstance()
        val common = CommonClass()
        val id = db.collection(common.TICKETS).document().id
        val ahora = Timestamp.now()
        val idMensaje = UUID.randomUUID().toString()
        db.collection(common.TICKETS).document(id).set(mapOf(
            "id" to id, "asunto" to p["asunto"], "descripcion" to p["descripcion"], "status" to 0, "perfil" to p["perfil"],
            "uid" to p["uid"], "correo" to p["correo"], "fecha_registro" to ahora,
            "mensajes" to mapOf(idMensaje to mapOf("id" to idMensaje, "texto" to p["descripcion"], "fecha_registro" to ahora, "email" to p["correo"]))
        ))
        db.collection(common.CONDUCTORES).document(p.getValue("uid")).collection("Indices").document("Tickets").set(
            mapOf(id to mapOf("id_ticket" to id, "asunto" to p["asunto"], "status" to 0, "fecha_registro" to ahora)), SetOptions.merge()
        )
        return mapOf("id" to id, "mensaje" to "Ticket registrado", "status" to 1)
    }
}
