/*
 * Drives the Coque plugin through Page, which posts each call over the Capacitor bridge as the web
 * page would and waits for the reply. Each test then checks what the call left behind: the window
 * colours, the stored preference, the intents started, or the permission dialogs. Permission calls
 * are started with poster and stay open while each dialog is answered by Page.repondre, so the
 * order of the requests is asserted along with the final JSON.
 */
package be.rallalix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import androidx.core.view.WindowCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoqueTest {

  /**
   * Both system bars must carry the same colour, and the status bar icons must be set for a light
   * background exactly when clair is true.
   */
  private static void peinte(Page page, int fond, boolean clair) {
    Window fenetre = page.activite.getWindow();
    assertEquals(fond, fenetre.getStatusBarColor());
    assertEquals(fond, fenetre.getNavigationBarColor());
    assertEquals(clair, WindowCompat.getInsetsController(fenetre, fenetre.getDecorView()).isAppearanceLightStatusBars());
  }

  @Test
  public void leThemeChoisiRepeintEtTientAuDemarrageSuivant() throws Exception {
    // With no stored choice, a fresh launcher start comes up dark.
    Page page = Page.ouvrir(null);
    peinte(page, 0xFF22232B, false);
    // Choosing clair repaints the running window at once, including the decor background and not
    // only the bars.
    page.appeler("Coque", "theme", "{\"clair\":true}");
    peinte(page, 0xFFF4F1EA, true);
    assertEquals(0xFFF4F1EA, ((ColorDrawable) page.activite.getWindow().getDecorView().getBackground()).getColor());

    // A second Page reads the choice stored by the first, so the light colour is already on the
    // bars and on the web view background after startup.
    Page suivante = Page.ouvrir(null);
    peinte(suivante, 0xFFF4F1EA, true);
    assertEquals(0xFFF4F1EA, shadowOf(suivante.vue()).getBackgroundColor());
    // Empty options count as dark; theme_clair is read back with a default of true, so only an
    // explicitly stored false passes.
    suivante.appeler("Coque", "theme", "{}");
    peinte(suivante, 0xFF22232B, false);
    assertFalse(suivante.activite.getSharedPreferences("coque", 0).getBoolean("theme_clair", true));
  }

  @Test
  public void laVersionEstCelleDuManifeste() throws Exception {
    JSONObject version = Page.ouvrir(null).appeler("Coque", "version", "{}");
    assertEquals("1.0", version.getString("nom"));
    assertEquals(1, version.getInt("code"));
    assertEquals("be.rallalix.app", version.getString("paquet"));
  }

  @Test
  public void seulsLesLiensHttpsDuSiteVontAuNavigateur() throws Exception {
    Page page = Page.ouvrir(null);
    // The one accepted form is https on the www host, and it is handed unchanged to a VIEW intent.
    JSONObject ouvert = page.appeler("Coque", "ouvrir", "{\"url\":\"https://www.site-ville.example/h/12\"}");
    assertTrue(ouvert.getBoolean("ouvert"));
    Intent navigateur = shadowOf(page.activite).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, navigateur.getAction());
    assertEquals("https://www.site-ville.example/h/12", navigateur.getDataString());
    // Each refused URL differs from the accepted one in one respect: the scheme, the missing www,
    // another host, or an empty string.
    for (String url : new String[] { "http://www.site-ville.example/h/12", "https://site-ville.example/h/12",
        "https://ailleurs.example/", "" }) {
      JSONObject refus = page.appeler("Coque", "ouvrir", "{\"url\":\"" + url + "\"}");
      assertFalse(url, refus.getBoolean("ouvert"));
      assertEquals("hors du site", refus.getString("motif"));
    }
    // No refusal may have started an activity.
    assertNull(shadowOf(page.activite).getNextStartedActivity());
  }

  @Test
  public void lesAutorisationsDisentCeQuiEstAccorde() throws Exception {
    Page page = Page.ouvrir(null);
    // The whole toString is compared, so the key order is part of the assertion.
    assertEquals("{\"position\":false,\"notifications\":false,\"fond\":false}",
        page.appeler("Coque", "autorisations", "{}").toString());
    shadowOf(page.activite.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    assertEquals("{\"position\":true,\"notifications\":false,\"fond\":true}",
        page.appeler("Coque", "autorisations", "{}").toString());
  }

  @Test
  public void demanderAutorisationsDemandeLaPositionPuisLesNotifications() throws Exception {
    Page page = Page.ouvrir(null);
    String id = page.poster("Coque", "demanderAutorisations", "{}");
    // Location and notifications come as two separate dialogs, and fond stays false because
    // background location is never asked for.
    assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, page.repondre(true));
    assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, page.repondre(true));
    assertEquals("{\"position\":true,\"notifications\":true,\"fond\":false}", page.attendre(id).toString());
  }

  @Test
  public void unRefusDeLaPositionNArretePasLaDemandeDesNotifications() throws Exception {
    Page refus = Page.ouvrir(null);
    String id = refus.poster("Coque", "demanderAutorisations", "{}");
    // A refused location still leads on to the notifications request.
    assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, refus.repondre(false));
    assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, refus.repondre(true));
    assertEquals("{\"position\":false,\"notifications\":true,\"fond\":false}", refus.attendre(id).toString());
  }
}
