/*
 * Handles the reject button on the incoming-call notification. It removes the call card, then
 * marks the call rejected in the database for the signed-in user, without opening the app.
 */
package az.yaxinkuryer.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/** "Rədd et" — bildirişdən birbaşa yeniləmə yaz (açmağa ehtiyac yoxdur). */
public class CallRx extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent it) {
        String key = it.getStringExtra("call");
        Notif.cancelCall(ctx, key);
        try {
            String uid = Fb.uid();
            if (uid == null) return;
            // Keys starting with "conf:" are conference invites, so the pending invite is deleted
            // and the current conference's invite status is set to rej. For any other key, only st
            // changes on the user's call node.
            if (key != null && key.startsWith("conf:")) {
                Fb.ref("sf/conf/inv/" + uid).removeValue();
                Fb.ref("sf/conf/cur/inv/" + uid + "/st").setValue("rej");
            } else {
                Map<String, Object> v = new HashMap<>();
                v.put("st", "rej");
                Fb.ref("sf/call/" + uid).updateChildren(v);
            }
        } catch (Throwable ignored) {}
    }
}
