package permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import androidx.core.app.AppOpsManagerCompat;
import androidx.core.content.PermissionChecker;

public final class PermissionCheck {
    // Checks a permission like Context.checkPermission and additionally its app op.
    // Returns 0 if granted, -1 if denied and -2 if the app op is not allowed.
    public static int checkAppPermission(Context context, String permission, int pid, int uid, String packageName) {
        // The plain permission check comes first; a denial here returns -1 without looking at app
        // ops.
        int result = context.checkPermission(permission, pid, uid);
        if(result == PackageManager.PERMISSION_DENIED)
            return PackageManager.PERMISSION_DENIED;
        // AppOps Behaviour
        String op = AppOpsManagerCompat.permissionToOp(permission);
        // A permission with no mapped app op counts as granted on the permission check alone.
        if(op == null)
            return PackageManager.PERMISSION_GRANTED;
        // Take first package in the uid if caller did not provide one
        if(packageName == null) {
            String[] packagesForUid = context.getPackageManager().getPackagesForUid(uid);
            // A uid with no packages cannot be checked against an op, so it is reported as denied.
            if(packagesForUid == null || packagesForUid.length <= 0)
                return PackageManager.PERMISSION_DENIED;
            packageName = packagesForUid[0];
        }
        int opResult = AppOpsManagerCompat.noteProxyOpNoThrow(context, op, packageName);
        // Any mode other than MODE_ALLOWED, including ignored or default, yields -2.
        if(opResult != AppOpsManager.MODE_ALLOWED)
            return PermissionChecker.PERMISSION_DENIED_APP_OP;
        return PackageManager.PERMISSION_GRANTED;
    }

    public static int checkOwnPermission(Context context, String permission) {
        return checkAppPermission(context, permission, Process.myPid(), Process.myUid(), context.getPackageName());
    }
}
