package unnamed;

public class BaseScreen2 {
}
