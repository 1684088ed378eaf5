package unnamed;

/**
 * Work a script runner starts one at a time (submit) or cancels when stopped (addTask). A task
 * calls runner.removeTask(this) when it ends.
 */
public interface Task {
    void prepare();

    void start();

    /**
     * Hiding a page cancels the tasks added to its runner, as ScriptTest checks.
     */
    void cancel();

    /** True for a task started through submit, whose end starts the next one. */
    boolean isQueued();
}
