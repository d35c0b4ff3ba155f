package unnamed;

public class ResponseStream {
}
