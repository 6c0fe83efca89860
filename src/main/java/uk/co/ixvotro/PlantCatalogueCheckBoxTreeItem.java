package uk.co.ixvotro;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeItem;

/** A TreeItem corresponding to any item in the plant catalogue.
 * This is a CheckBoxTreeItem
 */
final class PlantCatalogueCheckBoxTreeItem extends CheckBoxTreeItem<PlantCatalogueItem>
	{
	/**
	 * Cleared on the first getChildren call, so child items are built from the catalogue item only
	 * once.
	 */
	boolean	isFirstCall = true;

	PlantCatalogueCheckBoxTreeItem(final PlantCatalogueItem value)
		{
		super(value);
		}

	PlantCatalogueCheckBoxTreeItem() {super();}

	/**
	 * Child items are created lazily, when the tree first asks for them.
	 */
	@Override public ObservableList<TreeItem<PlantCatalogueItem>> getChildren()
		{
		if (isFirstCall)
			{
			// Cleared before the null check, so a null-valued item stays childless even if a value
			// is set later.
			isFirstCall = false;
			final PlantCatalogueItem value = getValue();
			if (value == null) return super.getChildren();

			final ObservableList<TreeItem<PlantCatalogueItem>>	children = FXCollections.observableArrayList();
			for (final PlantCatalogueItem child : value.getChildren())
				children.add(new PlantCatalogueCheckBoxTreeItem(child));
			super.getChildren().setAll(children);
			}
		return super.getChildren();
		}

	@Override public boolean isLeaf()
		{
		// The no-argument constructor leaves the value null; such an item is a leaf only without children.
		final PlantCatalogueItem value = getValue();
		if (value == null) return super.isLeaf();
		return value.isLeaf();
		}


	}
