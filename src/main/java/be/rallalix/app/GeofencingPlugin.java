/*
 * Capacitor plugin "Geofencing" that links the web page to ZonesStore and GeofencesPosees. poser
 * stores zones and guards, registers the geofences, then reports the outcome. effacer undoes both.
 * declenchees hands back the triggered zones and clears them. Permissions are requested as a chain
 * that carries the same call through every step: position, then apresPosition, demanderLeFond,
 * apresFond, demanderLesNotifications and apresNotifications. A step is skipped when its
 * permission is already granted or does not exist on that API level, and the call is resolved once
 * with etat(). Caught errors resolve the call with the refus payload instead of rejecting it.
 */
package be.rallalix.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Demande d'abord la position au premier plan, puis celle en arriere-plan,
 * puis les notifications : une marche apres l'autre.
 */
@CapacitorPlugin(
    name = "Geofencing",
    permissions = {@Permission(alias = "position", strings = { Manifest.permission.ACCESS_FINE_LOCATION }), @Permission(alias = "fond", strings = { Manifest.permission.ACCESS_BACKGROUND_LOCATION }), @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })}
)
public class GeofencingPlugin extends Plugin {

    /** La page pose tout d'un bloc : les zones et les gardes, puis les geofences. */
    @PluginMethod
    public void poser(PluginCall call) {
        // Zones are saved before posing, so the store follows the page's list even when posing
        // fails for lack of permission. The "zones" count covers every entry received, including
        // those GeofencesPosees skipped. With no "zones" key the empty array clears all geofences.
        try {
            JSONArray zones = new JSONArray();
            JSArray jeu = call.getArray("zones");
            if (jeu != null) {
                // The round trip through a string turns the Capacitor array into a plain org.json
                // array for the store and for GeofencesPosees.
                zones = new JSONArray(jeu.toString());
            }
            JSObject gardes = call.getObject("gardes");
            ZonesStore.poserZones(getContext(), zones);
            if (gardes != null) {
                ZonesStore.poserGardes(getContext(), new JSONObject(gardes.toString()));
            }
            boolean pose = GeofencesPosees.poser(getContext(), zones);
            JSObject reponse = new JSObject();
            reponse.put("pose", pose);
            reponse.put("zones", zones.length());
            reponse.put("permission", GeofencesPosees.permissionDeFond(getContext()));
            call.resolve(reponse);
        } catch (Throwable erreur) {
            call.resolve(refus(erreur));
        }
    }

    @PluginMethod
    public void effacer(PluginCall call) {
        // The geofences are withdrawn before the store is forgotten.
        try {
            GeofencesPosees.retirerTout(getContext());
            ZonesStore.toutOublier(getContext());
            JSObject reponse = new JSObject();
            reponse.put("efface", true);
            call.resolve(reponse);
        } catch (Throwable erreur) {
            call.resolve(refus(erreur));
        }
    }

    /** Les zones qui ont sonne et l'histoire a ouvrir ; la remontee est videe apres lecture. */
    @PluginMethod
    public void declenchees(PluginCall call) {
        try {
            JSONArray sonnees = ZonesStore.sonnees(getContext());
            String ouvrir = ZonesStore.aOuvrir(getContext());
            // Cleared only after both values are read; clearing first would return empty results.
            ZonesStore.viderRemontee(getContext());
            JSObject reponse = new JSObject();
            reponse.put("ids", new JSArray(sonnees.toString()));
            reponse.put("ouvrir", ouvrir);
            call.resolve(reponse);
        } catch (Throwable erreur) {
            call.resolve(refus(erreur));
        }
    }

    @PluginMethod
    public void demanderPermission(PluginCall call) {
        try {
            // The callback name must match a method annotated @PermissionCallback, which Capacitor
            // invokes by that name.
            if (!accordee(Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestPermissionForAlias("position", call, "apresPosition");
                return;
            }
            demanderLeFond(call);
        } catch (Throwable erreur) {
            call.resolve(refus(erreur));
        }
    }

    @PermissionCallback
    private void apresPosition(PluginCall call) {
        try {
            // If foreground location is refused, the chain stops here and the background and
            // notification steps are never asked.
            if (!accordee(Manifest.permission.ACCESS_FINE_LOCATION)) {
                call.resolve(etat());
                return;
            }
            demanderLeFond(call);
        } catch (Throwable erreur) {
            call.resolve(refus(erreur));
        }
    }

    private void demanderLeFond(PluginCall call) {
        // Below API 29 there is no separate background permission to ask for.
        if (Build.VERSION.SDK_INT < 29 || accordee(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            demanderLesNotifications(call);
            return;
        }
        requestPermissionForAlias("fond", call, "apresFond");
    }

    // Moves on to notifications whatever the background answer was; etat() reports the result.
    @PermissionCallback
    private void apresFond(PluginCall call) {
        try {
            demanderLesNotifications(call);
        } catch (Throwable erreur) {
            call.resolve(refus(erreur));
        }
    }

    private void demanderLesNotifications(PluginCall call) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= 33 && !accordee(Manifest.permission.POST_NOTIFICATIONS)) {
            requestPermissionForAlias("notifications", call, "apresNotifications");
            return;
        }
        call.resolve(etat());
    }

    @PermissionCallback
    private void apresNotifications(PluginCall call) {
        call.resolve(etat());
    }

    /** L'etat d'acces, palier par palier. */
    @PluginMethod
    public void permission(PluginCall call) {
        try {
            call.resolve(etat());
        } catch (Throwable erreur) {
            call.resolve(refus(erreur));
        }
    }

    private boolean accordee(String permission) {
        return (
            ContextCompat.checkSelfPermission(getContext(), permission) ==
            PackageManager.PERMISSION_GRANTED
        );
    }

    // "fond" reuses permissionDeFond, so it is true only when fine location is granted too, the
    // same test poser applies.
    private JSObject etat() {
        JSObject reponse = new JSObject();
        reponse.put("position", accordee(Manifest.permission.ACCESS_FINE_LOCATION));
        reponse.put("fond", GeofencesPosees.permissionDeFond(getContext()));
        // Below API 33 notifications are reported as granted, since no runtime permission exists
        // there.
        reponse.put("notifications", Build.VERSION.SDK_INT < 33 || accordee(Manifest.permission.POST_NOTIFICATIONS));
        return reponse;
    }

    private JSObject refus(Throwable erreur) {
        JSObject reponse = new JSObject();
        reponse.put("pose", false);
        // String.valueOf turns a missing message into the text "null"; "pose" is false even when
        // the failing method was not poser.
        reponse.put("motif", erreur == null ? "inconnu" : String.valueOf(erreur.getMessage()));
        return reponse;
    }
}
