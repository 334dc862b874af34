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
import java.util.Observer;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloadTest {

    // Ten pieces of 16 KiB: the server sends the first, then holds the rest until the gate opens.
    private static final int PIECE = 16 * 1024;
    private final byte[] data = new byte[10 * PIECE];
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    private final Thread testThread = Thread.currentThread();
    private volatile Thread worker;
    private volatile CompletableFuture<Void> gate = CompletableFuture.completedFuture(null);
    private HttpServer server;
    private String url;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Records each change, and the download's own thread.
    private final Observer observer = (o, arg) -> {
        if (Thread.currentThread() != testThread)
            worker = Thread.currentThread();
        statuses.add(((Download) o).getStatus());
    };

    @Before
    public void serve() throws Exception {
        new Random(1).nextBytes(data);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        // /data.bin answers "Range: bytes=N-" with a 206, /empty is a 0-byte file, the rest is 404.
        server.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            String path = ex.getRequestURI().getPath();
            int code = path.equals("/data.bin") ? 206 : path.equals("/empty") ? 200 : 404;
            byte[] body = code == 206 ? data : new byte[0];
            int from = Integer.parseInt(range.replaceAll("\\D", ""));
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                int held = Math.min(from + PIECE, body.length);
                out.write(body, from, held - from);
                out.flush();
                gate.join();
                out.write(body, held, body.length - held);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        gate.complete(null);
        server.stop(0);
    }

    private Download download(String path, File dir) throws Exception {
        Download download = new Download(new URL(url + path), dir.getPath());
        download.addObserver(observer);
        return download;
    }

    // Calls start (or resume) and waits, at most 5 s, for the download's thread to end.
    private void run(Download download, Runnable start) throws Exception {
        worker = null;
        start.run();
        for (int i = 0; i < 500 && (worker == null || download.getStatus().equals("Downloading"));
                i++)
            Thread.sleep(10);
        worker.join(5000);
    }

    // Starts a held download and returns once its first piece is in and its thread waits in a read.
    private Download startHeld() throws Exception {
        gate = new CompletableFuture<>();
        Download download = download("/data.bin", folder.getRoot());
        download.start();
        for (int i = 0; i < 500 && download.getProgress() < 10f; i++)
            Thread.sleep(10);
        assertEquals(10f, download.getProgress(), 0f);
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
        Download download = startHeld();
        download.pause();
        gate.complete(null);
        worker.join(5000);

        assertEquals("Paused", download.getStatus());
        long partial = new File(folder.getRoot(), "data.bin").length();
        assertTrue(partial > 0 && partial < data.length);

        run(download, download::resume);
        assertEquals("Complete", download.getStatus());
        assertEquals("bytes=" + partial + "-", ranges.get(1));
        assertArrayEquals(data, saved());
    }

    @Test
    public void cancelMidChunkStartsOverFromByteZero() throws Exception {
        Download download = startHeld();
        download.cancel();
        gate.complete(null);
        worker.join(5000);
        assertEquals("Canceled", download.getStatus());

        run(download, download::start);
        assertEquals("Complete", download.getStatus());
        assertEquals(List.of("bytes=0-", "bytes=0-"), ranges);
        assertArrayEquals(data, saved());
    }

    @Test
    public void failuresEndInErrorWithMessage() throws Exception {
        Download empty = download("/empty", folder.getRoot());
        run(empty, empty::start);
        assertEquals("Error", empty.getStatus());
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
}
