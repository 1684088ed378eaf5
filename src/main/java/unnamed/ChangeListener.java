package unnamed;

/**
 * The argument is the widget that changed, which may be a descendant of the listener's widget.
 */
public interface ChangeListener
{
    /**
     * A widget whose listener this is (Widget.setChangeListener, on it or an ancestor) was
     * activated or changed.
     */
    void onChange(Widget component);
}
