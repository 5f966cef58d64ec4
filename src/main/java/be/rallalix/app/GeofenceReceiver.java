/*
 * Handles geofence broadcasts: on an ENTER event it looks up each triggering geofence's zone in
 * ZonesStore and, if the hour window and rate guards allow, posts a story notification on the
 * "histoires" channel that opens MainActivity with the zone key. At most one notification is
 * posted per broadcast. After a successful post it records the time, marks the zone as rung,
 * removes it from the store and removes its geofence, so the same zone never fires twice. Every
 * error is caught in onReceive.
 */
package be.rallalix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class GeofenceReceiver extends BroadcastReceiver {

    /**
     * Extra carrying the geofence request id, which is also the zone key in ZonesStore.
     */
    static final String EXTRA_HISTOIRE = "be.rallalix.app.histoire";
    static final String CANAL = "histoires";
    private static final int REQUETE = 74310;

    @Override
    public void onReceive(Context contexte, Intent intention) {
        try {
            // Keeping the work in traiter lets one catch cover every path, including errors thrown
            // by ZonesStore.
            traiter(contexte, intention);
        } catch (Throwable e) {
            // un signal perdu vaut mieux qu'un plantage dans la rue
        }
    }

    private void traiter(Context contexte, Intent intention) {
        GeofencingEvent evenement = GeofencingEvent.fromIntent(intention);
        // fromIntent gives null for an intent without geofencing data.
        if (evenement == null || evenement.hasError()) return;
        // Dwell and exit transitions are ignored.
        if (evenement.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_ENTER) return;
        List<Geofence> balises = evenement.getTriggeringGeofences();
        if (balises == null || balises.isEmpty()) return;
        for (Geofence balise : balises) {
            String cle = balise.getRequestId();
            JSONObject zone = ZonesStore.zone(contexte, cle);
            // A zone already rung and removed, or never stored, is skipped.
            if (zone == null) continue;
            // une seule notification par passage, et les gardes d'abord :
            // la fenêtre d'heures, la cadence par heure, l'écart minimal
            if (!gardesPassent(contexte)) continue;
            // On failure the zone stays stored and the next triggering geofence is tried; on
            // success the return stops the loop.
            if (notifier(contexte, cle, zone)) {
                // Recording the time first lets the next guard check see this notification.
                ZonesStore.noterNotification(contexte, System.currentTimeMillis());
                ZonesStore.marquerSonnee(contexte, cle);
                ZonesStore.retirerZone(contexte, cle);
                GeofencesPosees.retirer(contexte, cle);
                return;
            }
        }
    }

    /** Fenêtre d'heures et cadence maximale des notifications par heure. */
    private boolean gardesPassent(Context contexte) {
        // Missing guard values fall back to the ZonesStore defaults.
        JSONObject gardes = ZonesStore.gardes(contexte);
        int parHeure = gardes.optInt("parHeure", ZonesStore.PAR_HEURE_DEFAUT);
        int deHeure = gardes.optInt("deHeure", ZonesStore.DE_HEURE_DEFAUT);
        int aHeure = gardes.optInt("aHeure", ZonesStore.A_HEURE_DEFAUT);
        Calendar maintenant = Calendar.getInstance();
        int heure = maintenant.get(Calendar.HOUR_OF_DAY);
        // The window is from deHeure inclusive to aHeure exclusive: with 9 and 21, 20:59 passes
        // and 21:00 is refused. When deHeure is not below aHeure, no hour passes.
        if (heure < deHeure || heure >= aHeure) {
            return false;
        }
        // A rate of zero or less blocks every notification and keeps the division below from
        // dividing by zero.
        if (parHeure <= 0) {
            return false;
        }
        // Example: parHeure 4 gives 3600000 / 4 = 900000 ms, so at least 15 minutes between two
        // notifications.
        long ecartMinimal = 3600000L / parHeure;
        long derniere = ZonesStore.derniereNotification(contexte);
        // A stored value of zero means no notification yet, so the gap is not checked.
        if (derniere > 0 && System.currentTimeMillis() - derniere < ecartMinimal) {
            return false;
        }
        return true;
    }

    private boolean notifier(Context contexte, String cle, JSONObject zone) {
        try {
            creerCanal(contexte);
            Intent intention = new Intent(contexte, MainActivity.class);
            intention.setAction(Intent.ACTION_MAIN);
            intention.addCategory(Intent.CATEGORY_LAUNCHER);
            intention.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intention.putExtra(EXTRA_HISTOIRE, cle);
            // Un code de requete par zone : chaque notification garde sa propre histoire.
            PendingIntent ouvrir = PendingIntent.getActivity(contexte,
                REQUETE + cle.hashCode(),
                intention,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Missing title or text gives an empty string.
            String titre = zone.optString("titre", "");
            String texte = zone.optString("texte", "");
            // Only the exact text "grave" selects the sober style.
            boolean grave = "grave".equals(zone.optString("registre", ""));
            NotificationCompat.Builder notification = new NotificationCompat.Builder(contexte, CANAL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(titre)
                .setContentText(texte)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(texte))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                .setAutoCancel(true)
                .setContentIntent(ouvrir)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            if (!grave) {
                // doré et grande image sur les gaies, sobre sur les graves
                notification.setColor(0xFFFFD700);
                Bitmap grande = null;
                try {
                    grande = BitmapFactory.decodeResource(contexte.getResources(),
                        R.drawable.notification_grande);
                } catch (Throwable e) {
                    grande = null;
                }
                if (grande != null) {
                    notification.setLargeIcon(grande);
                }
            }
            NotificationManagerCompat gestionnaire = NotificationManagerCompat.from(contexte);
            // Returning false keeps the zone for a later pass.
            if (!gestionnaire.areNotificationsEnabled()) {
                return false;
            }
            // The id comes from the zone key, so a second post for the same key replaces the first
            // in the tray.
            gestionnaire.notify(cle.hashCode(), notification.build());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Channels exist only from Android 8 (API 26); an existing channel is left untouched, so its
     * name and description are set only on first creation.
     */
    private void creerCanal(Context contexte) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager gestionnaire = (NotificationManager) contexte
            .getSystemService(Context.NOTIFICATION_SERVICE);
        if (gestionnaire == null) return;
        if (gestionnaire.getNotificationChannel(CANAL) != null) return;
        NotificationChannel canal = new NotificationChannel(CANAL,
            "Ce qui s'est passé ici",
            NotificationManager.IMPORTANCE_DEFAULT);
        canal.setDescription("Une histoire quand tu passes devant l'endroit où elle s'est passée.");
        gestionnaire.createNotificationChannel(canal);
    }
}
