package com.welvano.flud.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.provider.DocumentFile;

import com.welvano.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;

public class FludUtils {

    /**
     * Check whether the given directory is writable by Flud.
     * @param dir   A File instance denoting a directory.
     * @return      true if the directory is writable by Flud; false otherwise.
     */
    public static boolean canWriteToDirectory(@Nullable File dir) {
        // A null path or a non-directory counts as not writable, and the disk is not touched.
        if (dir == null || !dir.isDirectory()) {
            return false;
        }

        try {
            File tmpFile;
            // createNewFile returns false when the name is already taken, so a new name is tried
            // and an existing file is never overwritten. An IOException, such as a permission
            // error, results in false.
            do {
                String randomFileName = getRandomFileName();
                Log.d(FludUtils.class.getName(),
                        "canWriteToDirectory random filename = " + randomFileName);

                tmpFile = new File(dir, randomFileName);
            } while (!tmpFile.createNewFile());

            tmpFile.delete();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static String getRandomFileName() {
        // Leading dot plus 8 random alphanumerics, e.g. ".a3F9kQ2z", which makes the probe file
        // hidden.
        return "." + RandomStringUtils.randomAlphanumeric(8);
    }

    /**
     * Check whether an app is installed on the device.
     */
    public static boolean isAppInstalled(PackageManager pm, String packageName) {
        try
        {
            // Only whether this throws NameNotFoundException matters. The returned info is
            // ignored.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Check whether the given absolute path is inside one of the app's external directories,
     * which can be obtained using Context.getExternalFilesDirs().
     *
     * Note that for Android < 4.4 there is no easy way to determine this, so the path is
     * assumed to be inside an app directory.
     *
     * @return          true if absPath is inside one of the app's external directories.
     */
    public static boolean isInAppDir(Context context, String absPath) {
        // The check is a plain string prefix match against each app-specific external directory.
        // Null entries, such as unmounted volumes, are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] dirs = context.getExternalFilesDirs(null);
            if (dirs != null) {
                for (File f : dirs) {
                    if (f != null && absPath.startsWith(f.getAbsolutePath())) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Check if the given path is on primary external storage.
     */
    public static boolean isOnPrimaryExternalStorage(Context context, String absPath) {
        List<File> candidates = new ArrayList<>();

        File primaryExtDir = context.getExternalFilesDir(null);
        if (primaryExtDir != null) {
            // Removes everything from the last "/Android/data" on. For example,
            // "/storage/emulated/0/Android/data/pkg/files" gives "/storage/emulated/0".
            int index = primaryExtDir.getAbsolutePath().lastIndexOf("/Android/data");
            if (index < 0) {
                Log.w(FludUtils.class.getName(), "Unexpected external file dir: " +
                        primaryExtDir.getAbsolutePath());
            } else {
                String primaryExtStoragePath = primaryExtDir.getAbsolutePath().substring(0, index);
                // Canonicalising resolves symlinks, so an alias path can match the real storage
                // path. If it fails, the raw path is compared instead.
                try {
                    File f = new File(absPath);
                    absPath = f.getCanonicalPath();
                } catch (IOException e) {}
                return absPath.startsWith(primaryExtStoragePath);
            }
        }
        return false;
    }

    /**
     * Returns the path if directory pointed by absPath is on SD card. Else return null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Nullable public static String getExtSdCardFolder(Context context, String absPath) {
        File[] files = context.getExternalFilesDirs(null);
        // Entry 0 of getExternalFilesDirs is primary storage, so the loop starts at 1 to check
        // only secondary volumes.
        for (int i = 1; i < files.length; i++) {
            if (files[i] != null) {
                String filePath = files[i].getAbsolutePath();
                int index = filePath.lastIndexOf("/Android/data");
                if (index < 0) {
                    Log.w(FludUtils.class.getName(), "Unexpected external file dir: " + filePath);
                } else {
                    try {
                        File rootDir = new File(absPath);
                        String extSdCardFolderPath = filePath.substring(0, index);
                        // Returns the volume root, not absPath. That root is also the key used for
                        // the saved tree URI.
                        if (rootDir.getCanonicalPath().startsWith(extSdCardFolderPath)) {
                            return extSdCardFolderPath;
                        }
                    } catch (IOException | IndexOutOfBoundsException e) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Looks up the URI that saveTreeUri stored under the SD card root path. Returns null if
     * absPath is not on a secondary volume or nothing was saved.
     */
    @Nullable public static Uri getSavedTreeUri(Context context, String absPath) {
        Uri ret = null;
        String extSdCardFolderPath = getExtSdCardFolder(context, absPath);
        if (extSdCardFolderPath != null) {
            String uriString = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(extSdCardFolderPath, null);
            if (uriString != null) {
                ret = Uri.parse(uriString);
            }
        }
        return ret;
    }

    /**
     * sdCardRootPath must match the value getExtSdCardFolder returns, or getSavedTreeUri will not
     * find the URI.
     */
    public static void saveTreeUri(Context context, String sdCardRootPath, Uri fromTreeUri) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(sdCardRootPath,fromTreeUri.toString());
        // apply() writes to disk in the background, but the new value can be read right away.
        editor.apply();
    }

    /**
     * Checks if the given URI is valid by writing a temporary file into saveDir and
     * verifying that the file can be seen by Flud.
     */
    public static boolean isTreeUriValid(Context context, Uri treeUri, String saveDir) {
        File baseDir = new File(saveDir);
        File tmpFile;
        String randomFileName;
        boolean ret = false;

        if (!baseDir.canRead()) {
            Log.e("isTreeUriValid", "Cannot read from directory : " + saveDir);
            return false;
        }

        // Choosing a name that does not exist yet means a file that later appears must be the one
        // created through the tree URI.
        do {
            randomFileName = getRandomFileName();
            tmpFile = new File(baseDir, randomFileName);
        } while (tmpFile.exists());

        DocumentFile fileDoc = null;

        try {
            // Have to write a file to test for write permission.
            DocumentFile baseDocumentFile = DocumentFile.fromTreeUri(context, treeUri);
            // Missing permission on the tree throws SecurityException, which leaves fileDoc null
            // and the result false.
            fileDoc = baseDocumentFile.createFile("", randomFileName);
        } catch (SecurityException e) {}

        // Failed to create the file
        if (fileDoc == null) {
            Log.d("isTreeUriValid", "Created fileDoc is null");
        } else if (tmpFile.exists()) {
            // Check if Flud can see this file path
            ret = true;
        } else {
            // Flud is not able to see the file we just created
            Log.d("isTreeUriValid", "Created fileDoc was not found in baseDir. ");
            Log.d("isTreeUriValid", "Read file name = " + randomFileName + " , doc file name = " + fileDoc.getName());
            ret = false;
        }

        // The probe file is removed whether or not the check passed.
        if (fileDoc != null) {
            fileDoc.delete();
        }

        return ret;
    }

}
