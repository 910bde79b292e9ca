/*
 * Maps plain filesystem paths to DocumentFile objects so the app can open, create, delete and move
 * files, both on storage reachable through java.io.File and on a removable SD card reachable only
 * through a saved Storage Access Framework tree URI. Below Lollipop the methods use plain File
 * access. From Lollipop on, most methods try direct File access first: for paths under an externs
 * root, for paths with no SD card base folder, and on cards whose write probe succeeded. Otherwise
 * they walk the saved tree URI one name at a time, starting from the deepest cached ancestor.
 * Three pieces of state are shared: the LRU path cache, the externs roots and the per-card probe
 * results, the last two filled in onCreate. The int methods return zero or a file descriptor on
 * success and negative codes on failure; getReadableUri and getDocumentFile return objects
 * instead.
 */
package com.welvano.flud;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.LruCache;

import com.welvano.flud.utils.FludUtils;
import com.welvano.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class FludApplication extends Application
{
    private static final String TAG = FludApplication.class.getName();

    /**
     * Negative result codes shared by every int-returning method in this class; zero means
     * success, and for getNewFileDescriptor any non-negative value is a detached file descriptor.
     */
    private static final int ERROR_CODE_FILE_NOT_FOUND = -2;
    private static final int ERROR_CODE_ACCESS = -13;

    /**
     * Maps absolute paths to resolved DocumentFile objects, at most 40 entries because LruCache
     * counts each entry as size one by default. From Lollipop on, keys carry no trailing slash
     * because each method trims it before the lookup. Entries are added by every resolve step and
     * walk, removed by remove and rename, and dropped wholesale by releaseFilePool.
     */
    private LruCache<String, DocumentFile> mDocumentFileLruCache;
    /**
     * Roots where java.io.File access is used directly. Index 0 is the whole primary external
     * storage, and later entries are the app-specific external dirs with their trailing files
     * segment removed. Stays null below KitKat or when getExternalFilesDirs returns null, and
     * single entries may be null for unavailable storage.
     */
    private File[] externs;
    /**
     * Per SD card base folder, the result of FludUtils.canWriteToDirectory. Each card is probed
     * once and the answer is reused for every later path on it, because nothing in this class
     * clears the map. Created only in onCreate on KitKat and up.
     */
    private ArrayMap<String, Boolean> isSDcardProbablyRooted = null;

    public FludApplication()
    {
        // Built in the constructor, so the cache exists before onCreate and before any file method
        // runs.
        mDocumentFileLruCache = new LruCache<>(40);
    }

    /**
     * Fills externs and the probe map, then runs a one-time preference upgrade when the stored
     * version is below the current one.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // getExternalFilesDirs exists only from KitKat; below it externs and
        // isSDcardProbablyRooted stay null, and the pre-Lollipop branches of the file methods
        // never read them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            externs = getExternalFilesDirs(null);
            if (externs != null) {
                // Slot 0 is replaced by the primary storage root, so any path anywhere on primary
                // storage counts as an externs path and is handled with plain File calls.
                externs[0] = Environment.getExternalStorageDirectory();
                // Strip the trailing "/files" so that the app-specific dirs point one level up
                for (int i=1; i<externs.length; i++) {
                    if (externs[i] != null) {
                        String path = externs[i].getAbsolutePath();
                        int filesLength = "/files".length();
                        int filesSlashLength = "/files/".length();
                        // Worked example: an entry ending in /Android/data/<package>/files loses
                        // its last 6 characters and becomes /Android/data/<package>. The length
                        // checks stop a path that is exactly "/files" from becoming empty.
                        if (path.length() > filesLength &&
                                path.endsWith("/files")) {
                            path = path.substring(0, path.length() - filesLength);
                        } else if (path.length() > filesSlashLength &&
                                path.endsWith("/files/")) {
                            path = path.substring(0, path.length() - filesSlashLength);
                        }
                        externs[i] = new File(path);
                    }
                }
                // Sized to the number of storage roots; one probe result per SD card base folder
                // is expected.
                isSDcardProbablyRooted = new ArrayMap<>(externs.length);
            } else {
                isSDcardProbablyRooted = new ArrayMap<>(2);
            }
        }

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // When no version is stored it defaults to 40. A fresh install is therefore upgraded from
        // 40: upgradeVersion reads the theme with default "0", leaves it at 0 and writes "0" back.
        int lastVersion = sharedPrefs.getInt("key_last_version", 40);
        int fludVersion = 2000063;
        if (lastVersion < fludVersion) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            // The new version and all upgraded values go into one editor. apply saves them
            // together, asynchronously, so a half-finished upgrade is never stored without its
            // version.
            editor.putInt("key_last_version", fludVersion);
            upgradeVersion(lastVersion, fludVersion, sharedPrefs, editor);
            editor.apply();
        }
    }

    /**
     * Adds migration changes to the caller's editor without saving; onCreate applies the editor
     * afterwards. toVersion is used only for logging.
     */
    private void upgradeVersion(int fromVersion, int toVersion, SharedPreferences sharedPrefs, SharedPreferences.Editor editor) {
        byte theme;
        Log.d(TAG, "Upgrading version from " + fromVersion + " to " + toVersion);
        // Only stores from version 40 or earlier need the theme remap; later versions pass through
        // unchanged.
        if (fromVersion <= 40) {
            // Remap the stored theme value: 2 becomes 1, 1 becomes 0, anything else is kept.
            theme = Byte.parseByte(sharedPrefs.getString("theme", Byte.toString((byte)0)));
            if (theme == 2) {
                theme = 1;
            }
            else if (theme == 1) {
                theme = 0;
            }
            editor.putString("theme", Byte.toString(theme));
        }
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Nullable
    public Uri getReadableUri(String path)
    {
        Log.d(TAG, "getShareableUri() called with: path = [" + path + "]");

        File file = new File(path);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(file);
        }

        Context context = getApplicationContext();
        String baseFolder;
        Uri uri;

        try {
            // FileProvider throws IllegalArgumentException when the file lies outside the roots
            // configured for this authority; that is what sends SD card paths into the catch
            // branch.
            uri = FileProvider.getUriForFile(context, "com.welvano.flud.fileprovider", file);
            Log.d(TAG, "Returning using normal FileProvider URI " + uri);
        } catch (IllegalArgumentException e) {
            // FileProvider could not map the path; resolve it through the saved SD card tree URI instead.

            Log.d(TAG, "Path probably belongs to SD card");

            // Trim a trailing slash if present.
            if (path.length() > 1 && path.endsWith(File.separator)) {
                path = path.substring(0, path.length() - File.separator.length());
            }

            // The base folder is the SD card root that contains path; the rest of path after this
            // prefix is what gets walked inside the tree URI.
            baseFolder = FludUtils.getExtSdCardFolder(context, path);
            if (baseFolder == null) {
                throw new IllegalArgumentException("Base SD card folder not found");
            }

            // A cached document for the exact path skips both the ancestor search and the walk.
            DocumentFile documentFile = mDocumentFileLruCache.get(path);
            if (documentFile == null) {
                // Example: with base folder /storage/X and path /storage/X/a/b, tempFile is /a/b
                // and tokens are "", "a", "b". The leading empty token comes from the separator
                // right after the base folder and is skipped later.
                String tempFile = path.substring(baseFolder.length());

                String tokens[] = tempFile.split(File.separator);

                int last = tokens.length - 1;
                int start = 0;
                int gotParents = 0;
                String s = baseFolder;
                documentFile = null;
                // Look for the deepest cached ancestor
                while (last >= 0) {
                    // Trace for /storage/X/a/b: the first probe is the full path. gotParents then
                    // grows by len("b")+1 = 2 to probe /storage/X/a, then by 2 more to probe
                    // /storage/X. A hit at token index last sets start = last + 1, so the forward
                    // walk resumes at the child right below the cached folder; a hit on /storage/X
                    // gives start = 1, token "a".
                    s = path.substring(0, path.length() - gotParents);
                    documentFile = mDocumentFileLruCache.get(s);

                    if (documentFile != null) {
                        Log.v(TAG, "Found " + s + " in cache.");
                        start = last + 1;
                        break;
                    }
                    gotParents += tokens[last--].length() + 1;
                }

                // Nothing on the way up was cached, so the walk starts at the tree URI saved for
                // this base folder with start still 0. s resets to baseFolder so the cache keys
                // built during the walk are full paths.
                if (documentFile == null) {
                    Uri treeUri = FludUtils.getSavedTreeUri(context, baseFolder);
                    if (treeUri == null) {
                        throw new IllegalArgumentException();
                    }
                    documentFile = DocumentFile.fromTreeUri(context, treeUri);
                    if (documentFile == null) {
                        throw new IllegalArgumentException();
                    }
                    s = baseFolder;
                    mDocumentFileLruCache.put(s, documentFile);
                }

                // Every step caches the child under its full path, so later lookups of this file,
                // its siblings or its descendants start deeper. Empty tokens from leading or
                // doubled separators are skipped.
                for (int i = start; i < tokens.length; i++) {
                    if (tokens[i].length() != 0) {
                        // findFile searches the children of the current document by name, so each
                        // level costs one provider query; a missing name throws.
                        documentFile = documentFile.findFile(tokens[i]);
                        if (documentFile == null) {
                            throw new IllegalArgumentException();
                        }
                        s += File.separator + tokens[i];
                        mDocumentFileLruCache.put(s, documentFile);
                    }
                }
            }
            // Either the exact cached document or the one reached by the walk supplies the content
            // URI.
            uri = documentFile.getUri();
        }

        return uri;
    }

    /**
     * Opens path and returns a raw file descriptor detached from its ParcelFileDescriptor, so the
     * caller owns that descriptor and must close it. mode_ holds ParcelFileDescriptor MODE_* bits.
     * The file is opened "rw" only when every bit of MODE_READ_WRITE is set, otherwise "r".
     * MODE_CREATE allows missing files, and from Lollipop on missing directories, to be created.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public int getNewFileDescriptor(String path, int mode_)
    {
        Log.v(TAG, "getNewFileDescriptor called : " + path + " mode : " + mode_);

        ParcelFileDescriptor pfd = null;
        int result;
        DocumentFile documentFile;
        String baseFolder;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            // With MODE_CREATE a missing file is created first. An IOException then maps to
            // not-found when the parent directory is missing, and to access denied otherwise.
            if ((ParcelFileDescriptor.MODE_CREATE & mode_) != 0) {
                File fl = new File(path);
                if (!fl.exists()) {
                    try {
                        fl.createNewFile();
                    } catch (IOException e) {
                        File parentFile = fl.getParentFile();
                        if (parentFile != null && !parentFile.exists()) {
                            return ERROR_CODE_FILE_NOT_FOUND;
                        }
                        return ERROR_CODE_ACCESS;
                    }
                }
            }

            // fromFile does no I/O, so caching the wrapper is cheap; the existence test below
            // still runs on every call.
            documentFile = mDocumentFileLruCache.get(path);
            if (documentFile == null) {
                documentFile = DocumentFile.fromFile(new File(path));
                mDocumentFileLruCache.put(path, documentFile);
            } else {
                Log.v(TAG, "Found " + path + " in document cache.");
            }
            if (!documentFile.exists()) {
                result = ERROR_CODE_FILE_NOT_FOUND;
            } else {
                ContentResolver cr = getContentResolver();
                try {
                    int mode = (ParcelFileDescriptor.MODE_READ_WRITE & mode_);
                    if (mode == ParcelFileDescriptor.MODE_READ_WRITE) {
                        pfd = cr.openFileDescriptor(documentFile.getUri(), "rw");
                    } else {
                        pfd = cr.openFileDescriptor(documentFile.getUri(), "r");
                    }
                    // detachFd hands the descriptor number to the caller and the
                    // ParcelFileDescriptor no longer owns it, which is why pfd is not closed here.
                    result = pfd.detachFd();
                    Log.v(TAG, "Returning file descriptor = " + result);
                } catch (FileNotFoundException e) {
                    Log.v(TAG, "File not found when getting descriptor : " + path);
                    result = ERROR_CODE_FILE_NOT_FOUND;
                }
            }

        } else {

            // Trim a trailing slash if present.
            if (path.length() > 1 && path.endsWith(File.separator)) {
                path = path.substring(0, path.length() - File.separator.length());
            }

            // A request of exactly MODE_READ_ONLY fails early with not-found for a missing path,
            // even an uncached one. The fresh fromFile wrapper is not cached here.
            documentFile = mDocumentFileLruCache.get(path);
            if (mode_ == ParcelFileDescriptor.MODE_READ_ONLY) {
                if ((ParcelFileDescriptor.MODE_CREATE & mode_) == 0) {
                    if (documentFile == null) {
                        documentFile = DocumentFile.fromFile(new File(path));
                    }
                    if (!documentFile.exists()) {
                        return ERROR_CODE_FILE_NOT_FOUND;
                    }
                }
            }

            // An uncached path is resolved in steps, each running only while documentFile is still
            // null: an externs match or a null base folder gives a plain file wrapper, a positive
            // write probe also gives one, and otherwise the tree-URI walk runs. getExtSdCardFolder
            // is called even after an externs match.
            if (documentFile == null) {
                Context context = getApplicationContext();

                if (externs != null) {
                    for (File extern : externs) {
                        if (extern != null && path.startsWith(extern.getAbsolutePath())) {
                            documentFile = DocumentFile.fromFile(new File(path));
                            mDocumentFileLruCache.put(path, documentFile);
                            break;
                        }
                    }
                }

                baseFolder = FludUtils.getExtSdCardFolder(context, path);
                if (baseFolder == null) {
                    Log.e(TAG, "baseFolder is null");
                    documentFile = DocumentFile.fromFile(new File(path));
                    mDocumentFileLruCache.put(path, documentFile);
                }
                // TODO: A better solution would, of course, check if we can write to the file
                if (documentFile == null) {
                    boolean writeToSDcardDirectChance = true;
                    // The probe is taken with the first requested path on a card and then cached
                    // under the base folder, so that first result decides direct access for every
                    // later path on the same card.
                    if (isSDcardProbablyRooted.containsKey(baseFolder)) {
                        writeToSDcardDirectChance = isSDcardProbablyRooted.get(baseFolder);
                    } else {
                        File tempFile = new File(path);
                        writeToSDcardDirectChance = FludUtils.canWriteToDirectory(tempFile);
                        isSDcardProbablyRooted.put(baseFolder, writeToSDcardDirectChance);
                    }

                    if (writeToSDcardDirectChance) {
                        documentFile = DocumentFile.fromFile(new File(path));
                        mDocumentFileLruCache.put(path, documentFile);
                    }
                }
                if (documentFile == null) {
                    // Same ancestor search and forward walk as in getReadableUri, except that
                    // missing parts are created when MODE_CREATE is set and failures return codes
                    // instead of throwing.
                    String tempFile = path.substring(baseFolder.length());

                    String tokens[] = tempFile.split(File.separator);

                    int last = tokens.length - 1;
                    int start = 0;
                    int gotParents = 0;
                    String s = baseFolder;
                    documentFile = null;
                    // Look for the deepest cached ancestor
                    while (last >= 0) {
                        s = path.substring(0, path.length() - gotParents);
                        documentFile = mDocumentFileLruCache.get(s);

                        if (documentFile != null) {
                            Log.v(TAG, "Found " + s + " in cache.");
                            start = last + 1;
                            break;
                        }
                        gotParents += tokens[last--].length() + 1;
                    }

                    if (documentFile == null) {
                        Uri treeUri = FludUtils.getSavedTreeUri(context, baseFolder);
                        if (treeUri == null) {
                            return ERROR_CODE_ACCESS;
                        }
                        documentFile = DocumentFile.fromTreeUri(context, treeUri);
                        if (documentFile == null) {
                            return ERROR_CODE_ACCESS;
                        }
                        s = baseFolder;
                        mDocumentFileLruCache.put(s, documentFile);
                    }

                    for (int i = start; i < tokens.length; i++) {
                        if (tokens[i].length() != 0) {
                            DocumentFile tempFile2 = documentFile.findFile(tokens[i]);
                            if (tempFile2 == null) {
                                // Without MODE_CREATE, any missing part of the path ends the walk
                                // with not-found.
                                if ((ParcelFileDescriptor.MODE_CREATE & mode_) == 0) {
                                    Log.v(TAG, "File not found in loop.");
                                    return ERROR_CODE_FILE_NOT_FOUND;
                                }
                                // Missing intermediate parts become directories and only the last
                                // token becomes a file, typed as generic binary. Example: opening
                                // /storage/X/a/b.bin with a missing directory a creates directory
                                // a, then file b.bin inside it.
                                if (i < tokens.length - 1) {
                                    documentFile = documentFile.createDirectory(tokens[i]);
                                } else {
                                    documentFile = documentFile.createFile("application/octet-stream", tokens[i]);
                                }
                            } else {
                                documentFile = tempFile2;
                            }
                            // A failed create returns access denied; parts created earlier in this
                            // walk stay on the card and in the cache.
                            if (documentFile == null) {
                                return ERROR_CODE_ACCESS;
                            }
                            s += File.separator + tokens[i];
                            mDocumentFileLruCache.put(s, documentFile);
                        }
                    }
                }
            }

            // Reached with documentFile set by the cache or by one of the resolution steps. Both
            // plain file wrappers and tree documents are opened through the content resolver by
            // URI.
            ContentResolver cr = getContentResolver();
            try {
                int mode = (ParcelFileDescriptor.MODE_READ_WRITE & mode_);
                if (mode == ParcelFileDescriptor.MODE_READ_WRITE) {
                    pfd = cr.openFileDescriptor(documentFile.getUri(), "rw");
                } else {
                    pfd = cr.openFileDescriptor(documentFile.getUri(), "r");
                }
                result = pfd.detachFd();
                Log.v(TAG, "Returning file descriptor = " + result);
            } catch (FileNotFoundException e) {
                Log.v(TAG, "File not found when getting descriptor : " + path);
                result = ERROR_CODE_FILE_NOT_FOUND;
            }
        }

        return result;
    }

    /**
     * Creates path and any missing parents. Returns 0 also when the directory already exists,
     * ERROR_CODE_ACCESS when File creation or tree access fails, and ERROR_CODE_FILE_NOT_FOUND
     * when a tree directory cannot be created.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public int createDirectory(String path)
    {
        Log.v(TAG, "createDirectory() called with: path = [" + path + "]");
        int result = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            File dir = new File(path);
            if (!dir.isDirectory()) {
                // mkdirs returns false when the directory already exists, for example if it was
                // created concurrently; the second isDirectory check counts that as success.
                if (!dir.mkdirs() && !dir.isDirectory()) {
                    result = ERROR_CODE_ACCESS; // this case indicates Permission Denied
                }
            }
        } else {
            // Trim a trailing slash if present.
            if (path.length() > 1 && path.endsWith(File.separator)) {
                path = path.substring(0, path.length() - File.separator.length());
            }

            Context context = getApplicationContext();

            // Under an externs root the directory is made with java.io.File and cached. Nothing is
            // cached when it already existed, and the base folder is never consulted.
            if (externs != null) {
                for (File extern : externs) {
                    if (extern != null && path.startsWith(extern.getAbsolutePath())) {
                        File dir = new File(path);
                        if (!dir.isDirectory()) {
                            if (dir.mkdirs() || dir.isDirectory()) {
                                mDocumentFileLruCache.put(path, DocumentFile.fromFile(dir));
                            } else {
                                result = ERROR_CODE_ACCESS; // this case indicates Permission Denied
                            }
                        }
                        return result;
                    }
                }
            }
            // No SD card base folder: the path is treated as ordinary storage and created with
            // mkdirs, the same as an externs path.
            String baseFolder = FludUtils.getExtSdCardFolder(context, path);
            if (baseFolder == null) {
                Log.e(TAG, "baseFolder is null");
                File dir = new File(path);
                if (!dir.isDirectory()) {
                    if (dir.mkdirs() || dir.isDirectory()) {
                        mDocumentFileLruCache.put(path, DocumentFile.fromFile(dir));
                    } else {
                        result = ERROR_CODE_ACCESS; // this case indicates Permission Denied
                    }
                }
                return result;
            }

            // TODO: A better solution would, of course, check if we can write to the file
            boolean writeToSDcardDirectChance = true;
            // Same per-card probe cache as in getNewFileDescriptor; a positive answer lets mkdirs
            // work on the card directly and skips the tree URI.
            if (isSDcardProbablyRooted.containsKey(baseFolder)) {
                writeToSDcardDirectChance = isSDcardProbablyRooted.get(baseFolder);
            } else {
                File tempFile = new File(path);
                writeToSDcardDirectChance = FludUtils.canWriteToDirectory(tempFile);
                isSDcardProbablyRooted.put(baseFolder, writeToSDcardDirectChance);
            }

            if (writeToSDcardDirectChance) {
                File dir = new File(path);
                if (!dir.isDirectory()) {
                    if (dir.mkdirs() || dir.isDirectory()) {
                        mDocumentFileLruCache.put(path, DocumentFile.fromFile(dir));
                    } else {
                        result = ERROR_CODE_ACCESS; // this case indicates Permission Denied
                    }
                }
                return result;
            }

            // Ancestor search as in the other walks. Here a hit is read into tempFile2 first, so
            // documentFile stays null until a cached ancestor is actually found.
            String tempFile = path.substring(baseFolder.length());

            DocumentFile documentFile = null;

            String tokens[] = tempFile.split(File.separator);

            int last = tokens.length - 1;
            int start = 0;
            int gotParents = 0;
            String s = baseFolder;
            // Look for the deepest cached ancestor
            while (last >= 0) {
                s = path.substring(0, path.length() - gotParents);
                DocumentFile tempFile2 = mDocumentFileLruCache.get(s);

                if (tempFile2 != null) {
                    Log.v(TAG, "Found " + s + " in cache.");
                    start = last + 1;
                    documentFile = tempFile2;
                    break;
                }
                gotParents += tokens[last--].length() + 1;
            }

            if (documentFile == null) {
                Uri treeUri = FludUtils.getSavedTreeUri(context, baseFolder);
                if (treeUri == null) {
                    return ERROR_CODE_ACCESS;
                }
                documentFile = DocumentFile.fromTreeUri(context, treeUri);
                if (documentFile == null) {
                    return ERROR_CODE_ACCESS;
                }
                s = baseFolder;
                mDocumentFileLruCache.put(s, documentFile);
            }

            // Every missing part is created as a directory, so on success the whole chain down to
            // path exists and is cached. An existing entry of the same name is used as is.
            for (int i = start; i < tokens.length; i++) {
                if (tokens[i].length() != 0) {
                    DocumentFile tempFile2 = documentFile.findFile(tokens[i]);
                    if (tempFile2 == null) {
                        documentFile = documentFile.createDirectory(tokens[i]);
                        if (documentFile == null) {
                            // A failed tree create reports not-found here, while
                            // getNewFileDescriptor reports access denied for the same failure.
                            return ERROR_CODE_FILE_NOT_FOUND;
                        }
                    } else {
                        documentFile = tempFile2;
                    }
                    s += File.separator + tokens[i];
                    mDocumentFileLruCache.put(s, documentFile);
                }
            }
        }

        return result;
    }

    /**
     * Creates an empty file at path and returns 0 also when a regular file already exists. With
     * File access the parent must exist; in the tree-URI branch missing parent directories are
     * created as well.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public int createFile(String path)
    {
        Log.v(TAG, "createFile called for : " + path);
        int result = 0;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            File file = new File(path);
            if (!file.isFile()) {
                try {
                    // createNewFile returns false when something, such as a directory, already
                    // occupies the name, and that is reported as not-found. An IOException, for
                    // example from a missing parent, maps to access denied.
                    if (!file.createNewFile()) {
                        result = ERROR_CODE_FILE_NOT_FOUND;
                    }
                } catch (IOException e) {
                    result = ERROR_CODE_ACCESS; // this case indicates Permission Denied
                }
            }
        } else {
            // Trim a trailing slash if present.
            if (path.length() > 1 && path.endsWith(File.separator)) {
                path = path.substring(0, path.length() - File.separator.length());
            }

            Context context = getApplicationContext();

            // Under an externs root the file is made with java.io.File and cached only when it is
            // newly created.
            if (externs != null) {
                for (File extern : externs) {
                    if (extern != null && path.startsWith(extern.getAbsolutePath())) {
                        File file = new File(path);
                        if (!file.isFile()) {
                            try {
                                if (file.createNewFile()) {
                                    mDocumentFileLruCache.put(path, DocumentFile.fromFile(file));
                                } else {
                                    result = ERROR_CODE_FILE_NOT_FOUND;
                                }
                            } catch (IOException e) {
                                result = ERROR_CODE_ACCESS; // this case indicates Permission Denied
                            }
                        }
                        return result;
                    }
                }
            }
            // No SD card base folder: plain File creation, with the same result mapping as below
            // Lollipop.
            String baseFolder = FludUtils.getExtSdCardFolder(context, path);
            if (baseFolder == null) {
                Log.e(TAG, "baseFolder is null");
                File file = new File(path);
                if (!file.isFile()) {
                    try {
                        if (file.createNewFile()) {
                            mDocumentFileLruCache.put(path, DocumentFile.fromFile(file));
                        } else {
                            result = ERROR_CODE_FILE_NOT_FOUND;
                        }
                    } catch (IOException e) {
                        result = ERROR_CODE_ACCESS; // this case indicates Permission Denied
                    }
                }
                return result;
            }

            // TODO: A better solution would, of course, check if we can write to the file
            boolean writeToSDcardDirectChance = true;
            // The cached per-card probe decides between direct creation and the tree-URI walk
            // below.
            if (isSDcardProbablyRooted.containsKey(baseFolder)) {
                writeToSDcardDirectChance = isSDcardProbablyRooted.get(baseFolder);
            } else {
                File tempFile = new File(path);
                writeToSDcardDirectChance = FludUtils.canWriteToDirectory(tempFile);
                isSDcardProbablyRooted.put(baseFolder, writeToSDcardDirectChance);
            }

            if (writeToSDcardDirectChance) {
                File file = new File(path);
                if (!file.isFile()) {
                    try {
                        if (file.createNewFile()) {
                            mDocumentFileLruCache.put(path, DocumentFile.fromFile(file));
                        } else {
                            result = ERROR_CODE_FILE_NOT_FOUND;
                        }
                    } catch (IOException e) {
                        result = ERROR_CODE_ACCESS; // this case indicates Permission Denied
                    }
                }
                return result;
            }

            // Ancestor search from the deepest cached folder, then a forward walk that creates
            // what is missing.
            String tempFile = path.substring(baseFolder.length());

            DocumentFile documentFile = null;

            String tokens[] = tempFile.split(File.separator);

            int last = tokens.length - 1;
            int start = 0;
            int gotParents = 0;
            String s = baseFolder;
            // Look for the deepest cached ancestor
            while (last >= 0) {
                s = path.substring(0, path.length() - gotParents);
                DocumentFile tempFile2 = mDocumentFileLruCache.get(s);

                if (tempFile2 != null) {
                    Log.v(TAG, "Found " + s + " in cache.");
                    start = last + 1;
                    documentFile = tempFile2;
                    break;
                }
                gotParents += tokens[last--].length() + 1;
            }

            if (documentFile == null) {
                Uri treeUri = FludUtils.getSavedTreeUri(context, baseFolder);
                if (treeUri == null) {
                    return ERROR_CODE_ACCESS;
                }
                documentFile = DocumentFile.fromTreeUri(context, treeUri);
                if (documentFile == null) {
                    return ERROR_CODE_ACCESS;
                }
                s = baseFolder;
                mDocumentFileLruCache.put(s, documentFile);
            }

            for (int i = start; i < tokens.length; i++) {
                if (tokens[i].length() != 0) {
                    DocumentFile tempFile2 = documentFile.findFile(tokens[i]);
                    if (tempFile2 == null) {
                        // Like getNewFileDescriptor with MODE_CREATE: intermediate parts become
                        // directories and the last token a generic binary file. If the last entry
                        // already exists, it is reused and the call succeeds without creating
                        // anything.
                        if (i < tokens.length - 1) {
                            documentFile = documentFile.createDirectory(tokens[i]);
                        } else {
                            documentFile = documentFile.createFile("application/octet-stream", tokens[i]);
                        }
                        if (documentFile == null) {
                            // A failed create returns not-found; earlier parts created in this
                            // walk remain.
                            return ERROR_CODE_FILE_NOT_FOUND;
                        }
                    } else {
                        documentFile = tempFile2;
                    }
                    s += File.separator + tokens[i];
                    mDocumentFileLruCache.put(s, documentFile);
                }
            }
        }

        return result;
    }

    /**
     * Deletes path and drops its own cache entry. Returns 0, not-found for a missing entry, or
     * access denied, except in the tree-URI branch, where a failed delete also reports not-found.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public int remove(String path)
    {
        Log.v(TAG, "remove called for : " + path);
        int result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            File fl = new File(path);
            if (fl.exists()) {
                if (!fl.delete())
                    result = ERROR_CODE_ACCESS;
                else {
                    result = 0;
                }
            } else {
                result = ERROR_CODE_FILE_NOT_FOUND;
            }
        } else {
            // Trim a trailing slash if present.
            if (path.length() > 1 && path.endsWith(File.separator)) {
                path = path.substring(0, path.length() - File.separator.length());
            }

            // A cached document is deleted through DocumentFile directly, whichever route first
            // produced it. Only the entry for path itself leaves the cache.
            DocumentFile documentFile = mDocumentFileLruCache.get(path);
            if (documentFile != null) {
                if (documentFile.exists()) {
                    if (!documentFile.delete()) {
                        result = ERROR_CODE_ACCESS;
                    } else {
                        mDocumentFileLruCache.remove(path);
                        result = 0;
                    }
                } else {
                    result = ERROR_CODE_FILE_NOT_FOUND;
                }
                return result;
            }

            Context context = getApplicationContext();

            // Under an externs root the file or directory is deleted with java.io.File.
            if (externs != null) {
                for (File extern : externs) {
                    if (extern != null && path.startsWith(extern.getAbsolutePath())) {
                        File file = new File(path);
                        if (file.exists()) {
                            if (file.delete()) {
                                mDocumentFileLruCache.remove(path);
                                result = 0;
                            } else {
                                result = ERROR_CODE_ACCESS;
                            }
                        } else {
                            result = ERROR_CODE_FILE_NOT_FOUND;
                        }
                        return result;
                    }
                }
            }
            // No SD card base folder: delete with java.io.File, the same as an externs path.
            String baseFolder = FludUtils.getExtSdCardFolder(context, path);
            if (baseFolder == null) {
                Log.e(TAG, "baseFolder is null");
                File file = new File(path);
                if (file.exists()) {
                    if (file.delete()) {
                        mDocumentFileLruCache.remove(path);
                        result = 0;
                    } else {
                        result = ERROR_CODE_ACCESS;
                    }
                } else {
                    result = ERROR_CODE_FILE_NOT_FOUND;
                }
                return result;
            }

            // TODO: A better solution would, of course, check if we can write to the file
            boolean writeToSDcardDirectChance = true;
            // A positive cached probe for the card allows a direct File delete instead of the tree
            // walk.
            if (isSDcardProbablyRooted.containsKey(baseFolder)) {
                writeToSDcardDirectChance = isSDcardProbablyRooted.get(baseFolder);
            } else {
                File tempFile = new File(path);
                writeToSDcardDirectChance = FludUtils.canWriteToDirectory(tempFile);
                isSDcardProbablyRooted.put(baseFolder, writeToSDcardDirectChance);
            }

            if (writeToSDcardDirectChance) {
                File file = new File(path);
                if (file.exists()) {
                    if (file.delete()) {
                        mDocumentFileLruCache.remove(path);
                        result = 0;
                    } else {
                        result = ERROR_CODE_ACCESS;
                    }
                } else {
                    result = ERROR_CODE_FILE_NOT_FOUND;
                }
                return result;
            }

            // Ancestor search and walk down to path. A missing part returns not-found before
            // anything is deleted, and every part found on the way is cached.
            String tempFile = path.substring(baseFolder.length());

            DocumentFile documentFile2 = null;

            String tokens[] = tempFile.split(File.separator);

            int last = tokens.length - 1;
            int start = 0;
            int gotParents = 0;
            String s = baseFolder;
            // Look for the deepest cached ancestor
            while (last >= 0) {
                s = path.substring(0, path.length() - gotParents);
                DocumentFile tempFile2 = mDocumentFileLruCache.get(s);

                if (tempFile2 != null) {
                    Log.v(TAG, "Found " + s + " in cache.");
                    start = last + 1;
                    documentFile2 = tempFile2;
                    break;
                }
                gotParents += tokens[last--].length() + 1;
            }

            if (documentFile2 == null) {
                Uri treeUri = FludUtils.getSavedTreeUri(context, baseFolder);
                if (treeUri == null) {
                    return ERROR_CODE_ACCESS;
                }
                documentFile2 = DocumentFile.fromTreeUri(context, treeUri);
                if (documentFile2 == null) {
                    return ERROR_CODE_ACCESS;
                }
                s = baseFolder;
                mDocumentFileLruCache.put(s, documentFile2);
            }

            for (int i = start; i < tokens.length; i++) {
                if (tokens[i].length() != 0) {
                    DocumentFile tempFile2 = documentFile2.findFile(tokens[i]);
                    if (tempFile2 == null) {
                        return ERROR_CODE_FILE_NOT_FOUND;
                    }
                    s += File.separator + tokens[i];
                    mDocumentFileLruCache.put(s, documentFile2 = tempFile2);
                }
            }
            // A failed delete in the tree reports not-found, while the File branches above report
            // access denied.
            if (!documentFile2.delete()) {
                result = ERROR_CODE_FILE_NOT_FOUND;
            } else {
                mDocumentFileLruCache.remove(path);
                result = 0;
            }
        }

        return result;
    }

    /**
     * Moves oldName to newName, replacing whatever is at newName. Identical names succeed at once
     * without touching storage. From Lollipop on, a move involving the SD card becomes a copy
     * followed by deleting the source.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public int rename(String oldName, String newName)
    {
        Log.v(TAG, "rename called : " + oldName + "," + newName);
        int result;
        if (oldName.equals(newName)) {
            result = 0;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            File oldf = new File(oldName);
            if (!oldf.exists()) {
                result = ERROR_CODE_FILE_NOT_FOUND;
            } else {
                try {
                    // An existing target is deleted first because commons-io moveFile and
                    // moveDirectory throw when the destination exists. The delete result is
                    // ignored, so a target that could not be deleted ends in the IOException
                    // branch with access denied.
                    File newf = new File(newName);
                    if (newf.exists()) {
                        newf.delete();
                    }

                    if (oldf.isDirectory()) {
                        FileUtils.moveDirectory(oldf, newf);
                    } else {
                        FileUtils.moveFile(oldf, newf);
                    }

                    result = 0;
                    Log.v(TAG, "Moved file from " + oldf + " to " + newf);
                } catch (IOException e) {
                    Log.e(TAG, "IOException when moving file = " + e.getMessage());
                    result = ERROR_CODE_ACCESS;
                }
            }

        } else {
            Context context = getApplicationContext();

            // Each name is checked separately against all externs roots, and the two may match
            // different roots; only when both match is the plain move used.
            boolean in_old_external = false;
            boolean in_new_external = false;
            if (externs != null) {
                for (File extern : externs) {
                    if (extern != null) {
                        String externalPath = extern.getAbsolutePath();
                        if (!in_old_external && oldName.startsWith(externalPath)) {
                            in_old_external = true;
                        }
                        if (!in_new_external && newName.startsWith(externalPath)) {
                            in_new_external = true;
                        }
                        if (in_old_external && in_new_external) {
                            break;
                        }
                    }
                }
            }

            if (!(in_old_external && in_new_external)) {

                // getDocumentFile never creates anything, so null here means the source is missing
                // or unreachable.
                DocumentFile oldDocument = getDocumentFile(oldName);
                if (oldDocument == null) {
                    return ERROR_CODE_FILE_NOT_FOUND;
                }

                DocumentFile newDocument = getDocumentFile(newName);

                // The target is made to match the source kind. A missing target, or one of the
                // other kind, is deleted, evicted from the cache and recreated empty by
                // createDirectory or createFile, which resolve newName again. A target of the same
                // kind is kept and copied into.
                if (oldDocument.isDirectory() && (newDocument == null || !newDocument.isDirectory())) {
                    if (newDocument != null) {
                        newDocument.delete();
                        newDocument = null;
                    }
                    mDocumentFileLruCache.remove(newName);
                    int err = createDirectory(newName);
                    if (err != 0) {
                        return err;
                    }
                } else if (oldDocument.isFile() && (newDocument == null || !newDocument.isFile())) {
                    if (newDocument != null) {
                        newDocument.delete();
                        newDocument = null;
                    }
                    mDocumentFileLruCache.remove(newName);
                    int err = createFile(newName);
                    if (err != 0) {
                        return err;
                    }
                }
                if (newDocument == null) {
                    newDocument = getDocumentFile(newName); // probably created, but not updated in cache
                    if (newDocument == null) {
                        return ERROR_CODE_ACCESS;
                    }
                }

                ContentResolver cr = getContentResolver();
                // With deleteSourceOnFinish set, each file is deleted right after its copy and
                // each directory after all its children succeed, so the copy acts as a move. The
                // result of recursiveCopy becomes the result of rename.
                result = recursiveCopy(cr, oldDocument, newDocument, true);
                // The cached document of the moved source is stale now.
                mDocumentFileLruCache.remove(oldName);
            } else {
                // Both names lie under externs roots: the move is done with commons-io on
                // java.io.File, with no DocumentFile involved.
                File oldf = new File(oldName);
                if (!oldf.exists()) {
                    result = ERROR_CODE_FILE_NOT_FOUND;
                } else {
                    // result starts as access denied and becomes 0 only once the move returns
                    // without an IOException.
                    result = ERROR_CODE_ACCESS;
                    try {
                        File newf = new File(newName);
                        if (newf.exists()) {
                            newf.delete();
                            // Unlike the pre-Lollipop branch, the deleted target's cache entry is
                            // evicted here as well.
                            mDocumentFileLruCache.remove(newName);
                        }

                        if (oldf.isDirectory()) {
                            FileUtils.moveDirectory(oldf, newf);
                        } else {
                            FileUtils.moveFile(oldf, newf);
                        }

                        result = 0;
                    } catch (IOException e) {
                        result = ERROR_CODE_ACCESS;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Copies srcFile into destFile recursively through the content resolver and can delete sources
     * as it goes. A directory's children are matched by name in destFile, and any missing child is
     * created. ERROR_CODE_FILE_NOT_FOUND from a child is remembered while copying goes on; any
     * other error stops the copy at once.
     */
    int recursiveCopy(ContentResolver cr, DocumentFile srcFile, DocumentFile destFile, boolean deleteSourceOnFinish)
    {
        if (destFile == null) {
            return ERROR_CODE_ACCESS;
        }
        if (srcFile == null) {
            return ERROR_CODE_FILE_NOT_FOUND;
        }

        Log.v(TAG, "recursiveCopy called for = " + srcFile.getName() + "  ,  " + destFile.getName());

        int result = 0;
        // Anything that is not a file is handled as a directory by listing its children; an empty
        // directory copies nothing and may still be deleted.
        if (!srcFile.isFile()) {

            DocumentFile srcChildren[] = srcFile.listFiles();

            for (DocumentFile srcChild : srcChildren) {
                DocumentFile destChild = null;

                // An existing child of the same name in destFile is reused as the copy target, so
                // existing content gets overwritten rather than duplicated.
                DocumentFile destChildren = destFile.findFile(srcChild.getName());
                if (destChildren != null) {
                    if (srcFile.isDirectory()) {
                        if (destFile.isDirectory()) {
                            destChild = destChildren;
                        } else {
                            return ERROR_CODE_ACCESS;
                        }
                    } else {
                        if (destFile.isFile()) {
                            destChild = destChildren;
                        } else {
                            return ERROR_CODE_ACCESS;
                        }
                    }
                } else {
                    // A missing child is created under the same name, with files typed as generic
                    // binary. A child that is neither a file nor a directory leaves destChild null
                    // and ends with access denied.
                    if (srcChild.isFile()) {
                        destChild = destFile.createFile("application/octet-stream", srcChild.getName());
                    } else if (srcChild.isDirectory()) {
                        destChild = destFile.createDirectory(srcChild.getName());
                    }
                }
                if (destChild == null) {
                    return ERROR_CODE_ACCESS;
                }

                // Example: if one of three files cannot be opened, that file returns not-found,
                // the other two are still copied, and the parent reports not-found.
                int res = recursiveCopy(cr, srcChild, destChild, deleteSourceOnFinish);
                if (res != 0) {
                    if (res == ERROR_CODE_FILE_NOT_FOUND) {
                        // Remember the missing child but keep copying the rest
                        result = ERROR_CODE_FILE_NOT_FOUND;
                        continue;
                    } else {
                        return res;
                    }
                }
            }

            // Skipped when a child reported ERROR_CODE_FILE_NOT_FOUND, so that the child that was
            // not copied is kept; the delete result is not checked.
            if (deleteSourceOnFinish && result == 0) {
                // delete from source
                srcFile.delete();
            }

        } else {
            try {
                // openInputStream throws FileNotFoundException when the source cannot be opened.
                // The copy then returns not-found, which lets the parent carry on with the other
                // children.
                InputStream is = cr.openInputStream(srcFile.getUri());
                OutputStream os = null;
                try {
                    // The destination must already exist because every caller creates it first;
                    // returning here still runs the finally block, so the input stream is closed.
                    if (!destFile.exists()) {
                        return ERROR_CODE_ACCESS;
                    }
                    os = cr.openOutputStream(destFile.getUri());
                    // copyLarge streams in chunks and counts bytes as a long, so files over 2 GB
                    // copy too; the source is deleted only after a complete copy.
                    IOUtils.copyLarge(is, os);

                    if (deleteSourceOnFinish) {
                        srcFile.delete();
                    }
                    result = 0;
                } catch (IOException e) {
                    result = ERROR_CODE_ACCESS;
                } finally {
                    // closeQuietly accepts null and swallows close errors, so os may still be null
                    // here after an early return.
                    IOUtils.closeQuietly(is);
                    IOUtils.closeQuietly(os);
                }
            } catch (FileNotFoundException e) {
                return ERROR_CODE_FILE_NOT_FOUND;
            }
        }

        return result;
    }

    /**
     * Resolves path to an existing DocumentFile and never creates anything. Returns null when the
     * path does not exist or no tree access is saved for its SD card. Every document it resolves
     * is cached, following the same resolution order as the other methods.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Nullable
    DocumentFile getDocumentFile(String path)
    {
        DocumentFile documentFile;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Cached entries are returned without checking that they still exist.
            documentFile = mDocumentFileLruCache.get(path);
            if (documentFile != null) {
                return documentFile;
            }

            File file = new File(path);
            if (!file.exists()) {
                return null;
            }
            documentFile = DocumentFile.fromFile(file);
            mDocumentFileLruCache.put(path, documentFile);
            return documentFile;
        }

        // Trim a trailing slash if present.
        if (path.length() > 1 && path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - File.separator.length());
        }

        documentFile = mDocumentFileLruCache.get(path);
        if (documentFile != null) {
            return documentFile;
        }

        Context context = getApplicationContext();

        // An externs match returns at once, giving null for a missing file, where
        // getNewFileDescriptor would keep the unchecked wrapper.
        if (externs != null) {
            for (File extern : externs) {
                if (extern != null && path.startsWith(extern.getAbsolutePath())) {
                    File file = new File(path);
                    if (file.exists()) {
                        documentFile = DocumentFile.fromFile(file);
                        mDocumentFileLruCache.put(path, documentFile);
                    } else {
                        documentFile = null;
                    }
                    return documentFile;
                }
            }
        }

        String baseFolder = FludUtils.getExtSdCardFolder(context, path);
        if (baseFolder == null) {
            Log.e(TAG, "baseFolder is null");
            File file = new File(path);
            if (file.exists()) {
                documentFile = DocumentFile.fromFile(file);
                mDocumentFileLruCache.put(path, documentFile);
            } else {
                documentFile = null;
            }
            return documentFile;
        }

        // TODO: A better solution would, of course, check if we can write to the file
        boolean writeToSDcardDirectChance = true;
        // The cached per-card probe decides between direct File lookup and the tree walk.
        if (isSDcardProbablyRooted.containsKey(baseFolder)) {
            writeToSDcardDirectChance = isSDcardProbablyRooted.get(baseFolder);
        } else {
            File tempFile = new File(path);
            writeToSDcardDirectChance = FludUtils.canWriteToDirectory(tempFile);
            isSDcardProbablyRooted.put(baseFolder, writeToSDcardDirectChance);
        }

        if (writeToSDcardDirectChance) {
            File file = new File(path);
            if (file.exists()) {
                documentFile = DocumentFile.fromFile(file);
                mDocumentFileLruCache.put(path, documentFile);
            } else {
                documentFile = null;
            }
            return documentFile;
        }

        // Same ancestor search and walk as elsewhere. Any missing part gives null, and parts found
        // before it stay cached.
        String tempFile = path.substring(baseFolder.length());

        documentFile = null;
        DocumentFile tempFile2;

        String tokens[] = tempFile.split(File.separator);

        int last = tokens.length - 1;
        int start = 0;
        int gotParents = 0;
        String s = baseFolder;
        // Look for the deepest cached ancestor
        while (last >= 0) {
            s = path.substring(0, path.length() - gotParents);
            tempFile2 = mDocumentFileLruCache.get(s);

            if (tempFile2 != null) {
                Log.v(TAG, "Found " + s + " in cache.");
                start = last + 1;
                documentFile = tempFile2;
                break;
            }
            gotParents += tokens[last--].length() + 1;
        }

        if (documentFile == null) {
            Uri treeUri = FludUtils.getSavedTreeUri(context, baseFolder);
            if (treeUri == null) {
                return null;
            }
            documentFile = DocumentFile.fromTreeUri(context, treeUri);
            if (documentFile == null) {
                return null;
            }
            s = baseFolder;
            mDocumentFileLruCache.put(s, documentFile);
        }

        for (int i = start; i < tokens.length; i++) {
            if (tokens[i].length() != 0) {
                tempFile2 = documentFile.findFile(tokens[i]);
                if (tempFile2 == null) {
                    return null;
                }
                s += File.separator + tokens[i];
                mDocumentFileLruCache.put(s, documentFile = tempFile2);
            }
        }

        return documentFile;
    }

    /**
     * Empties the path cache so later lookups resolve from storage again; externs and the per-card
     * probe results are kept.
     */
    public void releaseFilePool()
    {
        Log.v(TAG, "releaseFilePool called");

        if (mDocumentFileLruCache != null) {
            mDocumentFileLruCache.evictAll();
        }
    }
}
