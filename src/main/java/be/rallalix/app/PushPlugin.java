package be.rallalix.app;

import android.Manifest;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Le bureau des campagnes : abonnements aux sujets Firebase et jeton de
 * l'appareil.
 */
@CapacitorPlugin(
    name = "Push",
    permissions = @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
)
public class PushPlugin extends Plugin {

  private boolean estPret() {
    try {
      // Without an initialised Firebase app the list is empty. Every method then reports pret
      // false instead of touching FirebaseMessaging.
      return !FirebaseApp.getApps(getContext()).isEmpty();
    } catch (Throwable oubli) { return false; }
  }

  /** Un univers = un sujet Firebase : on quitte l'ancien, on rejoint le
   *  nouveau. Le jeton revient au site. */
  @PluginMethod
  public void enregistrer(PluginCall appel) {
    try {
      if (!estPret()) { JSObject non = new JSObject(); non.put("pret", false); appel.resolve(non); return; }
      String univers = appel.getString("univers", "");
      String ancien = PushStore.univers(getContext());
      PushStore.creerCanal(getContext());
      FirebaseMessaging messager = FirebaseMessaging.getInstance();
      messager.subscribeToTopic("tous"); // le sujet commun, quoi qu'on ait choisi
      // For example, going from "nuit" to "jour" leaves u_nuit and joins u_jour. An empty univers
      // joins no u_ topic and keeps only "tous".
      if (!ancien.isEmpty() && !ancien.equals(univers)) messager.unsubscribeFromTopic("u_" + ancien);
      if (univers != null && !univers.isEmpty()) messager.subscribeToTopic("u_" + univers);
      // The universe is saved without waiting for the subscribe tasks, whose failures go unseen.
      PushStore.poserUnivers(getContext(), univers);
      messager.getToken().addOnCompleteListener(tache -> {
        try {
          JSObject reponse = new JSObject(); reponse.put("pret", true);
          // A failed token still resolves with pret true, only without jeton.
          if (tache.isSuccessful() && tache.getResult() != null) { PushStore.poserJeton(getContext(), tache.getResult()); reponse.put("jeton", tache.getResult()); }
          appel.resolve(reponse);
        } catch (Throwable passe) { appel.reject("jeton illisible"); }
      });
    } catch (Throwable erreur) { appel.reject("enregistrement impossible"); }
  }

  /** Le creux laisse par la notification : le lien a ouvrir, s'il y en a un. */
  @PluginMethod
  public void aOuvrir(PluginCall appel) {
    try {
      String lien = PushStore.lienAOuvrir(getContext());
      String cible = PushStore.cibleAOuvrir(getContext());
      JSObject reponse = new JSObject();
      reponse.put("lien", lien);
      reponse.put("cible", cible);
      reponse.put("campagne", PushStore.idAOuvrir(getContext()));
      // The data is removed only when there is a link, so it is read once. cible and campagne are
      // cleared along with it.
      if (!lien.isEmpty()) PushStore.oublierAOuvrir(getContext()); // lu une seule fois
      appel.resolve(reponse);
    } catch (Throwable erreur) { appel.resolve(new JSObject()); }
  }

  /** L'état, sans rien demander. */
  @PluginMethod
  public void etat(PluginCall appel) {
    try {
      JSObject reponse = new JSObject();
      reponse.put("pret", estPret());
      reponse.put("univers", PushStore.univers(getContext()));
      reponse.put("enregistre", !PushStore.jeton(getContext()).isEmpty());
      appel.resolve(reponse);
    } catch (Throwable erreur) { appel.resolve(new JSObject()); }
  }
}
