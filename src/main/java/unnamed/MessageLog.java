/*
 * Keeps a bounded, shared history of chat and notice entries. add builds an immutable entry,
 * appends it under the list's own lock and drops the oldest once the count passes MAX_LINES, so
 * the list works as a sliding window. toString formats one entry for display, choosing the system
 * layout or the channel layout.
 */
package unnamed;

import java.util.Vector;

/**
 * The chat and message log: chat lines (4608) and system notices (259). lines holds the entries,
 * oldest first, at most MAX_LINES; the HUD log and the chat screen read it.
 */
final class MessageLog {

    static final int MAX_LINES = 50;

    static final Vector lines = new Vector();

    final byte channel;
    final long senderId;
    final String sender;
    final String text;
    final boolean flag;
    final int extra;

    private MessageLog(byte channel, long senderId, String sender, String text, boolean flag, int extra) {
        this.channel = channel;
        this.senderId = senderId;
        this.sender = sender;
        this.text = text;
        this.flag = flag;
        this.extra = extra;
    }

    static void add(byte channel, long senderId, String sender, String text, boolean flag, int extra) {
        // Appending and trimming happen under one lock on lines, so a reader that locks the same
        // Vector never sees more than MAX_LINES entries.
        synchronized (lines) {
            lines.addElement(new MessageLog(channel, senderId, sender, text, flag, extra));
            // One removal is enough: each add grows the list by exactly one, so the size here is
            // at most MAX_LINES + 1.
            if (lines.size() > MAX_LINES) {
                lines.removeElementAt(0);
            }
        }
    }

    /**
     * The line as shown: "[channel]sender:text", the channel named by uiStrings 8..14; a system
     * line (no sender id) "[sender]text".
     */
    public String toString() {
        // A negative senderId marks a system line; otherwise the channel picks the UI string, so
        // channel 2 reads string 10.
        return senderId < 0 ? "[" + sender + "]" + text : "[" + GameResources.getUiString(8 + channel) + "]" + sender + ":" + text;
    }
}
