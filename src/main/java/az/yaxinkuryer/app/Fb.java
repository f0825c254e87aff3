/*
 * Static helpers shared across the app: a private preferences file, the signed-in user id,
 * database references, and push-token storage keyed by a hash of the token. saveToken caches the
 * token locally before it checks for a user, so the token is kept even when nobody is signed in
 * yet.
 */
package az.yaxinkuryer.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

/** Firebase köməkçiləri. */
public final class Fb {

    public static final String DB_URL = "https://app-db.example";

    private Fb() {}

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("yk", Context.MODE_PRIVATE);
    }

    /** Cari istifadəçi uid-i (yoxdursa null). */
    public static String uid() {
        // If App did not initialize Firebase, no auth call is attempted and the result is null.
        if (!App.fbOk) return null;
        try {
            FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
            return u == null ? null : u.getUid();
        } catch (Throwable t) { return null; }
    }

    /** Realtime Database referansı. */
    public static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance(DB_URL).getReference(path);
    }

    /** Tokeni sadə hash-ə çevir (FNV-1a). */
    public static String hashTok(String t) {
        int h = 0x811c9dc5;
        for (int i = 0; i < t.length(); i++) h = (h ^ t.charAt(i)) * 16777619;
        // The token length is appended to the hex hash, so two tokens share a key only if both
        // their hash and their length match.
        return "d" + Integer.toHexString(h) + t.length();
    }

    /** Tokeni yadda saxla və Firebase-a yaz: /sf/push/{uid}/{key} = {t, ts, n}. */
    public static void saveToken(Context c, String token) {
        if (token == null) return;
        // The local copy is written first, so a later call can still find the token even when the
        // upload below is skipped or fails.
        prefs(c).edit().putString("tok", token).apply();
        String u = uid();
        if (u == null) return;
        try {
            Map<String, Object> v = new HashMap<>();
            v.put("t", token);
            v.put("ts", System.currentTimeMillis());
            v.put("n", 1);
            // The same token always maps to the same child, so saving it again overwrites its
            // entry instead of adding a new one.
            ref("sf/push/" + u + "/" + hashTok(token)).setValue(v);
        } catch (Throwable ignored) {}
    }
}
