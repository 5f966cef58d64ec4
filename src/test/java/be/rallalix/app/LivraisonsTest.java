/*
 * Simulates what Android delivers outside the page: geofence transitions sent through the
 * PendingIntent from GeofencingTest, a boot broadcast, Firebase messages and tokens handed
 * straight to CampagnesService, and notifications tapped by starting their content intent. Each
 * test sets up zones or the service, delivers the event, then reads the result back through the
 * notification manager shadow, ZonesStore, or the Geofencing and Push calls the page would make.
 */
package be.rallalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Ce qu'Android livre : entrees dans les geofences, redemarrage, messages et jetons Firebase,
 *  notifications touchees. */
@RunWith(RobolectricTestRunner.class)
public class LivraisonsTest {

  /** L'intention du service de localisation : la transition, la geofence de la zone, la position. */
  private static void entrer(Context contexte, String zone, int transition) throws Exception {
    // The geofence is written to a Parcel and marshalled to bytes, the form carried in the
    // geofence list extra.
    Geofence cercle = new Geofence.Builder().setRequestId(zone).setCircularRegion(50.85, 4.35, 80)
        .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build();
    Parcel colis = Parcel.obtain();
    ((Parcelable) cercle).writeToParcel(colis, 0);
    ArrayList<byte[]> liste = new ArrayList<>();
    liste.add(colis.marshall());
    colis.recycle();
    Location ici = new Location("fused");
    ici.setLatitude(50.85);
    ici.setLongitude(4.35);
    Intent evenement = new Intent()
        .putExtra("gms_error_code", -1)
        .putExtra("com.google.android.location.intent.extra.transition", transition)
        .putExtra("com.google.android.location.intent.extra.geofence_list", liste)
        .putExtra("com.google.android.location.intent.extra.triggering_location", ici);
    // transition returns null if poser never registered geofences with location granted, so
    // callers must do that first. Idling the main looper lets the broadcast be handled before the
    // test reads the result.
    GeofencingTest.transition(contexte).send(contexte, 0, evenement);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static List<Notification> notifications(Context contexte) {
    return shadowOf((NotificationManager) contexte.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
  }

  /** Touche la notification : Android demarre l'intention qu'elle porte, la coquille vivante la recoit. */
  private static void toucher(Page page, Notification notification) throws Exception {
    // The started intent is taken from the application shadow and passed to the running activity
    // as a new intent.
    notification.contentIntent.send();
    Intent demarree = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), demarree.getComponent().getClassName());
    page.controleur.newIntent(demarree);
  }

  @Test
  public void uneEntreeDansLesGardesNotifieLHistoireUneFois() throws Exception {
    Page page = Page.ouvrir(null);
    GeofencingTest.localiser(page);
    page.appeler("Geofencing", "poser", GeofencingTest.ZONES);
    entrer(page.activite, "a", Geofence.GEOFENCE_TRANSITION_ENTER);

    // One entry posts one notification on histoires carrying the zone's title and text, and
    // removes zone a from the store.
    Notification histoire = notifications(page.activite).get(0);
    assertEquals("histoires", histoire.getChannelId());
    assertEquals("Le marche", histoire.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Ici, en 1910...", histoire.extras.getString(Notification.EXTRA_TEXT));
    assertNull(ZonesStore.zone(page.activite, "a"));
    // declenchees returns the triggered ids, with ouvrir empty when nothing was tapped, and clears
    // them: the second read is empty.
    assertEquals("{\"ids\":[\"a\"],\"ouvrir\":\"\"}", page.appeler("Geofencing", "declenchees", "{}").toString());
    assertEquals("{\"ids\":[],\"ouvrir\":\"\"}", page.appeler("Geofencing", "declenchees", "{}").toString());

    // trop tot apres la premiere (une par heure), une sortie, une zone qui n'est plus gardee
    entrer(page.activite, "b", Geofence.GEOFENCE_TRANSITION_ENTER);
    entrer(page.activite, "b", Geofence.GEOFENCE_TRANSITION_EXIT);
    entrer(page.activite, "a", Geofence.GEOFENCE_TRANSITION_ENTER);
    // Only the first notification stands. Zone b never fired, so it is still stored.
    assertEquals(1, notifications(page.activite).size());
    assertNotNull(ZonesStore.zone(page.activite, "b"));
  }

  @Test
  public void horsDesHeuresRienNeSonne() throws Exception {
    Page page = Page.ouvrir(null);
    GeofencingTest.localiser(page);
    // The guards open only during the next hour. For example, at 14h this gives 15 to 16, and at
    // 23h it gives 0 to 1, so an entry made now is always outside them.
    int heure = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) % 24;
    page.appeler("Geofencing", "poser", GeofencingTest.zones(
        "{\"deHeure\":" + heure + ",\"aHeure\":" + (heure + 1) + ",\"parHeure\":60}"));
    entrer(page.activite, "a", Geofence.GEOFENCE_TRANSITION_ENTER);
    // Outside the hours nothing is notified, and the zone stays stored for a later entry.
    assertTrue(notifications(page.activite).isEmpty());
    assertNotNull(ZonesStore.zone(page.activite, "a"));
  }

