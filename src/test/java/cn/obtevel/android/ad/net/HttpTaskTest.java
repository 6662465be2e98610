/*
 * Checks how HttpTask picks a proxy from the preferred APN under Robolectric. A stub provider
 * registered under the "telephony" authority answers every query with the one row the test sets,
 * and proxyFor runs applyProxy against it. An HTTP proxy built from the row's host and port is
 * expected for a cmnet APN, and none for a cmwap APN, a blank host or port 0.
 */
package cn.obtevel.android.ad.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {
    /**
     * The system's APN table, with the one preferred row the test sets.
     */
    public static class Apn extends ContentProvider {
        /**
         * Static so proxyFor can change what the provider returns; the provider instance is built
         * by Robolectric, not by the test.
         */
        static Object[] row;

        public boolean onCreate() {
            return true;
        }

        /**
         * The URI, projection and selection are ignored: every query gets a fresh cursor holding
         * only the current row, so row must be set before the lookup.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"proxy", "port", "apn"});
            cursor.addRow(row);
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The request is only built, never sent, so no server needs to answer; the result is whatever
     * applyProxy left in the task's proxy field.
     */
    private static Proxy proxyFor(Object... apnRow) {
        Apn.row = apnRow;
        HttpTask task = NetUtils.createRequest("http://127.0.0.1:18090/ad", null, null, null);
        task.applyProxy(RuntimeEnvironment.getApplication());
        return task.proxy;
    }

    @Test
    public void theApnsProxyIsUsedUnlessItIsAWapApnOrIncomplete() {
        // The provider has to be registered before the first proxyFor, or the lookup has no row to
        // read.
        Robolectric.setupContentProvider(Apn.class, "telephony");
        assertEquals(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 8080)),
                proxyFor("127.0.0.1", 8080, "cmnet"));
        // Each of these rows changes one field of the first: a cmwap APN, then a blank host, then
        // port 0, and each must give no proxy.
        assertNull(proxyFor("127.0.0.1", 8080, "cmwap"));
        assertNull(proxyFor(" ", 8080, "cmnet"));
        assertNull(proxyFor("127.0.0.1", 0, "cmnet"));
    }
}
