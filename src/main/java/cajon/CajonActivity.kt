/*
 * Runs the driver's main screen: a navigation drawer with an eleven-entry menu, an online switch
 * and a map fragment, tied to the signed-in driver's Firestore document, a bound location service
 * and EventBus. onCreate fills the companion's shared views and starts a live listener on the
 * driver document. That listener keeps the switch, name, photo, preferences and Paper copies
 * current, and ends the screen when the session token changes. A one-time driver query applies a
 * one-hour cancellation cooldown and resumes any trip in progress. onStart binds
 * LocationUpdatesService and registers EventBus, while onResume and onPause add and remove a local
 * receiver that turns location broadcasts into sticky CodigoApp events with code 1.
 */
package cajon

import acerca_de.AcercaDe

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.Location
import android.os.Bundle
import android.os.CountDownTimer
import android.os.IBinder
import android.preference.PreferenceManager
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import autos.listado_autos.ListadoVehiculos

import com.droidnet.DroidListener
import com.droidnet.DroidNet
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.rm.rmswitch.RMSwitch
import com.squareup.picasso.Picasso

import consulta.ConsultaFireBase

import cuenta.Cuenta

import zenrania.DocumentosConductor

import ganancias.Ganancias

import lanrirex.ValidacionesHabilitarConductor

import historial.listado_historial.ListadoHistorial

import io.paperdb.Paper

import java.util.Date
import java.util.concurrent.TimeUnit

import login.Login
import login.dialog.DialogSesionCerrada

import privino.FuncionesConductor
import privino.MapaConductor

import modelo.CodigoApp
import modelo.Driver
import modelo.Viaje

import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass

import navegacion.Navegacion

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import pantallas.ConductorDeshabilitado
import pantallas.SinInternet

import perfil.Perfil

import taldalio.PreguntasFrecuentes

import service_location.LocationUpdatesService
import service_location.Utils

import ticket.listado.ListadoTikets

import utilerias.AppLifecycleObserver
import utilerias.MyCallback
import utilerias.MyCallbackViaje
import utilerias.NoSuspenderPantalla

/**
 * Implements DroidListener so DroidNet reports connectivity changes to
 * onInternetConnectivityChanged, and OnSharedPreferenceChangeListener, which is registered on the
 * default preferences only between onStart and onStop.
 */
