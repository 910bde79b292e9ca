package com.welvano.flud.utils;

import android.Manifest;
import android.app.Activity;

import com.welvano.utils.PermissionUtils;

public class FludPermissionUtils extends PermissionUtils {

    /**
     * Requests the storage permissions not yet granted; the result goes to the activity's
     * onRequestPermissionsResult. Nothing is requested when both are granted.
     */
    public static void askForPermissionsIfApplicable(Activity activity, int reqCode) {
        checkPermissionsAndShowDialog(activity, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, reqCode);
    }
}
