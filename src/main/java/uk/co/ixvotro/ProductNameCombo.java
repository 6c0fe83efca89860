package uk.co.ixvotro;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.ProductBean;
import uk.co.ixvotro.fxbean.ProductCategoryBean;
import uk.co.ixvotro.spi.GNDBException;

/*
 * This class is only responsible for producing a list of product names from the field in product.
 */
public final class ProductNameCombo extends DiaryEntryCombo<String> {
	private static final Logger LOGGER = LogManager.getLogger();
	private final SimpleObjectProperty<ProductCategoryBean> productCategory = new SimpleObjectProperty<>(this,
			"ParentProductCategory", null);

	public ProductNameCombo() {
		super();
		currentValue = null;
		// Only a change of category rebuilds the list. A null category empties both the list and
		// the value.
		productCategory.addListener((observable, oldValue, newValue) -> {
			final ProductCategoryBean oldValueBean = oldValue;
			final ProductCategoryBean newValueBean = newValue;
			/*
			 * This check is to ignore it if an update comes in that just sets
			 * the name. This combo is only affected by the productCategory, so
			 * there's nothing its interested in in the bean as a whole.
			 */
			if (newValueBean == null) {
				getItems().clear();
				setValue(null);
			} else if (!(oldValueBean != null && oldValueBean.getKey().equals(productCategoryProperty().getValue().getKey()))) {
				if (newValueBean.isPlantLike()) {
					// Plant-like categories offer no names here.
					getItems().clear();
				} else {
					ObservableList<ProductBean> products = null;
					try {
						products = ProductBean.fetchAll(newValueBean);
					} catch (final GNDBException caught) {
						PanicHandler.panic(caught);
					}
					// distinct() keeps first-seen order, so names Compost, Compost, Grit give
					// Compost, Grit.
					final List<String> nameList = products.stream().map(ProductBean::getName).distinct()
							.collect(Collectors.toList());
					getItems().setAll(nameList);
					setValue(null);
				}
			}
		});
	}

	public ProductNameCombo(final ProductCategoryBean newProductCategory) {
		this();
		productCategoryProperty().set(newProductCategory);
	}

	public ProductNameCombo(final ProductCategoryBean newProductCategory, final ProductBean currentProduct) {
		this(newProductCategory);
		// currentProduct must be non-null. The value is set after the category, so the listener's
		// setValue(null) cannot wipe it.
		this.setValue(currentProduct.getName());
		currentValue = currentProduct.getName();
	}

	SimpleObjectProperty<ProductCategoryBean> productCategoryProperty() {
		return productCategory;
	}

	@Override
	String getName(final String input) {
		LOGGER.traceEntry("getName({})", input);
		String retVal = null;
		if (input == null) {
			// A null item is shown as an empty string.
			retVal = "";
		} else {
			retVal = input;
		}
		return retVal;
	}

	@Override
	String newItem(final String newValue) {
		EntryMessage entryMsg = LOGGER.traceEntry("newItem({})", newValue);
		final String retVal;
		// Null or empty input becomes "", never null.
		if (newValue == null || newValue.isEmpty()) {
			return "";
		} else {
			retVal = newValue;
		}
		return LOGGER.traceExit(entryMsg, retVal);
	}
}