  @Test
  public void auRedemarrageLesZonesSontReposees() throws Exception {
    Page page = Page.ouvrir(null);
    // The zones are stored before location is granted, so nothing is registered until a broadcast
    // reposes them.
    page.appeler("Geofencing", "poser", GeofencingTest.ZONES);
    GeofencingTest.localiser(page);
    // SCREEN_ON sent straight to the boot receiver must not re-register the zones. The later
    // BOOT_COMPLETED carries no component and still leads to registration.
    page.activite.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON).setClass(page.activite, GeofenceBootReceiver.class));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(GeofencingTest.transition(page.activite));
    page.activite.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(GeofencingTest.transition(page.activite));
  }

  @Test
  public void toucherUneHistoireLaDonneALaPageUneFois() throws Exception {
    Page page = Page.ouvrir(null);
    GeofencingTest.localiser(page);
    // With parHeure this large, b can notify right after a. The short sleep keeps the two entries
    // at different clock times.
    page.appeler("Geofencing", "poser", GeofencingTest.zones("{\"deHeure\":0,\"aHeure\":24,\"parHeure\":3600000}"));
    entrer(page.activite, "a", Geofence.GEOFENCE_TRANSITION_ENTER);
    Thread.sleep(5);
    entrer(page.activite, "b", Geofence.GEOFENCE_TRANSITION_ENTER);
    assertEquals(2, notifications(page.activite).size());

    toucher(page, notifications(page.activite).get(0));
    // Tapping a's notification sets ouvrir to a, while ids still lists both triggered zones; one
    // read clears both.
    assertEquals("{\"ids\":[\"a\",\"b\"],\"ouvrir\":\"a\"}", page.appeler("Geofencing", "declenchees", "{}").toString());
    assertEquals("{\"ids\":[],\"ouvrir\":\"\"}", page.appeler("Geofencing", "declenchees", "{}").toString());
  }

  private static RemoteMessage message(String titre, String corps, String campagne) {
    // Title and body are added only when given, so a test can send messages with parts missing;
    // lien and campagne both follow the campaign name.
    Bundle donnees = new Bundle();
    donnees.putString("gcm.n.e", "1");
    if (titre != null) donnees.putString("gcm.notification.title", titre);
    if (corps != null) donnees.putString("gcm.notification.body", corps);
    donnees.putString("lien", "https://www.site-ville.example/l/" + campagne);
    donnees.putString("cible", "agenda");
    donnees.putString("campagne", campagne);
    return new RemoteMessage(donnees);
  }

  @Test
  public void uneCampagneToucheeDonneSonLienALaPageUneFois() throws Exception {
    Page page = Page.ouvrir(null);
    CampagnesService service = Robolectric.buildService(CampagnesService.class).create().get();
    // Of the three messages (complete, title only, neither), only two post a notification, and the
    // first one on the campagnes channel is the complete one.
    service.onMessageReceived(message("Ce soir", "Le marche ouvre tard", "c1"));
    service.onMessageReceived(message("Demain", null, "c2"));
    service.onMessageReceived(message(null, null, "c3"));
    List<Notification> campagnes = notifications(page.activite);
    assertEquals(2, campagnes.size());
    assertEquals("campagnes", campagnes.get(0).getChannelId());
    assertEquals("Ce soir", campagnes.get(0).extras.getString(Notification.EXTRA_TITLE));

    toucher(page, campagnes.get(0));
    // aOuvrir returns the tapped campaign's lien, cible and campagne once, then empty strings.
    JSONObject campagne = page.appeler("Push", "aOuvrir", "{}");
    assertEquals("https://www.site-ville.example/l/c1", campagne.getString("lien"));
    assertEquals("agenda", campagne.getString("cible"));
    assertEquals("c1", campagne.getString("campagne"));
    assertEquals("{\"lien\":\"\",\"cible\":\"\",\"campagne\":\"\"}", page.appeler("Push", "aOuvrir", "{}").toString());
  }

  @Test
  public void unNouveauJetonEnregistreLAppareil() throws Exception {
    Page page = Page.ouvrir(null);
    // A new token alone marks the device as registered, while univers stays empty.
    Robolectric.buildService(CampagnesService.class).create().get().onNewToken("jeton-1");
    assertEquals("{\"pret\":true,\"univers\":\"\",\"enregistre\":true}", page.appeler("Push", "etat", "{}").toString());
  }
}
