/*
 * Runs a field seller's work session: sign-in against the backend through ApiClient, then choosing
 * a shift, starting or stopping a foreground location tracking service, browsing and adding
 * clients, and recording stops together with the current GPS fix. Network calls run on background
 * threads, and their results come back to the UI through runOnUiThread. The session token, seller
 * name, active flag and shift are kept in the "auth" shared preferences, which render and
 * setActive read and write. One permission launcher serves three flows, so what follows a grant
 * depends on pendingClientGps, permissionForRegistration and pendingTurn, each set just before the
 * launch.
 */
package bo.gob.tarija.chatboalar

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.material.button.MaterialButton
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Single screen holding both the login panel and the tracking panel; render switches between them
 * depending on whether a token is stored.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var loginPanel: View; private lateinit var trackingPanel: View
    private lateinit var status: TextView; private lateinit var statusDetail: TextView
    private lateinit var statusIcon: TextView; private lateinit var statusCard: LinearLayout
    private lateinit var message: TextView; private lateinit var loginButton: MaterialButton
    /**
     * The stop-registration dialog while it is open, otherwise null; it blocks a second form and
     * is closed from storeRegistration after a save.
     */
    private lateinit var registrationButton: MaterialButton; private var stopDialog: AlertDialog? = null
    /**
     * pendingTurn is set when an available shift is tapped and read by startTracking. The flag
     * makes a granted permission continue into openRegistration instead of startTracking.
     */
    private var pendingTurn: String? = null; private var permissionForRegistration = false
    /**
     * One-shot continuation from the new-client dialog's GPS button; when set, it takes priority
     * over every other use of the permission result.
     */
    private var pendingClientGps: (() -> Unit)? = null

    /**
     * The new-client callback is cleared before it runs and ends the handler whatever was granted,
     * because obtainLocation checks the permission again itself.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        pendingClientGps?.let { action -> pendingClientGps = null; action(); return@registerForActivityResult }
        // Only a fine-location grant counts, so a coarse-only grant shows the refusal message; the
        // flag chooses between the registration and tracking flows.
        if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true) if (permissionForRegistration) openRegistration() else startTracking()
        else show("Para registrar tu recorrido debes permitir la ubicación precisa.")
    }

    /**
     * Binds views and click handlers, then calls render so a stored session opens straight into
     * the tracking panel.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_main)
        loginPanel = findViewById(R.id.loginPanel); trackingPanel = findViewById(R.id.trackingPanel)
        status = findViewById(R.id.status); statusDetail = findViewById(R.id.statusDetail); statusIcon = findViewById(R.id.statusIcon); statusCard = findViewById(R.id.statusCard); message = findViewById(R.id.message)
        loginButton = findViewById(R.id.login); registrationButton = findViewById(R.id.registration)
        loginButton.setOnClickListener { login() }
        findViewById<EditText>(R.id.password).setOnEditorActionListener { _, _, _ -> login(); true }
        findViewById<Button>(R.id.start).setOnClickListener { askAndStart() }
        findViewById<Button>(R.id.stop).setOnClickListener { stopTracking() }
        findViewById<Button>(R.id.clients).setOnClickListener { openClients() }
        findViewById<Button>(R.id.newClient).setOnClickListener { openNewClient() }
        registrationButton.setOnClickListener { openRegistration() }
        findViewById<Button>(R.id.openSystem).setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://routes.example/mi-ruta"))) }
        // Each tap produces a different query string, so the browser requests the file again.
        findViewById<Button>(R.id.updateApp).setOnClickListener {
            // The timestamp keeps the download from being served from a cache
            val updateUrl = "https://routes.example/downloads/vendedor-debug.apk?v=${System.currentTimeMillis()}"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)))
        }
        findViewById<Button>(R.id.logout).setOnClickListener { logout() }
        render()
    }

    /**
     * The email is trimmed but the password is sent as typed; if either is blank the method stops
     * before any network call.
     */
    private fun login() {
        val email = findViewById<EditText>(R.id.email).text.toString().trim()
        val password = findViewById<EditText>(R.id.password).text.toString()
        if (email.isBlank() || password.isBlank()) return show("Escribe tu correo y contraseña para continuar.")
        // The button is locked and the old message cleared before the request, so a second tap
        // cannot start a parallel login.
        hideKeyboard(); setLoginLoading(true); show("")
        thread { try {
            // The device name is the manufacturer and model joined by a space.
            val body = JSONObject().put("email", email).put("password", password).put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}")
            val data = ApiClient.request(this, "login", body = body, auth = false)
            // The response must hold "token" and a "vendedor" object with "nombre"; if either is
            // missing a JSON exception is thrown, and the catch below turns it into the error
            // message.
            getSharedPreferences("auth", MODE_PRIVATE).edit().putString("token", data.getString("token")).putString("name", data.getJSONObject("vendedor").getString("nombre")).apply()
            // render runs only after the token is stored, so it now shows the tracking panel.
            runOnUiThread { setLoginLoading(false); render(); show("") }
        } catch (e: Exception) { runOnUiThread { setLoginLoading(false); show(e.message ?: "No pudimos iniciar sesión. Revisa tu conexión.") } } }
    }

    /**
     * Asks the server which shifts are still available before offering the choice; the "me"
     * response must contain a "turnos" object.
     */
    private fun askAndStart() {
        show("Consultando turnos disponibles…"); thread { try { val data = ApiClient.request(this, "me", "GET")
                runOnUiThread { show(""); showTurnDialog(data.getJSONObject("turnos")) }
            } catch (e: Exception) { runOnUiThread { show(e.message ?: "No se pudieron consultar los turnos.") } } }
    }

    /**
     * Builds one button per shift inside a cancelable dialog. Both shift keys must be present in
     * turns, each holding a boolean "usado"; a used shift shows as already done and its button is
     * disabled.
     */
    private fun showTurnDialog(turns: JSONObject) {
        val values = arrayOf("manana", "tarde"); val names = arrayOf("Turno mañana", "Turno tarde")
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(36, 12, 36, 4) }
        val dialog = AlertDialog.Builder(this).setTitle("Selecciona tu turno").setMessage("Al finalizarlo quedará deshabilitado hasta mañana.").setView(box).setNegativeButton("CANCELAR", null).create()
        // A tap records the shift, closes the dialog and clears permissionForRegistration so the
        // permission result goes to startTracking; from Android 13 notification permission is
        // requested too.
        values.forEachIndexed { index, turn -> val used = turns.getJSONObject(turn).getBoolean("usado"); MaterialButton(this).apply { text = names[index] + if (used) " · Ya realizado" else " · Disponible"; isEnabled = !used; setOnClickListener { pendingTurn = turn; dialog.dismiss(); permissionForRegistration = false; val required = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) required += Manifest.permission.POST_NOTIFICATIONS; permissions.launch(required.toTypedArray()) } }.also(box::addView) }
        dialog.show()
    }

    /**
     * Without a chosen shift it only shows a hint. The server must accept the start before the
     * service is launched, so a rejected start leaves nothing running.
     */
    private fun startTracking() {
        val turn = pendingTurn ?: return show("Primero selecciona el turno mañana o tarde.")
        show("Activando el recorrido…")
        thread { try { ApiClient.request(this, "recorrido/iniciar", body = JSONObject().put("turno", turn)); runOnUiThread {
                // pendingTurn is cleared only on success, so a failed attempt can be retried with
                // the same shift.
                ContextCompat.startForegroundService(this, Intent(this, LocationTrackingService::class.java)); setActive(true, turn); pendingTurn = null; show("")
            }} catch (e: Exception) { runOnUiThread { show(e.message ?: "No se pudo iniciar el recorrido.") } } }
    }

    /**
     * A failed server call is swallowed by runCatching; the service is stopped and the UI set to
     * inactive in every case.
     */
    private fun stopTracking() { show("Finalizando el recorrido…"); thread { runCatching { ApiClient.request(this, "recorrido/finalizar") }; stopService(Intent(this, LocationTrackingService::class.java)); runOnUiThread { setActive(false); show("") } } }
    /**
     * Server logout errors are ignored as well. Clearing the preferences removes the token
     * together with the active flag and shift, so render then shows the login panel.
     */
    private fun logout() { show("Cerrando sesión…"); thread { runCatching { ApiClient.request(this, "logout") }; stopService(Intent(this, LocationTrackingService::class.java)); getSharedPreferences("auth", MODE_PRIVATE).edit().clear().apply(); runOnUiThread { findViewById<EditText>(R.id.password).text?.clear(); render(); show("") } } }

    /**
     * The cached active state is drawn at once from preferences, and refreshRouteState then
     * replaces it with the server's view.
     */
    private fun render() {
        val signedIn = ApiClient.token(this) != null
        loginPanel.visibility = if (signedIn) View.GONE else View.VISIBLE
        trackingPanel.visibility = if (signedIn) View.VISIBLE else View.GONE
        if (signedIn) { findViewById<TextView>(R.id.sellerName).text = getSharedPreferences("auth", MODE_PRIVATE).getString("name", "Vendedor"); setActive(getSharedPreferences("auth", MODE_PRIVATE).getBoolean("active", false), getSharedPreferences("auth", MODE_PRIVATE).getString("turno", null)); refreshRouteState() }
    }

    /**
     * On failure nothing changes and the cached state stays. A missing or blank "turno_activo"
     * becomes null.
     */
    private fun refreshRouteState() = thread { runCatching { ApiClient.request(this, "me", "GET") }.onSuccess { data -> runOnUiThread { val active = data.getBoolean("recorrido_activo"); val turn = data.optString("turno_activo").ifBlank { null }; setActive(active, turn) } } }

    /**
     * Saves the state so the next render starts from it. A shift other than the two known values
     * gives an empty name in the title.
     */
    private fun setActive(active: Boolean, turn: String? = null) {
        getSharedPreferences("auth", MODE_PRIVATE).edit().putBoolean("active", active).putString("turno", turn).apply()
        val turnName = when (turn) { "manana" -> "Mañana"; "tarde" -> "Tarde"; else -> "" }
        status.text = if (active) "Turno $turnName activo" else "Recorrido detenido"
        statusDetail.text = if (active) "Seguimiento continuo activo · las paradas se registran manualmente" else "Actívalo cuando comiences tu jornada"
        statusCard.setBackgroundResource(if (active) R.drawable.status_active else R.drawable.status_inactive)
        statusIcon.setBackgroundResource(if (active) R.drawable.status_icon_active else R.drawable.status_icon_inactive)
        statusIcon.setTextColor(ContextCompat.getColor(this, if (active) R.color.success else R.color.text_muted))
        findViewById<Button>(R.id.start).visibility = if (active) View.GONE else View.VISIBLE
        findViewById<Button>(R.id.stop).visibility = if (active) View.VISIBLE else View.GONE
        registrationButton.visibility = View.VISIBLE
    }

    private fun setLoginLoading(loading: Boolean) { loginButton.isEnabled = !loading; loginButton.text = if (loading) "INGRESANDO…" else "INGRESAR" }
    /**
     * An empty or blank text hides the message view, which is why show("") is used to clear it.
     */
    private fun show(text: String) { message.text = text; message.visibility = if (text.isBlank()) View.GONE else View.VISIBLE }

    private fun hideKeyboard() {
        val manager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
    }

    /**
     * Loads the clients list and shows it as a dialog; the positive button always leads to the
     * new-client form.
     */
    private fun openClients() {
        show("Cargando clientes…")
        thread { try {
            val clients = ApiClient.request(this, "clientes", "GET").getJSONArray("clientes")
            runOnUiThread {
                show("")
                // Each label is name, surnames and store name, with missing fields shown as empty
                // text.
                val labels = Array(clients.length()) {
                    val client = clients.getJSONObject(it)
                    "${client.optString("nombre")} ${client.optString("apellidos")} · ${client.optString("nombre_tienda")}"
                }
                val dialog = AlertDialog.Builder(this)
                    .setTitle("Clientes")
                    .setPositiveButton("NUEVO CLIENTE") { _, _ -> openNewClient() }
                    .setNegativeButton("CERRAR", null)
                // With no clients the dialog shows a message instead of items.
                if (labels.isEmpty()) dialog.setMessage("Todavía no hay clientes registrados.")
                else dialog.setItems(labels) { _, index ->
                    val client = clients.getJSONObject(index)
                    // Either coordinate being JSON null counts as having no location.
                    val location = if (client.isNull("latitud") || client.isNull("longitud")) "Sin ubicación"
                        else "${client.optString("latitud")}, ${client.optString("longitud")}"
                    AlertDialog.Builder(this).setTitle(labels[index])
                        .setMessage("TELÉFONO: ${client.optString("telefono")}\nGPS: $location")
                        .setPositiveButton("CERRAR", null).show()
                }
                dialog.show()
            }
        } catch (e: Exception) { runOnUiThread { show(e.message ?: "No se pudieron cargar los clientes.") } } }
    }

    /**
     * Builds the new-client dialog. The captured location and the request token live in local
     * variables that the closures below share for as long as the dialog is open.
     */
    private fun openNewClient() {
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(40, 16, 40, 16) }
        // Adds a caption and an input to the form; the AllCaps filter uppercases typed text, and
        // input is limited to 30 characters for phones and 255 otherwise.
        fun field(label: String, phone: Boolean = false): EditText {
            form.addView(TextView(this).apply { text = label })
            val input = EditText(this).apply {
                inputType = if (phone) InputType.TYPE_CLASS_PHONE else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                filters = arrayOf(InputFilter.AllCaps(), InputFilter.LengthFilter(if (phone) 30 else 255))
            }
            return input.also(form::addView)
        }
        val name = field("NOMBRES"); val last = field("APELLIDOS")
        val phone = field("TELÉFONO", true).apply { inputType = InputType.TYPE_CLASS_PHONE }
        val store = field("NOMBRE DE LA EMPRESA O NEGOCIO")
        val authorizeGps = MaterialButton(this).apply { text = "REGISTRAR GPS" }
        val gpsText = TextView(this).apply { text = "Registra la ubicación antes de continuar." }
        form.addView(authorizeGps); form.addView(gpsText)
        var currentLocation: Location? = null; var gpsToken: CancellationTokenSource? = null
        // The positive button gets a null listener here and its real handler in the show listener,
        // so a failed check does not auto-dismiss the dialog.
        val dialog = AlertDialog.Builder(this).setTitle("Nuevo cliente").setView(ScrollView(this).apply { addView(form) })
            .setPositiveButton("REGISTRAR", null).setNegativeButton("CANCELAR", null).create()

        // Asks for a fresh high-accuracy fix, refusing any cached location because the max update
        // age is 0, and waits up to 30 seconds. Both buttons stay disabled until the task
        // completes.
        fun obtainLocation() {
            // Returns early once the dialog is closed, including when the callback comes back
            // after a late permission result.
            if (!dialog.isShowing) return
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                gpsText.text = "Permite la ubicación precisa y pulsa REGISTRAR GPS."
                return
            }
            // The previous fix is dropped first, so a failed retry cannot leave an older position
            // to be submitted.
            currentLocation = null; authorizeGps.isEnabled = false
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
            gpsText.text = "Obteniendo ubicación GPS…"
            gpsToken = CancellationTokenSource()
            val request = CurrentLocationRequest.Builder()
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setMaxUpdateAgeMillis(0)
                .setDurationMillis(30000)
                .build()
            LocationServices.getFusedLocationProviderClient(this)
                .getCurrentLocation(request, gpsToken!!.token)
                .addOnSuccessListener { location ->
                    if (!dialog.isShowing) return@addOnSuccessListener
                    currentLocation = location
                    // A null result leaves currentLocation null, and REGISTRAR then refuses to
                    // submit.
                    gpsText.text = if (location == null) "No se pudo obtener la ubicación. Activa el GPS e inténtalo otra vez."
                    else "GPS registrado: ${location.latitude}, ${location.longitude}"
                }
                .addOnFailureListener { if (!dialog.isShowing) return@addOnFailureListener; gpsText.text = "No se pudo obtener la ubicación. Inténtalo otra vez." }
                .addOnCompleteListener { if (!dialog.isShowing) return@addOnCompleteListener; authorizeGps.isEnabled = true; dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true }
        }

        // Without permission the fetch is parked in pendingClientGps, and the permission handler
        // runs it after the user answers.
        authorizeGps.setOnClickListener {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                pendingClientGps = { obtainLocation() }
                permissions.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            } else obtainLocation()
        }
        // Dismissal cancels an in-flight location request and drops the parked callback, so a
        // later permission result does nothing here.
        dialog.setOnDismissListener { gpsToken?.cancel(); pendingClientGps = null }
        dialog.setOnShowListener {
            // Replaces the default click so validation failures keep the form open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val inputs = listOf(name, last, phone, store)
                // Every empty field is marked before returning, so the user sees all missing
                // fields at once.
                inputs.forEach { if (it.text.toString().trim().isEmpty()) it.error = "Campo obligatorio" }
                if (inputs.any { it.text.toString().trim().isEmpty() }) return@setOnClickListener
                // A GPS fix is required; without one the form stays open with a hint.
                val location = currentLocation ?: run { gpsText.text = "Pulsa REGISTRAR GPS antes de registrar el cliente."; return@setOnClickListener }
                // Names and store are trimmed and uppercased, while the phone is only trimmed.
                val body = JSONObject()
                    .put("nombre", name.text.toString().trim().uppercase())
                    .put("apellidos", last.text.toString().trim().uppercase())
                    .put("telefono", phone.text.toString().trim())
                    .put("nombre_tienda", store.text.toString().trim().uppercase())
                    .put("latitud", location.latitude)
                    .put("longitud", location.longitude)
                // While the request runs the dialog cannot be cancelled and every button is
                // disabled, so the user can neither send twice nor close it mid-save.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                authorizeGps.isEnabled = false
                dialog.setCancelable(false)
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
                gpsText.text = "Registrando cliente…"
                thread { try { ApiClient.request(this, "clientes", body = body)
                        runOnUiThread { dialog.dismiss(); show("Cliente registrado correctamente.") } }
                    catch (e: Exception) { runOnUiThread {
                        // Controls are re-enabled only if the dialog is still open; the error text
                        // replaces the GPS status line.
                        if (!dialog.isShowing) return@runOnUiThread
                        dialog.setCancelable(true)
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = true
                        gpsText.text = e.message ?: "No se pudo registrar el cliente."
                        authorizeGps.isEnabled = true
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                    } } }
            }
        }
        dialog.show()
    }

    /**
     * Needs fine location, then a current fix, then the server's registration data, and opens the
     * stop form only after all three succeed.
     */
    private fun openRegistration() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Sets the flag so that a grant reopens this method through the permission handler.
            permissionForRegistration = true; show("Permite la ubicación para abrir el registro."); permissions.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)); return
        }
        permissionForRegistration = false
        show("Obteniendo ubicación actual…")
        val token = CancellationTokenSource()
        // The registration data is requested only after a non-null fix, and the fix's coordinates
        // and accuracy are passed on to the form.
        LocationServices.getFusedLocationProviderClient(this).getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, token.token)
            .addOnSuccessListener { location -> if (location == null) show("No se pudo obtener la ubicación. Activa el GPS e inténtalo nuevamente.") else {
                thread { try { val data = ApiClient.request(this, "recorrido/registro", "GET"); runOnUiThread { show(""); showRegistrationForm(data, location.latitude, location.longitude, location.accuracy) } }
                    catch (e: Exception) { runOnUiThread { show(e.message ?: "No se pudo abrir el registro.") } } }
            } }
            .addOnFailureListener { show("No se pudo obtener la ubicación actual.") }
    }

    /**
     * Does nothing while a stop form is already showing. The labels and values arrays match by
     * index, so a spinner position gives the value to send.
     */
    private fun showRegistrationForm(data: JSONObject, lat: Double, lng: Double, accuracy: Float) {
        if (stopDialog?.isShowing == true) return
        val clients = data.getJSONArray("clientes")
        val history = data.getJSONArray("historial")
        val labels = arrayOf("Venta", "Nuevo cliente", "Visita o seguimiento", "Cobranza", "Entrega", "Pausa personal", "Otro motivo")
        val values = arrayOf("venta", "nuevo_cliente", "visita_cliente", "cobranza", "entrega", "pausa", "otro")
        // Slot 0 is the no-client option, so slot i stands for client i-1; blank name parts are
        // left out of the label.
        val clientLabels = Array(clients.length() + 1) { index ->
            if (index == 0) "Sin cliente asociado"
            else clients.getJSONObject(index - 1).let { listOf(it.optString("nombre"), it.optString("apellidos"), it.optString("nombre_tienda")).filter { part -> part.isNotBlank() }.joinToString(" · ") }
        }
        // Shows at most the first five history entries, each with underscores in its type turned
        // into spaces.
        val recent = (0 until minOf(history.length(), 5)).joinToString("\n") { index ->
            val item = history.getJSONObject(index)
            "• ${item.optString("fecha")} · ${item.optString("tipo").replace('_', ' ')}" +
                (item.optString("cliente").takeIf { it.isNotBlank() }?.let { " · $it" } ?: "")
        }
        // Converts 20 dp to pixels; at density 2.0 this gives 40 px side padding, 20 px top and
        // bottom, and 10 px under labels.
        val padding = (20 * resources.displayMetrics.density).toInt()
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(padding, padding / 2, padding, padding / 2) }
        fun label(text: String) = TextView(this).apply { this.text = text; setTextColor(ContextCompat.getColor(this@MainActivity, R.color.text_secondary)); setPadding(0, padding / 2, 0, padding / 4) }
        form.addView(TextView(this).apply { text = "Fecha, hora y ubicación GPS se guardarán automáticamente." + if (recent.isBlank()) "" else "\n\nÚltimos registros:\n$recent"; setTextColor(ContextCompat.getColor(this@MainActivity, R.color.text_secondary)) })
        form.addView(label("Motivo de la parada *"))
        val type = Spinner(this).apply { adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, labels) }
        form.addView(type)
        form.addView(label("Cliente o comercio"))
        val clientSpinner = Spinner(this).apply { adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, clientLabels) }
        form.addView(clientSpinner)
        val notes = EditText(this).apply { hint = "Detalle de la visita, resultado o comentario"; minLines = 3; maxLines = 5 }
        val newClient = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        val owner = EditText(this).apply { hint = "Nombre completo del dueño" }
        val business = EditText(this).apply { hint = "Nombre del negocio" }
        val newPhone = EditText(this).apply { hint = "Celular con código de país"; inputType = InputType.TYPE_CLASS_PHONE }
        newClient.addView(label("DATOS OBLIGATORIOS DEL NUEVO CLIENTE")); newClient.addView(owner); newClient.addView(business); newClient.addView(newPhone)
        // Choosing the new-client reason closes this stop form and opens the separate new-client
        // dialog instead.
        type.onItemSelectedListener = object : AdapterView.OnItemSelectedListener { override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val newClientSelected = values[position] == "nuevo_cliente"
            if (newClientSelected) { stopDialog?.dismiss(); openNewClient(); return }
            newClient.visibility = if (newClientSelected) View.VISIBLE else View.GONE
            clientSpinner.visibility = if (newClientSelected) View.GONE else View.VISIBLE
        }; override fun onNothingSelected(parent: AdapterView<*>?) = Unit }
        form.addView(newClient); form.addView(label("Observaciones")); form.addView(notes)
        val dialog = AlertDialog.Builder(this).setTitle("Registro de parada").setView(form).setPositiveButton("GUARDAR", null).setNegativeButton("CERRAR", null).create()
        dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The reason is read from the spinner position through the values array.
            val selected = values[type.selectedItemPosition]
            val reason = notes.text.toString().trim()
            // "otro" requires a written description in the notes.
            if (selected == "otro" && reason.isBlank()) { notes.error = "Describe el motivo de la parada"; return@setOnClickListener }
            if (selected == "nuevo_cliente" && (owner.text.isBlank() || business.text.isBlank() || newPhone.text.isBlank())) { if (owner.text.isBlank()) owner.error = "Escribe el nombre del dueño"; if (business.text.isBlank()) business.error = "Escribe el nombre del negocio"; if (newPhone.text.isBlank()) newPhone.error = "Escribe el celular"; return@setOnClickListener }
            // Disabled before the request so GUARDAR cannot be sent twice; storeRegistration
            // enables it again if saving fails.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
            // The no-client slot maps to null; other positions go back one index, e.g. position 3
            // sends the id of clients[2].
            val clientId = if (selected == "nuevo_cliente" || clientSpinner.selectedItemPosition == 0) null else clients.getJSONObject(clientSpinner.selectedItemPosition - 1).getInt("id")
            storeRegistration(selected, reason.ifBlank { null }, clientId, lat, lng, accuracy, owner.text.toString().trim(), business.text.toString().trim(), newPhone.text.toString().trim())
        } }
        // Clearing the field on dismiss lets a new form open and stops storeRegistration from
        // reaching a closed dialog.
        dialog.setOnDismissListener { stopDialog = null }
        dialog.show(); stopDialog = dialog
    }

    /**
     * Sends the stop on a background thread. Blank optional texts and null ids go as JSON null,
     * and the success message depends on whether the type is "nuevo_cliente".
     */
    private fun storeRegistration(type: String, reason: String?, clientId: Int?, lat: Double, lng: Double, accuracy: Float, ownerName: String = "", businessName: String = "", newPhone: String = "") = thread {
        try { ApiClient.request(this, "recorrido/registro", body = JSONObject().put("tipo", type).put("motivo", reason ?: JSONObject.NULL).put("cliente_id", clientId ?: JSONObject.NULL).put("latitud", lat).put("longitud", lng).put("precision", accuracy).put("nuevo_cliente_nombre", ownerName.ifBlank { JSONObject.NULL }).put("nuevo_cliente_negocio", businessName.ifBlank { JSONObject.NULL }).put("nuevo_cliente_telefono", newPhone.ifBlank { JSONObject.NULL }))
            runOnUiThread { stopDialog?.dismiss(); show(if (type == "nuevo_cliente") "Nuevo cliente y parada registrados correctamente." else "Parada y ubicación registradas correctamente.") } }
        catch (e: Exception) { runOnUiThread { stopDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true; show(e.message ?: "No se pudo guardar el registro.") } }
    }
}
