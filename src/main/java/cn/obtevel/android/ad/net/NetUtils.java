/*
 * Static helpers for the request package: building request tasks, showing an alert that closes its
 * activity, packing ints into bytes, logging under the UMOBSDK tag, hashing text to MD5 hex and
 * checking color strings. Each log helper writes only when Log.isLoggable reports DEBUG for that
 * tag.
 */
package cn.obtevel.android.ad.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import cn.obtevel.android.advertising.RequestCallback;

import java.security.MessageDigest;

public class NetUtils {
    /**
     * Context must be an Activity, or the cast throws; a child activity walks its parent chain up
     * to the outermost activity.
     */
    public static AlertDialog.Builder newDialogBuilder(Context context) {
        // Walk up to the top-level activity so the dialog attaches to it
        Context current = context;
        while (((Activity) current).getParent() != null)
            current = ((Activity) current).getParent();
        return new AlertDialog.Builder(current);
    }

    /**
     * Big-endian read of four bytes from offset: {0x00, 0x00, 0x01, 0x02} gives 258. Masking with
     * 0xFF keeps negative bytes from sign-extending.
     */
    public static int readInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 24)
                | ((bytes[(offset + 1)] & 0xFF) << 16)
                | ((bytes[(offset + 2)] & 0xFF) << 8)
                | (bytes[(offset + 3)] & 0xFF);
    }

    /**
     * Short form: a GET with a 20000 ms timeout.
     */
    public static HttpTask createRequest(String url,
                                         String reserved1, String reserved2,
                                         RequestCallback callback) {
        return createRequest(url, reserved1, reserved2, callback, 20000,
                null);
    }

    /**
     * Only builds the task; nothing is sent until start or doRequest is called.
     */
    public static HttpTask createRequest(String url,
                                         String reserved1, String reserved2,
                                         RequestCallback callback, int timeout,
                                         byte[] postData) {
        return new HttpUrlTask(url, reserved1, reserved2, callback,
                timeout, postData);
    }

    /**
     * Inverse of readInt: 258 writes 0x00, 0x00, 0x01, 0x02; the array needs four bytes from
     * offset.
     */
    public static void writeInt(int value, byte[] bytes, int offset) {
        bytes[offset] = ((byte) (value >>> 24));
        bytes[(offset + 1)] = ((byte) (value >> 16));
        bytes[(offset + 2)] = ((byte) (value >> 8));
        bytes[(offset + 3)] = ((byte) value);
    }

    /**
     * The button finishes the context passed in, not the top-level activity the dialog is shown
     * on.
     */
    public static void showAlert(Context context, String title, String message) {
        newDialogBuilder(context).setTitle(title)
                .setMessage(message)
                .setNegativeButton("确定", new FinishActivityListener(context)).show();
    }

    public static void logDebug(Object source, String message) {
        log(source, message, 0);
    }

    /**
     * level picks the call: 0 debug, 1 error, 2 warn, 3 verbose, and any other value logs nothing.
     * A String source is used as the tag itself; any other object gives its simple class name,
     * e.g. HttpUrlTask.
     */
    private static void log(Object source, String message, int level) {
        if (Log.isLoggable("UMOBSDK", Log.DEBUG)) {
            String tag = "";
            if (source != null) {
                if ((source instanceof String)) {
                    tag = source.toString();
                } else {
                    tag = source.getClass().toString();
                    tag = tag.substring(
                            tag.lastIndexOf(".") + 1);
                }
            }
            switch (level) {
                case 0:
                    Log.d("UMOBSDK", tag + ":: " + message);
                    break;
                case 1:
                    Log.e("UMOBSDK", tag + "::" + message);
                    break;
                case 2:
                    Log.w("UMOBSDK", tag + "::" + message);
                    break;
                case 3:
                    Log.v("UMOBSDK", tag + "::" + message);
            }
        }
    }

    public static void printStackTrace(Throwable throwable) {
        if (Log.isLoggable("UMOBSDK", Log.DEBUG))
            throwable.printStackTrace();
    }

    public static void logError(Object source, String message) {
        log(source, message, 1);
    }

    public static void logDebugText(String tag, String message) {
        if (Log.isLoggable("UMOBSDK", Log.DEBUG))
            Log.d("UMOBSDK", tag + ":: " + message);
    }

    public static void logWarn(Object source, String message) {
        log(source, message, 2);
    }

    public static void logVerbose(Object source, String message) {
        log(source, message, 3);
    }

    public static void logMessage(String message) {
        if (Log.isLoggable("UMOBSDK", Log.DEBUG))
            Log.d("UMOBSDK", message);
    }

    /**
     * Null or empty text gives "", as does any exception. Otherwise each of the 16 digest bytes
     * becomes two lower-case hex digits, with a byte 0x0A padded to "0a", for 32 characters.
     */
    public static String md5(String text) {
        String str = "";
        try {
            if ((text == null) || (text.length() == 0))
                return "";
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(text.getBytes("UTF-8"));
            byte[] hash = digest.digest();
            int length = hash.length;
            StringBuilder builder = new StringBuilder();
            for (int j = 0; j < length; j++) {
                String s = Integer.toHexString(0xFF & hash[j]);
                if (s.length() == 1)
                    builder.append("0").append(s);
                else
                    builder.append(s);
            }
            str = builder.toString();
        } catch (Exception e) {
            printStackTrace(e);
        }
        return str;
    }

    /**
     * True only if Color.parseColor accepts the text, e.g. "#ff000000"; any exception from it
     * gives false.
     */
    public static boolean isValidColor(String color) {
        boolean valid = false;
        try {
            Color.parseColor(color);
            valid = true;
        } catch (Exception e) {
        }
        return valid;
    }
}
