/*
 * Checks the Push plugin's enregistrer, etat and aOuvrir calls through Page, with Firebase either
 * set up by Page.ouvrir or cleared afterwards. Topic changes are read from the queue Firebase
 * keeps in its shared preferences.
 */
package be.rallalix.app;

import static org.junit.Assert.assertEquals;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

  @Test
  public void enregistrerPasseDUnUniversALAutre() throws Exception {
    Page page = Page.ouvrir(null);
    // sans service de jetons sur cette machine, le jeton ne vient pas : pret, sans jeton
    assertEquals("{\"pret\":true}", page.appeler("Push", "enregistrer", "{\"univers\":\"nuit\"}").toString());
    assertEquals("{\"pret\":true}", page.appeler("Push", "enregistrer", "{\"univers\":\"jour\"}").toString());
    // les abonnements que Firebase garde en attente du serveur
    assertEquals("S!tous,S!u_nuit,S!tous,U!u_nuit,S!u_jour,", page.activite
        .getSharedPreferences("com.google.android.gms.appid", 0).getString("topic_operation_queue", ""));
    assertEquals("{\"pret\":true,\"univers\":\"jour\",\"enregistre\":false}", page.appeler("Push", "etat", "{}").toString());
    assertEquals("{\"lien\":\"\",\"cible\":\"\",\"campagne\":\"\"}", page.appeler("Push", "aOuvrir", "{}").toString());
  }

  @Test
  public void sansFirebaseRienNEstPret() throws Exception {
    Page page = Page.ouvrir(null);
    // Clearing Firebase after startup leaves the plugin without an app, so both calls report not
    // ready and univers stays empty.
    FirebaseApp.clearInstancesForTest();
    assertEquals("{\"pret\":false}", page.appeler("Push", "enregistrer", "{\"univers\":\"nuit\"}").toString());
    assertEquals("{\"pret\":false,\"univers\":\"\",\"enregistre\":false}", page.appeler("Push", "etat", "{}").toString());
  }
}
