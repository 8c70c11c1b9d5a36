/*
 * Robolectric tests that drive MainActivity through its views and dialogs while ApiClient talks to
 * an in-memory ApiServer on the loopback address. JUnit makes a new instance per test, so each
 * test gets a fresh server seeded with one seller. setUp points ApiClient at that server through
 * the chatboalar.api system property and grants the permissions before any activity opens. The app
 * answers on background threads, so assertions go through waitFor, which pumps the main looper;
 * dialogs are found with ShadowDialog and their widgets by walking the window's view tree. Server
 * state is checked directly with ApiClient calls that reuse the token the app stored in the auth
 * preferences.
 */
package bo.gob.tarija.chatboalar

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.ApiServer

/** Each job through MainActivity as the app joins it, against the API server stand-in on this machine. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Runs once per test instance, so every test starts with only this seller and no tokens,
     * routes, clients or stops.
     */
    private val server = ApiServer().apply { seller("ana@example.com", "secreta", "Ana Pérez") }
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    @Before fun setUp() {
        // Must be set before open(): ApiClient reads the property on every request, so the
        // activity's first calls already reach this server.
        System.setProperty("chatboalar.api", server.url())
        // Granted through the shadow application, so checks for these permissions succeed from the
        // start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Stops the HTTP server so that its port and thread do not outlive the test.
     */
    @After fun tearDown() = server.close()

    /**
     * setup() runs create, start, resume and makes the activity visible, so the returned activity
     * is on screen.
     */
    private fun open() { activity = Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private fun view(id: Int): View = activity.findViewById(id)
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = view(id).performClick()

    /** The app's requests run on threads and come back through the main looper. */
    private fun waitFor(condition: () -> Boolean) {
        // Up to 250 rounds of about 20 ms, roughly 5 seconds in all; each round first runs
        // whatever the background threads posted to the main looper, then checks, so a condition
        // that is already true returns without sleeping.
        repeat(250) { ShadowLooper.idleMainLooper(); if (condition()) return; Thread.sleep(20) }
        // The message view's text is put in the failure so that the app's own error, such as a
        // refused login, shows when the expected screen never came.
        fail("the screen never showed the result; message: ${text(R.id.message)}")
    }

    /**
     * Collects root and every descendant that is an instance of type, depth first in child order,
     * so index 0 of a form's EditTexts is its first field.
     */
    private fun <T : View> all(root: View, type: Class<T>): List<T> =
        listOfNotNull(type.takeIf { it.isInstance(root) }?.cast(root)) + if (root is ViewGroup) (0 until root.childCount).flatMap { all(root.getChildAt(it), type) } else emptyList()

    /**
     * Matches with contains, so a dialog passes when any one TextView holds the wanted text, even
     * among other lines.
     */
    private fun shows(dialog: Dialog, text: String) = all(dialog.window!!.decorView, TextView::class.java).any { it.text.contains(text) }

    private fun nextDialog(action: () -> Unit): AlertDialog {
        // The dialog showing before the action is kept so the wait accepts only a new one;
        // otherwise an older dialog still on screen would end the wait at once.
        val before = ShadowDialog.getLatestDialog(); action()
        // Compared by identity, and isShowing is required too, because the latest dialog may be an
        // earlier one already dismissed.
        waitFor { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Opens a new activity, fills the form and taps login without waiting; each caller waits for
     * the outcome it expects, success or a message.
     */
    private fun signIn(password: String = "secreta") {
        open()
        activity.findViewById<EditText>(R.id.email).setText("ana@example.com"); activity.findViewById<EditText>(R.id.password).setText(password)
        click(R.id.login)
    }

    private fun signedIn() { signIn(); waitFor { view(R.id.trackingPanel).visibility == View.VISIBLE } }

    /**
     * Matched by prefix because a turn button's label can carry a suffix after the name, as in
     * "Turno mañana · Ya realizado".
     */
    private fun turnButton(dialog: Dialog, name: String) = all(dialog.window!!.decorView, Button::class.java).first { it.text.startsWith(name) }

    private fun startMorningTurn() {
        turnButton(nextDialog { click(R.id.start) }, "Turno mañana").performClick()
        waitFor { text(R.id.status) == "Turno Mañana activo" }
    }

    /**
     * Robolectric's LocationManager shadow keeps this 5 m fix as the GPS provider's last known
     * location and hands it to that provider's listeners, which is where ShadowLocationServices
     * reads.
     */
    private fun simulateLocation(latitude: Double, longitude: Double) = shadowOf(app.getSystemService(LocationManager::class.java))
        .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; this.longitude = longitude; accuracy = 5f })

    /**
     * Uses the token the app saved, so tests can read the seller's route and turn state on the
     * server without going through the screen.
     */
    private fun me() = ApiClient.request(app, "me", "GET")

    @Test fun opensOnLoginPanel() {
        open()
        assertEquals(View.VISIBLE, view(R.id.loginPanel).visibility)
        assertEquals(View.GONE, view(R.id.trackingPanel).visibility)
    }

    @Test fun signInShowsTheSellerAndKeepsTheToken() {
        signedIn()
        assertEquals("Ana Pérez", text(R.id.sellerName))
        assertEquals(View.GONE, view(R.id.loginPanel).visibility)
        assertEquals("Ana Pérez", app.getSharedPreferences("auth", Context.MODE_PRIVATE).getString("name", null))
        // If the stored token were not accepted this call would throw; false shows that signing in
        // starts no route.
        assertFalse(me().getBoolean("recorrido_activo"))
    }

    @Test fun signInRefusals() {
        // Asserted without waitFor, so this message has to be set by the click itself, before any
        // request.
        open(); click(R.id.login)
        assertEquals("Escribe tu correo y contraseña para continuar.", text(R.id.message))
        // The server refuses the wrong password with status 422 and this message.
        signIn("otra")
        waitFor { text(R.id.message) == "Correo o contraseña incorrectos." }
        assertEquals(View.VISIBLE, view(R.id.loginPanel).visibility)
        assertTrue(view(R.id.login).isEnabled)
    }

    @Test fun openingShowsTheServersRouteState() {
        signedIn()
        // The route is started outside the app, then a new activity is opened, so its status can
        // only come from the server's state.
        ApiClient.request(app, "recorrido/iniciar", body = JSONObject().put("turno", "tarde"))
        open()
        waitFor { text(R.id.status) == "Turno Tarde activo" }
        assertEquals(View.VISIBLE, view(R.id.stop).visibility)
        assertEquals(View.GONE, view(R.id.start).visibility)
    }

    @Test fun startingATurnStartsTheRouteAndTracking() {
        signedIn()
        startMorningTurn()
        // The server stores the turn as "manana", without the tilde that the button label shows.
        assertEquals("manana", me().getString("turno_activo"))
        // nextStartedService only returns the recorded start request; Robolectric does not run the
        // service, so the tracking test builds it itself.
        assertEquals(LocationTrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun turnRefusals() {
        signedIn()
        // Starting and then finishing the morning turn marks it used for today on the server, so
        // the dialog must show it done and disabled.
        ApiClient.request(app, "recorrido/iniciar", body = JSONObject().put("turno", "manana")); ApiClient.request(app, "recorrido/finalizar")
        val dialog = nextDialog { click(R.id.start) }
        assertEquals("Turno mañana · Ya realizado", turnButton(dialog, "Turno mañana").text.toString())
        assertFalse(turnButton(dialog, "Turno mañana").isEnabled)
        // Meanwhile the route is started elsewhere, so the server refuses the tap.
        ApiClient.request(app, "recorrido/iniciar", body = JSONObject().put("turno", "tarde"))
        // This dialog was built before the afternoon route started, so the button is still enabled
        // and the refusal comes from the server's one-active-route check.
        turnButton(dialog, "Turno tarde").performClick()
        waitFor { text(R.id.message) == "Ya tienes un recorrido activo." }
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun trackingSendsEachPositionUntilDestroyed() {
        signedIn(); startMorningTurn()
        // Built from the Intent the app used; create() runs onCreate, which posts the notification
        // and registers the location listener.
        val service = Robolectric.buildService(LocationTrackingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertTrue(shadowOf(service.get()).lastForegroundNotification != null)
        simulateLocation(-21.53, -64.73)
        // Each send runs on its own thread, so the server's list is polled rather than read once.
        waitFor { server.points("ana@example.com").length() == 1 }
        assertEquals(-64.73, server.points("ana@example.com").getJSONObject(0).getDouble("longitud"), 1e-9)
        service.destroy()
        // After destroy the listener is removed, so this second fix must not reach the server; the
        // sleep gives any stray send thread time to finish before counting.
        simulateLocation(-21.54, -64.74); ShadowLooper.idleMainLooper(); Thread.sleep(300)
        assertEquals(1, server.points("ana@example.com").length())
    }

    @Test fun finishingATurnStopsTrackingAndUsesTheTurn() {
        signedIn(); startMorningTurn()
        click(R.id.stop)
        waitFor { text(R.id.status) == "Recorrido detenido" }
        assertEquals(LocationTrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(me().getBoolean("recorrido_activo"))
        // Finishing records the turn as used for today, which is what later marks its button "Ya
        // realizado".
        assertTrue(me().getJSONObject("turnos").getJSONObject("manana").getBoolean("usado"))
    }

    @Test fun clientsList() {
        signedIn()
        assertTrue(shows(nextDialog { click(R.id.clients) }, "Todavía no hay clientes registrados."))
        // Created with no latitud or longitud, so the detail is expected to read "GPS: Sin
        // ubicación".
        ApiClient.request(app, "clientes", body = JSONObject().put("nombre", "LUIS").put("apellidos", "ROCA").put("telefono", "70000001").put("nombre_tienda", "TIENDA SOL"))
        val list = nextDialog { click(R.id.clients) }
        assertEquals("LUIS ROCA · TIENDA SOL", list.listView.adapter.getItem(0))
        // A null view and id 0 still reach the list's item click listener for row 0.
        val detail = nextDialog { list.listView.performItemClick(null, 0, 0) }
        assertTrue(shows(detail, "TELÉFONO: 70000001\nGPS: Sin ubicación"))
    }

    /**
     * Pairs the new-client dialog with its EditTexts in child order, which the tests fill as name,
     * surname, phone and store.
     */
    private fun newClientForm(): Pair<AlertDialog, List<EditText>> = nextDialog { click(R.id.newClient) }.let { it to all(it.window!!.decorView, EditText::class.java) }

    @Test fun newClientIsRegisteredWithItsPosition() {
        // The fix is set before the form opens, so a last known position exists when REGISTRAR GPS
        // is tapped.
        signedIn(); simulateLocation(-21.53, -64.73)
        val (form, fields) = newClientForm()
        listOf("LUIS", "ROCA", "70000001", "TIENDA SOL").forEachIndexed { index, value -> fields[index].setText(value) }
        all(form.window!!.decorView, Button::class.java).first { it.text == "REGISTRAR GPS" }.performClick()
        waitFor { shows(form, "GPS registrado: -21.53, -64.73") }
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { text(R.id.message) == "Cliente registrado correctamente." }
        val list = nextDialog { click(R.id.clients) }
        assertTrue(shows(nextDialog { list.listView.performItemClick(null, 0, 0) }, "GPS: -21.53, -64.73"))
    }

    @Test fun newClientRefusals() {
        signedIn()
        val (form, fields) = newClientForm()
        // Submitting with every field empty must flag each one with "Campo obligatorio".
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(fields.all { it.error == "Campo obligatorio" })
        listOf("LUIS", "ROCA", "70000001", "TIENDA SOL").forEachIndexed { index, value -> fields[index].setText(value) }
        // All fields are filled but no position was taken, so the form must refuse inside the
        // dialog and stay open.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(shows(form, "Pulsa REGISTRAR GPS antes de registrar el cliente."))
        assertTrue(form.isShowing)
    }

    @Test fun registeringAStopSavesItWithThePositionAndClient() {
        signedIn(); simulateLocation(-21.53, -64.73)
        ApiClient.request(app, "clientes", body = JSONObject().put("nombre", "LUIS").put("apellidos", "ROCA").put("telefono", "70000001").put("nombre_tienda", "TIENDA SOL"))
        val form = nextDialog { click(R.id.registration) }
        // The second Spinner gets row 1, which the later "venta · LUIS ROCA" entry shows is the
        // only client; the first Spinner stays on its first row, saved as venta.
        all(form.window!!.decorView, Spinner::class.java)[1].setSelection(1)
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { text(R.id.message) == "Parada y ubicación registradas correctamente." }
        // The server lists stops newest first, so index 0 is the stop just saved.
        val stop = ApiClient.request(app, "recorrido/registro", "GET").getJSONArray("historial").getJSONObject(0)
        assertEquals(-21.53, stop.getDouble("latitud"), 1e-9)
        assertTrue(shows(nextDialog { click(R.id.registration) }, "venta · LUIS ROCA"))
    }

    @Test fun anotherReasonNeedsANote() {
        signedIn(); simulateLocation(-21.53, -64.73)
        val form = nextDialog { click(R.id.registration) }
        // Row 6 of the first Spinner is the reason that needs a note; with the note empty, the
        // last EditText must carry the error and the dialog must stay open.
        all(form.window!!.decorView, Spinner::class.java)[0].setSelection(6)
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Describe el motivo de la parada", all(form.window!!.decorView, EditText::class.java).last().error)
        assertTrue(form.isShowing)
    }

    @Test fun openSystemShowsTheWebSystem() {
        open(); click(R.id.openSystem)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // A fixed address: it does not follow the chatboalar.api property that setUp changed.
        assertEquals("https://routes.example/mi-ruta", intent.dataString)
    }

    @Test fun updateAppDownloadsTheNewBuild() {
        open(); click(R.id.updateApp)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Only the address up to v= is checked, not the value after it.
        assertTrue(intent.dataString!!.startsWith("https://routes.example/downloads/vendedor-debug.apk?v="))
    }

    @Test fun signOutShowsTheLoginPanelAndEndsTheToken() {
        signedIn()
        val token = ApiClient.token(app)
        click(R.id.logout)
        waitFor { view(R.id.loginPanel).visibility == View.VISIBLE }
        assertNull(ApiClient.token(app))
        assertEquals("", text(R.id.password))
        // Putting the old token back shows the server dropped it too: it answers 401 with this
        // message, which ApiClient turns into the exception text.
        app.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().putString("token", token).commit()
        assertEquals("Tu sesión no es válida. Inicia sesión nuevamente.", runCatching { me() }.exceptionOrNull()?.message)
    }
}
