/*
 * Makes each diary table row both a drag source and a drop target for linking two notebook entries
 * into a plant history. Drag start puts the source row index on the dragboard as text. Drag-over
 * reads that index back, finds the source bean in the same table, and tests entry kinds, dates,
 * plants and existing history before it accepts a LINK transfer. Drop repeats the lookup and asks
 * the user to confirm. It then either hands a SaleEditor to the loadTab callback or picks a mother
 * and daughter and sets the daughter's ancestor. getPlantSpecies and getPlantVariety pull the
 * plant out of each entry kind for those comparisons.
 */
package uk.co.ixvotro;

import java.time.LocalDate;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableRow;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.fxbean.AfflictionEventBean;
import uk.co.ixvotro.fxbean.GroundworkBean;
import uk.co.ixvotro.fxbean.HusbandryBean;
import uk.co.ixvotro.fxbean.PlantSpeciesBean;
import uk.co.ixvotro.fxbean.PlantVarietyBean;
import uk.co.ixvotro.fxbean.ProductBean;
import uk.co.ixvotro.fxbean.PurchaseItemBean;
import uk.co.ixvotro.fxbean.SaleBean;
import uk.co.ixvotro.fxbean.SaleItemBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.NotebookEntryType;

public class DiaryTabDDTableRow extends TableRow<IndexedDiaryBean>
{
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Alias for this, assigned at the end of the constructor. The drag handlers run only on later
	 * drag events, so it is always set by the time they read it.
	 */
	final DiaryTabDDTableRow row;

	private Consumer<Node> loadSplit;

	private Consumer<Node> clearSplit;

	/**
	 * Called by onDragDroppedImpl with the sales tab title from the resource bundle and a new
	 * SaleEditor, so it must be set before any drop that involves a Sale.
	 */
	private BiConsumer<String, Node> loadTab;

	private Consumer<Node> clearTab;

	/**
	 * Supplies the confirmation text (alert.confirmlink) and the sales tab title used when
	 * dropping.
	 */
	private final ResourceBundle resources;

	DiaryTabDDTableRow(final ResourceBundle res)
	{
		super();

		this.resources = res;

		// Each handler consumes its event so it does not bubble up to the table or other parents.
		setOnDragDetected(event ->
		{
			onDragDetectedImpl();
			event.consume();
		});

		setOnDragOver(event ->
		{
			// Only LINK is accepted, matching the single mode offered by startDragAndDrop. When
			// the rules reject, no mode is accepted and JavaFX does not deliver the drop to this
			// row.
			final boolean ok = onDragOverImpl(event);
			if (ok)
			{
				event.acceptTransferModes(TransferMode.LINK);
			}
			event.consume();
		});

		setOnDragDropped(event ->
		{
			// The boolean from onDragDroppedImpl is reported back to the gesture source as the
			// drop result.
			event.setDropCompleted(onDragDroppedImpl(event));
			event.consume();
		});
		row = this;
	}

	public void setLoadSplit(final Consumer<Node> loadSplit)
	{
		this.loadSplit = loadSplit;
	}

	public void setClearSplit(final Consumer<Node> clearSplit)
	{
		this.clearSplit = clearSplit;
	}

	public void setLoadTab(final BiConsumer<String, Node> loadTab)
	{
		this.loadTab = loadTab;
	}

	public void setClearTab(final Consumer<Node> clearTab)
	{
		this.clearTab = clearTab;
	}

