package cn.obtevel.android.advertising;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import cn.obtevel.android.ad.net.HttpTask;
import cn.obtevel.android.ad.net.NetUtils;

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
            return "pkg=" + encode(context.getPackageName()) + "&os=" + Build.VERSION.SDK_INT
                    + "&model=" + encode(Build.MODEL) + "&sdkv=" + encode(UMOBAdView.getVersion());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The value as text ("null" for null), form-encoded.
     */
    static String encode(Object value) throws Exception {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * POSTs the form, with the device parameters after it, to url through the APN's proxy, on the
     * calling thread, and returns the finished request.
     */
    HttpTask post(Context context, String url, String form) throws Exception {
        HttpTask request = NetUtils.createRequest(url, null, null, null, 20000,
                (form + "&" + getRequestParams(context)).getBytes("UTF-8"));
        request.applyProxy(context);
        request.doRequest();
        return request;
    }
}
