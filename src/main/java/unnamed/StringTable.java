package unnamed;

public class StringTable {
}
