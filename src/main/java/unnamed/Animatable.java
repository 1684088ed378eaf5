package unnamed;

/**
 * Time-driven item; both methods take the elapsed time as a long.
 */
public interface Animatable {
    int update(long elapsed);
    void start(long elapsed);
}
