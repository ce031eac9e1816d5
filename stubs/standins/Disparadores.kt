// Stand-in for the service's back end: the Firestore triggers that keep the indices, counters and earnings the app reads in step with what it writes.
package standins

import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import mx.honeymustard.common.CommonClass
import java.time.DayOfWeek
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.IsoFields
import java.util.Date
import kotlin.math.roundToLong

/**
 * Called by the Firestore stand-in after each committed change of a document (its data before and
 * after; null when missing). Approving documents (status 1 or 2) is the staff's work, not done here.
 */
object Disparadores {

    /** The service's time zone: weeks (Monday to Sunday) and months are counted in it. */
    private val ZONA = ZoneId.of("America/Mexico_City")
    private val c = CommonClass()
    private val db get() = FirebaseFirestore.getInstance()
    private val DOCUMENTOS_AUTO = listOf("Tarjeta de circulación", "Póliza de seguro", "Foto del vehículo")
    private val DOCUMENTOS_PERSONALES = listOf("ine" to "INE", "licencia" to "Licencia de conducir",
        "comprobanteDomicilio" to "Comprobante de domicilio", "antecedentesPenales" to "Carta de no antecedentes penales")
    private val CAMPOS_VIAJE = listOf("status", "ubicacionPasajero", "ubicacionCalle", "destinoCalle", "total",
        "coordenadasOrigenPasajero", "coordenadasDestinoPasajero", "tarifa_km", "tarifa_minuto")

    fun alEscribir(ruta: String, antes: Map<String, Any?>?, despues: Map<String, Any?>?) {
        val p = ruta.split('/')
        when {
            p.size == 2 && p[0] == c.CONDUCTORES && antes == null && despues != null -> documentosPersonales(p[1])
            p.size == 2 && p[0] == c.VIAJES && despues != null -> viaje(p[1], antes, despues)
            p.size == 2 && p[0] == c.CONDUCTORESACTIVOS && (antes == null) != (despues == null) ->
                if (db.read("${c.CONDUCTORES}/${p[1]}") != null) db.document("${c.CONDUCTORES}/${p[1]}").update("online", despues != null)
            p.size < 4 || p[0] != c.CONDUCTORES -> return
            p.size == 4 && p[2] == c.AUTOS -> auto(p[1], p[3], antes, despues)
            p.size == 4 && p[2] == c.DOCUMENTACION_CONDUCTOR -> {
                indice(p[1], "DocumentacionPersonal", p[3], despues?.filterKeys { it in listOf("titulo", "orden", "status", "urlDocumento") })
                aprobados(p[1], "zenrania", "${c.CONDUCTORES}/${p[1]}/${c.DOCUMENTACION_CONDUCTOR}")
            }
            p.size == 6 && p[2] == c.AUTOS && p[4] == c.DOCUMENTACION_VEHICULAR -> {
                indice(p[1], "DocumentacionVehicular", p[5], despues?.filterKeys { it in listOf("id_auto", "orden", "titulo", "status", "urlDocumento") })
                documentosAuto(p[1])
            }
        }
    }

    /** A new driver: the four personal document records, still to be uploaded. */
    private fun documentosPersonales(uid: String) {
        DOCUMENTOS_PERSONALES.forEachIndexed { i, (id, titulo) ->
            val ruta = "${c.CONDUCTORES}/$uid/${c.DOCUMENTACION_CONDUCTOR}/$id"
            if (db.read(ruta) == null) db.document(ruta).set(mapOf("titulo" to titulo, "orden" to i + 1, "status" to 0,
                "urlDocumento" to "", "fecha_registro" to Timestamp.now()))
        }
    }