	/**
	 * Starts a LINK drag only from a filled row whose entry is not weather, wildlife or a whole
	 * purchase. The row's snapshot is used as the drag image.
	 */
	private void onDragDetectedImpl()
	{
		LOGGER.traceEntry("onDragDetectedImpl()");

		if (row.isEmpty())
		{
			return;
		}

		final IndexedDiaryBean indexedItem = row.getItem();
		if (indexedItem == null)
		{
			return;
		}

		final DiaryBean targetBean = indexedItem.getItem();
		if (targetBean == null)
		{
			return;
		}

		LOGGER.debug("row valid");

		/* Weather and Wildlife entries cannot be linked */
		if (targetBean.getItemType() == NotebookEntryType.WEATHER || targetBean.getItemType() == NotebookEntryType.WILDLIFE)
		{
			return;
		}

		/* whole Purchases cannot be linked */
		if (targetBean.getItemType() == NotebookEntryType.PURCHASE)
		{
			return;
		}

		LOGGER.debug("type valid");

		final Dragboard dragboard = startDragAndDrop(TransferMode.LINK);

		/* Apply the row snapshot as drag view */
		dragboard.setDragView(row.snapshot(null, null));

		/*
		 * Store our row index as dragboard content
		 */
		final ClipboardContent content = new ClipboardContent();

		// The table index goes on the dragboard as text, not the bean itself. The other handlers
		// strip the prefix and look the entry up again; for example, row 7 is stored as
		// "diaryTable:7".
		content.putString("diaryTable:" + row.getIndex());

		dragboard.setContent(content);

		LOGGER.debug("dragBoard content: {}", content.getString());
	}

