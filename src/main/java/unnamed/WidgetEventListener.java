package unnamed;

/**
 * Receives the widget an event came from along with a command string.
 */
public interface WidgetEventListener
{
	void onEvent(Widget widget, String command);
}
