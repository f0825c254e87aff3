/*
 * Shows a full-screen offer for one order, built in code with no layout file, holding a title, a
 * body and two buttons. make packs the order id, title and text into the launch intent. onCreate
 * reads them back and adds the activity to a static registry, and onDestroy removes it, so dismiss
 * can close the screen for one order or for all orders. Accepting hands off to Notif.openApp with
 * the order id and closes the screen. Declining appends the id to the comma-separated "declined"
 * preference, cancels that order's notification and closes.
 */
package az.yaxinkuryer.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Tam ekran sifariş təklifi — kilid ekranı üstündə: «Bax və qəbul et» və ya «Rədd et». */
public class OfferActivity extends Activity {
    /**
     * Live offer screens in this process, shared by every instance; dismiss depends on onCreate
     * adding to it and onDestroy removing from it.
     */
    private static final List<OfferActivity> open = new ArrayList<>();
    private String oid;

    static Intent make(Context c, String oid, String title, String text) {
        return new Intent(c, OfferActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("oid", oid).putExtra("title", title).putExtra("text", text);
    }

    /** Sifariş ekranını bağla (oid null → hamısını). */
    static void dismiss(String oid) {
        // Iterates over a copy so that any removal from open while finishing screens cannot
        // disturb the loop.
        for (OfferActivity a : new ArrayList<>(open)) if (oid == null || oid.equals(a.oid)) a.finish();
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        oid = getIntent().getStringExtra("oid");
        // A missing id becomes "x", so the hashCode, equals and preference writes below never see
        // null.
        if (oid == null) oid = "x";
        open.add(this);
        String sr = getIntent().getStringExtra("title"), nt = getIntent().getStringExtra("text");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xFF0F1115); root.setPadding(48, 48, 48, 48);
        root.addView(text(sr != null ? sr : "🔔 Yeni sifariş", 26, 0xFFFFFFFF));
        root.addView(text(nt != null ? nt : "", 17, 0xFFDDE1E5));
        root.addView(button("✅ Bax və qəbul et", 0xFFFF6A13, v -> {
            // Notif.openApp kimi: MainActivity oid ilə açılır → səhifəyə ykAppOpen
            try { Notif.openApp(this, oid, oid.hashCode() + 1).send(); } catch (Throwable ignored) {}
            finish();
        }));
        root.addView(button("Rədd et", 0xFF3A4049, v -> {
            SharedPreferences p = Fb.prefs(this);
            String dc = p.getString("declined", "");
            // Example: a stored "a" and an oid "b" give "a,b", while an empty value stores just
            // "b" with no leading comma. An id that is already in the list is appended again.
            p.edit().putString("declined", dc.isEmpty() ? oid : dc + "," + oid).apply();
            Notif.cancel(this, oid);
            finish();
        }));
        setContentView(root);
    }

    @Override protected void onDestroy() { open.remove(this); super.onDestroy(); }

    private TextView text(String s, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(sp); t.setTextColor(color); t.setGravity(Gravity.CENTER); t.setPadding(0, 0, 0, 36);
        return t;
    }

    private Button button(String s, int bg, android.view.View.OnClickListener l) {
        Button bt = new Button(this);
        bt.setText(s); bt.setTextSize(18); bt.setTextColor(0xFFFFFFFF); bt.setBackgroundColor(bg);
        bt.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = 24; bt.setLayoutParams(lp);
        return bt;
    }
}
