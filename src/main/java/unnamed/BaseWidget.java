package unnamed;

public class BaseWidget {
}
