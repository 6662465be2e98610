/*
 * Runs one HttpURLConnection request for HttpTask: a GET, or a form POST when a body was given,
 * through the APN proxy if applyProxy found one. A 2xx reply has its body read fully into
 * responseData, while any other code or exception leaves responseData null. The callback is told
 * in either case, then the connection is closed.
 */
package cn.obtevel.android.ad.net;

import android.util.Log;

import cn.obtevel.android.advertising.RequestCallback;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class HttpUrlTask extends HttpTask {

    private HttpURLConnection connection = null;

    /**
     * A malformed url is logged and leaves url and urlString null, so doRequest later returns
     * false without calling the callback.
     */
    public HttpUrlTask(String url, String reserved1,
                       String reserved2, RequestCallback callback,
                       int timeout, byte[] postData) {
        super(reserved1, reserved2, callback, timeout,
                postData);
        NetUtils.logDebug(this, "新建网络请求,url:" + url);

        try {
            this.url = new URL(url);
            this.urlString = url;
        } catch (Exception e) {
            this.url = null;
            e.printStackTrace();
        }
    }

    private void closeConnection() {
        NetUtils.logDebug(this, "Close URL Connector");
        if (this.connection != null) {
            this.connection.disconnect();
            this.connection = null;
        }
    }

    @Override
    public final boolean doRequest() {
        NetUtils.logDebug(this, "Initialize URL Connector");

        boolean success = false;

        if (this.url != null) {
            try {
                // Static setting: it applies to every HttpURLConnection in the process, not only
                // this one.
                HttpURLConnection.setFollowRedirects(true);
                // Drops any connection left from an earlier doRequest on this task before opening
                // a new one.
                closeConnection();
                if (this.proxy != null) {
                    this.connection = ((HttpURLConnection) this.url.openConnection(this.proxy));
                } else {
                    this.connection = ((HttpURLConnection) this.url.openConnection());
                }
                if (this.connection != null) {
                    // Timeout in milliseconds for the connect and for each read; the short
                    // createRequest passes 20000, and 0 means no limit.
                    this.connection.setConnectTimeout(this.timeout);
                    this.connection.setReadTimeout(this.timeout);
                    if (this.postData != null) {
                        this.connection.setRequestMethod("POST");
                        this.connection.setDoOutput(true);

                        this.connection.setRequestProperty("Content-Type", this.contentType);

                        // Content-Length is the byte count of the body, e.g. 11 for "a=1&b=hello".
                        this.connection.setRequestProperty("Content-Length", Integer.toString(this.postData.length));

                        OutputStream outputStream = this.connection.getOutputStream();
                        if (outputStream != null) {
                            outputStream.write(this.postData);
                            outputStream.close();
                        }
                    } else {
                        this.connection.connect();
                    }
                }

                this.responseCode = this.connection.getResponseCode();
                NetUtils.logVerbose(this, "resp code="
                        + this.responseCode);

                // Anything outside 200 to 299, such as a 304 or 404, counts as failure and the
                // body is not read.
                if ((this.responseCode < 200) || (this.responseCode >= 300)) {
                    success = false;
                } else {
                    this.connection.getContentType();
                    this.connection.getContentEncoding();
                    // Keeps the final URL, which can differ from the requested one after redirects
                    // were followed.
                    this.url = this.connection.getURL();

                    if (this.readResponse) {
                        // Reads in chunks of up to 4096 bytes until end of stream; a 10000-byte
                        // body can arrive as 4096, 4096 and 1808 bytes.
                        InputStream inputStream = new BufferedInputStream(this.connection.getInputStream(), 4096);
                        byte[] readBuf = new byte[4096];
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);
                        while (true) {
                            int read = inputStream.read(readBuf);
                            if (read == -1) {
                                break;
                            }
                            buffer.write(readBuf, 0, read);
                        }
                        this.responseData = buffer.toByteArray();
                    }
                    success = true;
                }
            } catch (Exception e) {
                Log.e("UMOBSDK", "Error happened in connection.");
                e.printStackTrace();
                success = false;
            }
            if (!success) {
                this.responseData = null;
            }
            // Called on the pool thread for success and failure alike, and before closeConnection,
            // so the callback can still read the response fields.
            if (callback != null) {
                callback.onRequestComplete(this);
            }
            closeConnection();
        } else {
            success = false;
        }

        return success;
    }

    /**
     * Any exception from doRequest is printed and does not leave run.
     */
    @Override
    public final void run() {
        try {
            doRequest();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
