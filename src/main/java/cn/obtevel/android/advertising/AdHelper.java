package cn.obtevel.android.advertising;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.net.URLEncoder;

/**
 * Device facts the SDK needs: the preferred APN (for its proxy), external storage, and the device
 * parameters sent with each request.
 */
public final class AdHelper {
    private static final AdHelper instance = new AdHelper();
    private static boolean storageOptional = false;

    public static AdHelper getInstance() {
        return instance;
    }

    /**
     * The preferred APN's row (columns proxy, port, apn), or null where the system gives none.
     */
    public Cursor queryApn(Context context) {
        return context.getContentResolver().query(Uri.parse("content://telephony/carriers/preferapn"),
                null, null, null, null);
    }

    /**
     * Looks at external storage: with none mounted, the SDK has nothing to write there, and the
     * storage permission is optional.
     */
    static void checkStorage() {
        storageOptional = !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isStorageOptional() {
        return storageOptional;
    }

    /**
     * The device parameters, form-encoded: package, OS version, model and SDK version.
     */
    public String getRequestParams(Context context) {
        try {
            return "pkg=" + URLEncoder.encode(context.getPackageName(), "UTF-8")
                    + "&os=" + Build.VERSION.SDK_INT
                    + "&model=" + URLEncoder.encode(String.valueOf(Build.MODEL), "UTF-8")
                    + "&sdkv=" + URLEncoder.encode(UMOBAdView.getVersion(), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
