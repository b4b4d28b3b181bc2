package appops;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * App-op look-ups for PermissionCheck.
 */
public final class PackageHelper {
    // The app op that guards a permission, null when none does.
    public static String permissionToOp(String permission) {
        return AppOpsManager.permissionToOp(permission);
    }

    // The op's mode for the package; MODE_ERRORED for an unknown package.
    public static int checkOp(Context context, String op, String packageName) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        try {
            int uid = context.getPackageManager().getApplicationInfo(packageName, 0).uid;
            return appOps.checkOpNoThrow(op, uid, packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return AppOpsManager.MODE_ERRORED;
        }
    }
}
