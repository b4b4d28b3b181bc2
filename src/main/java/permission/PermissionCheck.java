package permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import appops.PackageHelper;

public final class PermissionCheck {
    // Checks a permission like Context.checkPermission and additionally its app op.
    // Returns 0 if granted, -1 if denied and -2 if the app op is not allowed.
    public static int checkAppPermission(Context context, String permission, int pid, int uid, String packageName) {
        // The plain permission check comes first; a denial here returns -1 without looking at app
        // ops.
        int result = context.checkPermission(permission, pid, uid);
        if(result == PackageManager.PERMISSION_DENIED)
            return -1;
        // AppOps Behaviour
        permission = PackageHelper.permissionToOp(permission);
        // A permission with no mapped app op counts as granted on the permission check alone.
        if(permission == null)
            return 0;
        // Take first package in the uid if caller did not provide one
        if(packageName == null) {
            String[] packagesForUid = context.getPackageManager().getPackagesForUid(uid);
            // A uid with no packages cannot be checked against an op, so it is reported as denied.
            if(packagesForUid == null || packagesForUid.length <= 0)
                return -1;
            packageName = packagesForUid[0];
        }
        int opResult = PackageHelper.checkOp(context, permission, packageName);
        // Any mode other than MODE_ALLOWED, including ignored or default, yields -2.
        if(opResult != AppOpsManager.MODE_ALLOWED)
            return -2;
        return 0;
    }

    public static int checkOwnPermission(Context context, String permission) {
        return checkAppPermission(context, permission, Process.myPid(), Process.myUid(), context.getPackageName());
    }
}
