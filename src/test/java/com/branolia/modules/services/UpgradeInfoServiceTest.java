/*
 * Checks UpgradeInfoService's update check against a local HTTP server that serves an XML file
 * list: the toast that follows MainActivity's startup, the network error path, the XML parser and
 * version comparison. Each test gets a fresh server on a free port and a cleared static infoList.
 * The server holds each reply until the answer latch opens, so a test can put its handler in place
 * before the list arrives.
 */
package com.branolia.modules.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.branolia.MainActivity;
import com.branolia.domain.UpgradeInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UpgradeInfoServiceTest {
    private static final String LINK = "http://127.0.0.1/branolia.apk";

    private HttpServer server;
    /**
     * answer opens the server's reply and handled is opened by the test's handler; each counts
     * down once.
     */
    private final CountDownLatch answer = new CountDownLatch(1);
    private final CountDownLatch handled = new CountDownLatch(1);
    private final List<Object> result = new ArrayList<Object>();
    /**
     * Status and body of the next reply, read when the server answers.
     */
    private int status = 200;
    private String list = "";

    private static String file(String version) {
        return "<file platform=\"android\" name=\"branolia.apk\" version=\"" + version + "\" link=\"" + LINK + "\"/>";
    }

    @Before
    public void serveTheList() throws Exception {
        Field infoList = UpgradeInfoService.class.getDeclaredField("infoList");
        infoList.setAccessible(true);
        // The parsed list lives in a static field, so the previous test's result is cleared
        // through reflection.
        infoList.set(null, null);
        // Port 0 lets the system pick a free port, which is read back below for the service's URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/updatelist.xml", exchange -> {
            try {
                // Waits at most five seconds, then replies anyway.
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = list.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        UpgradeInfoService.UpdateListUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/updatelist.xml";
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    /** Starts the app, whose list holds this version, and waits until MainActivity has handled it. */
    private void startWithListedVersion(String version) throws Exception {
        list = "<files>" + file(version) + "</files>";
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("java.io.tmpdir");
        Robolectric.buildActivity(MainActivity.class).setup();
        final UpgradeInfoService.networkHandler app = UpgradeInfoService.handler;
        // The handler in place after startup is wrapped, not replaced, so it still runs and then
        // opens handled.
        UpgradeInfoService.handler = (ok, message) -> {
            app.onUpgradeInfoResult(ok, message);
            handled.countDown();
        };
        // Only now may the server reply, so the answer cannot reach a handler before the wrapper
        // is set.
        answer.countDown();
        assertTrue(handled.await(5, TimeUnit.SECONDS));
        // Idling lets a toast queued on the UI thread appear before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startTellsTheUserOfANewerVersion() throws Exception {
        startWithListedVersion("1.1");
        // 1.1 is newer than the installed version, so the toast names it and its link.
        assertEquals("New version 1.1: " + LINK, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startSaysNothingWhenTheVersionIsTheSame() throws Exception {
        startWithListedVersion("1.0");
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void anAnswerOtherThan200ReachesTheHandlerAsANetworkError() throws Exception {
        status = 404;
        // The latch opens first so the 404 comes straight back.
        answer.countDown();
        UpgradeInfoService.getUpdateInfo((ok, message) -> {
            result.add(ok);
            result.add(message);
            handled.countDown();
        });
        assertTrue(handled.await(5, TimeUnit.SECONDS));
        assertEquals(false, result.get(0));
        assertEquals("Network error:404", result.get(1));
    }

    @Test
    public void theParserKeepsOnlyCompleteEntries() throws Exception {
        // The first entry has no link attribute and the second names it url, so only the
        // file("2.0") entry is kept.
        String xml = "<files><file platform=\"ios\" name=\"a\" version=\"9.0\"/>"
                + "<file platform=\"ios\" name=\"a\" version=\"9.0\" url=\"" + LINK + "\"/>" + file("2.0") + "</files>";
        List<UpgradeInfo> infos = UpgradeInfoService.getUpdateInfo(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        assertEquals(1, infos.size());
        // Parsing also sets the upgradable version and link to that entry's, and 1.9.9 ranks below
        // 2.0 while 2.0 itself is not upgradable.
        assertEquals("2.0", UpgradeInfoService.getUpgradableVersion());
        assertEquals(LINK, UpgradeInfoService.getUpgradeUrl());
        assertTrue(UpgradeInfoService.isUpgradable("1.9.9"));
        assertFalse(UpgradeInfoService.isUpgradable("2.0"));
    }

    @Test
    public void compareVersionWeighsEachFieldThenTheLength() {
        // Fields compare as numbers, so 10 beats 9 in 1.10 against 1.9; when every shared field is
        // equal, the version with more fields is greater, and equal versions give 0.
        assertEquals(1, UpgradeInfoService.compareVersion("1.10", "1.9"));
        assertEquals(1, UpgradeInfoService.compareVersion("1.2.1", "1.2"));
        assertEquals(-1, UpgradeInfoService.compareVersion("1.2", "1.2.1"));
        assertEquals(0, UpgradeInfoService.compareVersion("1.2", "1.2"));
    }
}
