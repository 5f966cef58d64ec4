/*
 * Static helpers over one private SharedPreferences file. It holds the chosen universe, the device
 * token, and the link, target and campaign id left by a tapped notification. Setters store "" for
 * null and getters default to "", so callers always get an empty string rather than null. Writes
 * use apply(): the in-memory values change at once and the disk write happens in the background.
 * creerCanal registers the notification channel for campaigns.
 */
package be.rallalix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * Ce qu'on garde des campagnes : l'univers choisi, le jeton de l'appareil,
 * et le lien attendu d'une notification touchee, dans un SharedPreferences.
 */
public final class PushStore {
  private static final String PREFS = "irl_push";
  private static final String CLE_LIEN = "a_ouvrir_lien";
  private static final String CLE_CIBLE = "a_ouvrir_cible";
  private static final String CLE_UNIVERS = "univers";
  private static final String CLE_JETON = "jeton";
  private static final String CLE_ID = "a_ouvrir_id"; // l'identifiant de la campagne

  /** Le canal ou tombent les propositions. */
  public static final String CANAL = "campagnes";

  private PushStore() {}

  private static SharedPreferences prefs(Context contexte) {
    return contexte.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  public static void creerCanal(Context contexte) {
    // Notification channels exist only from API 26.
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationManager gestionnaire = (NotificationManager) contexte.getSystemService(Context.NOTIFICATION_SERVICE);
    // Created only when missing, so repeated calls from the activity and the plugin do not rebuild
    // it.
    if (gestionnaire != null && gestionnaire.getNotificationChannel(CANAL) == null) {
      NotificationChannel canal = new NotificationChannel(CANAL, "Ce qui bouge en ville", NotificationManager.IMPORTANCE_DEFAULT);
      canal.setDescription("Les propositions de la rédaction : ce qui ouvre, ce qui ferme, ce qu'on vient d'ajouter.");
      gestionnaire.createNotificationChannel(canal);
    }
  }

  public static String univers(Context contexte) {
    return prefs(contexte).getString(CLE_UNIVERS, "");
  }

  public static void poserUnivers(Context contexte, String univers) {
    prefs(contexte).edit().putString(CLE_UNIVERS, univers == null ? "" : univers).apply();
  }

  public static String jeton(Context contexte) {
    return prefs(contexte).getString(CLE_JETON, "");
  }

  public static void poserJeton(Context contexte, String jeton) {
    prefs(contexte).edit().putString(CLE_JETON, jeton == null ? "" : jeton).apply();
  }

  /** Le lien, la cible et l'identifiant attendent qu'on les cueille. */
  public static void poserAOuvrir(Context contexte, String lien, String cible, String identifiant) {
    // The three values are written in one edit, and a newer notification overwrites any pending
    // one.
    prefs(contexte).edit()
      .putString(CLE_LIEN, lien == null ? "" : lien)
      .putString(CLE_CIBLE, cible == null ? "" : cible)
      .putString(CLE_ID, identifiant == null ? "" : identifiant)
      .apply();
  }

  public static String lienAOuvrir(Context contexte) {
    return prefs(contexte).getString(CLE_LIEN, "");
  }

  public static String cibleAOuvrir(Context contexte) {
    return prefs(contexte).getString(CLE_CIBLE, "");
  }

  public static String idAOuvrir(Context contexte) {
    return prefs(contexte).getString(CLE_ID, "");
  }

  public static void oublierAOuvrir(Context contexte) {
    // Removes all three together; PushPlugin.aOuvrir calls this only when a link was present, so
    // the pending values are read once.
    prefs(contexte).edit().remove(CLE_LIEN).remove(CLE_CIBLE).remove(CLE_ID).apply();
  }
}
