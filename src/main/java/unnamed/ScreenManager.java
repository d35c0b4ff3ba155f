package unnamed;

public class ScreenManager {
}
