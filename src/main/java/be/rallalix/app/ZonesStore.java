/*
 * Keeps the monitored zones and their related state in the app's private SharedPreferences file,
 * as JSON strings plus one timestamp. Zones are a JSON array and guards a JSON object, while the
 * fired zone ids and the id to open track what has been triggered. Each read parses the stored
 * string again and falls back to an empty array or object, so edits to a returned object stay in
 * memory until it is passed back through poserZones. Writes use apply(), which makes them visible
 * to later reads right away.
 */
package be.rallalix.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cache local des zones surveillées. Tout vit dans les SharedPreferences de l'application, sous le fichier
 * {@code irl.geofences}.
 */
final class ZonesStore {

    private static final String FICHIER = "irl.geofences";

    private static final String CLE_ZONES = "zones";
    private static final String CLE_GARDES = "gardes";
    private static final String CLE_SONNEES = "sonnees";
    private static final String CLE_A_OUVRIR = "a_ouvrir";
    private static final String CLE_DERNIERE = "derniere";

    static final int DE_HEURE_DEFAUT = 9;
    static final int A_HEURE_DEFAUT = 21;
    static final int PAR_HEURE_DEFAUT = 1;

    private ZonesStore() {
    }

    /**
     * Going through the application context means any Context, Activity or Service, reaches the
     * same preferences file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FICHIER, Context.MODE_PRIVATE);
    }

    // --- Les zones, rangées en un seul tableau JSON ---

    static void poserZones(Context context, JSONArray zones) {
        // A null array is stored as "[]", so zones() later reads back an empty list.
        prefs(context).edit().putString(CLE_ZONES, zones == null ? "[]" : zones.toString()).apply();
    }

    static JSONArray zones(Context context) {
        try {
            return new JSONArray(prefs(context).getString(CLE_ZONES, "[]"));
        } catch (Throwable e) {
            return new JSONArray();
        }
    }

    static JSONObject zone(Context context, String id) {
        JSONArray liste = zones(context);
        for (int i = 0; i < liste.length(); i++) {
            JSONObject zone = liste.optJSONObject(i);
            // The first matching zone is returned, and a null id never matches. A zone without
            // "id" gives "" from optString.
            if (zone != null && id != null && id.equals(zone.optString("id"))) return zone;
        }
        return null;
    }

    static void retirerZone(Context context, String id) {
        JSONArray liste = zones(context);
        JSONArray gardees = new JSONArray();
        for (int i = 0; i < liste.length(); i++) {
            JSONObject zone = liste.optJSONObject(i);
            // Every entry with that id is dropped, not just the first, and entries that are not
            // objects are lost on rewrite.
            if (zone != null && id != null && id.equals(zone.optString("id"))) continue;
            if (zone != null) gardees.put(zone);
        }
        poserZones(context, gardees);
    }

    // --- Les gardes, rangées en un objet JSON ---

    static void poserGardes(Context context, JSONObject gardes) {
        prefs(context).edit().putString(CLE_GARDES, gardes == null ? "{}" : gardes.toString()).apply();
    }

    static JSONObject gardes(Context context) {
        try {
            return new JSONObject(prefs(context).getString(CLE_GARDES, "{}"));
        } catch (Throwable e) {
            return new JSONObject();
        }
    }

    // --- La remontée : ce qui a sonné, et la zone à ouvrir ---

    static void marquerSonnee(Context context, String id) {
        JSONArray liste = sonnees(context);
        for (int i = 0; i < liste.length(); i++) {
            // An id already present is not added again, so the list keeps each id once, in
            // first-fired order.
            if (id.equals(liste.optString(i))) return; // déjà notée
        }
        liste.put(id);
        prefs(context).edit().putString(CLE_SONNEES, liste.toString()).apply();
    }

    static JSONArray sonnees(Context context) {
        try {
            return new JSONArray(prefs(context).getString(CLE_SONNEES, "[]"));
        } catch (Throwable e) {
            return new JSONArray();
        }
    }

    static void poserAOuvrir(Context context, String id) {
        // The empty string means "nothing to open", and aOuvrir returns it when nothing was ever
        // stored.
        prefs(context).edit().putString(CLE_A_OUVRIR, id == null ? "" : id).apply();
    }

    static String aOuvrir(Context context) {
        return prefs(context).getString(CLE_A_OUVRIR, "");
    }

    static void viderRemontee(Context context) {
        // Both keys are cleared in one edit. The zones and guards are kept.
        prefs(context).edit().putString(CLE_SONNEES, "[]").putString(CLE_A_OUVRIR, "").apply();
    }

    // --- L'heure de la dernière notification ---

    static long derniereNotification(Context context) {
        // Returns 0 if no notification has been noted yet.
        return prefs(context).getLong(CLE_DERNIERE, 0L);
    }

    static void noterNotification(Context context, long now) {
        prefs(context).edit().putLong(CLE_DERNIERE, now).apply();
    }

    /** Oublie les zones, celles qui ont sonné et la zone à ouvrir. */
    static void toutOublier(Context context) {
        // The guards and the last notification time are not cleared here.
        prefs(context).edit()
                .putString(CLE_ZONES, "[]")
                .putString(CLE_SONNEES, "[]")
                .putString(CLE_A_OUVRIR, "")
                .apply();
    }
}
