package be.rallalix.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  /** Le retour-arriere Android, traduit pour le site : la page renvoie
   *  'ferme' si elle a elle-meme consomme le retour. */
  static final String RETOUR_WEB =
    "(function(){try{if(typeof retourEnArriere!=='function')return 'absent';"
    + "var r=retourEnArriere({agir:true});"
    + "if(typeof synchroniserRetour==='function')synchroniserRetour();"
    + "return r?'ferme':'rien';}catch(e){return 'erreur'}})()";

  @Override
  public void onCreate(Bundle icicle) {
    boolean themeClair = getSharedPreferences(CoquePlugin.PREFS, MODE_PRIVATE).getBoolean(CoquePlugin.CLE_CLAIR, false);
    // Capacitor plugins must be registered before super.onCreate, or the bridge does not see them.
    // The theme is read first for painting afterwards.
    registerPlugin(GeofencingPlugin.class);
    registerPlugin(PushPlugin.class);
    registerPlugin(CoquePlugin.class);
    super.onCreate(icicle);

    try {
      CoquePlugin.peindre(getWindow(), themeClair);
      // These are opaque ARGB colours chosen by theme_clair. They fill the WebView before the page
      // paints.
      if (getBridge() != null && getBridge().getWebView() != null) getBridge().getWebView().setBackgroundColor(themeClair ? CoquePlugin.FOND_CLAIR : CoquePlugin.FOND_FONCE);
    } catch (Throwable themeInitial) {
      // le theme initial est facultatif
    }

    // Canal des propositions de la redaction.
    PushStore.creerCanal(this);

    // Une histoire ouverte depuis la notification : notee pour que le
    // site la recueille une fois charge.
    histoireDeLaNotification(getIntent());

    // Une campagne ouverte depuis la notification : ce qu'elle pointait
    // attend que le site la recueille une fois charge.
    campagneDeLaNotification(getIntent());

    // Un lien du site (/app, /l/, /h/, /b/) qui s'ouvre ici : il est
    // charge dans la coquille, sans sortir vers le navigateur.
    lienDuSite(getIntent());

    // Le bouton retour, en deux temps : d'abord le site tente de reculer
    // lui-meme. S'il n'a rien ferme, la main passe au systeme - le
    // retour-arriere normal. Sans page chargee, c'est le chemin direct.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        WebView vue = (getBridge() != null) ? getBridge().getWebView() : null;
        if (vue == null) { rendreLaMain(); return; }
        vue.evaluateJavascript(RETOUR_WEB, resultat -> {
          // evaluateJavascript returns its result JSON-encoded, so the string arrives wrapped in
          // quotes. absent, rien, erreur and null all hand back to the system.
          if (!"\"ferme\"".equals(resultat)) rendreLaMain();
        });
      }
      private void rendreLaMain() {
        // Ce callback est coupe le temps de l'appel, pour que le
        // dispatcher passe au comportement suivant.
        setEnabled(false);
        // While this callback is disabled, the dispatcher runs the next callback or the default
        // back action. It is re-enabled for the next press.
        getOnBackPressedDispatcher().onBackPressed();
        setEnabled(true);
      }
    });
  }

  // L'application etait deja vivante quand l'utilisateur est passe par
  // la notification ou un lien : l'intention arrive ici, on la releve
  // tout de suite.
  @Override
  protected void onNewIntent(Intent intention) {
    super.onNewIntent(intention);
    // setIntent makes a later getIntent() see this newest intent.
    setIntent(intention);
    histoireDeLaNotification(intention);
    campagneDeLaNotification(intention);
    lienDuSite(intention);
  }

  /** Le lien vise-t-il le document deja affiche (meme schema, hote,
   *  chemin et requete) ? */
  private static boolean memeDocument(String courante, Uri lien) {
    if (courante == null) return false;
    try {
      Uri ici = Uri.parse(courante);
      // A missing query counts as empty. The fragment is not compared, so a link that differs only
      // by fragment counts as the same document.
      String requeteIci = ici.getQuery() == null ? "" : ici.getQuery();
      String requeteLien = lien.getQuery() == null ? "" : lien.getQuery();
      // String.valueOf turns a null part into "null" instead of throwing. Two null hosts therefore
      // compare equal.
      return String.valueOf(ici.getScheme()).equals(String.valueOf(lien.getScheme())) && String.valueOf(ici.getHost()).equals(String.valueOf(lien.getHost())) && String.valueOf(ici.getPath()).equals(String.valueOf(lien.getPath())) && requeteIci.equals(requeteLien);
    } catch (Throwable oubli) { return false; }
  }

  private void lienDuSite(Intent intention) {
    try {
      if (intention == null || !Intent.ACTION_VIEW.equals(intention.getAction())) return;
      Uri lien = intention.getData();
      if (lien == null || !"https".equals(lien.getScheme()) || !"www.site-ville.example".equals(lien.getHost())) return;
      String chemin = lien.getPath() == null ? "" : lien.getPath();
      // Only /app, /app/ and paths under /l/, /h/ and /b/ are accepted. A bare /l goes no further.
      if (!chemin.equals("/app") && !chemin.equals("/app/") && !chemin.startsWith("/l/") && !chemin.startsWith("/h/") && !chemin.startsWith("/b/")) return;
      if (getBridge() == null || getBridge().getWebView() == null) return;
      String sortie = lien.toString();
      String courant = getBridge().getWebView().getUrl();
      // Meme document deja affiche : un parametre neutre force le rechargement.
      boolean meme = memeDocument(courant, lien);
      if (meme) sortie = lien.buildUpon().appendQueryParameter("coque", String.valueOf(System.currentTimeMillis())).build().toString();
      // The log notes only whether a query or fragment exists, never its content.
      Log.i("RallaLix", "lien du site applique : " + chemin
          + " (requete : " + (lien.getQuery() == null ? "non" : "oui") + ", fragment : " + (lien.getFragment() == null ? "non" : "oui") + ", meme document : " + (meme ? "oui, force" : "non") + ")");
      getBridge().getWebView().loadUrl(sortie);
      // With the data cleared, the same intent seen again through getIntent() does not reload the
      // page a second time.
      intention.setData(null); // l'intention est consommee
    } catch (Throwable ignore) { }
  }

  /** Le lien d'une campagne touchee : garde dans PushStore jusqu'a ce
   *  que le site le demande. */
  private void campagneDeLaNotification(Intent intention) {
    if (intention == null) return;
    try {
      String lien = intention.getStringExtra("campagne_lien");
      if (lien == null || lien.isEmpty()) return;
      String cible = intention.getStringExtra("campagne_cible");
      PushStore.poserAOuvrir(this, lien, cible == null ? "" : cible, intention.getStringExtra("campagne_id"));
      // The extras are removed so the same intent, seen again, does not store the campaign twice.
      intention.removeExtra("campagne_lien");
      intention.removeExtra("campagne_cible");
      intention.removeExtra("campagne_id");
    } catch (Throwable ignore) { }
  }

  private void histoireDeLaNotification(Intent intention) {
    if (intention == null) return;
    try {
      String lien = intention.getStringExtra("be.rallalix.app.histoire");
      if (lien == null || lien.isEmpty()) return;
      ZonesStore.poserAOuvrir(this, lien);
      intention.removeExtra("be.rallalix.app.histoire");
    } catch (Throwable ignore) { }
  }
}
