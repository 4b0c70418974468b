/*
 * Script handler bound to one form. Its only command, disap, calls that form's goBack and returns
 * null.
 */
package unnamed;

import java.util.Vector;

/**
 * The script functions of one form: disap() closes it.
 */
public final class Callback extends AbstractHandler {
    private static String[] commandNames = {"disap"};
    private Form form;

    public Callback(Form form) {
        this.form = form;
    }

    public final String[] getCommandNames() {
        return commandNames;
    }

    public final Labelled dispatch(ArgList script, Vector args, int index) {
        form.goBack();
        return null;
    }
}
