/*
 * Runs NginxUploadTask end to end against the stub upload server, which is started once as a child
 * JVM on a free port with its output folder inside a temporary folder. Each test uploads a seeded
 * random file through upload(), which blocks until the Recorder sees a complete, cancel or
 * exception event. The test then checks the recorded block starts and sizes, the final event and
 * the bytes the server saved. All tests share one server and its in-memory sessions, so tests use
 * distinct session IDs and file names.
 */
package cn.velmeria.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** Drives NginxUploadTask against the stand-in server in stubs/, started as the README says. */
public class NginxUploadTaskTest {
    /**
     * As a class rule the folder exists before startServer runs and is removed after the last
     * test, so the upload folder and the random files last for the whole class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static Process server;
    private static String url;
    private static File dir;

    @BeforeClass
    public static void startServer() throws Exception {
        dir = tmp.newFolder("uploads");
        // Port 0 lets the server pick a free port. The script path is relative, so the tests must
        // run from the folder that holds stubs/. Server errors go to the test's stderr, while its
        // stdout is piped back for the URL.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/NginxUploadServer.java", "0", dir.getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The server prints its URL only after server.start(), so this read blocks until it is
        // listening and no test can connect too early.
        url = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** Records the events of one task; blockSizes maps each block's start to the bytes it sent. */
    static class Recorder implements OnNginxUploadStateCallback {
        final CountDownLatch ended = new CountDownLatch(1);
        /**
         * The LinkedHashMap keeps block starts in the order they first appear, which the keySet
         * index and toString checks rely on. Repeated reports for one start overwrite the entry,
         * so the value ends as the bytes that block finally sent.
         */
        final Map<Long, Long> blockSizes = new LinkedHashMap<Long, Long>();
        final List<String> events = new ArrayList<String>();
        NginxUploadTask task;
        /**
         * Long.MAX_VALUE means never cancel; a smaller value cancels on the first report of the
         * first block starting at or after it.
         */
        long cancelAt = Long.MAX_VALUE;
        /**
         * Holds the name of the thread that delivered the latest progress report, which lets a
         * test check that callbacks ran on the configured executor.
         */
        String thread;

        @Override
        public synchronized void onUploadProgresssChange(String sessionId, long startIndex, long transferedBytes, long totalBytes) {
            blockSizes.put(startIndex, transferedBytes);
            events.add(startIndex + "+" + transferedBytes + "/" + totalBytes);
            thread = Thread.currentThread().getName();
            // For example, with cancelAt 2 the block at 0 passes, and the first report from the
            // block at 2 calls cancle. The tests still expect that block to finish its 65536 bytes
            // and no later block to start.
            if (startIndex >= cancelAt) {
                task.cancle();
            }
        }

        @Override
        public synchronized void onUploadComplete(String sessionId, int resultCode, String uploadResult) {
            events.add("complete " + resultCode + " " + uploadResult);
            ended.countDown();
        }

        @Override
        public synchronized void onUploadCancle(String sessionId) {
            events.add("cancel");
            ended.countDown();
        }

        @Override
        public synchronized void onUploadException(String sessionId, Exception e) {
            events.add("exception " + e);
            ended.countDown();
        }

        String last() {
            // After ended has been awaited, this is the event that ended the upload.
            return events.get(events.size() - 1);
        }
    }