	/**
	 * Decides whether the dragged entry may be linked to this row's entry. The checks run in order
	 * and the first failing rule rejects: entry kinds, Sale dates, Sale plant presence, matching
	 * species and variety, sale item ancestry and dates, then whether a mother–daughter order fits
	 * both histories.
	 */
	private boolean onDragOverImpl(final DragEvent event)
	{

		LOGGER.traceEntry("onDragOverImpl()");

		if (row.isEmpty())
		{
			return false;
		}

		final IndexedDiaryBean indexedItem = row.getItem();
		if (indexedItem == null)
		{
			return false;
		}

		final DiaryBean targetBean = indexedItem.getItem();
		if (targetBean == null)
		{
			return false;
		}

		LOGGER.debug("onDragOverImpl(): row valid");

		final NotebookEntryType targetType = targetBean.getItemType();

		/* Weather and Wildlife entries cannot be linked */
		if (targetType == NotebookEntryType.WEATHER || targetType == NotebookEntryType.WILDLIFE)
		{
			return false;
		}

		/* whole Purchases cannot be linked */
		if (targetType == NotebookEntryType.PURCHASE)
		{
			return false;
		}

		LOGGER.debug("onDragOverImpl(): type valid");

		final Dragboard dragboard = event.getDragboard();
		// Drags not started by a diary row, such as plain text from elsewhere, lack the prefix and
		// are rejected here before any parsing.
		if (!dragboard.hasString() || dragboard.getString() == null || dragboard.getString().isEmpty() || !dragboard.getString().startsWith("diaryTable:"))
		{

			return false;
		}
		// The prefix "diaryTable:" is 11 characters long, so "diaryTable:12" parses to 12, an
		// index into this row's own table items.
		final int rowIndex = Integer.parseInt(dragboard.getString().substring(11));

		final DiaryBean sourceBean =
				row.getTableView().getItems().get(rowIndex).getItem();

		final NotebookEntryType sourceType = sourceBean.getItemType();

		LOGGER.debug("onDragOverImpl(): srcType: {}, targetType: {}", sourceType, targetType);

		/* Weather and Wildlife entries cannot be linked */
		if (sourceType == NotebookEntryType.WEATHER || sourceType == NotebookEntryType.WILDLIFE)
		{
			// The source gets the same kind exclusions as the target, because a drag may come from
			// any row of the table.
			return false;
		}

		/* whole Purchases cannot be linked */
		if (sourceType == NotebookEntryType.PURCHASE)
		{
			return false;
		}

		/* Purchase Items cannot be linked with Sale Items or Sales */
		if (sourceType == NotebookEntryType.PURCHASEITEM
				&& (targetType == NotebookEntryType.SALEITEM
				|| (targetType == NotebookEntryType.SALE)))
		{
			// Checked in both directions, since the purchase item may be on either side of the
			// drag.
			return false;
		}

		/* Purchase Items cannot be linked with Sale Items or Sales */
		if (targetType == NotebookEntryType.PURCHASEITEM
				&& (sourceType == NotebookEntryType.SALEITEM
				|| (sourceType == NotebookEntryType.SALE)))
		{

			return false;
		}

		/* Purchase Items may not be linked to each other */
		if (sourceType == NotebookEntryType.PURCHASEITEM && targetType == NotebookEntryType.PURCHASEITEM)
		{
			return false;
		}

		/*
		 * Sales and Sale Items cannot be linked with each other
		 */
		if ((targetType == NotebookEntryType.SALEITEM || targetType == NotebookEntryType.SALE)
				&& (sourceType == NotebookEntryType.SALEITEM || sourceType == NotebookEntryType.SALE))
		{
			return false;
		}

		LOGGER.debug("onDragOverImpl(): type combination valid");

		// From here, dates decide which entry can be the earlier one. For example, a Sale three
		// days before a husbandry entry is rejected, while one three days after it passes.
		final LocalDate sourceDate = sourceBean.getDate();
		final LocalDate targetDate = targetBean.getDate();

		/*
		 * a Sale cannot precede the item linked to it
		 */
		if (sourceType == NotebookEntryType.SALE)
		{
			// Equal dates pass; only a Sale dated strictly before the other entry is rejected.
			if (targetDate.isAfter(sourceDate))
			{
				return false;
			}
		} else if (targetType == NotebookEntryType.SALE)
		{
			if (sourceDate.isAfter(targetDate))
			{
				return false;
			}
		}

		LOGGER.debug("onDragOverImpl(): after check SALE dates");

		// Initialised to false because the real assignments happen inside the try block.
		boolean srcHasAncestor = false;
		boolean srcHasDescendant = false;
		boolean targetHasAncestor = false;
		boolean targetHasDescendant = false;

		try
		{
			srcHasAncestor = sourceBean.hasAncestor();
			srcHasDescendant = sourceBean.hasDescendant();
			targetHasAncestor = targetBean.hasAncestor();
			targetHasDescendant = targetBean.hasDescendant();
		} catch (final GNDBException e)
		{
			PanicHandler.panic(e);
		}

		/*
		 * with plant history, mothers have null or same as child plant,
		 * and children have null or same as parent plant
		 */
		final PlantSpeciesBean sourcePS = getPlantSpecies(sourceBean);

		// getPlantSpecies returns null for entry kinds without a plant, and for purchase items
		// whose product has no species.
		final PlantSpeciesBean targetPS = getPlantSpecies(targetBean);

		/*
		 * Sale has no ancestors or descendants, so need to treat specially
		 */
		if (sourceType == NotebookEntryType.SALE)
		{
			// A Sale falls to the default branch of getPlantSpecies, so it has no species of its
			// own. The only plant test is that the other entry names a species, and the variety
			// and history rules below are skipped.
			return targetPS != null;
		} else if (targetType == NotebookEntryType.SALE)
		{
			return sourcePS != null;
		}

		LOGGER.debug("onDragOverImpl(): after check SALE history");

		/* can't have a null and a non-null entry */
		if (sourcePS == null ^ targetPS == null)
		{
			// Exclusive-or rejects when exactly one side has a species. Two entries without a
			// species both pass on to the next checks.
			return false;
		}

		final PlantVarietyBean sourcePV = getPlantVariety(sourceBean);

		final PlantVarietyBean targetPV = getPlantVariety(targetBean);

		LOGGER.debug("onDragOverImpl(): srcPS: {}, targetPS: {}", sourcePS, targetPS);
		LOGGER.debug("onDragOverImpl(): srcPV: {}, targetPV: {}", sourcePV, targetPV);

		/* if both non-null, both must be same */
		if (sourcePS != null && !sourcePS.sameAs(targetPS))
		{
			return false;
		}

		// Applies the same presence rule to varieties: an entry with only a species cannot link to
		// one that also names a variety.
		if (sourcePV == null && targetPV != null || sourcePV != null && targetPV == null)
		{
			return false;
		}

		if (sourcePV != null && !sourcePV.sameAs(targetPV))
		{
			return false;
		}

		LOGGER.debug("onDragOverImpl(): plants valid");

		/* a Sale Item which already has an ancestor cannot be linked again */
		if (sourceType == NotebookEntryType.SALEITEM && srcHasAncestor)
		{
			// A sale item is always placed as a daughter, so one that already has an ancestor has
			// no free slot.
			return false;
		} else if (targetType == NotebookEntryType.SALEITEM && targetHasAncestor)
		{
			return false;
		}

		LOGGER.debug("onDragOverImpl(): after check SALEITEM history");

		/* a Sale Item cannot precede its ancestor */
		if (sourceType == NotebookEntryType.SALEITEM)
		{
			// A sale item must be dated on or after the other entry, and equal dates pass. This
			// result ends the check, so the leaf rules below apply only when neither side is a
			// sale item.
			return !targetDate.isAfter(sourceDate);
		} else if (targetType == NotebookEntryType.SALEITEM)
		{
			return !sourceDate.isAfter(targetDate);
			/* history only possible on leaves */
			/* check for 'full' leaves */
		} else if (srcHasAncestor && srcHasDescendant && targetHasAncestor && targetHasDescendant)
		{
			/* conflict - history already there */
			return false;
		}

		// Reached only when at least one of the four history flags is false.
		LOGGER.debug("onDragOverImpl(): leaf detected");

		// An earlier source becomes the mother and the target the daughter. That daughter must
		// have neither ancestor nor descendant, and a purchase item may only be a mother.
		if (sourceDate.isBefore(targetDate))
		{
			/* history will only fit if target has no history */
			if (targetHasAncestor || targetHasDescendant)
			{
				return false;
			} else
			{
				/*
				 * a Purchase Item can only be the earlier entry
				 */
				if (targetType == NotebookEntryType.PURCHASEITEM)
				{
					return false;
				}
			}
		} else if (sourceDate.isAfter(targetDate))
		{
			/* history will only fit if source has no history */
			if (srcHasAncestor || srcHasDescendant)
			{
				return false;
			} else
			{
				/*
				 * a Purchase Item can only be the earlier entry
				 */
				if (sourceType == NotebookEntryType.PURCHASEITEM)
				{
					return false;
				}
			}
		} else
		{
			// On equal dates the order comes only from entry kinds in onDragDroppedImpl, so two
			// entries of the same kind cannot be ordered.
			if (sourceType == targetType)
			{
				/*
				 * two entries of the same type on the same date cannot be ordered
				 */
				return false;
			} else
			{
				/*
				 * a Purchase Item cannot be linked on the same date
				 * to an entry which already has history
				 */
				if (sourceType == NotebookEntryType.PURCHASEITEM && (targetHasAncestor || targetHasDescendant))
				{
					return false;
				}

				if (targetType == NotebookEntryType.PURCHASEITEM && (srcHasAncestor || srcHasDescendant))
				{

					return false;
				}
			}
		}

		LOGGER.debug("onDragOverImpl(): ordering possible");

		return true;
	}

