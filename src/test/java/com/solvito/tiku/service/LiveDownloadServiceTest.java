/*
 * Tests the download service end to end under Robolectric, driving it only with the app's
 * broadcasts and checking the database rows it leaves, the toasts it shows and the last list it
 * broadcasts. Each broadcast is sent with send, which idles the main looper so the receiver runs
 * before the next assertion. The downloader's worker thread posts its callbacks to that looper, so
 * waitFor keeps idling it until a row reaches the expected status. The loopback server records
 * each requested name, which lets tests check the order and number of fetches.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Drives the service with the app's broadcasts. The downloader fetches the test's files from a server on
 * the loopback address; a file whose name starts with "slow" sends half its bytes, then one byte at a time
 * until the gate opens.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest
{
    /**
     * Prefix of every action in this test: "add", "begin", "stop", "delete" and
     * "notifylist.service" are sent, and "notifyWTKlist" is read back.
     */
    private static final String ACTION = "com.solvito.WNKtwojian.tiku.live.vod.";

    /**
     * Holds the bodies the server serves, one file per id; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder source = new TemporaryFolder();

    /**
     * Until it opens, a "slow" response stalls halfway, so its item stays in START and any later
     * item waits in the downloader's queue.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Server threads append and the test thread reads, so the list is synchronized; a 404 request
     * is recorded too.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private ServiceController<LiveDownloadService> controller;
    private DatabaseUtil db;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, read back below for the source URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool keeps one stalled slow response from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        // The downloader appends the id to this base, so id "b" is fetched as "/b" and served from
        // the folder's file "b".
        System.setProperty(VodDownLoader.SOURCE_PROPERTY, "http://"
                + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/");
        // Each body is "video <id>" 1000 times: 7000 bytes for "b", 12000 for "slow-a".
        for (String id : Arrays.asList("a", "b", "slow-a")) {
            Files.write(source.newFile(id).toPath(), ("video " + id).repeat(1000).getBytes(StandardCharsets.UTF_8));
        }
        // Only onCreate runs; no start intent is sent, so each test reaches the service through
        // broadcasts alone.
        controller = Robolectric.buildService(LiveDownloadService.class).create();
        db = new DatabaseUtil(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        // Null when setup threw before the service was built, since JUnit still runs this method.
        if (controller != null) {
            controller.destroy();
        }
        // Lets a stalled slow response finish its loop, since stop(0) waits for no open exchange.
        gate.countDown();
        server.stop(0);
        // Keeps this test's port from leaking into the next test.
        System.clearProperty(VodDownLoader.SOURCE_PROPERTY);
    }

    @Test
    public void addedItemsDownloadInTurnAndTheirRowsEndFinished() throws Exception {
        send(add("slow-a"));
        send(add("b"));
        waitFor("slow-a", VodDownLoadStatus.START);
        // b waits behind the stalled slow-a; the empty status means no row for b has been written
        // yet.
        assertEquals("", db.queryByVodId("b").status);
        // b can run only after slow-a ends, because the downloader fetches one item at a time and
        // takes a second queued item only when auto-next is on.
        gate.countDown();
        waitFor("b", VodDownLoadStatus.FINISH);

        assertEquals(Arrays.asList("slow-a", "b"), requests);
        for (String id : Arrays.asList("slow-a", "b")) {
            LiveVod row = db.queryByVodId(id);
            assertEquals(status(VodDownLoadStatus.FINISH), row.status);
            // Compares the whole file with the source body, so a partly written file fails.
            assertEquals(("video " + id).repeat(1000), new String(Files.readAllBytes(new File(row.localPath).toPath()),
                    StandardCharsets.UTF_8));
        }
        List<VodDownEntity> list = lastList();
        assertEquals(2, list.size());
        for (VodDownEntity entity : list) {
            assertEquals(VodDownLoadStatus.FINISH.getStatus(), entity.getnStatus);
        }
    }

    @Test
    public void addToastsTheSdkCodes() {
        // The toast for the downloader's code 5, returned for an empty id.
        send(add(""));
        assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
        send(add("slow-a"));
        // A second add of an id already running gives code 1.
        send(add("slow-a"));
        assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
        // With no source set the downloader returns 6, which gives the third toast.
        System.clearProperty(VodDownLoader.SOURCE_PROPERTY);
        send(add("b"));
        assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void beginDownloadsAndRebroadcasts() throws Exception {
        send(new Intent(ACTION + "begin").putExtra("vodId", "a"));
        // The list broadcast is already out when send returns, before any download callback.
        assertEquals("a", lastList().get(0).getDownloadId);
        waitFor("a", VodDownLoadStatus.FINISH);
    }

    @Test
    public void stopEndsTheRunningItemAndWritesNoStopForAWaitingOne() throws Exception {
        send(add("slow-a"));
        send(add("b"));
        waitFor("slow-a", VodDownLoadStatus.START);

        // b is only queued, so it leaves the queue without a fetch, and its row still stays empty.
        send(new Intent(ACTION + "stop").putExtra("vodId", "b"));
        assertEquals("", db.queryByVodId("b").status);
        // Ends slow-a at the worker's next read; the server keeps dripping bytes, so a read comes
        // within about 20 ms.
        send(new Intent(ACTION + "stop").putExtra("vodId", "slow-a"));
        waitFor("slow-a", VodDownLoadStatus.STOP);
        assertEquals(VodDownLoadStatus.STOP.getStatus(), lastList().get(0).getnStatus);
        // b was never requested, since its stop took it out of the queue.
        assertEquals(Collections.singletonList("slow-a"), requests);
    }

    @Test
    public void deleteDropsTheItemsAndTheirFiles() throws Exception {
        send(add("a"));
        waitFor("a", VodDownLoadStatus.FINISH);
        File file = new File(db.queryByVodId("a").localPath);
        assertTrue(file.exists());

        // Deleting takes the ids as a string list under "vodlist"; the file is gone once send
        // returns.
        send(new Intent(ACTION + "delete").putStringArrayListExtra("vodlist", new ArrayList<>(List.of("a"))));
        assertFalse(file.exists());
        assertTrue(lastList().isEmpty());
    }

    @Test
    public void notifyListRebroadcasts() {
        send(new Intent(ACTION + "notifylist.service"));
        assertTrue(lastList().isEmpty());
    }

    @Test
    public void itemMissingAtTheSourceEndsFailed() throws Exception {
        // The server answers 404 for an absent file, so opening the stream throws and the item
        // ends FAILED.
        send(add("missing"));
        waitFor("missing", VodDownLoadStatus.FAILED);
        assertEquals(VodDownLoadStatus.FAILED.getStatus(), lastList().get(0).getnStatus);
    }

    @Test
    public void startAgainResumesWhatThePreviousRunLeftUnfinished() throws Exception {
        send(add("a"));
        waitFor("a", VodDownLoadStatus.FINISH);
        send(add("slow-a"));
        waitFor("slow-a", VodDownLoadStatus.START);
        // slow-a is still stalled here, so the destroyed service leaves it unfinished.
        controller.destroy();
        controller = null;
        // The request list asserted below shows this add starts no fetch of b.
        send(add("b"));

        // The new service fetches slow-a again from the start, while the finished a is not
        // requested again.
        controller = Robolectric.buildService(LiveDownloadService.class).create();
        gate.countDown();
        waitFor("slow-a", VodDownLoadStatus.FINISH);
        assertEquals(Arrays.asList("a", "slow-a", "slow-a"), requests);
    }

    private void serve(HttpExchange exchange) throws IOException {
        // The name is the request path without its leading slash.
        File file = new File(source.getRoot(), exchange.getRequestURI().getPath().substring(1));
        requests.add(file.getName());
        if (!file.isFile()) {
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Half the body goes at once, e.g. 6000 of 12000 bytes for "slow-a", so the item
            // reaches START at about 50 percent.
            int sent = body.length / 2;
            out.write(body, 0, sent);
            out.flush();
            // Only for "slow" names, one byte goes every 20 ms until the gate opens; other names
            // skip straight to the rest.
            for (; file.getName().startsWith("slow") && !gate.await(20, TimeUnit.MILLISECONDS); sent++) {
                out.write(body[sent]);
                out.flush();
            }
            out.write(body, sent, body.length - sent);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Intent add(String vodId) {
        return new Intent(ACTION + "add").putExtra("vodId", vodId);
    }

    /**
     * Delivery is queued on the main looper; idling runs the receiver and anything it posts before
     * returning.
     */
    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Rows hold the status number as text, e.g. FINISH gives "5".
     */
    private static String status(VodDownLoadStatus status) {
        return "" + status.getStatus();
    }

    /** Runs the downloader's callbacks until the row of id has the status. */
    private void waitFor(String id, VodDownLoadStatus status) throws InterruptedException {
        // Up to 500 polls 10 ms apart, about 5 s; each idle runs the callbacks the worker has
        // posted.
        for (int i = 0; i < 500 && !status(status).equals(db.queryByVodId(id).status); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Repeats the check so a timeout fails with the expected and actual status.
        assertEquals(status(status), db.queryByVodId(id).status);
    }

    @SuppressWarnings("unchecked")
    private static List<VodDownEntity> lastList() {
        // Scans newest first, so the most recent list wins; none at all fails the test.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((ACTION + "notifyWTKlist").equals(sent.get(i).getAction())) {
                return (List<VodDownEntity>) sent.get(i).getSerializableExtra("vodentity");
            }
        }
        throw new AssertionError("no notifyWTKlist broadcast");
    }
}
