/*
 * Runtime for compiled script nodes: variables live in Slot objects keyed by name, and named
 * handler functions are looked up in callbacks. A call that asks for a handler before it exists is
 * held in waiters until fireHandler registers it. run() evaluates the top-level nodes once and
 * then calls onStart; later runs call onRestart if it exists. Tasks are run one at a time: submit
 * starts a task or queues it, and removeTask starts the next one in the queue. Overlay decorations
 * added by scripts are painted through paintDrawables.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

public final class ScriptRunner implements Runnable
{
    private static final Node[] EMPTY_NODES = new Node[0];
    
    /**
     * Maps a handler name to a Vector of CallNode requests still waiting for that handler; guarded
     * by synchronizing on itself.
     */
    private final Hashtable waiters = new Hashtable();
    private Hashtable callbacks = new Hashtable();
    private Hashtable namedNodes = new Hashtable();
    
    private Cache cache = new Cache(500);
    private Hashtable values = new Hashtable();
    private Node[] nodes;

    private Vector tasks = new Vector();
    private Vector drawables = null;
    private volatile boolean running = true;

    private int limit;
    
    /**
     * Pre-built constant slots (kind -2) for 0 to 1000, so small numbers share one slot instead of
     * allocating.
     */
    private static final Slot[] smallValues = new Slot[1001];
    
    static {
        for (int i = 0; i < smallValues.length; ++i) {
            smallValues[i] = Slot.create(UMidlet.boxInteger(i), -2);
        }
    }
    
    /**
     * Outside 0..1000, a new slot is made on each call, so only in-range values are shared.
     */
    public static Slot smallValue(final int n) {
        if (n < 0 || n > 1000) {
            return Slot.create(UMidlet.boxInteger(n), -2);
        }
        return ScriptRunner.smallValues[n];
    }
    
 
    public ScriptRunner(final int limit) {
        super();
        this.limit = limit;
    }
    
    /**
     * Queue of submitted tasks waiting their turn; busy says whether one is running. Both are read
     * and written only while holding this vector's lock.
     */
    private final Vector pendingTasks = new Vector();
    private boolean busy = false;
    private boolean started = false;
    
    /// @brief starts the task at once when none is busy, otherwise queues it.
    public final void submit(final Task task) {
        // prepare() runs before the task is started or queued.
        task.prepare();
        boolean startNow;
        synchronized (this.pendingTasks) {
            // The first caller to find busy false claims it and starts the task outside the lock;
            // later callers queue behind it until removeTask hands over.
            if (startNow = (!this.busy)) {
                this.busy = true;
            }
            else {
                this.pendingTasks.addElement(task);
            }
        }
        if (startNow) {
            task.start();
        }
    }
    
    public final int getLimit() {
        return this.limit;
    }
    
    public final Cache getCache() {
        return this.cache;
    }
    
    public final Hashtable getValueMap() {
        return this.values;
    }
    
    
    public final Node getNode(final String key) {
        return (Node)this.namedNodes.get(key);
    }
    
    public final void putNode(final String key, final Node node) {
        this.namedNodes.put(key, node);
    }
    
    
    public final void setValue(final String key, final Object value) {
        if (value instanceof Node) {
            this.storeValue(key, ((Node)value).evaluate(this));
        }
        else {
            this.storeValue(key, value);
        }
    }
    
    /**
     * An existing slot is updated in place rather than replaced, so anything holding that Slot
     * sees the new value; new variables get kind -1.
     */
    private void storeValue(final String key, final Object value) {
        Slot slot;
        if ((slot = (Slot)this.values.get(key)) == null) {
            slot = Slot.create(key, -1);
            this.values.put(key, slot);
        }
        slot.value = value;
    }
    
    /**
     * Throws NullPointerException for a name that was never stored.
     */
    public final Object getValue(final String key) {
        return ((Slot)this.values.get(key)).value;
    }
    
    
    public final Object resolve(final Object o) {
        if (o instanceof Node) {
            return ((Node)o).evaluate(this);
        }
        if (o == null) {
            return null;
        }
        return o;
    }
    
    
    public final void setNodes(final Node[] nodes) {
        this.nodes = nodes;
    }
    
    /**
     * Errors from the script end the run silently.
     */
    public final void run() {
        try {
            // On a second run with an onRestart handler, only that handler runs and the nodes are
            // not evaluated again; without one, everything runs again.
            if (this.started) {
                if (this.findHandler("onRestart", null) != null) {
                    this.findHandler("onRestart", null).invoke(this, null, ScriptRunner.EMPTY_NODES);
                    return;
                }
            }
            this.started = true;
            // Checking running between nodes lets stopAll end the run after the current node.
            for (int n = 0; n < this.nodes.length && this.running; ++n) {
                this.nodes[n].evaluate(this);
            }
            if (this.findHandler("onStart", null) != null) {
                this.findHandler("onStart", null).invoke(this, null, ScriptRunner.EMPTY_NODES);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Resets running so a runner stopped by stopAll can run again on a new thread.
     */
    public final void start() {
        this.running = true;
        new Thread(this).start();
    }
    
    
    /**
     * Binds target to "this" and each argument to funcPr0, funcPr1 and so on, then compiles and
     * evaluates script. Slots from an earlier call with more arguments keep their old values.
     */
    public final Object callWithArgs(final Scriptable target, final String script, final Object[] args) {
        this.storeValue("this", target);
        for (int i = 0; i < args.length; ++i) {
            this.storeValue(new StringBuffer().append("funcPr").append(i).toString(), args[i]);
        }
        return this.evaluate(script);
    }
    
    
    public final Object call(final Scriptable target, final String script) {
        this.storeValue("this", target);
        return this.evaluate(script);
    }

    /**
     * Compiles on every call; the result is the value of the last node, or null when the script
     * compiles to no nodes.
     */
    public final Object evaluate(final String script) {
        try {
            final Node[] compiled = new ScriptCompiler(script, this).compile();
            Object result = null;
            for (int i = 0; i < compiled.length; ++i) {
                result = compiled[i].evaluate(this);
            }
            return result;
        }
        catch (Exception ex) {
            throw ex;
        }
    }
    
    public final ScriptFunction getHandler(final String name) {
        return this.findHandler(name, null);
    }
    
    /**
     * With no request, a missing handler just gives null. With a request, the request is also
     * queued as a waiter so fireHandler can hand it the function later.
     */
    public final ScriptFunction findHandler(final String name, final CallNode request) {
        final ScriptFunction function;
        if ((function = (ScriptFunction)this.callbacks.get(name)) != null) {
            return function;
        }
        if (request == null) {
            return null;
        }
        synchronized (this.waiters) {
            Vector vector;
            if ((vector = (Vector)this.waiters.get(name)) == null) {
                vector = new Vector();
                this.waiters.put(name, vector);
            }
            vector.addElement(request);
        }
        // Read again once queued: a fireHandler that ran since the first read served the waiters
        // before this request joined them.
        return (ScriptFunction)this.callbacks.get(name);
    }
    
    /// @brief registers a function and hands it to everyone waiting for it
    public final void fireHandler(final String name, final ScriptFunction function) {
        // Stored before the waiters are served, so a request queued after this point finds the
        // function when findHandler reads callbacks again. Waiters stay in the queue;
        // removeHandler takes a request out.
        this.callbacks.put(name, function);
        synchronized (this.waiters) {
            final Vector vector;
            if ((vector = (Vector)this.waiters.get(name)) != null) {
                for (int size = vector.size(), i = 0; i < size; ++i) {
                    ((CallNode)vector.elementAt(i)).deliver(function);
                }
            }
        }
    }
    
    
    public final void removeHandler(final CallNode request) {
        synchronized (this.waiters) {
            final Vector vector;
            if ((vector = (Vector)this.waiters.get(request.name)) != null) {
                vector.removeElement(request);
            }
        }
    }
    
    
    /// @brief stops execution and cancels all running tasks
    public final void stopAll() {
        // Cancels every registered task and clears running, which ends run() at the next node.
        this.running = false;
        for (int i = 0; i < this.tasks.size(); ++i) {
            ((Task)this.tasks.elementAt(i)).cancel();
        }
        this.tasks.removeAllElements();
    }
    
    public final void addTask(final Task task) {
        this.tasks.addElement(task);
    }
    
    /**
     * Only tasks that report isQueued() pass the turn on: the oldest pending task starts, or busy
     * is cleared if none waits.
     */
    public final void removeTask(final Task task) {
        this.tasks.removeElement(task);
        if (task.isQueued()) {
            final Task next;
            synchronized (this.pendingTasks) {
                if (this.pendingTasks.isEmpty()) {
                    this.busy = false;
                    return;
                }
                next = (Task)this.pendingTasks.elementAt(0);
                this.pendingTasks.removeElementAt(0);
            }
            next.start();
        }
    }
    
    public final void paintDrawables(final Graphics graphics) {
        // Read once: the script thread may clear the list while this paints.
        final Vector drawables = this.drawables;
        if (drawables != null) {
            for (int size = drawables.size(), i = 0; i < size; ++i) {
                ((Decoration)drawables.elementAt(i)).paint(graphics);
            }
        }
    }
    
    public final void addDrawable(final Decoration overlay) {
        // The list is created on first use; clearDrawables drops it, so paintDrawables has nothing
        // to draw until the next add.
        if (this.drawables == null) {
            this.drawables = new Vector();
        }
        this.drawables.addElement(overlay);
    }
    
    public final void clearDrawables() {
        this.drawables = null;
    }
    
    
    public final Hashtable getServerTable() {
        // Throws if "toServer" is unset or holds something other than a ServerFunctions.
        return ((ServerFunctions)this.getValue("toServer")).getTable();
    }
}
