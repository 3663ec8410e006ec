/*
 * Hands work off to system apps: showing and hiding the keyboard, the dialler, picking from the
 * gallery, camera capture and APK install. Intents that need a result go through startForResult,
 * which takes either a support Fragment or an Activity as host; the others go through start. Both
 * log and swallow ActivityNotFoundException, so a missing app only means no result comes back.
 * Files handed out become content Uris from uriOf, and getRealpathFromUri turns a picked Uri back
 * into a readable file path.
 */
package lib.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hand-offs to the system: keyboard, phone, gallery, camera, package installer. Files are shared
 * through the app's FileProvider (authority: package name + ".fileprovider").
 */
public class SysUtil {

    private static final String TAG = "SysUtil";

    public static void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftInput(EditText editText) {
        // Focus comes first so that the keyboard opens for this field.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Opens the dialler with the number filled in.
     */
    public static void callPhone(Activity activity, String phone) {
        // ACTION_DIAL only fills in the number; the user still places the call.
        start(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    /**
     * Opens the gallery to pick one picture; the result (its Uri in getData()) comes back to
     * host (an Activity or a Fragment) under requestCode.
     */
    public static void choosePhoto(Object host, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startForResult(host, intent, requestCode);
    }

    /**
     * Opens the camera, which writes the picture to file; the result comes back to host under
     * requestCode.
     */
    public static void startCamera(Object host, File file, int requestCode) {
        // Parent folders are made first so the camera app can write the file.
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // getUriForFile throws IllegalArgumentException when the file is not under a root
        // configured for this provider.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriOf(contextOf(host), file));
        // The grant flags let the camera app write through the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startForResult(host, intent, requestCode);
    }

    public static void installApk(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uriOf(activity, new File(path)), "application/vnd.android.package-archive");
        // NEW_TASK starts the installer in its own task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        start(activity, intent);
    }

    /**
     * A file path for a picked Uri: the file itself when the provider names one, otherwise a
     * copy in the cache folder. Null when it cannot be read.
     */
    public static String getRealpathFromUri(FragmentActivity activity, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file: Uri already carries the path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        ContentResolver resolver = activity.getContentResolver();
        try {
            Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    // The DATA path is returned only when it exists and can be read; otherwise the
                    // code falls through to copying.
                    if (cursor.moveToFirst() && cursor.getString(0) != null && new File(cursor.getString(0)).canRead()) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // A failed query is only logged, so the copy below still gets a chance.
            Log.w(TAG, "getRealpathFromUri: " + e);
        }
        // The name carries the current milliseconds, so successive picks do not overwrite each
        // other. The copy stays in the cache folder after this returns.
        File copy = new File(activity.getCacheDir(), "pick_" + System.currentTimeMillis() + ".jpg");
        try {
            InputStream in = resolver.openInputStream(uri);
            OutputStream out = new FileOutputStream(copy);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            return copy.getAbsolutePath();
        } catch (Exception e) {
            // Any failure while opening or copying returns null.
            Log.e(TAG, "getRealpathFromUri: ", e);
            return null;
        }
    }

    private static Uri uriOf(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    private static Context contextOf(Object host) {
        // A Fragment gives its Activity. Any other host is cast to Context, so it must be one.
        return host instanceof Fragment ? ((Fragment) host).getActivity() : (Context) host;
    }

    private static void startForResult(Object host, Intent intent, int requestCode) {
        try {
            // Starting from the Fragment delivers the result to that Fragment's onActivityResult.
            if (host instanceof Fragment) {
                ((Fragment) host).startActivityForResult(intent, requestCode);
            } else {
                ((Activity) host).startActivityForResult(intent, requestCode);
            }
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no app for " + intent, e);
        }
    }

    private static void start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no app for " + intent, e);
        }
    }
}
