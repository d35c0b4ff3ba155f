package unnamed;

/**
 * Base of the readers that fill an object from a downloaded document: the document's context
 * and its downloader.
 */
public class BaseWidget {
    public Context context;
    public Downloader downloader;
    public Object source;
    public Object target;

    /**
     * Only stores its arguments; reset does nothing at this level.
     */
    public BaseWidget(Context context, Downloader downloader, Object source, Object target) {
        this.context = context;
        this.downloader = downloader;
        this.source = source;
        this.target = target;
    }

    public void reset() {
    }
}
