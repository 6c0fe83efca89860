package uk.co.ixvotro;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

/** A TreeItem corresponding to any item in the plant catalogue.
 * This is the simple type
 */
final class PlantCatalogueTreeItem extends TreeItem<PlantCatalogueItem>
	{
	boolean	isFirstCall = true;

	PlantCatalogueTreeItem(final PlantCatalogueItem value)
		{
		super(value);
		}

	PlantCatalogueTreeItem() {super();}

	@Override public ObservableList<TreeItem<PlantCatalogueItem>> getChildren()
		{
		// Prints the item's value to standard output on every call.
		System.out.println("TreeItem.getChildren for: " + getValue());
		if (isFirstCall)
			{
			// Cleared before the null check, so an item whose value is null never builds children.
			isFirstCall = false;
			final PlantCatalogueItem value = getValue();
			// Returned without changing the parent list, so later calls return the parent's own
			// children.
			if (value == null) return super.getChildren();

			final ObservableList<TreeItem<PlantCatalogueItem>>	children = FXCollections.observableArrayList();
			for (final PlantCatalogueItem child : value.getChildren())
				children.add(new PlantCatalogueTreeItem(child));
			System.out.println("TreeItem.getChildren return: " + children);
			// Replaces any children added before the first call.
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
