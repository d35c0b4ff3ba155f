package unnamed;

public class FileHandle {
}
