package unnamed;

public class ByteUtil {
}
