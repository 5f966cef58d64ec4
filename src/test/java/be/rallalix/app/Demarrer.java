package be.rallalix.app;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethodHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Le demarrage de l'application, hors de la suite de tests : mvn -q test -Dtest=Demarrer
 *  lance MainActivity par le lanceur et dit ce qu'elle montre. */
@RunWith(RobolectricTestRunner.class)
public class Demarrer {

  @Test
  public void demarrer() throws Exception {
    Page page = Page.ouvrir(null);
    System.out.println("URL chargee : " + shadowOf(page.vue()).getLastLoadedUrl());
    for (String nom : new String[] { "Coque", "Geofencing", "Push" }) {
      PluginHandle plugin = page.activite.getBridge().getPlugin(nom);
      StringBuilder methodes = new StringBuilder();
      for (PluginMethodHandle methode : plugin.getMethods()) methodes.append(' ').append(methode.getName());
      System.out.println("Plugin " + plugin.getId() + " (" + plugin.getPluginClass().getSimpleName() + ") :" + methodes);
    }
    System.out.printf("Couleur de la fenetre : #%08X%n", page.activite.getWindow().getStatusBarColor());
  }
}
