package unnamed;

public class Multipart {
}
