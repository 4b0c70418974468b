package unnamed;

/**
 * Receives the widget an event came from along with an item id string.
 */
public interface WidgetEventListener
{
	void onEvent(Widget widget, String itemId);
}
