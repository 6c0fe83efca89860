package uk.co.ixvotro;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** A TreeItem corresponding to any item in the plant catalogue.
 * This is the simple type
 */
final class PlantCatalogueBeanSimpleTreeItem extends TreeItem<PlantCatalogueBean>
	{
	private final static Logger LOGGER = LogManager.getLogger();

	/**
	 * Cleared on the first getChildren call, so child items are built from the bean only once.
	 */
	boolean	isFirstCall = true;

	PlantCatalogueBeanSimpleTreeItem(final PlantCatalogueBean value)
		{
		super(value);
		}

	PlantCatalogueBeanSimpleTreeItem() {super();}

	/**
	 * Builds the child items lazily, on the tree's first request. The children are simple items,
	 * not check boxes.
	 */
	@Override public ObservableList<TreeItem<PlantCatalogueBean>> getChildren()
		{
		LOGGER.traceEntry("getChildren() for: {}", getValue());
		if (isFirstCall)
			{
			// Cleared before the null check, so a null-valued item stays childless even after a
			// value is set.
			isFirstCall = false;
			final PlantCatalogueBean value = getValue();
			if (value == null) return super.getChildren();

			final ObservableList<TreeItem<PlantCatalogueBean>>	children = FXCollections.observableArrayList();
			for (final PlantCatalogueBean child : value.getChildren())
				children.add(new PlantCatalogueBeanSimpleTreeItem(child));
			// Replaces any children added before the first call.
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
