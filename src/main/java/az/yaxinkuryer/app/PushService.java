package az.yaxinkuryer.app;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** FCM — yeni token və gələn bildirişlər (sifarişli → Wave.offer, qalanı → mesaj). */
public class PushService extends FirebaseMessagingService {
    @Override public void onNewToken(String t) { Fb.saveToken(this, t); }

    @Override public void onMessageReceived(RemoteMessage m) {
        Context c = getApplicationContext();
        Map<String, String> d = m.getData();
        String oid = d.get("oid"), key = d.get("key");
        if (oid != null && !oid.isEmpty()) { Wave.offer(c, oid, d.get("title"), d.get("body")); return; }
        // Dinləyici bu açarı son 5 dəq-də göstəribsə təkrarlama.
        if (!Notif.recentlyShown(c, key)) Notif.showMsg(c, key, d.get("title"), d.get("body"));
    }
}
