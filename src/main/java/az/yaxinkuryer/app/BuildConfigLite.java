/*
 * Reads this app's versionCode from the package manager's record for its own package name, and
 * returns 0 if that lookup throws for any reason.
 */
package az.yaxinkuryer.app;

import android.content.Context;

/** Versiya kodu — manifestdəki versionCode (paket məlumatından). */
final class BuildConfigLite {
    private BuildConfigLite() {}

    @SuppressWarnings("deprecation")
    static int versionCode(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode; }
        catch (Throwable t) { return 0; }
    }
}
