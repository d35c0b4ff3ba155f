package unnamed;

public class UrlCodec {
}
