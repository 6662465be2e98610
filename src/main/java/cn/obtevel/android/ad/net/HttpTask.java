/*
 * Shared state and scheduling for one HTTP request. A subclass fills url, implements doRequest and
 * reports to the callback. start hands the task to a process-wide cached thread pool, where its
 * run method executes. applyProxy may be called before start to pick an HTTP proxy from the
 * device's current APN row, which the request then uses. Afterwards getResponseCode,
 * getResponseData and getUrl expose the outcome, usually from within the callback.
 */
package cn.obtevel.android.ad.net;

import android.content.Context;
import android.database.Cursor;

import cn.obtevel.android.advertising.AdHelper;
import cn.obtevel.android.advertising.RequestCallback;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class HttpTask implements Runnable {
    /**
     * One pool for all tasks, created on the first start call; cached threads are reused and added
     * on demand.
     */
    private static Executor executor = null;
    protected URL url = null;
    protected Proxy proxy = null;

    protected RequestCallback callback = null;

    protected String contentType = null;
    protected int timeout = 0;

    protected String urlString = null;

    protected byte[] postData = null;
    protected byte[] responseData = null;

    protected boolean readResponse = false;
    protected int responseCode = 0;


    /**
     * A non-null body marks the request as a form-encoded POST; with null it stays a GET with no
     * content type.
     */
    protected HttpTask(String reserved1, String reserved2,
                       RequestCallback callback, int timeout,
                       byte[] postData) {
        this.callback = callback;
        this.timeout = timeout;
        if (postData != null) {
            this.postData = postData;
            this.contentType = "application/x-www-form-urlencoded";
        }

        this.readResponse = true;
    }

    /**
     * Needs url set first: url.getPort() runs before the proxy lookup, and a null url throws into
     * the catch below, leaving proxy null.
     */
    public final void applyProxy(Context context) {
        if (context != null) {
            Cursor cursor = null;
            try {
                cursor = AdHelper.getInstance().queryApn(context);
                if ((cursor != null) && (cursor.getCount() > 0)) {
                    cursor.moveToFirst();

                    System.out.println("请求端口:" + url.getPort());
                    String proxyHost = cursor.getString(cursor.getColumnIndexOrThrow("proxy"));
                    int port = cursor.getInt(cursor.getColumnIndexOrThrow("port"));
                    String apn = cursor.getString(cursor.getColumnIndexOrThrow("apn"));
                    NetUtils.logDebug(this, "apn:" + apn);
                    NetUtils.logDebug(this, "proxy:" + proxyHost + "| port:" + port);
                    // Use the APN's HTTP proxy, except on the ctwap/cmwap APNs
                    if ((proxyHost != null) && (!proxyHost.trim().equals("")) && (port != 0) && (!apn.equalsIgnoreCase("ctwap")) && (!apn.equalsIgnoreCase("cmwap"))) {
                        NetUtils.logDebug(this, "使用代理服务器请求....");
                        NetUtils.logDebug(this, "设置代理服务器:" + proxyHost + "| 端口:" + port);
                        this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, port));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Closed outside the try so a query or column failure still releases the cursor.
            if (cursor != null)
                cursor.close();
        }
    }

    public abstract boolean doRequest();

    public final void start() {
        if (executor == null) {
            NetUtils.logDebug(this, "线程池申请线程...");
            executor = Executors.newCachedThreadPool();
        }
        NetUtils.logDebug(this, "Execute task thread:" + this);
        executor.execute(this);
    }

    public final URL getUrl() {
        return this.url;
    }

    public final String getUrlString() {
        return this.urlString;
    }

    public final byte[] getResponseData() {
        return this.responseData;
    }

    public final int getResponseCode() {
        return this.responseCode;
    }
}
