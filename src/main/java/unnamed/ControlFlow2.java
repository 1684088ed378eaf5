package unnamed;

/**
 * Carries a return's value out of the function body.
 */
public final class ControlFlow2 extends RuntimeException {
    public Object value;

    public ControlFlow2(Object value) {
        this.value = value;
    }
}
