package unnamed;

public class PageController {
}
