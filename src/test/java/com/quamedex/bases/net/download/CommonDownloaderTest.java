/*
 * Runs CommonDownloader against a local VendorServer to check resuming. A partial download lives
 * next to the target, at the target path plus "_bak". With a server that honours ranges, only the
 * missing bytes are requested. Without range support, the whole body replaces the partial data.
 * Each test blocks on a latch that Completion counts down in onComplete.
 */
package com.quamedex.bases.net.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class CommonDownloaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        server = VendorServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void resumesFromThePartialFileWithRange() throws Exception {
        byte[] apk = new byte[100_000];
        // A fixed seed makes the 100,000 bytes the same on every run, so any misplaced byte shows
        // up as a mismatch against apk.
        new Random(2).nextBytes(apk);
        server.offer(2, "2.0", "", false, apk);
        File target = new File(tmp.getRoot(), "a.apk");
        // The first 40,000 bytes are already on disk, so the request is expected to start at byte
        // 40000.
        Files.write(new File(target.getPath() + "_bak").toPath(), Arrays.copyOf(apk, 40_000));

        CountDownLatch done = new CountDownLatch(1);
        // An array so the anonymous listener can record the first progress value; -1 marks that
        // none has arrived yet.
        long[] firstProgress = {-1};
        CommonDownloader downloader = new CommonDownloader();
        downloader.setListener(new Completion(done) {
            @Override
            public void onProgress(long current, long total) {
                if (firstProgress[0] < 0) firstProgress[0] = current;
                assertEquals(apk.length, total);
            }
        });
        downloader.download("http://hicar.vendor.example/apk/2.0.apk", target);

        assertTrue(done.await(20, TimeUnit.SECONDS));
        // The first request's Range header uses the partial file's size as its start and leaves
        // the end open.
        assertEquals("bytes=40000-", server.ranges().get(0));
        // Progress counts the bytes already on disk, so its first report already exceeds 40,000
        // rather than starting near zero, while total stays at the full 100,000.
        assertTrue(firstProgress[0] > 40_000);
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
        // After completion the partial file is gone and the target holds all 100,000 bytes in
        // order.
        assertFalse(new File(target.getPath() + "_bak").exists());
    }

    /** A server without range support answers 200 with the whole file and no Content-Range. */
    @Test
    public void serverWithoutRangesSendsTheWholeFile() throws Exception {
        byte[] apk = new byte[50_000];
        new Random(3).nextBytes(apk);
        server.offer(2, "2.0", "", false, apk);
        server.noRanges(true);
        File target = new File(tmp.getRoot(), "b.apk");
        // These are 10,000 zero bytes that do not match the file. If they were kept and the 200
        // body appended, the target would be 60,000 bytes and the assertion below would fail.
        Files.write(new File(target.getPath() + "_bak").toPath(), new byte[10_000]);

        CountDownLatch done = new CountDownLatch(1);
        CommonDownloader downloader = new CommonDownloader();
        downloader.setListener(new Completion(done));
        downloader.download("http://hicar.vendor.example/apk/2.0.apk", target);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
    }

    /** Counts down on onComplete; the other callbacks do nothing unless a test overrides them. */
    private static class Completion implements IDownloader.Listener {
        private final CountDownLatch mDone;

        Completion(CountDownLatch done) {
            mDone = done;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(long current, long total) {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onError(Throwable throwable) {
        }

        @Override
        public void onComplete(File file) {
            mDone.countDown();
        }
    }
}
