/*
 * Turns incoming push messages into promotional notifications on the "campagnes" channel and hands
 * each new registration token to PushStore. A message needs a title or a body to be shown; its
 * data fields lien, cible and campagne travel as extras on the intent that opens MainActivity. The
 * campaign id, or else the title, yields one number used both as the notification id and inside
 * the PendingIntent request code. Every failure is caught and dropped, so a bad message never
 * stops the service.
 */
package be.rallalix.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class CampagnesService extends FirebaseMessagingService {

    /**
     * Base des codes de requete : chaque notification y ajoute son numero, et son PendingIntent
     * garde ainsi ses propres extras.
     */
    private static final int REQUETE = 4201;
    /**
     * Extra keys for the three data fields; a missing field is copied as an empty string, never as
     * null.
     */
    public static final String EXTRA_LIEN = "campagne_lien";
    public static final String EXTRA_CIBLE = "campagne_cible";
    public static final String EXTRA_ID = "campagne_id";

    @Override
    public void onNewToken(@NonNull String jeton) {
        try {
            super.onNewToken(jeton);
            // Runs after the parent call; an exception from either is swallowed, so a token
            // refresh can never fail the service.
            PushStore.poserJeton(this, jeton);
        } catch (Throwable e) {
            // noter le jeton est un confort, jamais une fin de tout
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        try {
            super.onMessageReceived(message);
            // Called for every message, before the empty check below, so the channel request
            // happens even for messages that end up ignored.
            PushStore.creerCanal(this);
            RemoteMessage.Notification note = message.getNotification();
            // A message without a notification payload gives empty title and body, and the next
            // line then drops it.
            String titre = (note != null && note.getTitle() != null) ? note.getTitle() : "";
            String corps = (note != null && note.getBody() != null) ? note.getBody() : "";
            if (titre.isEmpty() && corps.isEmpty()) return;
            String lien = valeur(message, "lien");
            String cible = valeur(message, "cible");
            String campagne = valeur(message, "campagne");
            // Example: campaign "a" gives hashCode 97 and request code 4298. A second message with
            // the same campaign id reuses both numbers, so it replaces the first in the tray and
            // its newer extras overwrite the old ones through FLAG_UPDATE_CURRENT.
            int numero = (campagne.isEmpty() ? titre : campagne).hashCode();
            Intent intention = new Intent(this, MainActivity.class);
            intention.setAction(Intent.ACTION_MAIN);
            intention.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK is required to start an activity from a service; CLEAR_TOP removes
            // activities stacked above an existing MainActivity.
            intention.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intention.putExtra(EXTRA_LIEN, lien);
            intention.putExtra(EXTRA_CIBLE, cible);
            intention.putExtra(EXTRA_ID, campagne);
            // FLAG_IMMUTABLE is mandatory on Android 12 and later; FLAG_UPDATE_CURRENT makes a
            // reused request code carry the extras of this message.
            PendingIntent ouvrir = PendingIntent.getActivity(this,
                REQUETE + numero,
                intention,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Bitmap grande = null;
            try {
                // decodeResource returns null when the image can't be decoded, which leads to the
                // same text-only path as an exception.
                grande = BitmapFactory.decodeResource(getResources(), R.drawable.notification_grande);
            } catch (Throwable e) {
                grande = null; // sans grande image, la notification reste textuelle
            }
            // With an image, BigPictureStyle shows it expanded and bigLargeIcon(null) hides the
            // large icon there so the picture isn't shown twice; without one, BigTextStyle lets a
            // long body unfold.
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "campagnes")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(titre)
                .setContentText(corps)
                .setStyle(grande != null
                    ? new NotificationCompat.BigPictureStyle().bigPicture(grande).bigLargeIcon((Bitmap) null)
                    : new NotificationCompat.BigTextStyle().bigText(corps))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_PROMO)
                .setColor(0xFFFFD700)
                .setAutoCancel(true)
                .setContentIntent(ouvrir)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            if (grande != null) {
                notification.setLargeIcon(grande);
            }
            NotificationManagerCompat gestionnaire = NotificationManagerCompat.from(this);
            // With notifications turned off the message is dropped silently, with nothing kept for
            // later.
            if (gestionnaire.areNotificationsEnabled()) {
                gestionnaire.notify(numero, notification.build());
            }
        } catch (Throwable e) {
            // une campagne manquée vaut mieux qu'un écran coupé
        }
    }

    /**
     * Reads one key of the data map; a missing key or any exception gives an empty string.
     */
    private String valeur(@NonNull RemoteMessage message, @NonNull String cle) {
        try {
            String v = message.getData().get(cle);
            return (v == null) ? "" : v;
        } catch (Throwable e) {
            return "";
        }
    }
}
