package uk.co.ixvotro;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeItem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** A TreeItem corresponding to any item in the plant catalogue.
 * This is a CheckBoxTreeItem
 */
final class PlantCatalogueBeanCheckBoxTreeItem extends CheckBoxTreeItem<PlantCatalogueBean>
	{
	/**
	 * Logs entry and exit of getChildren, with the item's value, at trace level.
	 */
	private final static Logger LOGGER = LogManager.getLogger();

	/**
	 * Cleared on the first getChildren call, so child items are built from the bean only once.
	 */
	boolean	isFirstCall = true;

	PlantCatalogueBeanCheckBoxTreeItem(final PlantCatalogueBean value)
		{
		super(value);
		}

	PlantCatalogueBeanCheckBoxTreeItem() {super();}

	/**
	 * Child tree items are created lazily, when the tree first asks for them. Later calls return
	 * whatever the parent list holds by then.
	 */
	@Override public ObservableList<TreeItem<PlantCatalogueBean>> getChildren()
		{
		LOGGER.traceEntry("getChildren() for: {}", getValue());
		if (isFirstCall)
			{
			// Cleared before the null check, so an item whose value is null never builds children,
			// even if a value is set later.
			isFirstCall = false;
			final PlantCatalogueBean value = getValue();
			if (value == null) return super.getChildren();

			final ObservableList<TreeItem<PlantCatalogueBean>>	children = FXCollections.observableArrayList();
			for (final PlantCatalogueBean child : value.getChildren())
				children.add(new PlantCatalogueBeanCheckBoxTreeItem(child));
			// Replaces any children that were added before the first call.
			super.getChildren().setAll(children);
			}
		LOGGER.traceExit();
		return super.getChildren();
		}

	@Override public boolean isLeaf()
		{
		// The no-argument constructor leaves the value null; such an item is a leaf only without children.
		final PlantCatalogueBean value = getValue();
		if (value == null) return super.isLeaf();
		return value.isLeaf();
		}


	}
