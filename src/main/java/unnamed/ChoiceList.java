package unnamed;

public class ChoiceList {
}
