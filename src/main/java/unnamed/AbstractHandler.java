/*
 * Script function providers: ArgList.call searches added handlers newest first and hands dispatch
 * the index of the matched name.
 */
package unnamed;

import java.util.Vector;

/**
 * A provider of script functions. A script call of getCommandNames()[index] comes to dispatch
 * with its evaluated arguments in args, taken in order with ArgList.next.
 */
public abstract class AbstractHandler {

    public abstract String[] getCommandNames();

    public abstract Labelled dispatch(ArgList script, Vector args, int index);
}
