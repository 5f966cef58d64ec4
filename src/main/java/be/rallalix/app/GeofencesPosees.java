/*
 * Turns a JSON array of zones into circular, enter-only geofences registered with Google Play
 * services, all tied to one broadcast PendingIntent aimed at GeofenceReceiver. poser first checks
 * fine location and, from API 29, background location. It then builds the circles and skips
 * malformed entries. Finally it removes everything registered on that intent before adding the new
 * set, so each call replaces the previous one. retirer drops one geofence by request id;
 * retirerTout drops every geofence tied to the shared intent.
 */
package be.rallalix.app;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Les geofences posees aupres de Google : les cercles tracent leur perimetre
 * autour des adresses, et c'est Android qui previendra, par GeofenceReceiver,
 * quand on entre dans l'un d'eux.
 */
final class GeofencesPosees {
    /** Code de requete du PendingIntent de transition. */
    private static final int REQUETE = 74311;

    private GeofencesPosees() {}

    /**
     * Rebuilt on every call with the same request code and receiver component, so it matches the
     * intent already registered; this is what lets removeGeofences(PendingIntent) find geofences
     * posed by an earlier call or process.
     */
    private static PendingIntent intentDeTransition(Context contexte) {
        Intent intention = new Intent(contexte.getApplicationContext(), GeofenceReceiver.class);
        // From API 31 a mutability flag is mandatory; mutable lets Play services add the
        // transition details to the intent when it fires.
        int drapeaux = Build.VERSION.SDK_INT >= 31
            ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
            : PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(contexte.getApplicationContext(), REQUETE, intention, drapeaux);
    }

    /** Position precise, et en arriere-plan a partir d'Android 10 : c'est ca qu'on verifie avant de poser. */
    static boolean permissionDeFond(Context contexte) {
        if (ContextCompat.checkSelfPermission(
                contexte,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) !=
            PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // Below API 29 background access is not a separate permission, so fine location is enough:
        // API 28 with fine granted gives true, API 30 with only fine gives false.
        return Build.VERSION.SDK_INT < 29
            || ContextCompat.checkSelfPermission(
                contexte,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) ==
            PackageManager.PERMISSION_GRANTED;
    }

    /** Remplace tout ce qui etait pose : la liste recue fait foi. */
    static boolean poser(Context contexte, JSONArray zones) {
        // Without permission nothing is removed or added, so geofences posed earlier stay in
        // place.
        if (!permissionDeFond(contexte)) {
            return false;
        }
        List<Geofence> cercles = new ArrayList<>();
        // Skipped entries: anything that is not an object, an empty or missing id, a missing lat
        // or lng (NaN by default), or a radius that is zero, negative or missing;
        // {"id":"a","lat":50.8,"lng":4.3} with no rayon is dropped.
        for (int i = 0; i < zones.length(); i += 1) {
            JSONObject zone = zones.optJSONObject(i);
            if (zone == null) {
                continue;
            }
            String id = zone.optString("id", "");
            if (id.isEmpty()) {
                continue;
            }
            double lat = zone.optDouble("lat", Double.NaN);
            double lng = zone.optDouble("lng", Double.NaN);
            float rayon = (float) zone.optDouble("rayon", 0);
            if (Double.isNaN(lat) || Double.isNaN(lng) || rayon <= 0) {
                continue;
            }
            cercles.add(
                new Geofence.Builder()
                    .setRequestId(id)
                    .setCircularRegion(lat, lng, rayon)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .build()
            );
        }
        // An empty array, or one with no valid entry, clears every geofence and still counts as
        // success.
        if (cercles.isEmpty()) {
            retirerTout(contexte);
            return true;
        }
        GeofencingClient client = LocationServices.getGeofencingClient(contexte.getApplicationContext());
        try {
            // The removal is requested before the add so the received list fully replaces the old
            // set. Neither task is awaited, so true means the requests were submitted. Initial
            // trigger 0 sets no flag, so a device already inside a circle gets no event at posing
            // time.
            client.removeGeofences(intentDeTransition(contexte));
            client
                .addGeofences(
                    new GeofencingRequest.Builder()
                        .setInitialTrigger(0)
                        .addGeofences(cercles)
                        .build(),
                    intentDeTransition(contexte)
                );
        } catch (SecurityException refus) {
            // Thrown if the permission is withdrawn between the check and the call; reported as
            // not posed.
            return false;
        }
        return true;
    }

    /** Retire une seule geofence, par son identifiant. */
    static void retirer(Context contexte, String id) {
        // Any failure is swallowed, so callers carry on whatever happens.
        try {
            LocationServices
                .getGeofencingClient(contexte.getApplicationContext())
                .removeGeofences(Collections.singletonList(id));
        } catch (Throwable oubli) {
            // echec ignore
        }
    }

    /**
     * Used by poser for an empty set and by the plugin's effacer; errors are ignored here too.
     */
    static void retirerTout(Context contexte) {
        try {
            LocationServices
                .getGeofencingClient(contexte.getApplicationContext())
                .removeGeofences(intentDeTransition(contexte));
        } catch (Throwable oubli) {
            // echec ignore
        }
    }
}
