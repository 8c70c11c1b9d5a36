// Stand-in for Google Play services' fused location provider, which no Play services app serves under
// Robolectric: a shadow of LocationServices whose client answers from the device's LocationManager, so
// that a test's shadowOf(locationManager).simulateLocation(...) reaches the app. Only the calls the app makes.
package stubs;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class ShadowLocationServices {
    private static final Map<LocationListener, android.location.LocationListener> relays = new HashMap<>();

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) { return client(activity); }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) { return client(context); }

    private static FusedLocationProviderClient client(Context context) {
        LocationManager manager = context.getSystemService(LocationManager.class);
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(), new Class<?>[] {FusedLocationProviderClient.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getCurrentLocation":
                    // Gives the last known GPS fix, while the real client computes a fresh one.
                    return Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                case "requestLocationUpdates": {
                    LocationListener listener = (LocationListener) args[1];
                    android.location.LocationListener relay = listener::onLocationChanged;
                    relays.put(listener, relay);
                    // Ignores the LocationRequest in args[0] and asks for every GPS change; the
                    // real fused client paces updates by the request's priority and interval.
                    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, relay, (Looper) args[2]);
                    return Tasks.forResult(null);
                }
                case "removeLocationUpdates":
                    manager.removeUpdates(relays.remove(args[0]));
                    return Tasks.forResult(null);
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }
}
