package unnamed;

/**
 * Carries a return's value out of the function body.
 */
public final class ReturnSignal extends RuntimeException {
    public Object value;

    /**
     * The value is stored exactly as given.
     */
    public ReturnSignal(Object value) {
        this.value = value;
    }
}
