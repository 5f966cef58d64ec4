package be.rallalix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Le role du site dans les tests : la coquille demarree comme Android la demarre, et la page qui
 *  appelle les plugins par le pont de Capacitor. */
final class Page {
  final ActivityController<MainActivity> controleur;
  final MainActivity activite;
  private int numero;

  private Page(Intent intention) {
    PackageInfo webview = new PackageInfo();
    webview.packageName = "com.google.android.webview";
    webview.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webview);
    controleur = Robolectric.buildActivity(MainActivity.class, intention).setup();
    activite = controleur.get();
  }

  /** Le lanceur, ou l'intention donnee (lien, notification touchee). */
  static Page ouvrir(Intent intention) {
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
    String id = String.valueOf(++numero + 1000);
    MessageHandler pont = (MessageHandler) shadowOf(vue()).getJavascriptInterface("androidBridge");
    pont.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
        + methode + "\",\"options\":" + options + "}");
    for (int essai = 0; essai < 500; essai++) {
      JSONObject reponse = reponse(id);
      if (reponse != null) return reponse;
      Thread.sleep(10);
    }
    return null;
  }

  /** La reponse a l'appel id, si le pont l'a deja rendue a la vue. */
  JSONObject reponse(String id) throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    String js = shadowOf(vue()).getLastEvaluatedJavascript();
    if (js == null || !js.startsWith("window.Capacitor.fromNative(")) return null;
    JSONObject resultat = new JSONObject(js.substring(28, js.length() - 1));
    return id.equals(resultat.optString("callbackId")) ? resultat : null;
  }
}
