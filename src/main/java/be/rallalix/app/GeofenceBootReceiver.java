package be.rallalix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GeofenceBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context contexte, Intent intention) {
        try {
            String action = (intention == null) ? null : intention.getAction();
            if (action == null) return;
            // Package replaced is handled like a reboot, since registered geofences are lost after
            // an app update as well. Both cases restore from the zone store.
            boolean boot = Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);
            if (!boot) return;
            // les balises meurent au redémarrage du téléphone, le magasin
            // reste : elles sont reposées depuis lui
            GeofencesPosees.poser(contexte, ZonesStore.zones(contexte));
        } catch (Throwable e) {
            // une balise perdue au démarrage vaut mieux qu'un plantage
        }
    }
}
