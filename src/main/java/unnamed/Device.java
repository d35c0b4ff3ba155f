/*
 * Answers capability and memory questions for the browser from one lazily created instance.
 * Features are bit positions in a static mask: addFeature sets bit n and the static queries test
 * it, so hasTouch and hasTouchScreen both read bit 1, and supportsTransparency is true unless bit
 * 3 is set. File-system answers depend on whether the platform defines the FileConnection system
 * properties. The memory queries read Runtime directly, and the remaining queries return fixed
 * values.
 */
package unnamed;

public class Device {
    private static Device instance;
    /**
     * Bit mask of added features, shared by every instance because it is static; bit n stands for
     * feature n, so addFeature(3) sets 0b1000.
     */
    private static int features;

    public boolean active = false;
    public Renderer page = null;
    public int maxTextSize = 1024;
    public int maxTextLength = 4096;
    public long limit = -1L;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static Device getInstance() {
        if (instance == null) {
            instance = new Device();
        }
        return instance;
    }

    public void addFeature(int feature) {
        // Sets the bit without clearing others, so adding a feature twice leaves the mask
        // unchanged; Java takes an int shift count modulo 32, so feature 33 sets the same bit as
        // feature 1.
        features |= 1 << feature;
    }

    private static boolean hasFeature(int feature) {
        return (features & (1 << feature)) != 0;
    }

    public void paint(Graphics g) {
    }

    public void handleKey(int key, int type) {
    }

    public void handlePointer(int x, int y, byte type) {
    }

    public void runAction(int action) {
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    public boolean isMemoryLow(int needed) {
        // True when the free heap is below needed bytes; no collection is requested first, so
        // memory that could be reclaimed still counts as used.
        return Runtime.getRuntime().freeMemory() < needed;
    }

    public long usedMemory() {
        Runtime rt = Runtime.getRuntime();
        // Heap currently in use is total heap minus its free part, e.g. 4 MB total with 1.5 MB
        // free gives 2.5 MB.
        return rt.totalMemory() - rt.freeMemory();
    }

    public static boolean hasTouch() {
        return hasFeature(1);
    }

    public static boolean hasTouchScreen() {
        return hasFeature(1);
    }

    public static boolean supportsTransparency() {
        // Inverted test: transparency is reported unless feature 3 has been added.
        return !hasFeature(3);
    }

    public static boolean hasColorRendering() {
        return true;
    }

    public static boolean supportsFullScreen() {
        return true;
    }

    public static boolean isSmartphone() {
        return false;
    }

    public static boolean isWindowsMobile() {
        return false;
    }

    /** Nothing in the browser activates the platform, so it stays unactivated. */
    public static boolean isActivated() {
        return false;
    }

    public static boolean hasExtendedMenu() {
        return true;
    }

    public static boolean supportsAudio() {
        return false;
    }

    public static boolean shouldStartDownloader() {
        return false;
    }

    public static boolean hasFileSystem() {
        // A non-null value means the platform offers the FileConnection API; the two checks below
        // answer the same way.
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    public static boolean canOpenLocalFiles() {
        return hasFileSystem();
    }

    public static boolean isFileAccessGranted() {
        return hasFileSystem();
    }

    public static boolean supportsFileConnDirs() {
        // Checks that the platform defines a photos folder; the next method checks for that
        // folder's display name instead.
        return System.getProperty("fileconn.dir.photos") != null;
    }

    public static boolean supportsFileConnDirNames() {
        return System.getProperty("fileconn.dir.photos.name") != null;
    }

    public static boolean hasNandStorage() {
        return false;
    }

    public static void sync() {
    }

    public static boolean supportsBacklight() {
        return true;
    }

    public static boolean hasBacklightControl() {
        return true;
    }

    public static boolean hasTextLimit() {
        return false;
    }

    public static boolean hasSoftKeys() {
        return true;
    }

    public static boolean isLowMemory() {
        // Low memory here means the heap the VM has taken so far is under 1 MB (1048576 bytes); it
        // looks at total, not free, memory.
        return Runtime.getRuntime().totalMemory() < 1024 * 1024;
    }

    public static boolean isReady() {
        return true;
    }

    public static boolean isEnabled() {
        return false;
    }

    public static boolean hasLinks() {
        return true;
    }

    public static boolean canDownloadApps() {
        return true;
    }

    public static boolean supportsBatchDownload() {
        return true;
    }

    public static boolean supportsDownload() {
        return true;
    }

    public static boolean supportsDownloadTips() {
        return true;
    }

    public static boolean supportsSmartInput() {
        return true;
    }

    public static boolean exitsOnPlatformRequest() {
        return false;
    }

    public static void refresh() {
        // Refreshing and clearing the cache both come down to a garbage collection request, which
        // System.gc only suggests to the VM.
        collectGarbage();
    }

    public static void clearCache() {
        collectGarbage();
    }

    public static void collectGarbage() {
        System.gc();
    }

    public static long freeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    public static long totalMemory() {
        return Runtime.getRuntime().totalMemory();
    }
}
