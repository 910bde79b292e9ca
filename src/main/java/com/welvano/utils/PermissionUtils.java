/*
 * Asks the system, in one request, for only those given permissions the activity does not yet
 * hold, passing reqCode through to the activity's permission-result callback. Nothing is requested
 * when all are already granted.
 */
package com.welvano.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class PermissionUtils {

	public static void checkPermissionsAndShowDialog(Activity activity, String[] permissions, int reqCode) {
		ArrayList<String> permissionsToCheck = new ArrayList<>(permissions.length);

		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity,
					permission) != PackageManager.PERMISSION_GRANTED) {
				// Permission is not granted
				permissionsToCheck.add(permission);
			}
		}

		if (permissionsToCheck.size() > 0) {
			// The list is non-empty here; toArray fills the one-slot array when there is one
			// permission and allocates a correctly sized array otherwise.
			ActivityCompat.requestPermissions(activity, permissionsToCheck.toArray(new String[]{null}), reqCode);
		}
	}
}
