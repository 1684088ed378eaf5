package unnamed;

/**
 * Time-driven item; both methods take the current time in ms as a long.
 */
public interface Animatable {
    int update(long now);
    void start(long now);
}
