package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScriptWidget extends Widget {
    private String script;

    public final void setScript(String script) {
        this.script = script;
    }

    /**
     * The script is compiled once, when the widget is attached to a ScreenView; the script text is
     * then cleared. The parent form must be a ScreenView, or the cast fails.
     */
    public final void setParent(Widget parent) {
        super.setParent(parent);
        ScreenView screen = (ScreenView) this.getParentForm();
        ScriptRunner runner = new ScriptRunner(screen.getContentHeight());
        ScriptCompiler compiler = new ScriptCompiler(this.script, runner);
        runner.setValue("out", new OutputFunctions());
        runner.setValue("window", new WidgetScriptBridge(screen));
        runner.setValue("util", new UtilFunctions());
        runner.setValue("toServer", new ServerFunctions());
        runner.setNodes(compiler.compile());
        screen.setOverlay(runner);
        this.script = null;
    }

    public final void paint(Graphics graphics, int x, int y, byte state, ClipRect clip) {
    }

    public final int getKind() {
        return 17;
    }
}
