package uk.co.ixvotro;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.event.Event;
import javafx.scene.Node;

/**
 * The interface a tab host uses to hand an editor the callbacks for opening and closing panes, and
 * to ask it before the tab closes.
 */
public interface INotebookLoadable
{
	/**
	 * @param loadSplit consumer to use when loading a split
	 */
	void setLoadSplit(Consumer<Node> loadSplit);

	/**
	 * @param clearSplit consumer to use when clearing a split
	 */
	void setClearSplit(Consumer<Node> clearSplit);

	/**
	 * @param loadTab consumer to use when loading a tab
	 */
	void setLoadTab(BiConsumer<String, Node> loadTab);

	/**
	 * @param clearTab consumer to use when clearing a tab
	 */
	void setClearTab(Consumer<Node> clearTab);

	/**
	 * @param event the closing event
	 */
	default void clearUpOnClose(Event event)
	{
		// default is to do nothing
		return;
	}
}
