package unnamed;

public class Records {
}
