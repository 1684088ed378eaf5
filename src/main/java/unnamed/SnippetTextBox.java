/*
 * Text box that turns each label and insert pair into an item command. Choosing one inserts that
 * snippet at the caret, split at its first {#c} marker so the text before the marker and the text
 * after it land around the caret. Commands that are not snippets go on to the base class.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class SnippetTextBox extends TextBoxBase {

//FIELDS

    private String[] insertBefore;
    private String[] insertAfter;
    private Command[] commands;

//CONSTRUCTORS

    public SnippetTextBox(Theme style, String text, int maxLength, String[] labels, String[] inserts, int width, int widgetStyle) {
        super(style, text, maxLength, 0, width, widgetStyle);

        int snippetCount;

        textBox.setString(text);
        // Pairs beyond the shorter of the two arrays are dropped: three labels with two inserts
        // give two commands.
        commands = new Command[snippetCount = Math.min(inserts.length, labels.length)];
        insertBefore = new String[snippetCount];
        insertAfter = new String[snippetCount];

        for (int i = 0; i < snippetCount; ++i) {
            commands[i] = new Command(labels[i], Command.ITEM, 2);
            textBox.addCommand(commands[i]);

            int cpos;

            // For "[b]{#c}[/b]" the halves are "[b]" and "[/b]"; without a marker everything goes
            // before and the after part is empty.
            if ((cpos = inserts[i].indexOf("{#c}")) >= 0) {
                insertBefore[i] = inserts[i].substring(0, cpos);
                insertAfter[i] = inserts[i].substring(cpos + "{#c}".length());
            } else {
                insertBefore[i] = inserts[i];
                insertAfter[i] = "";
            }
        }
    }

//METHODS

    public final void commandAction(Command command, Displayable d) {
        for (int i = 0; i < commands.length; ++i) {
            if (commands[i] == command) {
                // Both halves must fit under the maximum size together, or the command is consumed
                // with no change. With caret 5, "[b]" goes in at 5 and "[/b]" at 8.
                if (textBox.size() + insertAfter[i].length() + insertBefore[i].length() <= textBox.getMaxSize()) {
                    int caret = textBox.getCaretPosition();
                    boolean appending = caret == textBox.size();

                    textBox.insert(insertBefore[i], caret);

                    if (insertAfter[i].length() > 0) {
                        caret += insertBefore[i].length();
                        // When the caret was at the end of the text, the second insert is placed
                        // one position further along, kept within the text as MIDP's insert
                        // does (the host throws past the end).
                        textBox.insert(insertAfter[i], Math.min(caret + (appending ? 1 : 0), textBox.size()));
                    }
                }

                return;
            }
        }

        super.commandAction(command, d);
    }
}