    private static File randomFile(String name, int length) throws Exception {
        byte[] bytes = new byte[length];
        // Seeding with the length makes the content repeatable for a given size.
        new Random(length).nextBytes(bytes);
        File file = tmp.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static Recorder upload(String url, File file, String sessionId, long cancelAt) throws Exception {
        Recorder recorder = new Recorder();
        recorder.cancelAt = cancelAt;
        recorder.task = new NginxUploadTask(url, file.getPath(), sessionId, recorder);
        recorder.task.startUpload();
        // The 30-second limit turns a hung upload into a test failure instead of a hang.
        assertTrue(recorder.ended.await(30, TimeUnit.SECONDS));
        return recorder;
    }

    private static void assertSaved(File file) throws Exception {
        // The stub names the saved file after the Content-Disposition filename, so this also
        // checks that the task sent the file's own name.
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(dir, file.getName()).toPath()));
    }

    @Test
    public void uploadsAFileToTheEnd() throws Exception {
        File file = randomFile("whole.bin", 300000);
        Recorder recorder = upload(url, file, "whole", Long.MAX_VALUE);
        assertEquals("complete 200 saved whole.bin, 300000 bytes", recorder.last());
        assertSaved(file);
    }

    @Test
    public void resumesFromWhatTheServerHolds() throws Exception {
        File file = randomFile("resumed.bin", 300000);
        // With cancelAt 100000, blocks start at 0, 2 and 65538, and the block at 131074 cancels
        // the upload but still completes.
        Recorder first = upload(url, file, "resumed", 100000);
        assertEquals("cancel", first.last());
        // 131074 + 65536 = 196610, so the server holds bytes 0-196609 of this session.
        long held = 131074 + first.blockSizes.get(131074L);
        Recorder second = upload(url, file, "resumed", Long.MAX_VALUE);
        // Index 1 is the block after the 2-byte block at 0. It must start at 196610, where the
        // server's holding ends, rather than at 2.
        assertEquals(Long.valueOf(held), new ArrayList<Long>(second.blockSizes.keySet()).get(1));
        assertEquals("complete 200 saved resumed.bin, 300000 bytes", second.last());
        assertSaved(file);

        // The server already holds 200000-249999: the block before it is cut to the gap.
        File gapped = randomFile("gapped.bin", 300000);
        // Sends one block directly, so the session holds a range that does not start at 0 before
        // the task begins.
        NginxUploadBlock later = new NginxUploadBlock(url, "gapped", gapped.getPath(), new ContentRange(200000, 249999, 300000));
        later.execute();
        assertEquals("200000-249999/300000", later.getResult());
        Recorder filler = upload(url, gapped, "gapped", Long.MAX_VALUE);
        // Blocks run at 0, 2, 65538, 131074 and 196610. A full block at 196610 would end at
        // 262145, so it is cut to 200000 - 196610 = 3390 bytes, and the next block skips the held
        // range and starts at 250000.
        assertEquals(Long.valueOf(200000 - 196610), filler.blockSizes.get(196610L));
        assertTrue(filler.blockSizes.containsKey(250000L));
        assertEquals("complete 200 saved gapped.bin, 300000 bytes", filler.last());
        assertSaved(gapped);

        // A file over 2 GB (sparse): positions and length past the int range.
        File large = tmp.newFile("large.bin");
        RandomAccessFile sparse = new RandomAccessFile(large, "rw");
        // 3,000,000,000 bytes is above Integer.MAX_VALUE (2,147,483,647), so offsets and the total
        // must be handled as longs.
        sparse.setLength(3000000000L);
        sparse.close();
        NginxUploadBlock tail = new NginxUploadBlock(url, "large", large.getPath(), new ContentRange(2999999998L, 2999999999L, 3000000000L));
        tail.execute();
        assertEquals("2999999998-2999999999/3000000000", tail.getResult());
        // Cancelling at 2 keeps the run short: only the blocks at 0 and 2 are sent, and the
        // progress total must still read 3000000000.
        Recorder partial = upload(url, large, "large", 2);
        assertEquals("cancel", partial.last());
        assertEquals("{0=2, 2=65536}", partial.blockSizes.toString());
        assertTrue(partial.events.contains("2+65536/3000000000"));
    }

    @Test
    public void reportsProgressOfEachBlock() throws Exception {
        Recorder recorder = upload(url, randomFile("progress.bin", 70000), "progress", Long.MAX_VALUE);
        List<String> expected = new ArrayList<String>();
        expected.add("0+2/70000");
        // The block at 2 reports before each 2048-byte step, 32 times for sent counts 0 to 63488,
        // then once more with its full 65536 bytes.
        for (int sent = 0; sent < 65536; sent += 2048) {
            expected.add("2+" + sent + "/70000");
        }
        expected.add("2+65536/70000");
        // The last block covers 70000 - 65538 = 4462 bytes, reported at 0, 2048, 4096 and finally
        // 4462. The 2-byte block at 0 reports only its final count.
        expected.add("65538+0/70000");
        expected.add("65538+2048/70000");
        expected.add("65538+4096/70000");
        expected.add("65538+4462/70000");
        expected.add("complete 200 saved progress.bin, 70000 bytes");
        assertEquals(expected, recorder.events);
    }

    @Test
    public void cancelsBetweenBlocks() throws Exception {
        File file = randomFile("cancelled.bin", 300000);
        Recorder recorder = upload(url, file, "cancelled", 2);
        assertEquals("cancel", recorder.last());
        // Cancelling on the first report of the block at 2 still lets that block reach 65536
        // bytes, and no block at 65538 follows.
        assertEquals(Long.valueOf(65536), recorder.blockSizes.get(2L));
        assertFalse(recorder.blockSizes.containsKey(65538L));
        // The server never held the whole file, so it never moved a part file to this name.
        assertFalse(new File(dir, file.getName()).exists());
    }

    @Test
    public void reportsFailures() throws Exception {
        File file = randomFile("failed.bin", 1000);
        // Binding to a free port and closing the socket again leaves a port where nothing listens,
        // so the connection is refused.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        Recorder refused = upload("http://127.0.0.1:" + socket.getLocalPort() + "/upload", file, "failed", Long.MAX_VALUE);
        assertTrue(refused.last(), refused.last().startsWith("exception java.net.ConnectException"));
        // With an empty session ID the stub answers 400, and the task reports that as a completion
        // with the code and body rather than as an exception.
        assertEquals("complete 400 missing Session-ID", upload(url, file, "", Long.MAX_VALUE).last());

        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/upload", exchange -> {
            // A 503 with length -1 sends no body, so the expected text is the code followed by an
            // empty result.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        empty.start();
        try {
            String emptyUrl = "http://127.0.0.1:" + empty.getAddress().getPort() + "/upload";
            assertEquals("complete 503 ", upload(emptyUrl, file, "failed", Long.MAX_VALUE).last());
        } finally {
            empty.stop(0);
        }
    }

    @Test
    public void usesTheStaticBlockSizeAndExecutor() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "given executor"));
        // These static settings apply to the task created below. The finally block restores 64 KB
        // and a new cached pool, because later tests in the same JVM depend on those values.
        NginxUploadTask.setDefaultBlockSize(10000);
        NginxUploadTask.setDefaultExecutorService(executor);
        try {
            Recorder recorder = upload(url, randomFile("settings.bin", 25000), "settings", Long.MAX_VALUE);
            // For 25000 bytes with 10000-byte blocks, the 2-byte block at 0 comes first, then
            // blocks at 2 and 10002, and 25000 - 20002 = 4998 bytes remain for the last block.
            assertEquals("{0=2, 2=10000, 10002=10000, 20002=4998}", recorder.blockSizes.toString());
            assertEquals("given executor", recorder.thread);
        } finally {
            NginxUploadTask.setDefaultBlockSize(64 * 1024);
            NginxUploadTask.setDefaultExecutorService(Executors.newCachedThreadPool());
            executor.shutdown();
        }
    }
}
