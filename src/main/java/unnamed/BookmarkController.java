package unnamed;

public class BookmarkController {
}
