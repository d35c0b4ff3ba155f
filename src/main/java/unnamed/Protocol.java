package unnamed;

public class Protocol {
}