	/**
	 * Re-reads source and target as drag-over did, then asks for confirmation. With a Sale
	 * involved it opens a SaleEditor; otherwise it chooses mother and daughter and calls
	 * adoptChild. Returns false only for an invalid row or dragboard, a Sale dated before its
	 * other entry, or a missing mother or daughter.
	 */
	private boolean onDragDroppedImpl(final DragEvent event)
	{
		LOGGER.traceEntry("onDragDroppedImpl()");

		if (row.isEmpty())
		{
			return false;
		}

		final IndexedDiaryBean indexedItem = row.getItem();
		if (indexedItem == null)
		{
			return false;
		}

		final DiaryBean targetBean = indexedItem.getItem();
		if (targetBean == null)
		{
			return false;
		}

		LOGGER.debug("onDragDroppedImpl(): row valid");

		final NotebookEntryType targetType = targetBean.getItemType();
		final Dragboard dragboard = event.getDragboard();
		if (!dragboard.hasString() || dragboard.getString() == null || dragboard.getString().isEmpty() || !dragboard.getString().startsWith("diaryTable:"))
		{

			return false;
		}

		final int rowIndex = Integer.parseInt(dragboard.getString().substring(11));

		final DiaryBean sourceBean =
				row.getTableView().getItems().get(rowIndex).getItem();

		final NotebookEntryType sourceType = sourceBean.getItemType();

		/*
		 * confirm the link with the user
		 */
		final Optional<ButtonType> result = new Alert(Alert.AlertType.CONFIRMATION, resources.getString("alert.confirmlink"), ButtonType.NO, ButtonType.YES).showAndWait();

		LOGGER.debug("after link dialog: result:{}, result.get:{}", result, result.get());

		// Any answer other than YES, including NO, skips all linking.
		if (result.isPresent() && result.get() == ButtonType.YES)
		{

			LOGGER.debug("after link confirmed: bean type: {}", targetBean.getItemType());

			/*
			 * mothers are older than daughters; Sales are handled separately
			 */
			final LocalDate sourceDate = sourceBean.getDate();
			final LocalDate targetDate = targetBean.getDate();

			// The Sale date rule from drag-over is repeated here because this handler is the one
			// that acts on it.
			if (targetType == NotebookEntryType.SALE || sourceType == NotebookEntryType.SALE)
			{

				final DiaryBean mother;
				final SaleBean saleBean;

				/*
				 * one is sale - determine which one and prepare data,
				 * rejecting the link if the sale precedes the other item
				 */
				if (targetType == NotebookEntryType.SALE)
				{
					mother = sourceBean;
					saleBean = (SaleBean) targetBean.getItem();

					if (targetDate.isBefore(sourceDate))
					{
						return false;
					}
				} else
				{
					mother = targetBean;
					saleBean = (SaleBean) sourceBean.getItem();

					if (sourceDate.isBefore(targetDate))
					{
						return false;
					}
				}

				// Deferred to a later run of the JavaFX thread, so the drop returns true before
				// the editor exists. The ancestor link is made only when the user adds a sale item
				// in that editor.
				Platform.runLater(() ->
				{
					final SaleEditor editor = new SaleEditor(saleBean, mother.getItem());

					loadTab.accept(resources.getString("tab.sales"), editor);

					/* watch for new sale item being added - add history if needed */
					editor
							.newLinkedItemBeanProperty()
							.addListener((ChangeListener<? super SaleItemBean>) (value, oldBean, newBean) ->
							{
								LOGGER.debug("onDragDroppedImpl(): Sale: newBean listener: newVal: {}", newBean);

								try
								{
									// Only husbandry, groundwork and affliction entries become a
									// sale item's ancestor. Any other mother kind, such as a
									// purchase item, adds no link.
									switch (mother.getItemType())
									{
										case HUSBANDRY:
											newBean.setAncestor((HusbandryBean) mother.getItem());
											break;
										case GROUNDWORK:
											newBean.setAncestor((GroundworkBean) mother.getItem());
											break;
										case AFFLICTIONEVENT:
											newBean.setAncestor((AfflictionEventBean) mother.getItem());
											break;
										default:
											break;
									}
								} catch (final GNDBException e)
								{
									PanicHandler.panic(e);
								}
							});
				});

				return true;
			}

			LOGGER.trace("onDragDroppedImpl(): not a SALE");

			final DiaryBean mother;
			final DiaryBean daughter;

			/* Purchase Items are always mothers; */
			/* Sale Items are always daughters */
			if (sourceType == NotebookEntryType.PURCHASEITEM)
			{
				// Precedence for choosing the mother: a purchase item first, then the side
				// opposite a sale item, then the earlier date. On equal dates, husbandry comes
				// before groundwork, and groundwork before anything else.
				mother = sourceBean;
				daughter = targetBean;
			} else if (targetType == NotebookEntryType.PURCHASEITEM)
			{
				mother = targetBean;
				daughter = sourceBean;
			} else if (targetType == NotebookEntryType.SALEITEM)
			{
				mother = sourceBean;
				daughter = targetBean;
			} else if (sourceType == NotebookEntryType.SALEITEM)
			{
				mother = targetBean;
				daughter = sourceBean;
			} else if (sourceDate.isAfter(targetDate))
			{
				mother = targetBean;
				daughter = sourceBean;
			} else if (targetDate.isAfter(sourceDate))
			{
				mother = sourceBean;
				daughter = targetBean;
			} else if (sourceType == NotebookEntryType.HUSBANDRY)
			{
				mother = sourceBean;
				daughter = targetBean;
			} else if (targetType == NotebookEntryType.HUSBANDRY)
			{
				mother = targetBean;
				daughter = sourceBean;
			} else if (sourceType == NotebookEntryType.GROUNDWORK)
			{
				mother = sourceBean;
				daughter = targetBean;
			} else
			{
				mother = targetBean;
				daughter = sourceBean;
			}

			if (mother == null || daughter == null)
			{
				return false;
			}

			LOGGER.trace("onDragDroppedImpl(): mother: {}, daughter: {}", mother, daughter);

			// Performs the link itself; every type combination reaching here has passed the
			// drag-over rules.
			adoptChild(mother, daughter);
		}

		return true;
	}

