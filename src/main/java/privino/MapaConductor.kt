/*
 * Runs the driver's map screen for a single trip at a time, driven by two inputs: EventBus
 * CodigoApp events and a Firestore snapshot listener on the trip document. Code 1 events carry
 * location fixes, which move the car marker, redraw the search-range circle and, depending on
 * statusViaje, redraw the route or collect fixes for the distance driven. Codes 2 and 6 start the
 * trip listener in revisarViaje, which fills viaje, statusViaje and idViaje, shows the pickup or
 * finish panel, and on end states removes itself and calls limpiarVariablesYPantalla. The shared
 * gmap is only assigned in onMapReady, so every handler that draws needs the map callback to have
 * run first. ubicacionActual likewise needs a first location event before the swipe and cancel
 * actions can read it.
 */
package privino

import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import cajon.CajonActivity

import bridevio.CalificaCliente

import telrodor.CancelarViaje

import obmetor.ChatViaje
import obmetor.ContadorMensajesChat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.maps.android.SphericalUtil
import com.shitij.goyal.slidebutton.SwipeButton

import consulta.ConsultaFireBase

import mirorel.InformacionPasajero

import io.paperdb.Paper

import java.util.ArrayList

import modelo.CodigoApp
import modelo.Driver
import modelo.Rider
import modelo.Viaje

import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import panico.Panico

import pantallas.ConductorDeshabilitado
import pantallas.ErrorRealizarPago

import utilerias.CarMoveAnim
import utilerias.MyCallback
import utilerias.MyCallbackRider

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreateView hands the map back to
 * onMapReady, which fills the shared gmap.
 */
class MapaConductor : Fragment(), OnMapReadyCallback {

    /**
     * Trip document id, assigned by the snapshot listener and set to null by
     * limpiarVariablesYPantalla; onResume uses it to reattach the listener after onStop.
     */
    private var idViaje: String? = null
    private var viaje: Viaje? = null
    private var idRider: String? = null
    private var rider: Rider? = null
    private var driver: Driver? = null

    /**
     * Unread chat counter for the current trip; created once in obtenerNoMensajes and stopped and
     * nulled in limpiarVariablesYPantalla, so the next trip builds a fresh one.
     */
    private var obtenerNumeroMensajes: ContadorMensajesChat? = null

    /**
     * Mirrors the status field of the trip document; the location handler branches on it, and null
     * means no trip, in which case the driver is offered as available again.
     */
    private var statusViaje: String? = null

    private lateinit var lblCountNoLeidasNotif: TextView

    private var mToLatLng: LatLng? = null
    private var mFromLatLng: LatLng? = null



    private lateinit var btnNavegar: ImageView
    private lateinit var relativeRecoger: RelativeLayout
    private lateinit var relativeIniciarViaje: RelativeLayout
    private lateinit var relativeFinViaje: RelativeLayout

    private lateinit var lblsegundoTiempo: TextView
    private lateinit var lblTiempo3: TextView

    /**
     * Most recent route drawer; each redraw replaces it, while the previous line is removed
     * through the shared DibujaCamino.polyLine.
     */
    private var dibujarCamino: DibujaCamino? = null

    /**
     * Search-range circle around the car, removed and redrawn on every location fix.
     */
    private var circle: Circle? = null

    /**
     * Guard so the one-time pickup setup (route, pin and arrival circle) runs on the first
     * "Aceptado" snapshot only, although the listener fires many times; reset to 0 when the trip
     * ends.
     */
    private var aceptado = 0

    private lateinit var btnIniciarViaje: SwipeButton
    private lateinit var btnFinalizar: SwipeButton

    private lateinit var lblTiempo: TextView

    private lateinit var imgPanic: ImageView

    private lateinit var imgChat: ImageView

    private var origenPasajero: LatLng? = null

    /**
     * Holds the fixes received while the trip is "En Curso". They are copied into locationAlmacen
     * at finish to measure the distance driven.
     */
    private var locations = ArrayList<Location>()
    /**
     * Scratch list of the same fixes as LatLng for SphericalUtil; filled and emptied within
     * swipeTerminar.
     */
    private var locationAlmacen = ArrayList<LatLng>()

    /**
     * The single car marker; every fix removes it and adds a new one.
     */
    private var driverMarker: Marker? = null

    /**
     * Guards that let the "Cancelado" and "Cancelado_pago" handling run once per trip; both go
     * back to 0 while the trip is active.
     */
    private var contadorCancelar = 0
    private var contadorCanceladoPago = 0

