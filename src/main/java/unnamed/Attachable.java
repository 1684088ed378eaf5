package unnamed;

public interface Attachable
{
    /**
     * Links the implementer to a widget.
     */
    void attach(Widget component);
}
