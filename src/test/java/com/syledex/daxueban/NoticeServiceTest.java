/*
 * Tests NoticeService under Robolectric against a local HTTP server that answers the notice path
 * with whatever `document` holds. The JVM's http proxy properties send the service's requests to
 * that server. Each test sets up the document or the process state, then calls run(). That joins
 * the service's noticeThread, read by reflection, and idles the main looper. Each test then checks
 * the broadcast intents that the application recorded.
 */
package com.syledex.daxueban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NoticeServiceTest {

    private HttpServer host;
    /**
     * It is volatile because the test thread writes it while the server's handler thread reads it.
     */
    private volatile String document;
    private ServiceController<NoticeService> controller;

    /* The notice host's stand-in, reached through the JVM's proxy settings as Constants.Notice_URL names it. */
    @Before
    public void startHost() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the proxy port below.
        host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/xz/lll.xml", exchange -> {
            // Every request to this path gets status 200 and the current document, with its UTF-8
            // byte count as the length.
            byte[] body = document.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        host.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(host.getAddress().getPort()));
    }

    @After
    public void stopHost() {
        host.stop(0);
    }

    /* Starts the service as Android does, waits for its load and delivers what it posts to the main thread. */
    private List<Intent> run() throws Exception {
        controller = Robolectric.buildService(NoticeService.class).create().startCommand(0, 1);
        // This is null when the service started no load, as in the background test, and then there
        // is nothing to join.
        Thread load = loadOf(controller.get());
        if (load != null) {
            load.join(10000);
        }
        // Idling after the join runs whatever the load posted to the main thread, including its
        // broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        // The list holds every broadcast the application has sent so far, not only those from this
        // call.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    private static Thread loadOf(NoticeService service) throws Exception {
        // The private field is found by name, so renaming it in the service breaks these tests.
        Field field = NoticeService.class.getDeclaredField("noticeThread");
        field.setAccessible(true);
        return (Thread) field.get(service);
    }

    @Test
    public void foregroundBroadcastsTheNotice() throws Exception {
        document = "<root><version>2</version><notice>明天停课</notice></root>";
        List<Intent> sent = run();
        assertEquals(1, sent.size());
        assertEquals("com.syledex.daxueban.notice", sent.get(0).getAction());
        assertEquals("Notice", sent.get(0).getStringExtra("TAG"));
        assertEquals("明天停课", sent.get(0).getStringExtra("Notice"));
    }

    @Test
    public void backgroundBroadcastsIsBackgroundWithoutDownloading() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        // The test expects an own process of background importance to make the service skip the
        // load and send IsBackground instead.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        List<Intent> sent = run();
        assertNull(loadOf(controller.get()));
        assertEquals(1, sent.size());
        assertEquals("com.syledex.daxueban.notice", sent.get(0).getAction());
        assertEquals("IsBackground", sent.get(0).getStringExtra("TAG"));
    }

    @Test
    public void unreachableHostOrNoNoticeBroadcastsNothing() throws Exception {
        // The document has a version but no notice element.
        document = "<root><version>2</version></root>";
        assertTrue(run().isEmpty());
        // With the server stopped, the proxy connection fails. Because the broadcast list is
        // cumulative, the second empty check covers both runs.
        host.stop(0);
        assertTrue(run().isEmpty());
    }

    @Test
    public void destroyInterruptsARunningLoad() throws Exception {
        // The socket is never accepted from, so a connection may be queued but never gets a reply,
        // and the load stays blocked.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            controller = Robolectric.buildService(NoticeService.class).create().startCommand(0, 1);
            Thread load = loadOf(controller.get());
            // Destroying the service while the load is blocked must interrupt that thread and
            // clear the field.
            controller.destroy();
            assertTrue(load.isInterrupted());
            assertNull(loadOf(controller.get()));
            // Waits up to 10 s for the interrupted load to finish before the socket closes.
            load.join(10000);
        }
    }
}