    /** The vehicle's entry in Indices/Autos; a new one gets its document records; one set as default makes the others not. */
    private fun auto(uid: String, id: String, antes: Map<String, Any?>?, despues: Map<String, Any?>?) {
        val autos = "${c.CONDUCTORES}/$uid/${c.AUTOS}"
        if (despues == null) {
            indice(uid, "Autos", id, null)
            db.run(db.collection("$autos/$id/${c.DOCUMENTACION_VEHICULAR}")).forEach { db.document(it.first).delete() }
            return
        }
        indice(uid, "Autos", id, despues.filterKeys { it in listOf("marca", "modelo", "anio", "color", "placa", "predeterminado") })
        if (antes == null) DOCUMENTOS_AUTO.forEachIndexed { i, titulo ->
            db.collection("$autos/$id/${c.DOCUMENTACION_VEHICULAR}").add(mapOf("id_auto" to id, "orden" to i + 1,
                "titulo" to titulo, "status" to 0, "urlDocumento" to "", "fecha_registro" to Timestamp.now()))
        }
        if (despues["predeterminado"] == true && antes?.get("predeterminado") != true) {
            db.run(db.collection(autos).whereEqualTo("predeterminado", true)).filter { it.first != "$autos/$id" }
                .forEach { db.document(it.first).update("predeterminado", false) }
            db.document("${c.CONDUCTORES}/$uid/Indices/DocumentacionVehicular").set(mapOf("auto_predeterminado" to id), SetOptions.merge())
            if (db.read("${c.CONDUCTORES}/$uid") != null) db.document("${c.CONDUCTORES}/$uid").update("auto_predeterminado", id)
            documentosAuto(uid)
        }
    }

    /** Sets (or with null removes) entry [id] of the driver's Indices/[indice] document. */
    private fun indice(uid: String, indice: String, id: String, entrada: Map<String, Any?>?) {
        val ref = db.document("${c.CONDUCTORES}/$uid/Indices/$indice")
        if (entrada != null) ref.set(mapOf(id to entrada), SetOptions.merge())
        else db.read(ref.path)?.takeIf { id in it }?.let { ref.set(it - id) }
    }

    private fun documentosAuto(uid: String) {
        val auto = db.read("${c.CONDUCTORES}/$uid")?.get("auto_predeterminado") as? String ?: return
        aprobados(uid, "documentos_auto", "${c.CONDUCTORES}/$uid/${c.AUTOS}/$auto/${c.DOCUMENTACION_VEHICULAR}")
    }

    /** The driver's [campo]: true when the collection has documents and all are approved (status 1). */
    private fun aprobados(uid: String, campo: String, coleccion: String) {
        val conductor = db.read("${c.CONDUCTORES}/$uid") ?: return
        val documentos = db.run(db.collection(coleccion))
        val valor = documentos.isNotEmpty() && documentos.all { (it.second["status"] as? Number)?.toInt() == 1 }
        if (conductor[campo] != valor) db.document("${c.CONDUCTORES}/$uid").update(campo, valor)
    }

    /** The driver's side of a trip: the current trip, counters and lockout, earnings and the history index. */
    private fun viaje(id: String, antes: Map<String, Any?>?, viaje: Map<String, Any?>) {
        val uid = viaje["conductorID"] as? String ?: return
        val conductor = db.read("${c.CONDUCTORES}/$uid") ?: return
        val ref = db.document("${c.CONDUCTORES}/$uid")
        val nuevo = antes?.get("status") != viaje["status"]
        fun contador(campo: String) = (conductor[campo] as? Number)?.toLong() ?: 0L
        when (viaje["status"]) {
            "Aceptado" -> if (nuevo) ref.update("viaje_actual", id)
            "Cancelado" -> if (nuevo && viaje["cancelo"] == "Conductor")
                ref.update("viajes_cancelados", contador("viajes_cancelados") + 1, "horaCancelacion", viaje["horaCancelacion"], "viaje_actual", null)
            "Fin Viaje" -> {
                if (nuevo) ref.update("viajes_completados", contador("viajes_completados") + 1, "viaje_actual", null)
                val total = viaje["total"] as? Number
                val porcentaje = viaje["porcentaje_ganancia_conductor"] as? Number
                if (viaje["totalGanancia"] == null && total != null && porcentaje != null) {
                    db.document("${c.VIAJES}/$id").update("totalGanancia", centavos(total.toDouble() * porcentaje.toDouble()))
                } else {
                    val fecha = fecha(viaje) ?: return
                    val dia = fecha.toDate().toInstant().atZone(ZONA)
                    val entrada = CAMPOS_VIAJE.filter { it in viaje }.associateWith { viaje[it] } + mapOf("id_viaje" to id,
                        "fecha_registro" to fecha, "ratingConductor" to ((viaje["ratingConductor"] as? Number)?.toLong() ?: 0L),
                        "comentariosAlConductor" to (viaje["comentariosAlConductor"] ?: ""))
                    db.document("${c.CONDUCTORES}/$uid/Viajes_Indices/${dia.year}-${dia.monthValue}").set(mapOf(id to entrada), SetOptions.merge())
                    semana(uid, dia)
                }
            }
        }
    }

