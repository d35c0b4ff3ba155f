package unnamed;

public class DownloadScreen {
}