	/**
	 * Returns the entry's plant species, or null for Sale, Weather, Wildlife and any other
	 * unlisted kind. A purchase item returns null when its product has no species.
	 */
	private PlantSpeciesBean getPlantSpecies(final DiaryBean bean)
	{
		final NotebookEntryType itemType = bean.getItemType();

		PlantSpeciesBean plantSpecies = null;

		switch (itemType)
		{
			case HUSBANDRY:
				plantSpecies = ((HusbandryBean) bean.getItem()).getPlantSpecies();
				break;
			case GROUNDWORK:
				plantSpecies = ((GroundworkBean) bean.getItem()).getPlantSpecies();
				break;
			case AFFLICTIONEVENT:
				plantSpecies = ((AfflictionEventBean) bean.getItem()).getPlantSpecies();
				break;
			case SALEITEM:
				plantSpecies = ((SaleItemBean) bean.getItem()).getPlantSpecies();
				break;
			case PURCHASEITEM:
				final ProductBean productBean = ((PurchaseItemBean) bean.getItem()).getProduct();
				if (productBean.hasPlantSpecies())
				{
					plantSpecies = productBean.getPlantSpecies();
				}
				break;
			default:
				break;
		}

		return plantSpecies;
	}

	/**
	 * Parallels getPlantSpecies. A purchase item's product must have both a species and a variety,
	 * and null means no variety.
	 */
	private PlantVarietyBean getPlantVariety(final DiaryBean bean)
	{
		final NotebookEntryType itemType = bean.getItemType();

		PlantVarietyBean plantVariety = null;

		switch (itemType)
		{
			case HUSBANDRY:
				final HusbandryBean dhb = (HusbandryBean) bean.getItem();
				if (dhb.hasPlantVariety())
				{
					plantVariety = dhb.getPlantVariety();
				}
				break;
			case GROUNDWORK:
				final GroundworkBean dgb = (GroundworkBean) bean.getItem();
				if (dgb.hasPlantVariety())
				{
					plantVariety = dgb.getPlantVariety();
				}
				break;
			case AFFLICTIONEVENT:
				final AfflictionEventBean dab = (AfflictionEventBean) bean.getItem();
				if (dab.hasPlantVariety())
				{
					plantVariety = dab.getPlantVariety();
				}
				break;
			case SALEITEM:
				final SaleItemBean dsab = (SaleItemBean) bean.getItem();
				if (dsab.hasPlantVariety())
				{
					plantVariety = dsab.getPlantVariety();
				}
				break;
			case PURCHASEITEM:
				final ProductBean productBean = ((PurchaseItemBean) bean.getItem()).getProduct();
				if (productBean.hasPlantSpecies() && productBean.hasPlantVariety())
				{
					plantVariety = productBean.getPlantVariety();
				}
				break;
			default:
				break;
		}

		return plantVariety;
	}

