/*
 * Exposes to the web layer a Capacitor plugin named "Coque" that paints the system bars for a
 * light or dark theme, reports the app version, opens https links of one host outside the app, and
 * reports or requests permissions. The theme choice is saved in the "coque" preferences under
 * CLE_CLAIR. Permission requests chain: fine location first, then its callback asks for
 * notifications, and the call is resolved with etat() at the end. Each plugin method resolves its
 * call even on failure, with an empty or partial object, so the web side never receives a
 * rejection.
 */
package be.rallalix.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "Coque",
    permissions = {
        @Permission(
            alias = "position",
            strings = { Manifest.permission.ACCESS_FINE_LOCATION }
        ),
        @Permission(
            alias = "notifications",
            strings = { "android.permission.POST_NOTIFICATIONS" }
        )
    }
)
public class CoquePlugin extends Plugin {

    // Only host ouvrir accepts, compared exactly: a URL without the leading www label, or with
    // another subdomain, is refused.
    private static final String HOTE = "www.site-ville.example";
    // Preference file and key where theme stores the light flag.
    static final String PREFS = "coque";
    static final String CLE_CLAIR = "theme_clair";
    // Opaque ARGB colours (alpha FF) shared by window background, status bar and navigation bar.
    static final int FOND_CLAIR = 0xFFF4F1EA;
    static final int FOND_FONCE = 0xFF22232B;

    /**
     * Peint barre d'état et de navigation à la couleur du fond, et passe
     * les icônes en sombre sur le thème clair. L'apparence des barres est
     * appliquée une seconde fois au post.
     */
    static void peindre(Window fenetre, boolean clair) {
        final int fond = clair ? FOND_CLAIR : FOND_FONCE;
        fenetre.setBackgroundDrawable(new ColorDrawable(fond));
        fenetre.setStatusBarColor(fond);
        fenetre.setNavigationBarColor(fond);
        final WindowInsetsControllerCompat ctrl =
            WindowCompat.getInsetsController(fenetre, fenetre.getDecorView());
        ctrl.setAppearanceLightStatusBars(clair);
        ctrl.setAppearanceLightNavigationBars(clair);
        // The second application runs later from the decor view's message queue; its failure is
        // ignored, since the first application has already been made.
        fenetre.getDecorView().post(() -> {
            try {
                ctrl.setAppearanceLightStatusBars(clair);
                ctrl.setAppearanceLightNavigationBars(clair);
            } catch (Throwable ignore) { /* contrôleur jamais fatal */ }
        });
    }

    /** Thème du site : mémorise le choix et repeint la coque. */
    @PluginMethod
    public void theme(PluginCall call) {
        try {
            // Booléen Java boxé, pas de primitif : un champ absent retombe
            // au défaut au lieu de planter l'appel.
            Boolean brut = call.getBoolean("clair", false);
            // Comparing with Boolean.TRUE turns a null result into false instead of a
            // NullPointerException on unboxing.
            final boolean clair = Boolean.TRUE.equals(brut);
            // Saved before the repaint, so the choice is kept even when no activity is attached;
            // apply writes in the background.
            getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(CLE_CLAIR, clair).apply();
            if (getActivity() != null) {
                // Window changes must run on the UI thread; getActivity is read again inside the
                // lambda, and a null there ends in the catch.
                getActivity().runOnUiThread(() -> {
                    try {
                        peindre(getActivity().getWindow(), clair);
                    } catch (Throwable ignore) {
                        // la barre qui reste sombre vaut mieux qu'un arrêt
                    }
                });
            }
            // Resolves at once, without waiting for the repaint queued above.
            call.resolve();
        } catch (Throwable e) {
            call.resolve(); // jamais fatal
        }
    }

    /** Version de l'application : nom, code et paquet. */
    @PluginMethod
    public void version(PluginCall call) {
        try {
            PackageInfo info = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            JSObject retour = new JSObject();
            retour.put("nom", info.versionName == null ? "" : info.versionName);
            // getLongVersionCode exists from API 28; before it the int versionCode is widened, so
            // a versionCode of 12 returns code 12.
            long code = (Build.VERSION.SDK_INT >= 28)
                ? info.getLongVersionCode()
                : info.versionCode;
            retour.put("code", code);
            retour.put("paquet", getContext().getPackageName());
            call.resolve(retour);
        } catch (Throwable e) {
            // On failure the caller gets an object without nom, code or paquet.
            call.resolve(new JSObject());
        }
    }

