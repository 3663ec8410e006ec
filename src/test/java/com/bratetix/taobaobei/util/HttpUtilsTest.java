/*
 * Checks HttpUtils against an HTTP server started in-process on loopback. Each request the server
 * handles is stored as a Seen in a blocking queue, and the server answers with a small JSON body,
 * or with status 500 when the path ends in /fail. Each test calls HttpUtils with a Result listener
 * and pumps the paused main looper in await until the listener fires. It then takes what the
 * server saw with seen(). NetConfig.HOST is pointed at the server to check the token header rule,
 * and the old value is put back in finally.
 */
package com.bratetix.taobaobei.util;

import android.os.Looper;

import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.entity.UserInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lib.okhttp.simple.HttpListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The request HttpUtils builds from a RequestParam, and how the answer or the failure reaches the
 * HttpListener, against a small HTTP server on this machine. NetConfig is instrumented so that
 * its final HOST can be pointed at that server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bratetix.taobaobei.config")
public class HttpUtilsTest {

    /** What the server saw of one request. */
    private static class Seen {
        String method;
        String query;
        String token;
        String contentType;
        String body;
    }

    /**
     * The server's handler thread fills this queue and seen() drains it on the test thread, with
     * poll waiting for the request to arrive. Entries come out in arrival order, so a test must
     * take one Seen for every call it makes.
     */
    private final LinkedBlockingQueue<Seen> mSeen = new LinkedBlockingQueue<>();
    private HttpServer mServer;
    private String mBase;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS pick a free port, and mBase is built from the port actually bound.
        mServer = server(new InetSocketAddress("127.0.0.1", 0));
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, so it no longer listens when the next test binds
        // its own.
        mServer.stop(0);
    }

    private HttpServer server(InetSocketAddress address) throws IOException {
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                Seen s = new Seen();
                s.method = ex.getRequestMethod();
                // The raw query keeps the percent-encoding as sent, so the assertions compare the
                // exact encoding HttpUtils produced, such as "+" against "%20" for a space.
                s.query = ex.getRequestURI().getRawQuery();
                s.token = ex.getRequestHeaders().getFirst("token");
                s.contentType = ex.getRequestHeaders().getFirst("Content-Type");
                // The body is read fully before answering; for a GET it comes out empty.
                s.body = read(ex.getRequestBody());
                mSeen.add(s);
                // A path ending in "/fail" gets status 500 with body "error"; any other path gets
                // 200 with {"api_code":"200"}.
                boolean fail = ex.getRequestURI().getPath().endsWith("/fail");
                byte[] answer = (fail ? "error" : "{\"api_code\":\"200\"}").getBytes("UTF-8");
                // The second argument is the exact body length, so the answer goes out with a
                // Content-Length header rather than chunked.
                ex.sendResponseHeaders(fail ? 500 : 200, answer.length);
                OutputStream out = ex.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
        return server;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        // read returns -1 at end of stream, and it may fill less than the buffer, so only the n
        // bytes read are copied.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** Records the first callback and whether it ran on the main looper. */
    private static class Result extends HttpListener {
        /**
         * Volatile because await polls it in a loop. It is written after body or error, so a
         * reader that sees true also sees those fields.
         */
        volatile boolean done;
        String body;
        Throwable error;
        boolean onMain;

        @Override
        public void onHttpSuccess(String string) {
            body = string;
            finish();
        }

        @Override
        public void onException(Throwable e) {
            error = e;
            finish();
        }

        private void finish() {
            // Set before done so await, once it sees done, also sees this value.
            onMain = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        }
    }

    /** Runs the (paused) main looper until the listener has been called. */
    private static Result await(Result r) throws InterruptedException {
        // Waits at most 10 seconds of wall time before the "no callback" assertion fails.
        long end = System.currentTimeMillis() + 10000;
        while (!r.done && System.currentTimeMillis() < end) {
            // Under a paused looper, work posted to the main thread runs only when idle() is
            // called, so without this the listener would never fire. The short sleep leaves time
            // for the HTTP threads.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no callback", r.done);
        assertTrue("callback off the main looper", r.onMain);
        return r;
    }

    private Seen seen() throws InterruptedException {
        // Waits 5 seconds; null means no request reached the server in that time.
        Seen s = mSeen.poll(5, TimeUnit.SECONDS);
        assertNotNull("no request reached the server", s);
        return s;
    }

    private static HttpUtils.RequestParam params() {
        HttpUtils.RequestParam p = new HttpUtils.RequestParam();
        // A space and two multi-byte characters exercise encoding; each of the two characters is
        // three UTF-8 bytes, giving %E4%B8%AD%E6%96%87.
        p.add("a", "1 2");
        p.add("b", "中文");
        return p;
    }

    @Test
    public void getSendsTheParamsAsQueryAndPostAsFormBody() throws Exception {
        UserInfo user = new UserInfo();
        user.token = "tk-1";
        // A signed-in user with a token is saved, so the null token below shows it is withheld
        // from a host other than NetConfig.HOST.
        App.getApp().saveUserInfo(user);

        Result r = new Result();
        HttpUtils.getInstance().get(mBase + "/w1/list?", params(), r);
        await(r);
        assertEquals("{\"api_code\":\"200\"}", r.body);
        Seen s = seen();
        assertEquals("GET", s.method);
        // In the query the space is encoded as "+", which is form encoding.
        assertEquals("a=1+2&b=%E4%B8%AD%E6%96%87", s.query);
        // The token goes to the app's own server only.
        assertNull(s.token);

        r = new Result();
        // When the URL already has the query "page=2", the params are appended after it with "&".
        HttpUtils.getInstance().get(mBase + "/w1/list?page=2", params(), r);
        await(r);
        assertEquals("page=2&a=1+2&b=%E4%B8%AD%E6%96%87", seen().query);

        r = new Result();
        HttpUtils.getInstance().post(mBase + "/w1/save", params(), r);
        await(r);
        assertNull(r.error);
        s = seen();
        assertEquals("POST", s.method);
        // A POST carries no query; the params travel in the body.
        assertNull(s.query);
        assertTrue(s.contentType, s.contentType.startsWith("application/x-www-form-urlencoded"));
        // In the form body the space comes out as %20, unlike the "+" in the GET query above.
        assertEquals("a=1%202&b=%E4%B8%AD%E6%96%87", s.body);
    }

    @Test
    public void failuresReachOnExceptionOnTheMainLooper() throws Exception {
        Result r = new Result();
        HttpUtils.getInstance().get(mBase + "/w1/fail", params(), r);
        await(r);
        assertNull(r.body);
        assertNotNull(r.error);

        r = new Result();
        HttpUtils.getInstance().post(mBase + "/w1/fail", params(), r);
        await(r);
        assertNull(r.body);
        assertNotNull(r.error);

        // Binding port 0 and closing the socket gives a port that is most likely unused, so the
        // connection is refused and onException must fire.
        ServerSocket free = new ServerSocket(0);
        int closedPort = free.getLocalPort();
        free.close();
        r = new Result();
        HttpUtils.getInstance().get("http://127.0.0.1:" + closedPort + "/w1/list?", params(), r);
        await(r);
        assertNull(r.body);
        assertNotNull(r.error);

        // The blocking form answers null and reports on the calling thread.
        r = new Result();
        // executeGet blocks and returns null on failure. The listener has already been called when
        // it returns, so done is true without pumping the looper.
        assertNull(HttpUtils.getInstance().executeGet(mBase + "/w1/fail", params(), r));
        assertTrue(r.done);
        assertNotNull(r.error);
    }

    @Test
    public void theSignedInUsersTokenGoesToTheAppServer() throws Exception {
        // The old value is kept so finally can put it back for the other tests.
        String host = NetConfig.HOST;
        // The trailing slash is needed because the URLs below are built as HOST + "w1/...".
        setHost(mBase + "/");
        try {
            UserInfo user = new UserInfo();
            user.token = "tk-2";
            App.getApp().saveUserInfo(user);
            Result r = new Result();
            HttpUtils.getInstance().get(NetConfig.HOST + "w1/users?", null, r);
            await(r);
            assertEquals("tk-2", seen().token);

            // After the account is cancelled there is no token, so the header is absent even for
            // the app's own host.
            App.getApp().cancelAccount();
            r = new Result();
            HttpUtils.getInstance().post(NetConfig.HOST + "w1/users?", null, r);
            await(r);
            assertNull(seen().token);
        } finally {
            setHost(host);
        }
    }

    private static void setHost(String host) {
        // The assert checks that reads of NetConfig.HOST from this class see the value just
        // written.
        ReflectionHelpers.setStaticField(NetConfig.class, "HOST", host);
        assertEquals(host, NetConfig.HOST);
    }
}
