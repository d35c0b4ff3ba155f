package unnamed;

public class DownloadTask {
}
