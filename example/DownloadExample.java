import dralerel.Download;
import java.net.URL;

// Downloads <url> into <folder>, printing a line for each change, then the file's path.
public class DownloadExample {

    public static void main(String[] args) throws Exception {
        Download download = new Download(new URL(args[0]), args[1]);
        download.addObserver((o, arg) -> System.out.println(download.getStatus() + " "
                + download.getProgress() + "% " + download.getSpeed() + " "
                + download.getMessage()));
        download.start();
        while (download.getStatus().equals("Downloading"))
            Thread.sleep(100);
        System.out.println(download.getFilePath());
    }
}