class CajonActivity : AppCompatActivity(),
    SharedPreferences.OnSharedPreferenceChangeListener, DroidListener {

    /**
     * Set true in onServiceConnected and reset to false by onStop or onServiceDisconnected.
     */
    private var mBound = false
    /**
     * Non-null only while the service connection is up; every use goes through ?. so calls made
     * before binding or after a disconnect are skipped silently.
     */
    private var mService: LocationUpdatesService? = null
    private lateinit var adapter: AdapterMenu
    private lateinit var linearDrawer: LinearLayout
    /**
     * Created in onCreate, registered for location broadcasts in onResume and unregistered in
     * onPause, so locations are only forwarded while the activity is in the foreground.
     */
    private var myReceiver: CajonActivity.MyReceiver? = null
    private lateinit var mDroidNet: DroidNet
    private lateinit var drawerToggle: ActionBarDrawerToggle
    /**
     * Holds the token_sesion from the first driver snapshot that carried one; each later snapshot
     * is compared against it to detect a login on another device.
     */
    private var sessionId: String? = null
    /**
     * Copy of the sexo field from the latest driver snapshot, which is also stored in the
     * infoDriver preferences.
     */
    private var sexo: String? = null
    /** The driver-document listener added in onCreate and removed in onDestroy. */
    private var registroConductor: ListenerRegistration? = null

    /**
     * setContentView must run before every findViewById here. The companion views (toolbar,
     * drawerLayout, switchActivo) and cajon are assigned in this method so other classes can reach
     * them through CajonActivity; reading a lateinit one before this runs throws
     * UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cajon)
        toolbar = findViewById(R.id.toolbar);
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        toolbar.setNavigationIcon(R.drawable.menu)
        cajon=this
        drawerLayout = findViewById(R.id.drawerLayout);
        linearDrawer = findViewById(R.id.linearDrawer)
        switchActivo= findViewById(R.id.switchActivo)

        val observer = AppLifecycleObserver()
        val lifecycle = ProcessLifecycleOwner.get()
        lifecycle.lifecycle.addObserver(observer)

        mDroidNet = DroidNet.getInstance()
        mDroidNet.addInternetConnectivityListener(this)

        // Built before onResume, which registers it only when it is non-null.
        myReceiver = MyReceiver()
        // Fine location is only checked when location updates were already being requested; if it
        // is missing, requestPermissions is called. onServiceConnected repeats this check once the
        // service is bound.
        if (Utils.requestingLocationUpdates(this)) {
            if (!checkPermissions()) {
                requestPermissions()
            }
        }

        findViewById<ImageView>(R.id.btnCerrarMenu).setOnClickListener(View.OnClickListener {
            drawerLayout.closeDrawer(
                linearDrawer
            )
        })
        // The live listener is attached only for a signed-in user, because informacionConductor
        // dereferences its argument with !!.
        val firebaseAuth = FirebaseAuth.getInstance()
        val conductor = firebaseAuth.currentUser
        if (conductor != null) {
            informacionConductor(conductor)
        }
        // One-time fetch of the driver document, separate from the live listener above; it handles
        // the cancellation cooldown and resuming a current trip.
        informacionConductorConsulta()
        //cuando cambia su estado online
        switchActivo.addSwitchObserver(object : RMSwitch.RMSwitchObserver {
            // Each toggle builds a fresh ValidacionesHabilitarConductor and passes the new checked
            // state straight to datosConductor, so the same call serves both going online and
            // going offline.
            override fun onCheckStateChange(switch: RMSwitch?, isChecked: Boolean) {
                if (isChecked) {
                    ValidacionesHabilitarConductor(
                        applicationContext,
                        switchActivo,
                        this@CajonActivity
                    ).datosConductor(true)
                }else{
                    ValidacionesHabilitarConductor(
                        applicationContext,
                        switchActivo,
                        this@CajonActivity
                    ).datosConductor(false)
                }
            }
        });

        crearMenu();
        // replace, not add, leaves exactly one fragment in R.id.container even when onCreate runs
        // again after the activity is recreated.
        val mapaFragment : Fragment = MapaConductor()
        val fragmentMan: FragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentMan.beginTransaction();
        fragmentTransaction.replace (
            R.id.container, mapaFragment
        )
        fragmentTransaction.commit();

        // no suspender la pantalla al estar usando la app
        NoSuspenderPantalla().wakeUpLock(this)

    }

    /**
     * Fetches the current driver once through ConsultaFireBase. If horaCancelacion is set, it
     * hands it to getDiferencia to enforce the cooldown. It then resumes a trip, preferring the
     * driver's own viaje_actual over a passenger trip id saved in Paper. A null driver or a
     * missing user does nothing.
     */
    private fun informacionConductorConsulta()
    {

        val firebaseAuth = FirebaseAuth.getInstance()
        val conductor = firebaseAuth.currentUser
        if (conductor != null)
        {


            ConsultaFireBase().obtenerDriver(object : MyCallback
            {
                override fun onCallback(value: Driver?): Driver? {

                    if (value != null)
                    {
                        // Current time taken from a Firestore Timestamp, so it is compared with
                        // horaCancelacion as a Date.
                        val currentDateTime = com.google.firebase.Timestamp.now().toDate();



                        val horaCancelacion=value.horaCancelacion
                        if(horaCancelacion!=null){
                            getDiferencia(horaCancelacion,currentDateTime,applicationContext, switchActivo = switchActivo);
                        }

                        //si tiene un viaje actual como conductor, le muestro ese viaje;
                        val viajeActualDriver=value.viaje_actual

                        if(viajeActualDriver!=null){
                            informacionViaje(viajeActualDriver)
                        }else{
                            //checo si es pasajero
                            val documentoViajePasajero = Paper.book().read<String>("documentoViajePasajero")
                            // The Paper key is deleted right after being read, so a saved
                            // passenger trip is resumed at most once; the next launch finds
                            // nothing and only logs.
                            Paper.book().delete("documentoViajePasajero");
                            if (documentoViajePasajero != null){
                                informacionViaje(documentoViajePasajero)
                            }else{
                                Log.e("no_tiene", "viaje_actual")
                            }
                        }


                    }
                    return null
                }
            }, conductor.uid)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (drawerToggle.onOptionsItemSelected(item)) return true
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds the drawer toggle and the drawer list. The index of each entry in menus is the
     * position the click listener switches on, so adding, removing or reordering an entry needs
     * the same change in the when block below.
     */
    private fun crearMenu() {
        // An empty anonymous subclass; its only use here is in onOptionsItemSelected, where it
        // handles the toolbar's navigation item.
        drawerToggle = object : ActionBarDrawerToggle(
            this,
            drawerLayout,
            R.string.open,
            R.string.close
        ) {}

        val listMenu =
            findViewById<View>(R.id.listaCajon) as RecyclerView
        val menus: MutableList<ItemsMenu> = ArrayList()
        menus.add(
            ItemsMenu(
                BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.icn_perfil
                ), "Perfil"
            )
        )
        menus.add(
            ItemsMenu(
                BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.icn_ganancias
                ), "Ganancias"
            )
        )
        menus.add(
            ItemsMenu(
                BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.icn_historial
                ), "Historial de viajes"
            )
        )
        menus.add(
            ItemsMenu(
                BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.icn_navegacion
                ), "Navegación"
            )
        )
        menus.add(
            ItemsMenu(
                BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.icn_vehiculos
                ), "Vehículos"
            )
        )
        menus.add(
            ItemsMenu(
                BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.icn_documentacion
                ), "Documentación"
            )
        )
        menus.add(
            ItemsMenu(
                BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.icn_tucuenta
                ), "Tu cuenta"
            )
        )
        menus.add(
            ItemsMenu(
                BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.icn_ayuda
                ), "Preguntas Frecuentes"
            )
        )
        menus.add(
            ItemsMenu(
                BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.icn_ticket_menu
                ), "Ayuda"
            )
        )
        menus.add(
            ItemsMenu(
                BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.icn_info
                ), "Acerca de"
            )
        )
        menus.add(
            ItemsMenu(
                BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.icn_cerrarsesion
                ), "Cerrar sesión"
            )
        )

        // Every click first closes the drawer. Positions 0 to 9 start the matching screen with
        // applicationContext, and 10 logs out; any other position only closes the drawer.
        object : ClickListenerMenu {
            override fun onClick(view: View?, position: Int) {
                drawerLayout.closeDrawer(
                    linearDrawer
                )
                when (position) {
                    0 -> {
                        startActivity(Intent(applicationContext, Perfil::class.java))
                    }
                    1 -> {
                        startActivity(Intent(applicationContext, Ganancias::class.java))
                    }
                    2 -> {
                        startActivity(Intent(applicationContext, ListadoHistorial::class.java))
                    }
                    3 -> {
                        startActivity(Intent(applicationContext, Navegacion::class.java))
                    }
                    4 -> {
                        startActivity(Intent(applicationContext, ListadoVehiculos::class.java))
                    }
                    5 -> {
                        startActivity(Intent(applicationContext, DocumentosConductor::class.java))
                    }
                    6 -> {
                        startActivity(Intent(applicationContext, Cuenta::class.java))
                    }
                    7 -> {
                        startActivity(Intent(applicationContext, PreguntasFrecuentes::class.java))
                    }
                    8 -> {
                        startActivity(Intent(applicationContext, ListadoTikets::class.java))
                    }
                    9 -> {
                        startActivity(Intent(applicationContext, AcercaDe::class.java))
                    }
                    10 -> {
                        // Logout order matters: location updates stop first, then
                        // eliminarConductorDisponible reads currentUser, so it must run before
                        // signOut clears it. After that all Paper data is destroyed and the
                        // activity finishes.
                        mService?.removeLocationUpdates();
                        //si se cierra la sesion, ya no me interesa estar disponible online
                        eliminarConductorDisponible()
                        FirebaseAuth.getInstance().signOut()
                        Paper.init(applicationContext)
                        Paper.book().destroy()
                        finish()
                    }
                }
            }
        }.also {
            adapter =
                AdapterMenu(
                    menus,
                    it
                )
        }
        val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(applicationContext)
        listMenu.setLayoutManager(mLayoutManager)
        listMenu.setAdapter(adapter)
    }

    /**
     * Attaches a snapshot listener to this driver's document in the CONDUCTORES collection. Each
     * snapshot mirrors the online flag into the switch, stores preferences and Paper copies, shows
     * the name and photo, and checks the session token. A listen error is logged and that event is
     * ignored.
     */
    private fun informacionConductor(conductor: FirebaseUser?) {
        val imgFotoPerfil = findViewById<View>(R.id.imgFotoPerfil) as ImageView
        val lblNombre = findViewById<View>(R.id.lblNombre) as TextView
        val dbConductor = FirebaseFirestore.getInstance()
        val docRef = dbConductor.collection(CommonClass().CONDUCTORES).document(
            conductor!!.uid
        )
        // This listener stays active until onDestroy and runs on every change to the driver
        // document, unlike the one-time query in informacionConductorConsulta.
        registroConductor = docRef.addSnapshotListener { snapshot, e ->
            if (e != null) {
                Log.e("Error", "Listen failed!", e)
                return@addSnapshotListener
            }
            if (snapshot != null) {
                val usuario: Driver? = snapshot.toObject(Driver::class.java)
                if (usuario != null) {
                    // Mirrors the stored online flag, so changes made to the document elsewhere
                    // move the switch here too.
                    if(usuario.online){
                        switchActivo.isChecked=true
                    }else{
                        switchActivo.isChecked=false
                    }
                    // Rewritten on every snapshot, so solicitudViaje is reset to false each time
                    // the driver document changes.
                    val preferences = applicationContext.getSharedPreferences("infoDriver", Context.MODE_PRIVATE)
                    val editor = preferences.edit()
                    editor.putString("sexo", usuario.sexo)
                    editor.putBoolean("solicitudViaje", false)
                    editor.apply()


                    sexo= usuario.sexo
                    // The first token seen is remembered. For example, if the stored token is A
                    // and a later snapshot carries B, location sending stops, the closed-session
                    // dialog is shown and the activity finishes. A null first token leaves
                    // sessionId null, so the next snapshot is treated as first again.
                    if(sessionId==null){
                        sessionId= usuario.token_sesion
                    }else{
                        if(!usuario.token_sesion.equals(sessionId)){
                            sessionId=null
                            //elimino el servicio para de enviar ubicación si es que existe,ya cerro sesion en otro dispositivo
                            detenerServicioBackgroundLocation()
                            // The dialog is shown on the Login activity reference and is skipped
                            // if that reference is null; finish runs in both cases.
                            Login.login?.let { DialogSesionCerrada().cerrarSesion(it) }
                            finish()
                        }
                    }
                    // Without a foto_perfil the ImageView keeps whatever it already shows.
                    if(usuario.foto_perfil != null)
                    {

                        Picasso.get().load(usuario.foto_perfil).into(imgFotoPerfil)

                    }
                    lblNombre.text = usuario.nombre
                    // Name and registration date are copied into Paper on every snapshot;
                    // apellidoMaterno is only written when present, so an older value stays if it
                    // becomes null.
                    Paper.book().write("nombre", usuario.nombre);
                    Paper.book().write("apellidoPaterno", usuario.apellidoPaterno);
                    if(usuario.apellidoMaterno!=null){
                        Paper.book().write("apellidoMaterno", usuario.apellidoMaterno!!);
                    }
                    Paper.book().write("fecha_registro", usuario.fecha_registro!!);
                }
            }
        }
    }

    /**
     * Deletes this driver's document from the CONDUCTORESACTIVOS collection. The delete is
     * asynchronous, and its success and failure are only logged. Without a signed-in user it does
     * nothing, so callers must run it before signing out.
     */
    fun eliminarConductorDisponible(){
        val firebaseAuth = FirebaseAuth.getInstance()
        val conductor = firebaseAuth.currentUser
        if (conductor != null) {
            val db = FirebaseFirestore.getInstance()
            val conductoresCollection = db.collection(CommonClass().CONDUCTORESACTIVOS)
            conductoresCollection.document(conductor.uid).delete()
                .addOnSuccessListener {
                    // DocumentSnapshot successfully deleted!
                    Log.e("ELIMINADI", "DocumentSnapshot successfully deleted! 3")
                }
                .addOnFailureListener { e ->
                    // Error deleting document
                    Log.e("ELIMINADI", "Error deleting document", e)
                }
        }
    }

    /**
     * Loads the trip with the given id. If the trip is still in progress, it locks the switch on
     * and calls lockModeLockedClosed. It then posts a CodigoApp with code 6 and comment
     * reinicioApp carrying the trip and passenger ids, so subscribers can restore the trip. A null
     * trip does nothing.
     */
    fun informacionViaje(idViaje:String){

        ConsultaFireBase().obtenerViaje(object : MyCallbackViaje
        {
            override fun onCallback(value: Viaje?): Viaje? {
                if (value != null)
                {
                    Log.e("idViaje", idViaje)
                    Log.e("StatusViaje", value.status)
                    Log.e("getPasajeroID", "" + value.pasajeroID)

                    // The five listed statuses count as finished or cancelled; any other status,
                    // including one not listed here, is treated as an active trip.
                    if (value.status != "Fin Viaje" && value.status != "No Aceptado" && value.status != "Cancelado_al_solicitar" &&
                        value.status != "Cancelado" && value.status != "Cancelado_pago"
                    ) {
                        // Disabling while checked keeps the driver online and unable to switch off
                        // during the trip.
                        switchActivo.setEnabled(false);
                        switchActivo.setChecked(true);

                        FuncionesConductor()
                        .lockModeLockedClosed()
                        val codigoApp= CodigoApp();
                        codigoApp.codigo= 6
                        codigoApp.comentario= "reinicioApp"
                        codigoApp.idViaje=idViaje
                        codigoApp.pasajeroID=value.pasajeroID
                        EventBus.getDefault().post(codigoApp);

                        }
                }
                return null
            }
        }, idViaje)
    }

    /**
     * Releases the service binding and the preference listener that onStart set up, keeping the
     * two methods paired.
     */
    override fun onStop() {
        // onStart always binds, so the binding is released even before the connection arrived
        // or after the service disconnected.
        unbindService(mServiceConnection)
        mBound = false
        PreferenceManager.getDefaultSharedPreferences(this)
            .unregisterOnSharedPreferenceChangeListener(this)
        super.onStop()
    }

    /**
     * Required by the interface; preference changes are received between onStart and onStop but
     * trigger nothing.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
    }

    /**
     * Listens on the local broadcast action the location service uses; the matching unregister is
     * in onPause.
     */
    override fun onResume() {
        super.onResume()
        if (myReceiver != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(
                myReceiver!!,
                IntentFilter("com.google.android.gms.location.sample.locationupdatesforegroundservice.broadcast")
            );
        }


    }


    /**
     * Undoes what persists across onStart and onStop: the EventBus registration, the driver
     * snapshot listener and the DroidNet listener added in onCreate.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        registroConductor?.remove()
        super.onDestroy();
        mDroidNet.removeInternetConnectivityChangeListener(this)
    }

    /**
     * EventBus registration is kept until onDestroy, and onStart runs again after every onStop, so
     * the isRegistered guard prevents a second registration that EventBus would reject.
     */
    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        PreferenceManager.getDefaultSharedPreferences(this)
            .registerOnSharedPreferenceChangeListener(this)
        // Bind to the service.
        bindService(
            Intent(this, LocationUpdatesService::class.java), mServiceConnection,
            BIND_AUTO_CREATE
        )
    }

    /**
     * Stops the location service entirely, unlike the logout path, which only asks the bound
     * service to remove its updates.
     */
    private fun detenerServicioBackgroundLocation() {
        stopService(Intent(this, LocationUpdatesService::class.java))
        Log.e("Detenido", "el servicio ")
    }

    /**
     * Matches the registration in onResume, so no location broadcast reaches this activity while
     * it is paused.
     */
    override fun onPause() {
        if (myReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver!!)
        }
        super.onPause()
    }

    /**
     * On connect it keeps the service from the LocalBinder and starts location updates only if
     * fine location is still granted; otherwise it calls requestPermissions. On disconnect it
     * drops the reference.
     */
    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder =
                service as LocationUpdatesService.LocalBinder
            mService = binder.getService()
            mBound = true
            // Check that the user hasn't revoked permissions by going to Settings.
            if (!checkPermissions()) {
                requestPermissions()
            } else {
                mService?.requestLocationUpdates()
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mService = null
            mBound = false
        }
    }



    /**
     * Converts each location broadcast into an EventBus event; intents without the location extra
     * are ignored.
     */
    private inner class MyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val location =
                intent.getParcelableExtra<Location>("com.google.android.gms.location.sample.locationupdatesforegroundservice.location")
            if (location != null) {
                val codigoApp = CodigoApp()
                codigoApp.codigo=1
                codigoApp.location=location
                // Posted sticky so a subscriber that registers later still gets the most recent
                // CodigoApp; EventBus keeps only the last sticky event per type, so this replaces
                // any earlier sticky CodigoApp.
                EventBus.getDefault().postSticky(codigoApp)
               Log.e("cogigoxxxx","1")
            }
        }

    }

    /**
     * True only when ACCESS_FINE_LOCATION is granted; coarse location alone counts as not granted.
     */
    private fun checkPermissions(): Boolean {
        return PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    /**
     * Asks whether Android suggests a rationale for fine location and logs which branch applies.
     */
    private fun requestPermissions() {
        val shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        )

        if (shouldProvideRationale) {
            Log.e("wawawa", "Displaying permission rationale to provide additional context.")
        } else {

            Log.e("wewewewew", "Requesting permission")
        }
    }

    /**
     * Only request code 34 is handled, and only the first grant result is read. Updates start when
     * it is granted and the service is bound; an empty result means the dialog was cancelled and
     * is only logged.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        Log.e("wawawa", "onRequestPermissionResult")
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.isEmpty()) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.e("waawawa", "User interaction was cancelled.")
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Permission was granted.
                mService?.requestLocationUpdates()
            }
        }
    }

    /**
     * On a lost connection it stops location sending, shows the no-internet dialog on the Login
     * activity reference and finishes; a restored connection does nothing here.
     */
    override fun onInternetConnectivityChanged(isConnected: Boolean) {
        if (!isConnected)
        {
            //elimino el servicio para de enviar ubicación si es que existe
            detenerServicioBackgroundLocation();
            SinInternet().mostrarDialogSinInternet(Login.login)
            finish();
        }
    }

    /**
     * Receives every CodigoApp posted while this activity is registered, on the posting thread
     * since no thread mode is set. Only code 11 acts, by stopping the location service; other
     * codes are just logged.
     */
    @Subscribe
    fun onEvent(codigoApp: CodigoApp) {
        Log.e("eventCajon",codigoApp.codigo.toString());
        if(codigoApp.codigo==11){
            detenerServicioBackgroundLocation()
        }

    }

    /**
     * Enforces a one-hour lockout after a cancellation. When less than a whole hour has passed
     * between fechaInicial and fechaFinal, it removes the driver from the active collection, turns
     * the switch off and stores onLine false. Two seconds later it shows the remaining minutes in
     * a dialog.
     */
    fun getDiferencia(
        fechaInicial: Date,
        fechaFinal: Date,
        applicationContext: Context?,
        switchActivo: RMSwitch
    ) {
        //milliseconds
        var diff = fechaFinal.time - fechaInicial.time
        var diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(diff)

        var diffInHours = TimeUnit.MILLISECONDS.toHours(diff)

        Log.e("diffInHours", diffInHours.toString())

        // toHours truncates. For example, a cancellation 15 minutes ago gives diff 900000 ms, 15
        // minutes and 0 hours, so the branch runs and the dialog later shows 45. After 90 minutes,
        // hours is 1 and nothing happens. A fechaInicial in the future gives diff at most zero and
        // also enters the branch.
        if (diffInHours < 1) {
            eliminarConductorDisponible();
            switchActivo.isChecked = false

            // The timer only delays the dialog: onTick is empty and onFinish fires after 2000 ms.
            // diffInMinutes is captured from this call.
            object : CountDownTimer(2000, 1000) {

                override fun onTick(millisUntilFinished: Long) {
                }

                override fun onFinish() {
                    ConductorDeshabilitado().mostrarDialogDeshabilitado(
                        60 - diffInMinutes,
                        this@CajonActivity
                    )
                }
            }.start()
            // The switch change and the Firestore delete happen even with a null context; only the
            // preference write is skipped.
            if (applicationContext != null) {
                val preferences =
                    applicationContext.getSharedPreferences("infoDriver", Context.MODE_PRIVATE)
                val editor = preferences.edit()
                editor.putBoolean("onLine", false)
                editor.apply()
            }
        }
    }

    /**
     * Shared references set in onCreate and read from other classes; cajon and the views point at
     * the most recently created instance.
     */
    companion object {
        /**
         * Request code that onRequestPermissionsResult accepts; results with any other code are
         * ignored.
         */
        private const val REQUEST_PERMISSIONS_REQUEST_CODE = 34
        var cajon:CajonActivity? = null;
        lateinit var drawerLayout:DrawerLayout;
        lateinit var toolbar: Toolbar;
        lateinit var switchActivo: RMSwitch;
    }


    /**
     * Back does nothing. In this class, finish is called only on logout, on a session token change
     * and on a lost connection.
     */
    override fun onBackPressed() {
        //No hacemos nada para que no regrese al lugar anterior
    }
}
