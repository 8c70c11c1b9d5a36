/*
 * A foreground service whose lifetime bounds location tracking: onCreate posts an ongoing
 * notification and registers one listener with the fused location client, and onDestroy removes
 * that same listener instance, so no position is sent after the service is destroyed.
 */
package bo.gob.tarija.chatboalar

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.concurrent.thread
import org.json.JSONObject

/** Keeps the route tracked while a turn is active: each position the fused client reports is sent to "recorrido/ubicacion". */
class LocationTrackingService : Service() {
    // A failed send is dropped; the next position is sent as usual.
    private val listener = LocationListener { location -> thread { runCatching { ApiClient.request(this, "recorrido/ubicacion", body = JSONObject().put("latitud", location.latitude).put("longitud", location.longitude).put("precision", location.accuracy)) } } }

    override fun onCreate() {
        super.onCreate()
        // Channels exist only from API 26 (O), and there the channel must be created before the
        // notification that names it, or startForeground fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("recorrido", "Recorrido", NotificationManager.IMPORTANCE_LOW))
        startForeground(1, NotificationCompat.Builder(this, "recorrido").setSmallIcon(R.drawable.boalar_app_icon).setContentTitle("Recorrido activo").setContentText("Seguimiento continuo de tu ubicación").setOngoing(true).build())
        // High-accuracy fixes with a 15000 ms interval, about one every 15 seconds; they arrive on
        // the main looper, and the listener moves each send onto its own thread.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 15000).build()
        LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(request, listener, Looper.getMainLooper())
    }

    override fun onDestroy() { LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(listener); super.onDestroy() }

    override fun onBind(intent: Intent?): IBinder? = null
}
