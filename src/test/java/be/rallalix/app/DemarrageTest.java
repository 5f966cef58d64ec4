/*
 * Checks what MainActivity does with the intents that start it. Covered are the launcher start
 * (URL loaded, plugins registered, notification channel created), the back button handed to the
 * page first, and which links reach the shell, both as loads in the running web view and as
 * manifest resolution.
 */
package be.rallalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemarrageTest {

  @Test
  public void leLanceurOuvreLeSiteAvecLesTroisPlugins() throws Exception {
    // A launcher start loads the /app address, and the campagnes channel must already exist before
    // any message arrives.
    Page page = Page.ouvrir(null);
    assertEquals("https://www.site-ville.example/app", shadowOf(page.vue()).getLastLoadedUrl());
    for (String plugin : new String[] { "Coque", "Geofencing", "Push" }) {
      assertNotNull(plugin, page.activite.getBridge().getPlugin(plugin));
    }
    NotificationManager gestionnaire = (NotificationManager) page.activite.getSystemService(Context.NOTIFICATION_SERVICE);
    assertNotNull(gestionnaire.getNotificationChannel("campagnes"));
  }

  @Test
  public void leRetourPasseAuSystemeSaufSiLaPageAFerme() throws Exception {
    // Back first asks the page by evaluating RETOUR_WEB. Only the answer ferme keeps the activity
    // open; every other answer, null included, lets it finish.
    for (String reponse : new String[] { "\"ferme\"", "\"rien\"", "\"absent\"", "\"erreur\"", null }) {
      Page page = Page.ouvrir(null);
      page.activite.onBackPressed();
      assertEquals(MainActivity.RETOUR_WEB, shadowOf(page.vue()).getLastEvaluatedJavascript());
      // The callback receives the script's result as a raw JSON value, hence the escaped quotes
      // around each answer.
      shadowOf(page.vue()).getLastEvaluatedJavascriptCallback().onReceiveValue(reponse);
      assertEquals(reponse, !"\"ferme\"".equals(reponse), page.activite.isFinishing());
    }
  }

  private static Intent lien(String url) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
  }

  @Test
  public void lesLiensDuSiteSeChargentDansLaCoquille() throws Exception {
    Page page = Page.ouvrir(lien("https://www.site-ville.example/l/42?x=1"));
    assertEquals("https://www.site-ville.example/l/42?x=1", shadowOf(page.vue()).getLastLoadedUrl());
    page.controleur.newIntent(lien("https://www.site-ville.example/h/7"));
    assertEquals("https://www.site-ville.example/h/7", shadowOf(page.vue()).getLastLoadedUrl());
    page.controleur.newIntent(lien("https://www.site-ville.example/b/3"));
    assertEquals("https://www.site-ville.example/b/3", shadowOf(page.vue()).getLastLoadedUrl());
    // le document deja affiche : le parametre coque force le rechargement
    page.controleur.newIntent(lien("https://www.site-ville.example/b/3"));
    // Only the prefix is checked, because the value after coque= is not fixed by the test.
    assertTrue(shadowOf(page.vue()).getLastLoadedUrl().startsWith("https://www.site-ville.example/b/3?coque="));
    page.controleur.newIntent(lien("https://www.site-ville.example/app/"));
    assertEquals("https://www.site-ville.example/app/", shadowOf(page.vue()).getLastLoadedUrl());
    // Each refused link must leave the last loaded URL untouched: http, another host, /l with no
    // id, or an unknown /x/ path.
    String avant = shadowOf(page.vue()).getLastLoadedUrl();
    for (String autre : new String[] { "http://www.site-ville.example/l/1", "https://ailleurs.example/l/1",
        "https://www.site-ville.example/l", "https://www.site-ville.example/x/1" }) {
      page.controleur.newIntent(lien(autre));
      assertEquals(autre, avant, shadowOf(page.vue()).getLastLoadedUrl());
    }
    // le manifeste adresse ces liens, et eux seuls, a la coquille
    PackageManager paquets = page.activite.getPackageManager();
    assertEquals(MainActivity.class.getName(),
        paquets.resolveActivity(lien("https://www.site-ville.example/app"), 0).activityInfo.name);
    // A path the manifest does not claim resolves to no activity at all.
    assertTrue(paquets.queryIntentActivities(lien("https://www.site-ville.example/x/1"), 0).isEmpty());
  }
}