    /**
     * Ouvrir : lien passé au navigateur. Seul l'hôte du site, en https,
     * est accepté.
     */
    @PluginMethod
    public void ouvrir(PluginCall call) {
        try {
            // A missing url becomes an empty string whose parsed scheme is null, so it falls into
            // the refusal below.
            String brut = call.getString("url", "");
            Uri uri = Uri.parse(brut);
            JSObject retour = new JSObject();
            // Example: the same host over http, or https on another host, returns ouvert false
            // with motif "hors du site" and starts nothing.
            if (!"https".equals(uri.getScheme()) || !HOTE.equals(uri.getHost())) {
                retour.put("ouvert", false);
                retour.put("motif", "hors du site");
                call.resolve(retour);
                return;
            }
            Intent intention = new Intent(Intent.ACTION_VIEW, uri);
            // The plugin context may not be an activity, and starting from such a context needs
            // NEW_TASK.
            intention.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intention);
            retour.put("ouvert", true);
            call.resolve(retour);
        } catch (Throwable e) {
            JSObject retour = new JSObject();
            retour.put("ouvert", false);
            // String.valueOf turns a null exception message into the text "null", so motif is
            // always present.
            retour.put("motif", String.valueOf(e.getMessage()));
            call.resolve(retour);
        }
    }

    // Reports the current state only; nothing is asked of the user.
    @PluginMethod
    public void autorisations(PluginCall call) {
        try {
            call.resolve(etat());
        } catch (Throwable e) {
            call.resolve(new JSObject());
        }
    }

    private boolean accordee(@NonNull String permission) {
        return ContextCompat.checkSelfPermission(getContext(), permission)
            == PackageManager.PERMISSION_GRANTED;
    }

    // Builds three booleans: position, notifications and fond. Below API 33 notifications count as
    // granted since POST_NOTIFICATIONS is not a runtime permission there; fond is reported but
    // never requested by this plugin.
    private JSObject etat() {
        JSObject retour = new JSObject();
        retour.put("position", accordee(Manifest.permission.ACCESS_FINE_LOCATION));
        retour.put("notifications", Build.VERSION.SDK_INT < 33
            || accordee("android.permission.POST_NOTIFICATIONS"));
        // ACCESS_BACKGROUND_LOCATION n'existe qu'à partir d'Android 10 (API 29).
        retour.put("fond", Build.VERSION.SDK_INT < 29
            || accordee(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        return retour;
    }

    /**
     * Demande position d'abord, puis notifications. La position en
     * arrière-plan n'est pas demandée ici.
     */
    @PluginMethod
    public void demanderAutorisations(PluginCall call) {
        try {
            // When location is already granted the flow skips straight to notifications.
            if (!accordee(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Capacitor keeps the call and, once the user answers, invokes the callback named
                // apresPosition with it.
                requestPermissionForAlias("position", call, "apresPosition");
                return;
            }
            demanderLesNotifications(call);
        } catch (Throwable e) {
            call.resolve(etat());
        }
    }

    @PermissionCallback
    private void apresPosition(PluginCall call) {
        try {
            demanderLesNotifications(call);
        } catch (Throwable e) {
            call.resolve(etat());
        }
    }

    // Asks only on API 33 and later and only when not yet granted; otherwise the call resolves
    // right away with the state.
    private void demanderLesNotifications(PluginCall call) {
        if (Build.VERSION.SDK_INT >= 33
            && !accordee("android.permission.POST_NOTIFICATIONS")) {
            requestPermissionForAlias("notifications", call, "apresNotifications");
            return;
        }
        call.resolve(etat());
    }

    @PermissionCallback
    private void apresNotifications(PluginCall call) {
        try {
            call.resolve(etat());
        } catch (Throwable e) {
            call.resolve(new JSObject());
        }
    }
}
