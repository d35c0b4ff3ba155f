package unnamed;

public class FormParams {
}
