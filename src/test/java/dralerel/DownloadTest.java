/*
 * Tests Download against a local HTTP server that serves in-memory files, answering a non-empty
 * file with a 206 from the requested offset unless asked "?whole". The server can hold each answer
 * after its first 16 KiB until the gate future completes. The observer records every status a
 * download reports, and the thread reporting it when that is not the test thread; run() joins that
 * thread to wait for the end. startHeld opens a fresh gate so a download stops at 10% with its
 * thread blocked in a read, letting tests pause, resume or cancel it there. Each test checks the
 * final status, the bytes saved in the temporary folder and the Range headers the server saw.
 */
package dralerel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observer;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloadTest {

    // Ten pieces of 16 KiB: the server sends the first, then holds the rest until the gate opens.
    private static final int PIECE = 16 * 1024;
    /**
     * 10 * 16384 = 163840 bytes, so the first piece is exactly 10% of the file, the progress
     * startHeld waits for.
     */
    private final byte[] data = new byte[10 * PIECE];
    // What the server holds; any other path gets a 404 page.
    private final Map<String, byte[]> files =
            new ConcurrentHashMap<>(Map.of("/data.bin", data, "/empty", new byte[0]));
    /**
     * Read before serve() changes the default, so stop() can put it back.
     */
    private final Locale locale = Locale.getDefault();
    /**
     * One entry per request, null when no Range header came; copy-on-write lists because server
     * and download threads add while the test thread reads.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    /**
     * Set when JUnit builds the instance, which the observer takes as the test's own thread.
     */
    private final Thread testThread = Thread.currentThread();
    /**
     * Volatile because the download thread writes it and the test thread reads it.
     */
    private volatile Thread worker;
    /**
     * Already complete by default, so answers go out whole without waiting; startHeld swaps in an
     * open one.
     */
    private volatile CompletableFuture<Void> gate = CompletableFuture.completedFuture(null);
    private HttpServer server;
    private String url;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Records each change, and the download's own thread.
    private final Observer observer = (o, arg) -> {
        // Changes made by pause or cancel on the test thread may notify on that thread; this keeps
        // worker pointing at the download's thread.
        if (Thread.currentThread() != testThread)
            worker = Thread.currentThread();
        statuses.add(((Download) o).getStatus());
    };

    @Before
    public void serve() throws Exception {
        // A comma as the decimal mark must not break getProgress().
        Locale.setDefault(Locale.GERMANY);
        // A fixed seed gives the same bytes each run, and the map entry sees them as it holds this
        // same array.
        new Random(1).nextBytes(data);
        // Port 0 lets the system pick a free port, read back for url below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a new request be served while an older exchange is still blocked on
        // the gate.
        server.setExecutor(Executors.newCachedThreadPool());
        // A file answers "Range: bytes=N-" with a 206; an empty one, or any asked with "?whole",
        // gets a 200 and the whole file.
        server.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            String path = ex.getRequestURI().getPath();
            byte[] body = files.getOrDefault(path, "Not found".getBytes());
            // For example "/missing" gives 404, "/empty" gives 200, "/data.bin?whole" gives 200
            // and "/data.bin" gives 206.
            int code = !files.containsKey(path) ? 404
                    : body.length > 0 && !"whole".equals(ex.getRequestURI().getQuery()) ? 206 : 200;
            // Removing every non-digit from "bytes=16384-" leaves 16384, the offset to send from.
            int from = code == 206 ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
            // A length of -1 tells the server there is no body.
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                // From 0 the held point is 16384; from 20000 it is 36384; it never passes the
                // body's end.
                int held = Math.min(from + PIECE, body.length);
                out.write(body, from, held - from);
                // Flushing gets the first piece to the client before the thread blocks below.
                out.flush();
                // Blocks this server thread until the gate completes, keeping the client waiting
                // in its read.
                gate.join();
                out.write(body, held, body.length - held);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Releases any exchange still held, so its thread can finish before the server stops.
        gate.complete(null);
        server.stop(0);
        Locale.setDefault(locale);
    }

    private Download download(String path, File dir) throws Exception {
        Download download = new Download(new URL(url + path), dir.getPath());
        download.addObserver(observer);
        return download;
    }

    // Calls start (or resume) and waits, at most 5 s, for the download's thread to end.
    private void run(Download download, Runnable start) throws Exception {
        // Cleared so the wait below needs a report from the new thread, not one left from an
        // earlier run.
        worker = null;
        start.run();
        // Waits in 10 ms steps, at most 500, until some thread has reported and the status has
        // left Downloading.
        for (int i = 0; i < 500 && (worker == null || download.getStatus().equals("Downloading"));
                i++)
            Thread.sleep(10);
        worker.join(5000);
    }

    // Starts a held download and returns once its first piece is in and its thread waits in a read.
    private Download startHeld(String path) throws Exception {
        gate = new CompletableFuture<>();
        Download download = download(path, folder.getRoot());
        download.start();
        // Progress reaches 10 once 16384 of 163840 bytes are in.
        for (int i = 0; i < 500 && download.getProgress() < 10f; i++)
            Thread.sleep(10);
        assertEquals(10f, download.getProgress(), 0f);
        // Gives the download's thread time to block in its next read.
        Thread.sleep(100);
        return download;
    }

    private byte[] saved() throws Exception {
        return Files.readAllBytes(new File(folder.getRoot(), "data.bin").toPath());
    }

    @Test
    public void downloadsFileNamedByUrlPath() throws Exception {
        Download download = download("/data.bin?x=1", folder.getRoot());
        run(download, download::start);

        assertEquals("Complete", download.getStatus());
        assertArrayEquals(data, saved());
        assertEquals(data.length, download.getSize());
        assertEquals(100f, download.getProgress(), 0f);
        assertEquals(List.of("bytes=0-"), ranges);
        assertTrue(statuses.contains("Downloading"));
        assertEquals("Complete", statuses.get(statuses.size() - 1));
    }

    @Test
    public void pausesAndResumesFromWhereItStopped() throws Exception {
        // The second time the server ignores the Range header and sends the whole file again.
        for (String path : List.of("/data.bin", "/data.bin?whole")) {
            // Deleted so the second pass does not resume from the first pass's file.
            new File(folder.getRoot(), "data.bin").delete();
            Download download = startHeld(path);
            download.pause();
            gate.complete(null);
            // The thread is stuck in a read until the gate opens; only then can it see the pause
            // and end.
            worker.join(5000);

            assertEquals("Paused", download.getStatus());
            long partial = new File(folder.getRoot(), "data.bin").length();
            assertTrue(partial > 0 && partial < data.length);

            run(download, download::resume);
            assertEquals("Complete", download.getStatus());
            // The resumed request must start at exactly the number of bytes already on disk.
            assertEquals("bytes=" + partial + "-", ranges.get(ranges.size() - 1));
            assertArrayEquals(data, saved());
        }

        // Resumed at once, while the old thread still waits in a read: the held data comes 200 ms
        // later, and only the new thread may go on then.
        new File(folder.getRoot(), "data.bin").delete();
        Download download = startHeld("/data.bin");
        // Pause and resume both happen before the gate opens, so two threads overlap on one file
        // for 200 ms.
        run(download, () -> {
            download.pause();
            download.resume();
            gate.completeOnTimeout(null, 200, TimeUnit.MILLISECONDS);
        });
        assertEquals("Complete", download.getStatus());
        assertArrayEquals(data, saved());
        assertEquals(100f, download.getProgress(), 0f);
    }

    @Test
    public void cancelMidChunkStartsOverFromByteZero() throws Exception {
        Download download = startHeld("/data.bin");
        // Cancel while the thread is held mid-file, so the next start shows whether partial
        // progress is kept.
        download.cancel();
        gate.complete(null);
        worker.join(5000);
        assertEquals("Canceled", download.getStatus());

        run(download, download::start);
        assertEquals("Complete", download.getStatus());
        // Both requests ask from byte 0, so the canceled bytes are not reused.
        assertEquals(List.of("bytes=0-", "bytes=0-"), ranges);
        assertArrayEquals(data, saved());
    }

    @Test
    public void failuresEndInErrorWithMessage() throws Exception {
        Download empty = download("/empty", folder.getRoot());
        run(empty, empty::start);
        assertEquals("Error", empty.getStatus());
        // The empty file is sent with no body length, which the download reads as size 0.
        assertEquals("Error: server returned 0 as file size!", empty.getMessage());

        Download notFound = download("/missing", folder.getRoot());
        Download noFolder = download("/data.bin", new File(folder.getRoot(), "none"));
        Download refused = download("/data.bin", folder.getRoot());
        for (Download download : List.of(notFound, noFolder, refused)) {
            if (download == refused)
                server.stop(0);
            run(download, download::start);
            assertEquals("Error", download.getStatus());
            assertFalse(download.getMessage().isEmpty());
            assertNotEquals("Error", download.getMessage());
        }
    }

    @Test
    public void startedAgainAfterAnErrorTakesTheSizeFromTheNewAnswer() throws Exception {
        List<Download> downloads = List.of(download("/empty", folder.getRoot()),
                download("/missing", folder.getRoot()));
        for (Download download : downloads)
            run(download, download::start);
        // The server reads this same map, so the next requests get the full data.
        files.put("/empty", data);
        files.put("/missing", data);
        for (Download download : downloads) {
            run(download, download::start);
            assertEquals("Complete", download.getStatus());
            // Each download's own path is read back, as the two names differ.
            assertArrayEquals(data, Files.readAllBytes(new File(download.getFilePath()).toPath()));
        }
    }
}
