package be.rallalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemarrageTest {

  @Test
  public void leLanceurOuvreLeSiteAvecLesTroisPlugins() {
    Page page = Page.ouvrir(null);
    assertEquals("https://www.site-ville.example/app", shadowOf(page.vue()).getLastLoadedUrl());
    for (String plugin : new String[] { "Coque", "Geofencing", "Push" }) {
      assertNotNull(plugin, page.activite.getBridge().getPlugin(plugin));
    }
    NotificationManager gestionnaire = (NotificationManager) page.activite.getSystemService(Context.NOTIFICATION_SERVICE);
    assertNotNull(gestionnaire.getNotificationChannel("campagnes"));
  }
}
