/*
 * Interprets the form script language. parse stores the program's function bodies by name, execute
 * runs a statement string, and each call goes either to one of those bodies or to a registered
 * AbstractHandler. All reading works on the shared source and pos fields, so runStatements saves
 * and restores them around every nested body; this lets a function call run in the middle of
 * another statement. Variables live in one table shared by all functions. Handler arguments are
 * evaluated left to right before dispatch.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The form script engine. A script is statements split by ';': a call name(arg, ...), an
 * assignment name = value, or a value. A value is an int, a string in '' or "", true, false, a
 * variable (unset gives null) or a call. The program given to parse defines functions without
 * arguments: name() { statements }. A call runs the program's function of that name, else goes to
 * the newest added handler that has the name; its result is the call's value. A failing script
 * stops there and is reported on the console, never thrown to the caller.
 */
public final class ArgList {
    /**
     * Maps a function name to its body text without the outer braces; a later definition of the
     * same name replaces the earlier one.
     */
    private Hashtable functions = new Hashtable();
    /**
     * Global variables. Assigning null removes the entry, so reading the name afterwards gives
     * null.
     */
    private Hashtable variables = new Hashtable();
    private Vector handlers = new Vector();
    /**
     * The text being read and pos, the read position in it, belong to whichever statement list is
     * running now.
     */
    private String source;
    private int pos;

    public final void parse(String program) {
        source = program == null ? "" : program;
        pos = 0;
        try {
            while (skipSpace() < source.length()) {
                String name = readName();
                // Anything between the name and '{' is skipped. A missing '{' makes pos -1, so the
                // next charAt throws and parsing ends.
                pos = source.indexOf('{', pos);
                int start = pos + 1;
                int depth = 0;
                char quote = 0;
                // Scans to the matching '}'. Braces inside quotes are ignored, so in { a('}') }
                // depth counts only the outer pair.
                do {
                    char c = source.charAt(pos++);
                    if (quote != 0) {
                        if (c == quote) {
                            quote = 0;
                        }
                    } else if (c == '\'' || c == '"') {
                        quote = c;
                    } else if (c == '{') {
                        depth++;
                    } else if (c == '}') {
                        depth--;
                    }
                } while (depth > 0);
                // pos now sits just past the closing brace, so pos - 1 leaves that brace out of
                // the body.
                functions.put(name, source.substring(start, pos - 1));
            }
        } catch (Exception e) {
            // Any failure ends parsing, but the functions stored so far are kept.
            e.printStackTrace();
        }
    }

    public final void add(AbstractHandler handler) {
        handlers.addElement(handler);
    }

    public final void put(String name, Labelled value) {
        variables.put(name, value);
    }

    public final void execute(String code) {
        try {
            runStatements(code);
        } catch (Throwable e) {
            // Throwable is caught, so even errors raised inside handlers are only printed and
            // never reach the caller.
            e.printStackTrace();
        }
    }

    public final void run(String code) {
        execute(code);
    }

    /**
     * Takes the next call argument.
     */
    public static Labelled next(Vector args) {
        // Arguments are taken from the front. Asking for more than were given throws from
        // Vector.elementAt, and execute reports it.
        Labelled value = (Labelled) args.elementAt(0);
        args.removeElementAt(0);
        return value;
    }

    private Labelled runStatements(String code) {
        // source and pos are saved so a body can run inside another statement; the finally block
        // restores them even when a call throws.
        String outerSource = source;
        int outerPos = pos;
        source = code;
        pos = 0;
        Labelled result = null;
        try {
            while (skipSpace() < source.length()) {
                if (source.charAt(pos) == ';') {
                    pos++;
                    continue;
                }
                int start = pos;
                // A statement that starts with a quote has no name, so it can only be a value.
                String name = source.charAt(pos) == '\'' || source.charAt(pos) == '"' ? null : readName();
                // name = value stores into variables. Anything else rewinds to start and is read
                // again as a value: a call, a constant or a variable.
                if (name != null && skipSpace() < source.length() && source.charAt(pos) == '=') {
                    pos++;
                    result = value();
                    if (result == null) {
                        variables.remove(name);
                    } else {
                        variables.put(name, result);
                    }
                } else {
                    pos = start;
                    // Each statement's value replaces result, so a function returns the value of
                    // its last statement.
                    result = value();
                }
            }
        } finally {
            source = outerSource;
            pos = outerPos;
        }
        return result;
    }

    private Labelled value() {
        skipSpace();
        char c = source.charAt(pos);
        if (c == '\'' || c == '"') {
            // An unclosed quote makes end -1, and substring then throws.
            int end = source.indexOf(c, pos + 1);
            String text = source.substring(pos + 1, end);
            pos = end + 1;
            return new StringSetting(text);
        }
        String name = readName();
        // A token that starts with a digit or '-' becomes an IntValue built from its text.
        if (c == '-' || c >= '0' && c <= '9') {
            return new IntValue(name);
        }
        if (skipSpace() < source.length() && source.charAt(pos) == '(') {
            pos++;
            // Arguments are evaluated before the call. Commas between them are optional.
            Vector args = new Vector();
            while (skipSpace() < source.length() && source.charAt(pos) != ')') {
                args.addElement(value());
                if (skipSpace() < source.length() && source.charAt(pos) == ',') {
                    pos++;
                }
            }
            // Steps over ')'.
            pos++;
            return call(name, args);
        }
        if (name.equals("true") || name.equals("false")) {
            return new BooleanSetting(name);
        }
        // A name that was never set yields null.
        return (Labelled) variables.get(name);
    }

    private Labelled call(String name, Vector args) {
        // A program function wins over any handler with the same name; its arguments are evaluated
        // but not used.
        String body = (String) functions.get(name);
        if (body != null) {
            return runStatements(body);
        }
        // Searches newest first, so a handler added later overrides an earlier one's name.
        for (int i = handlers.size() - 1; i >= 0; i--) {
            AbstractHandler handler = (AbstractHandler) handlers.elementAt(i);
            String[] names = handler.getCommandNames();
            for (int j = 0; j < names.length; j++) {
                if (names[j].equals(name)) {
                    return handler.dispatch(this, args, j);
                }
            }
        }
        throw new RuntimeException("no script function " + name);
    }

    private String readName() {
        int start = pos;
        // A name ends at whitespace or at grammar punctuation; '-', digits and '.' stay in the
        // token.
        while (pos < source.length() && "\t\n\r ;,(){}='\"".indexOf(source.charAt(pos)) < 0) {
            pos++;
        }
        if (pos == start) {
            throw new RuntimeException("script syntax at " + pos + ": " + source);
        }
        return source.substring(start, pos);
    }

    private int skipSpace() {
        // Every character up to and including space counts as whitespace, so control characters
        // are skipped as well.
        while (pos < source.length() && source.charAt(pos) <= ' ') {
            pos++;
        }
        return pos;
    }
}