    private fun fecha(viaje: Map<String, Any?>) = (viaje["fecha_registro"] ?: viaje["finViaje"]) as? Timestamp

    private fun centavos(valor: Double) = (valor * 100).roundToLong() / 100.0

    /** Rebuilds the week of [dia] (GananciaSemanal and its GananciaSemanal_Indices entry) from the driver's finished trips. */
    private fun semana(uid: String, dia: ZonedDateTime) {
        val inicio = dia.toLocalDate().with(DayOfWeek.MONDAY).atStartOfDay(ZONA)
        val anio = dia.get(IsoFields.WEEK_BASED_YEAR)
        val semana = dia.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
        val id = "$anio-S$semana"
        val dias = sortedMapOf<String, MutableMap<String, Any?>>()
        val totalesDia = HashMap<String, Double>()
        for ((ruta, viaje) in db.run(db.collection(c.VIAJES).whereEqualTo("conductorID", uid).whereEqualTo("status", "Fin Viaje"))) {
            val cuando = fecha(viaje)?.toDate()?.toInstant()?.atZone(ZONA) ?: continue
            val ganancia = (viaje["totalGanancia"] as? Number)?.toDouble() ?: continue
            if (cuando.toLocalDate().with(DayOfWeek.MONDAY) != inicio.toLocalDate()) continue
            val clave = "${cuando.dayOfWeek.value}"
            val d = dias.getOrPut(clave) { mutableMapOf("total" to 0.0, "viajes" to sortedMapOf<String, Any?>()) }
            d["total"] = centavos(d["total"] as Double + ganancia)
            @Suppress("UNCHECKED_CAST")
            (d["viajes"] as MutableMap<String, Any?>)[ruta.substringAfterLast('/')] = mapOf("id" to ruta.substringAfterLast('/'),
                "destino" to (viaje["destinoCalle"] ?: ""), "totalGanancia" to ganancia)
            totalesDia[clave] = centavos((totalesDia[clave] ?: 0.0) + ((viaje["total"] as? Number)?.toDouble() ?: 0.0))
        }
        val totalGanancia = centavos(dias.values.sumOf { it["total"] as Double })
        val fechaInicio = Timestamp(Date.from(inicio.toInstant()))
        val fechaFin = Timestamp(Date.from(inicio.plusWeeks(1).minusSeconds(1).toInstant()))
        db.document("${c.CONDUCTORES}/$uid/GananciaSemanal/$id").set(mapOf("id" to id, "semana" to semana,
            "total" to centavos(totalesDia.values.sum()), "totalGanancia" to totalGanancia, "fechaInicio" to fechaInicio,
            "fechaFin" to fechaFin, "maximaGananciaSemanal" to (totalesDia.values.maxOrNull() ?: 0.0),
            "maximaGananciaSemanalDescontada" to (dias.values.maxOfOrNull { it["total"] as Double } ?: 0.0),
            "ganancias" to mapOf("dias" to dias)))
        db.document("${c.CONDUCTORES}/$uid/GananciaSemanal_Indices/$anio").set(mapOf(id to mapOf(
            "id_ganancia" to id, "semana" to semana, "total" to totalGanancia, "fechaInicio" to fechaInicio, "fechaFin" to fechaFin)), SetOptions.merge())
    }
}