    /**
     * Set from the first code 1 event; dentroRadio, swipeIniciar, swipeTerminar and the cancel
     * handling read it, and reading it before any fix arrives throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ubicacionActual: Location

    /**
     * Non-null while the trip listener is attached; revisarViaje attaches only when it is null,
     * and end states, onStop and limpiar paths set it back to null.
     */
    var listenerRegistration: ListenerRegistration? = null

    companion object {
        /**
         * Reset to false by limpiarVariablesYPantalla, so each new trip starts with both flags
         * clear.
         */
        var notificacionEnviada = false
        var notificacionEnviadaArrivo = false

        /**
         * Assigned only in onMapReady; every drawing call in this class touches it, so any use
         * before the map callback throws.
         */
        lateinit var gmap: GoogleMap
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root: View = inflater.inflate(R.layout.fragment_privino, container, false)

        // Obtener el fragmento del mapa del layout XML
        val map = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment

        // Establecer la devolución de llamada del mapa
        map.getMapAsync(this)

        // Guard against a second registration, which EventBus rejects by throwing.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)

        initComponents(root)

        // Loads the driver asynchronously; driver stays null until the callback, so chat and
        // navigation get no driver until then.
        informacionConductor()

        return root
    }

    private fun initComponents(root: View) {

        relativeRecoger = root.findViewById(R.id.relativeRecoger)

        val imgCancelarViaje = root.findViewById<ImageView>(R.id.imgCancelarViaje)

        relativeIniciarViaje = root.findViewById(R.id.relativeIniciarViaje)

        btnIniciarViaje = root.findViewById(R.id.btnIniciarViaje)
        btnFinalizar = root.findViewById(R.id.btnFinalizar)


        lblsegundoTiempo = root.findViewById(R.id.lblsegundoTiempo)

        relativeFinViaje = root.findViewById(R.id.relativeFinViaje)

        lblTiempo = root.findViewById(R.id.lblTiempo)
        lblTiempo3 = root.findViewById(R.id.lblTiempo3)

        btnNavegar = root.findViewById(R.id.btnNavegar)

        imgPanic = root.findViewById(R.id.imgPanic)

        lblCountNoLeidasNotif = root.findViewById(R.id.lblCountNoLeidasNotif)

        val imgCancelar3 = root.findViewById<ImageView>(R.id.imgCancelar3)

        val imgCancelar = root.findViewById<ImageView>(R.id.imgCancelar)


        val imgMyUbicacion = root.findViewById<ImageView>(R.id.imgMyUbicacion)

        imgChat = root.findViewById(R.id.btnChat)

        // Option codes used by navigateTo: 1 cancel, 2 recenter on the driver, 3 external
        // navigation, 4 chat.
        imgChat.setOnClickListener(navigateTo(4))

        // Each trip panel has its own cancel icon, and all three lead to the same cancel flow.
        imgCancelarViaje.setOnClickListener(navigateTo(1))

        imgCancelar3.setOnClickListener(navigateTo(1))

        imgCancelar.setOnClickListener(navigateTo(1))


        btnNavegar.setOnClickListener(navigateTo(3))

        imgMyUbicacion.setOnClickListener(navigateTo(2))


        // Swipe codes used by swipebtn: 1 starts the trip, 2 finishes it.
        btnIniciarViaje.addOnSwipeCallback(swipebtn(1))

        btnFinalizar.addOnSwipeCallback(swipebtn(2))

        imgPanic.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // idViaje may be null when no trip is active.
                Panico().mostrarDialogPanico(activity, idViaje)
            }
        })


    }

    /**
     * Builds one listener per option code; the code is captured by the returned object and chosen
     * in the when below.
     */
    private fun navigateTo(opcion: Int): View.OnClickListener {
        return object : View.OnClickListener{
            override fun onClick(v: View?) {

                Log.e("eeees", opcion.toString())

                when (opcion) {
                    1 -> {
                        viaje.let {
                            if(it != null){
                                // Tells the cancel dialog whether the driver is already within the
                                // finishing radius of the destination, using ubicacionActual.
                                val arrivo = dentroRadio(viaje!!)

                                // The dialog gets the last known location kept in CommonClass, not
                                // ubicacionActual.
                                val currentLocation =
                                    LatLng(CommonClass.lastlocationDriver.latitude, CommonClass.lastlocationDriver.longitude)

                                CancelarViaje().preguntarCancelar(activity, idViaje, rider, arrivo, currentLocation)
                            }
                        }
                    }
                    2 -> {
                        val currentLocation =
                            LatLng(CommonClass.lastlocationDriver.latitude, CommonClass.lastlocationDriver.longitude)
                        // Recenters at zoom 15, the level used throughout this screen.
                        gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 15f))
                    }
                    3 -> {
                        FuncionesNavegacion().navegar(activity, viaje, driver)
                    }

                    4 -> {
                        // Chat opens only when both the trip and the driver are loaded; with no
                        // trip it only logs.
                        viaje?.let { ve ->

                            Log.e("wawawa", "aaaaaaaaaaaa")

                            driver?.let {

                                val intent = Intent(activity, ChatViaje::class.java)

                                intent.putExtra("id_viaje", idViaje)
                                intent.putExtra("nombre", it.nombre)
                                intent.putExtra("idPasajero", ve.pasajeroID)

                                startActivity(intent)

                            }


                        } ?: Log.e("elviaje", "NULLLLL")
                    }
                }

            }
        }
    }

    /**
     * Only a confirmed swipe acts; cancel and press callbacks do nothing.
     */
    private fun swipebtn(opcion: Int): SwipeButton.Swipe {
        return object : SwipeButton.Swipe{
            override fun onSwipeConfirm() {
                if(opcion == 1){
                    swipeIniciar()
                }else if(opcion == 2) {
                    swipeTerminar()
                }
            }

            override fun onSwipeCancel() {

            }

            override fun onButtonPress() {

            }
        }
    }

    /**
     * Reads the finishing radius in meters from Paper under "radioFinalizacion", where null or 0
     * fall back to 500. Example: nothing stored and the driver 320 m from the destination gives
     * 320 <= 500, so true; with 200 stored the same spot gives false.
     */
    private fun dentroRadio(viaje: Viaje): Boolean {
        val paperFinalizarRadio = Paper.book().read<Any>("radioFinalizacion") as Int?

        val radio = if (paperFinalizarRadio == null || paperFinalizarRadio == 0) 500 else paperFinalizarRadio

        // The provider name is not used by distanceTo; only latitude and longitude matter here.
        val finalLocation = Location("")
        finalLocation.latitude = viaje.coordenadasDestinoPasajero.latitude
        finalLocation.longitude = viaje.coordenadasDestinoPasajero.longitude

        return ubicacionActual.distanceTo(finalLocation) <= radio
    }

    /**
     * Finish flow: decides arrival, measures the distance driven from the collected fixes, records
     * the end of the trip, notifies the rider and opens the rider rating screen.
     */
    fun swipeTerminar(){
        viaje.let {
            if(it != null){
                val arrivo = dentroRadio(viaje!!)

                // Converts the fixes gathered while statusViaje was "En Curso" into LatLng for
                // SphericalUtil.
                locations.forEach {
                    locationAlmacen.add(LatLng(it.latitude, it.longitude))
                }

                // Sums the great-circle lengths of consecutive segments in meters. Example: three
                // fixes 100 m and 150 m apart give 250; with fewer than two points the result is
                // 0.
                var distance = SphericalUtil.computeLength(locationAlmacen)

                // Emptied before the trip is recorded, so the next trip starts measuring from
                // nothing.
                locations.clear()
                locationAlmacen.clear()

                // Sends the end location, the arrival flag, the estimated cost and the measured
                // distance together.
                FuncionesConductor().registroFinViaje(idViaje, ubicacionActual, arrivo, viaje!!.costoAproximado, distance)

                rider.let {r ->
                    if(r != null){
                        // The rating screen opens only when the rider was loaded; otherwise only
                        // the trip end is recorded.
                        FuncionesConductor().enviarPushFinViajeToken(r.token)

                        val i = Intent(activity, CalificaCliente::class.java)
                        i.putExtra("nombre", r.nombre)

                        i.putExtra("imagen", r.foto_perfil)
                        i.putExtra("idPasajero", idRider)
                        i.putExtra("documentoViajePasajero", idViaje)
                        startActivity(i)
                    }
                }


            }
        }
    }

    /**
     * Start flow: gmap.clear removes the pickup pin, arrival circle and route, so the car marker
     * is added back at ubicacionActual before the panels switch. Fixes are collected for the
     * distance only after the snapshot listener sets statusViaje to "En Curso".
     */
    fun swipeIniciar(){
        gmap.clear()

        val markerOptions = MarkerOptions()
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_car))

        driverMarker = gmap.addMarker(markerOptions.position(LatLng(ubicacionActual.latitude, ubicacionActual.longitude)).title("Zouny"))

        relativeFinViaje.visibility = View.VISIBLE
        relativeIniciarViaje.visibility = View.GONE

        ConsultaFireBase().iniciarViaje(idViaje, ubicacionActual)

        rider.let {
            if(it != null)
                FuncionesConductor().viajeEnCursoToken(it.token)
        }

    }

    /**
     * Subscribes to the unread count for idViaje, so idViaje must already be set; it is called
     * from the listener right after idViaje is assigned. Without a signed-in user it creates the
     * counter but subscribes to nothing.
     */
    fun obtenerNoMensajes(){
        obtenerNumeroMensajes = ContadorMensajesChat()

        Log.e("oBENERO", "MENSAJES")

        var user = FirebaseAuth.getInstance().currentUser
        if(user != null) {
            obtenerNumeroMensajes?.let {
                it.obtenerContadorMensajes(
                    idViaje!!,
                    object : ContadorMensajesChat.ObtenerContadorChat() {
                        override fun obtenerContadorMensajes(noLeidos: Int) {
                            // Hides the badge at zero and shows it for any other count.
                            if (noLeidos == 0) lblCountNoLeidasNotif.visibility = View.GONE else lblCountNoLeidasNotif.visibility =
                                View.VISIBLE

                            lblCountNoLeidasNotif.text = noLeidos.toString()
                        }

                    },
                    user
                )
            }

        }
    }

    /**
     * Styles the map, enables zoom controls and centers on the last known driver location; a null
     * map only logs, and gmap then stays unassigned.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        if(googleMap != null){
            gmap = googleMap

            // Personalizar el mapa
            gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL)
            gmap.setTrafficEnabled(false)
            gmap.setIndoorEnabled(false)
            gmap.setBuildingsEnabled(false)



            val uiSettings: UiSettings = googleMap.getUiSettings()
            uiSettings.setZoomControlsEnabled(true)

            gmap.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.estilomapa))


            val currentLocation =
                LatLng(CommonClass.lastlocationDriver.latitude, CommonClass.lastlocationDriver.longitude)
            gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 15f))

        }else{
            Log.e("map", "null")
        }
    }

    /**
     * Dispatches on the event code: 1 carries a location fix, 2 and 6 carry a trip id to watch,
     * and 11 disables the driver.
     */
    @Subscribe
    fun onEvent(event: CodigoApp) {

        Log.e("event", event.codigo.toString())

        when(event.codigo){
            1 -> {
                // Kept for the swipe, cancel and availability calls, which need the newest fix.
                ubicacionActual = event.location
                val location = LatLng(event.location.latitude, event.location.longitude)


                // Removing before adding keeps exactly one car marker on the map.
                driverMarker?.remove()

                driverMarker = gmap.addMarker(
                    MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_car))
                        .position(location)
                )

                val newPosition = LatLng(ubicacionActual.latitude, ubicacionActual.longitude)


                // mToLatLng holds the newest fix and mFromLatLng the one before it. The move
                // animation runs only from the second fix on.
                if (mToLatLng != null) mFromLatLng = mToLatLng

                mToLatLng = LatLng(newPosition.latitude, newPosition.longitude)

                if (mFromLatLng != null && driverMarker != null) CarMoveAnim.carAnim(driverMarker!!, mFromLatLng, mToLatLng)

                circle?.remove()

                // Search radius in meters stored as a Double under "rangoBusqueda"; when absent,
                // the old circle is still removed and no new one is drawn.
                val paperRangoRadio = Paper.book().read<Any>("rangoBusqueda") as Double?

                if (paperRangoRadio != null) {

                    val circleOptions =
                        CircleOptions().center(location).radius(paperRangoRadio).strokeColor(Color.RED)
                            .fillColor(0x220000FF).strokeWidth(1f)

                    circle = gmap.addCircle(circleOptions)
                }



                gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 15f))

                // Branches on the status last delivered by the trip listener, so each fix redraws
                // according to the current trip phase.
                statusViaje.let {

                    // A payment cancellation seen between snapshots clears the route and resets
                    // the screen on the next fix.
                    if(it == "Cancelado_pago"){
                        DibujaCamino.polyLine?.let { linea ->
                            linea.remove()
                        }

                        limpiarVariablesYPantalla()
                    }

                    // While heading to pickup, the route from the new fix to the rider's origin is
                    // redrawn on every fix, with the previous polyline removed first, and the
                    // nearness check runs for the arrival notices.
                    if (it == "Aceptado") {

                        ActualizarMapa().updateLocationConductorEnViaje(event.location)

                        NotificacionConductorCerca().porLlegar(event.location, rider, viaje, relativeRecoger, relativeIniciarViaje)

                        origenPasajero?.let {
                            DibujaCamino.polyLine?.let { linea ->
                                linea.remove()
                            }

                            dibujarCamino = DibujaCamino(
                                location,
                                it,
                                gmap,
                                lblTiempo,
                                true,
                                lblsegundoTiempo,
                                lblTiempo3
                            )

                            dibujarCamino?.dibujar()
                        }


                    }

                    // While the trip runs, each fix is appended for the final distance and the
                    // route to the destination is redrawn.
                    if (it == "En Curso") {
                        locations.add(event.location)

                        ActualizarMapa().updateLocationConductorEnViaje(event.location)

                        viaje?.let {v ->
                            val destino = LatLng(v.coordenadasDestinoPasajero.latitude, v.coordenadasDestinoPasajero.longitude)
                            dibujarRuta(location, destino)

                        }

                    }

                    // With no trip, the driver is published as available at this fix only while
                    // the drawer switch is on.
                    if(it == null){

                        if(CajonActivity.switchActivo.isChecked)
                        FuncionesConductor().habilitarConductorDisponible(driver, ubicacionActual)
                    }


                }


            }
            // Codes 2 and 6 both start watching the given trip document.
            2 -> {
                revisarViaje(event.idViaje)
            }
            6 -> {
                revisarViaje(event.idViaje)
            }
            // Marks the driver offline in shared storage when a context is attached, then shows
            // the disabled dialog with 60L.
            11 -> {
                context?.let {
                    Shared().sharedOnline(it, false)
                }  ?: Log.e("ACTIVIDAD", "NO TIENE ACTIVIDAD :O ")

                ConductorDeshabilitado().mostrarDialogDeshabilitado(60L, activity)

            }
        }

    }

    /**
     * Replaces the current route line with one from location to destino.
     */
    private fun dibujarRuta(location: LatLng, destino: LatLng){
        DibujaCamino.polyLine?.let { linea ->
            linea.remove()
        }

        dibujarCamino = DibujaCamino(
            location,
            destino,
            gmap,
            lblTiempo,
            true,
            lblsegundoTiempo,
            lblTiempo3
        )

        dibujarCamino?.dibujar()
    }

    /**
     * Only one listener exists at a time: a call while one is attached is ignored, even for a
     * different trip id.
     */
    private fun revisarViaje(viajeID: String) {

        if(listenerRegistration == null) {

            Log.e("leerViaje", viajeID)


            val db = FirebaseFirestore.getInstance()

            listenerRegistration = db.collection(CommonClass().VIAJES).document(viajeID)
                .addSnapshotListener(object : com.google.firebase.firestore.EventListener<DocumentSnapshot> {

                    override fun onEvent(
                        snapshot: DocumentSnapshot?,
                        error: FirebaseFirestoreException?
                    ) {
                        // On a listen error it returns and keeps the listener attached.
                        if (error != null) {
                            Log.e("Error", "Listen failed!", error)
                            return
                        }

                        if (snapshot != null && snapshot.data != null) {

                            val viaje: Viaje? = snapshot.toObject(Viaje::class.java)

                            if (viaje != null) {

                                this@MapaConductor.viaje = viaje

                                statusViaje = viaje.status

                                idViaje = viajeID

                                // For active trips: starts the chat counter once, flags the driver
                                // as in a trip, shows the trip buttons and resets the cancel
                                // guards so a later cancellation is handled again.
                                if(viaje.status == "Aceptado" || viaje.status == "En Curso"){

                                    if(obtenerNumeroMensajes == null)
                                    obtenerNoMensajes()

                                    Shared().sharedEnViaje(viajeID, true, activity)

                                    btnNavegar.visibility = View.VISIBLE

                                    imgChat.visibility = View.VISIBLE


                                    contadorCancelar = 0
                                    contadorCanceladoPago = 0


                                    imgPanic.visibility = View.VISIBLE

                                    if(viaje.status == "Aceptado"){
                                        relativeRecoger.visibility = View.VISIBLE
                                    }else if(viaje.status == "En Curso"){
                                        relativeFinViaje.visibility = View.VISIBLE
                                        relativeIniciarViaje.visibility = View.GONE
                                    }


                                    // The rider is fetched again on every active snapshot.
                                    viaje.pasajeroID.let {
                                        if(it != null){
                                            idRider = it
                                            informacionPasajero(it)
                                        }
                                    }
                                }

                                // One-time pickup setup: draws the route from the last known
                                // location to the rider's origin, pins the origin and circles it.
                                if (viaje.status == "Aceptado" && aceptado == 0) {

                                    aceptado++


                                    origenPasajero = LatLng(viaje.coordenadasOrigenPasajero.latitude, viaje.coordenadasOrigenPasajero.longitude)

                                    val originLatLng =
                                        LatLng(CommonClass.lastlocationDriver.latitude, CommonClass.lastlocationDriver.longitude)

                                    origenPasajero?.let {
                                        dibujarCamino = DibujaCamino(
                                            originLatLng,
                                            it,
                                            gmap,
                                            lblTiempo,
                                            true,
                                            lblsegundoTiempo,
                                            lblTiempo3
                                        )

                                        dibujarCamino?.dibujar()


                                        gmap.addMarker(
                                            MarkerOptions()
                                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_2))
                                                .position(it)
                                        )

                                        val circleOptions = CircleOptions().center(it)


                                        // Arrival circle radius in meters from
                                        // "notificacionProximoLlegada", defaulting to 100.
                                        val distanciaProximoLlegar = (Paper.book().read<Int>("notificacionProximoLlegada") ?: 100).toDouble()

                                        gmap.addCircle(
                                            circleOptions.radius(distanciaProximoLlegar).strokeColor(Color.RED)
                                                .fillColor(0x220000FF).strokeWidth(1f)
                                        )
                                    }

                                }

                                // The listener is removed before the reset, so later snapshots of
                                // this trip are not handled; the driver is made available again
                                // and the dialog shows who cancelled.
                                if (viaje.status == "Cancelado" && contadorCancelar == 0) {

                                    contadorCancelar++

                                    listenerRegistration?.let {
                                        it.remove()
                                    }
                                    listenerRegistration = null


                                    FuncionesConductor().habilitarConductorDisponible(driver, ubicacionActual)


                                    CancelarViaje().mostrarDialogCancelar(activity, viaje.cancelo)

                                    // Passing null returns the map to the default style.
                                    gmap.setMapStyle(null)

                                    limpiarVariablesYPantalla()
                                }

                                // Draws with the false flag between two identical fixed points,
                                // then stops listening, shows the payment error and resets the
                                // screen once.
                                if(viaje.status == "Cancelado_pago"  && contadorCanceladoPago == 0){

                                    val orLng = LatLng(25.557343614975533, -103.43452714383602)
                                    val destLng = LatLng(25.557343614975533, -103.43452714383602)

                                    dibujarCamino = DibujaCamino(
                                        orLng,
                                        destLng,
                                        gmap,
                                        lblTiempo,
                                        false,
                                        lblsegundoTiempo,
                                        lblTiempo3
                                    )

                                    dibujarCamino?.dibujar()

                                    contadorCanceladoPago++

                                    listenerRegistration?.let {
                                        it.remove()
                                    }
                                    listenerRegistration = null

                                    ErrorRealizarPago().errorTarjetaCliente(activity, "Viaje Cancelado", "Error al realizar pago")

                                    limpiarVariablesYPantalla()

                                }

                                // The rating screen was already opened by swipeTerminar; here the
                                // listener is removed and the screen is reset.
                                if (viaje.status == "Fin Viaje") {

                                    listenerRegistration?.let {
                                        it.remove()
                                    }
                                    listenerRegistration = null

                                    limpiarVariablesYPantalla()

                                }

                                // Only stops listening; the screen is left as it is.
                                if (viaje.status == "Cancelado_al_solicitar") {

                                    listenerRegistration?.let {
                                        it.remove()
                                    }
                                    listenerRegistration = null

                                }

                                // Every "En Curso" snapshot adds a destination pin and redraws the
                                // route from the last known location.
                                if(viaje.status == "En Curso"){
                                    val destino = LatLng(viaje.coordenadasDestinoPasajero.latitude, viaje.coordenadasDestinoPasajero.longitude)

                                    gmap.addMarker(
                                        MarkerOptions()
                                            .title("Destino")
                                            .position(destino)
                                            .icon(
                                                BitmapDescriptorFactory.fromResource(R.drawable.pin_1)
                                            )
                                    )

                                    val currentLocation = LatLng(
                                        CommonClass.lastlocationDriver.latitude
                                        , CommonClass.lastlocationDriver.longitude)

                                    dibujarRuta(currentLocation, destino)
                                }
                            }
                        }
                    }
                })
        }

    }


    /**
     * Loads the rider asynchronously; on success it stores the id in Paper, fills the three panels
     * and runs the nearness check once from the last known location. A null rider changes nothing.
     */
    private fun informacionPasajero(idRider: String){
        ConsultaFireBase().obtenerRider(object: MyCallbackRider{

            override fun onCallback(value: Rider?): Rider? {

                if (value != null) {

                    Paper.book().write("idPasajero", idRider)

                    rider = value

                    InformacionPasajero().colocarInformacionPasajero(relativeRecoger, value, relativeIniciarViaje, relativeFinViaje)

                    val locationDriver = Location("")

                    locationDriver.latitude = CommonClass.lastlocationDriver.latitude
                    locationDriver.longitude = CommonClass.lastlocationDriver.longitude


                    NotificacionConductorCerca().porLlegar(locationDriver, value, viaje, relativeRecoger, relativeIniciarViaje)


                }

                // The return value is not used by this class.
                return null
            }

        }, idRider)
    }

    /**
     * The !! requires a signed-in user when the view is created; a null driver is only logged and
     * leaves the previous value.
     */
    private fun informacionConductor() {

        ConsultaFireBase().obtenerDriver(object:MyCallback{
            override fun onCallback(value: Driver?): Driver? {

                if(value != null){
                    driver = value
                }else{
                    Log.e("nave", "todo mal")
                }

                return null
            }

        }, FirebaseAuth.getInstance().currentUser!!.uid)
    }

    /**
     * Detaching here means no trip updates arrive while stopped; onResume reattaches if idViaje is
     * still set.
     */
    override fun onStop() {

        listenerRegistration?.let {
            it.remove()
        }

        listenerRegistration = null

        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreateView; the chat counter is also stopped.
        EventBus.getDefault().unregister(this)
        obtenerNumeroMensajes?.detener()
    }

    override fun onResume() {
        super.onResume()

        // Reattaches only when a trip id is known and no listener is active.
        idViaje.let {
            if(it != null && listenerRegistration == null)
            revisarViaje(idViaje!!)
        }
    }

    /**
     * Resets all per-trip state and UI after a trip ends or is cancelled, leaving the map with
     * only the car marker at the last known location.
     */
    private fun limpiarVariablesYPantalla(){
        obtenerNumeroMensajes?.detener()

        obtenerNumeroMensajes = null

        imgPanic.visibility = View.GONE

        DibujaCamino.polyLine?.let {linea ->
            linea.remove()
        }


        lblCountNoLeidasNotif.visibility = View.GONE


        imgChat.visibility = View.GONE

        btnNavegar.visibility = View.GONE

        aceptado = 0

        // Fixes of a trip that did not finish are not counted in the next one.
        locations.clear()

        // gmap.clear removes every marker, circle and polyline, which is why the car marker is
        // added again below.
        gmap.clear()

        relativeRecoger.visibility = View.GONE
        relativeIniciarViaje.visibility = View.GONE
        statusViaje = null
        rider = null
        idViaje = null
        notificacionEnviada = false
        notificacionEnviadaArrivo = false
        relativeFinViaje.visibility = View.GONE

        // Lets the driver toggle availability again now that no trip holds the screen.
        CajonActivity.switchActivo.isEnabled = true

        FuncionesConductor().lockModeUnlocked()


        val location = LatLng(CommonClass.lastlocationDriver.latitude, CommonClass.lastlocationDriver.longitude)


        driverMarker?.let {marker ->
            marker.remove()
        }
        driverMarker = gmap.addMarker(
            MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_car))
                .position(location)
                .flat(true)
        )

        gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 15f))

        // Clears the in-trip flag in shared storage.
        Shared().sharedEnViaje(null, false, activity)


    }


}
