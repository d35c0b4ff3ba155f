package unnamed;

public class ContentStream {
}
