package unnamed;

public class TreeIO {
}