	/**
	 * Sets mother as the daughter's ancestor, choosing the setAncestor overload by the mother's
	 * bean class. Unlisted daughter kinds do nothing, and an unlisted mother kind is only logged.
	 * A GNDBException goes to PanicHandler.panic.
	 */
	private void adoptChild(final DiaryBean mother, final DiaryBean daughter)
	{
		LOGGER.traceEntry("adoptChild(): mother: {}, daughter: {}", mother, daughter);

		final NotebookEntryType motherType = mother.getItemType();
		final NotebookEntryType daughterType = daughter.getItemType();

		switch (daughterType)
		{
			case HUSBANDRY:
			{
				final HusbandryBean dhb = (HusbandryBean) daughter.getItem();

				try
				{
					switch (motherType)
					{
						case HUSBANDRY:
							dhb.setAncestor((HusbandryBean) mother.getItem());
							break;
						case GROUNDWORK:
							dhb.setAncestor((GroundworkBean) mother.getItem());
							break;
						case PURCHASEITEM:
							dhb.setAncestor((PurchaseItemBean) mother.getItem());
							break;
						case AFFLICTIONEVENT:
							dhb.setAncestor((AfflictionEventBean) mother.getItem());
							break;
						default:
							LOGGER.debug("adoptChild(): illegal parent type: {}", mother.getItem());
							break;
					}
				} catch (final GNDBException e)
				{
					PanicHandler.panic(e);
				}

				break;
			}
			case GROUNDWORK:
			{
				final GroundworkBean dgb = (GroundworkBean) daughter.getItem();

				try
				{
					switch (motherType)
					{
						case HUSBANDRY:
							dgb.setAncestor((HusbandryBean) mother.getItem());
							break;
						case GROUNDWORK:
							dgb.setAncestor((GroundworkBean) mother.getItem());
							break;
						case PURCHASEITEM:
							dgb.setAncestor((PurchaseItemBean) mother.getItem());
							break;
						case AFFLICTIONEVENT:
							dgb.setAncestor((AfflictionEventBean) mother.getItem());
							break;
						default:
							LOGGER.debug("adoptChild(): illegal parent type: {}", mother.getItem());
							break;
					}
				} catch (final GNDBException e)
				{
					PanicHandler.panic(e);
				}

				break;
			}
			case AFFLICTIONEVENT:
			{
				final AfflictionEventBean dab = (AfflictionEventBean) daughter.getItem();

				try
				{
					switch (motherType)
					{
						case HUSBANDRY:
							dab.setAncestor((HusbandryBean) mother.getItem());
							break;
						case GROUNDWORK:
							dab.setAncestor((GroundworkBean) mother.getItem());
							break;
						case PURCHASEITEM:
							dab.setAncestor((PurchaseItemBean) mother.getItem());
							break;
						case AFFLICTIONEVENT:
							dab.setAncestor((AfflictionEventBean) mother.getItem());
							break;
						default:
							LOGGER.debug("adoptChild(): illegal parent type: {}", mother.getItem());
							break;
					}
				} catch (final GNDBException e)
				{
					PanicHandler.panic(e);
				}

				break;
			}
			// A sale item takes no purchase item as ancestor, consistent with the drag-over ban on
			// that pairing.
			case SALEITEM:
			{
				final SaleItemBean dsab = (SaleItemBean) daughter.getItem();

				try
				{
					switch (motherType)
					{
						case HUSBANDRY:
							dsab.setAncestor((HusbandryBean) mother.getItem());
							break;
						case GROUNDWORK:
							dsab.setAncestor((GroundworkBean) mother.getItem());
							break;
						case AFFLICTIONEVENT:
							dsab.setAncestor((AfflictionEventBean) mother.getItem());
							break;
						default:
							LOGGER.debug("adoptChild(): illegal parent type: {}", mother.getItem());
							break;
					}
				} catch (final GNDBException e)
				{
					PanicHandler.panic(e);
				}
				break;
			}
			default:
				break;
		}
	}
}
