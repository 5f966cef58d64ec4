/*
 * Exercises the Geofencing plugin through Page. poser stores the zones and guards in ZonesStore,
 * and registers them with Play services only once location is granted; registration is detected by
 * looking up the broadcast PendingIntent. The permission calls step through fine location,
 * background location and notifications in that order. LivraisonsTest reuses these helpers to fire
 * transitions through the same PendingIntent.
 */
package be.rallalix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeofencingTest {

  /** Deux zones valides, une sans identifiant, une de rayon nul ; et les gardes donnees. */
  static String zones(String gardes) {
    // The count of 4 in the tests shows that the zone without an id and the zero-radius zone are
    // still stored and counted.
    return "{\"zones\":["
        + "{\"id\":\"a\",\"lat\":50.85,\"lng\":4.35,\"rayon\":80,\"titre\":\"Le marche\",\"texte\":\"Ici, en 1910...\"},"
        + "{\"id\":\"b\",\"lat\":50.84,\"lng\":4.36,\"rayon\":60,\"titre\":\"Le pont\",\"texte\":\"Ici, en 1944...\",\"registre\":\"grave\"},"
        + "{\"lat\":50.83,\"lng\":4.37,\"rayon\":50},"
        + "{\"id\":\"d\",\"lat\":50.82,\"lng\":4.38,\"rayon\":0}],"
        + "\"gardes\":" + gardes + "}";
  }

  /**
   * The guards are open from hour 0 to hour 24, with parHeure 1.
   */
  static final String ZONES = zones("{\"deHeure\":0,\"aHeure\":24,\"parHeure\":1}");

  /** Le PendingIntent que Play services recoit avec les geofences, s'il a ete fait. */
  static PendingIntent transition(Context contexte) {
    // With FLAG_NO_CREATE, getBroadcast returns null instead of creating an intent, so this
    // returns non-null only once a PendingIntent with this request code and receiver intent
    // already exists.
    return PendingIntent.getBroadcast(contexte, 74311, new Intent(contexte, GeofenceReceiver.class),
        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
  }

  static void localiser(Page page) {
    shadowOf(page.activite.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION);
  }

  @Test
  public void poserGardeLesZonesEtLesConfieAPlayServicesAvecLaPermission() throws Exception {
    Page page = Page.ouvrir(null);
    // Without permission the zones and guards are still stored, but pose is false and no
    // PendingIntent exists.
    assertEquals("{\"pose\":false,\"zones\":4,\"permission\":false}", page.appeler("Geofencing", "poser", ZONES).toString());
    assertEquals(4, ZonesStore.zones(page.activite).length());
    assertEquals(1, ZonesStore.gardes(page.activite).getInt("parHeure"));
    assertNull(transition(page.activite));

    localiser(page);
    assertEquals("{\"pose\":true,\"zones\":4,\"permission\":true}", page.appeler("Geofencing", "poser", ZONES).toString());
    assertNotNull(transition(page.activite));

    // effacer empties the store, so the zone count reads back as zero.
    assertTrue(page.appeler("Geofencing", "effacer", "{}").getBoolean("efface"));
    assertEquals(0, ZonesStore.zones(page.activite).length());
  }

  @Test
  public void demanderPermissionVaDeMarcheEnMarche() throws Exception {
    Page page = Page.ouvrir(null);
    String id = page.poster("Geofencing", "demanderPermission", "{}");
    // Each step is its own dialog, and each is answered before the next one appears.
    assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, page.repondre(true));
    assertArrayEquals(new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION }, page.repondre(true));
    assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, page.repondre(true));
    assertEquals("{\"position\":true,\"fond\":true,\"notifications\":true}", page.attendre(id).toString());
  }

  @Test
  public void unRefusDeLaPositionArreteLaDemande() throws Exception {
    Page page = Page.ouvrir(null);
    String id = page.poster("Geofencing", "demanderPermission", "{}");
    // A refused fine location ends the call at once, with every flag false and no further dialog.
    assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, page.repondre(false));
    assertEquals("{\"position\":false,\"fond\":false,\"notifications\":false}", page.attendre(id).toString());
    assertNull(shadowOf(page.activite).getNextStartedActivityForResult());
  }

  @Test
  public void permissionDitLEtatPalierParPalier() throws Exception {
    Page page = Page.ouvrir(null);
    shadowOf(page.activite.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    // le fond sans la position precise ne compte pas
    assertEquals("{\"position\":false,\"fond\":false,\"notifications\":false}", page.appeler("Geofencing", "permission", "{}").toString());
    // Once fine location is added, the background permission granted earlier now counts as fond.
    shadowOf(page.activite.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    assertEquals("{\"position\":true,\"fond\":true,\"notifications\":false}", page.appeler("Geofencing", "permission", "{}").toString());
  }
}
