package unnamed;

/**
 * Time-driven item; both methods take the elapsed time as a long.
 */
public interface Animatable {
    int seekValue(long elapsed);
    void setPosition(long elapsed);
}
