/*
 * Keeps an inexact repeating alarm, firing about every fifteen minutes, only while the "on"
 * preference is true, and cancels it otherwise. Each time the alarm fires, this receiver runs
 * LocService.apply, which brings the location service back in line with the current state.
 */
package az.yaxinkuryer.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/** Gözətçi — onlayn ikən təkrarlanan siqnal LocService-i yoxlayır (sistem öldürübsə yenidən başladır). */
public class Watchdog extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) { LocService.apply(c); }

    /** "on" açıqdırsa siqnalı qur, bağlıdırsa ləğv et. */
    static void schedule(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // The request code and target are the same on every call, so this resolves to the same
        // PendingIntent. That lets a new alarm replace the earlier one and lets cancel find it.
        PendingIntent pi = PendingIntent.getBroadcast(c, 0, new Intent(c, Watchdog.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long t = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
        if (Fb.prefs(c).getBoolean("on", false))
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + t, t, pi);
        else am.cancel(pi);
    }
}
