package dralerel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Observable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Download extends Observable implements Runnable {

    // Max size of download buffer.
    private static final int MAX_BUFFER_SIZE = 1024 * 64;

    private URL url; // download's URL
    private long size = -1; // size of download in bytes
    private String msg;
    private Status status; // current status of download
    private long downloaded; // number of bytes downloaded
    private String directory;
    private volatile long totalTime = 0;
    private volatile Thread thread; // the downloading thread; an older one stops after its chunk
    private final Lock running = new ReentrantLock(); // held by the one thread that writes the file

    private enum Status {
        DOWNLOADING("Downloading"),
        PAUSED("Paused"),
        COMPLETE("Complete"),
        CANCELED("Canceled"),
        ERROR("Error");

        private final String label;

        Status(String label) {
            this.label = label;
        }

        public String toString() {
            return label;
        }
    }

    // Constructor for Download.
    public Download(URL url, String directory) {
        this.downloaded = 0;
        this.url = url;
        msg = "Waiting";
        this.directory = new File(directory).getAbsolutePath();
        if (!this.directory.endsWith(File.separator))
            this.directory = this.directory + File.separator;
        status = Status.PAUSED;
    }

    public void start() {
        // A canceled download restarts from byte 0 (its thread may add a chunk after cancel()).
        if (status == Status.CANCELED) {
            downloaded = 0;
            totalTime = 0;
        }
        status = Status.DOWNLOADING;
        stateChanged();
        thread = new Thread(this);
        thread.start();
    }

    public String getURL() {
        return url.toString();
    }

    // Get this download's size.
    public long getSize() {
        return size;
    }

    // Get this download's progress.
    public float getProgress() {
        if (size > 0)
            return Float.parseFloat(String.format(Locale.ROOT, "%.2f", 100f * downloaded / size));
        return -1;
    }

    // Get this download's status.
    public String getStatus() {
        return status.toString();
    }

    // Pause this download.
    public void pause() {
        status = Status.PAUSED;
        stateChanged();
    }

    // Resume this download.
    public void resume() {
        start();
    }

    // Cancel this download.
    public void cancel() {
        status = Status.CANCELED;
        stateChanged();
    }

    public String getMessage() {
        return msg;
    }

    public String getFileName() {
        return getFileName(url);
    }

    public String getFilePath() {
        return directory + getFileName();
    }

    public String getSpeed() {
        if (totalTime == 0)
            return "0 B/s";
        // For example, 2097152 bytes in 1000 ms gives 2097152 B/s, shown as "2.00 MB/s".
        float avgSpeed = (1000f * downloaded) / totalTime;
        if (avgSpeed > 1024 * 1024)
            return String.format("%.2f MB/s", avgSpeed / (1024 * 1024));
        if (avgSpeed > 1024)
            return String.format("%.2f KB/s", avgSpeed / 1024);
        return String.format("%.2f B/s", avgSpeed);
    }

    private void error() {
        status = Status.ERROR;
        stateChanged();
    }

    // Notify observers that this download's status has changed.
    private void stateChanged() {
        msg = status.toString();
        setChanged();
        notifyObservers();
    }

    // Get file name portion of URL.
    private String getFileName(URL url) {
        String fileName = url.getPath();
        // Without a '/', lastIndexOf gives -1 and the whole string is kept.
        return fileName.substring(fileName.lastIndexOf('/') + 1);
    }

    // Download file.
    public void run() {
        // A thread started by a quick resume() waits until the one it replaces has left.
        running.lock();
        long start = System.currentTimeMillis();
        RandomAccessFile file = null;
        InputStream stream = null;
        msg = "Connecting ...";

        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // Specify what portion of file to download.
            conn.setRequestProperty("Range", "bytes=" + downloaded + "-");

            // Connect to server.
            conn.connect();

            // Make sure response code is in the 200 range.
            if (conn.getResponseCode() / 100 != 2)
                error();

            // A 200 instead of a 206 means the server ignored the Range header and sends the whole
            // file, so it is written again from byte 0.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                downloaded = 0;

            msg = conn.getResponseMessage();

            long contentLength = conn.getContentLengthLong();

            // Size is taken once, from the first good answer that gives one. A resumed run asks for
            // a range, so its content length covers only the rest.
            if (size < 1 && status == Status.DOWNLOADING) {
                size = contentLength;
                stateChanged();
            }

            if (contentLength < 1) {
                error();
                // The message is set after error() because stateChanged() overwrites msg with the
                // status label.
                msg = "Error: server returned 0 as file size!";
            }

            // Open file and seek to the end of it.
            file = new RandomAccessFile(directory + getFileName(url), "rw");
            // Writing starts where the body starts: at the offset the Range header asked for, or at
            // byte 0 for a whole file.
            file.seek(downloaded);

            stream = conn.getInputStream();

            // Connect time counts once; after this, only the read and write time of each chunk is
            // added.
            totalTime += System.currentTimeMillis() - start;

            // pause() and cancel() change the status, and start() or resume() replaces the thread,
            // which ends the loop after the current chunk.
            while (status == Status.DOWNLOADING && thread == Thread.currentThread()) {

                start = System.currentTimeMillis();

                /* Size buffer according to how much of the file is left to download. */
                byte buffer[];
                // Once 64 KiB or less is left, the buffer shrinks to exactly the remaining bytes,
                // so no read can go past the known size. For example, with size 100000 and 65536
                // downloaded, the buffer holds 34464 bytes.
                if (size - downloaded <= MAX_BUFFER_SIZE && size != -1) {
                    // A negative remainder means more bytes arrived than the size allowed, so the
                    // loop stops with an error.
                    if (size - downloaded >= 0)
                        buffer = new byte[(int) (size - downloaded)];
                    else {
                        error();
                        msg = "Logical Error : size = " + size + "  &  downloaded = " + downloaded;
                        break;
                    }
                } else {
                    buffer = new byte[MAX_BUFFER_SIZE];
                }

                // Read from server into buffer; nothing read means nothing is left.
                int read = stream.read(buffer);
                // A read of 0 happens only with an empty buffer, when downloaded equals size; -1
                // marks the end of the stream.
                if (read <= 0)
                    break;

                // Write buffer to file.
                file.write(buffer, 0, read);
                downloaded += read;
                totalTime += System.currentTimeMillis() - start;

                stateChanged();
            }

            /*
             * Change status to complete if this point was reached because downloading has
             * finished.
             */
            if (status == Status.DOWNLOADING && thread == Thread.currentThread()) {
                status = Status.COMPLETE;
                stateChanged();
            }

        } catch (IOException e) {
            error();
            msg = e.getMessage();
        } finally {
            // Close file.
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    System.err.println(e);
                }
            }

            // Close connection to server.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    System.err.println(e);
                }
            }
            running.unlock();
        }
    }
}
