package be.rallalix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Le role du site dans les tests : la coquille demarree comme Android la demarre, et la page qui
 *  appelle les plugins par le pont de Capacitor. */
final class Page {
  final ActivityController<MainActivity> controleur;
  final MainActivity activite;
  private int numero;

  private Page(Intent intention) throws Exception {
    PackageInfo webview = new PackageInfo();
    webview.packageName = "com.google.android.webview";
    webview.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webview);
    // un processus neuf a chaque test : Firebase oublie aussi l'application du test precedent
    FirebaseApp.clearInstancesForTest();
    Method oublier = Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredMethod("clearCaches");
    oublier.setAccessible(true);
    oublier.invoke(null);
    // le fournisseur du manifeste, qu'Android installe avant toute activite
    Robolectric.setupContentProvider(FirebaseInitProvider.class, "be.rallalix.app.firebaseinitprovider");
    controleur = Robolectric.buildActivity(MainActivity.class, intention).setup();
    activite = controleur.get();
  }

  /** Le lanceur, ou l'intention donnee (lien, notification touchee). */
  static Page ouvrir(Intent intention) throws Exception {
    if (intention == null) {
      intention = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }
    return new Page(intention);
  }

  WebView vue() {
    return activite.getBridge().getWebView();
  }

  /** Poste l'appel comme la page le poste, puis attend la reponse que le pont renvoie a la vue. */
  JSONObject appeler(String plugin, String methode, String options) throws Exception {
    return attendre(poster(plugin, methode, options));
  }

  String poster(String plugin, String methode, String options) {
    String id = String.valueOf(++numero);
    MessageHandler pont = (MessageHandler) shadowOf(vue()).getJavascriptInterface("androidBridge");
    pont.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
        + methode + "\",\"options\":" + options + "}");
    return id;
  }

  /** Les donnees de la reponse a l'appel id (son erreur s'il echoue), ou null apres trente secondes (le premier appel charge et instrumente beaucoup de classes). */
  JSONObject attendre(String id) throws Exception {
    for (int essai = 0; essai < 3000; essai++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(vue()).getLastEvaluatedJavascript();
      if (js != null && js.startsWith("window.Capacitor.fromNative(")) {
        JSONObject resultat = new JSONObject(js.substring(28, js.length() - 1));
        if (id.equals(resultat.optString("callbackId"))) {
          JSONObject donnees = resultat.optJSONObject(resultat.getBoolean("success") ? "data" : "error");
          return donnees == null ? new JSONObject() : donnees;
        }
      }
      Thread.sleep(10);
    }
    return null;
  }

  /** Attend la demande d'autorisations suivante et y repond comme l'utilisateur au dialogue du systeme. */
  String[] repondre(boolean oui) throws Exception {
    // la premiere demande part du fil des plugins : on le laisse finir avant de lire ce qu'il a demande
    CountDownLatch fini = new CountDownLatch(1);
    activite.getBridge().execute(fini::countDown);
    fini.await(30, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.IntentForResult demande = shadowOf(activite).getNextStartedActivityForResult();
    String[] noms = demande.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
    int[] reponses = new int[noms.length];
    if (oui) shadowOf(activite.getApplication()).grantPermissions(noms);
    else Arrays.fill(reponses, PackageManager.PERMISSION_DENIED);
    shadowOf(activite).receiveResult(demande.intent, Activity.RESULT_OK, new Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", noms)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", reponses));
    return noms;
  }
}
