package uk.co.ixvotro;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.ProductBrandBean;
import uk.co.ixvotro.spi.GNDBException;

/**
 * A combo box that permits selection of {@link ProductBrandBean} records.
 */
final public class ProductBrandCombo extends DiaryEntryCombo<ProductBrandBean> {
    /**
     * Combo box whose items are all product brands; typed text can create and save a new brand.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Default constructor. Initialises the list of product brands.
     */
    public ProductBrandCombo() {
        try {
            getItems().setAll(ProductBrandBean.fetchAll());
        } catch (GNDBException noDB) {
            PanicHandler.panic(noDB);
        }
        // Nothing is selected in this form, so there is no current value.
        currentValue = null;
    }

    /**
     * Parametrised constructor. Initialises the list of product brands and selects the given one.
     */
    public ProductBrandCombo(ProductBrandBean currentValue) {
        // Brands must be loaded before the value is set, so the given brand is present among the
        // items.
        this();
        this.setValue(currentValue);
        this.currentValue = currentValue;
    }

    /**
     * Get the name of the {@link ProductBrandBean}
     *
     * @param product The {@link ProductBrandBean} to query
     * @return The name of the product brand
     */
    @Override
    String getName(ProductBrandBean product) {
        LOGGER.traceEntry("getName({})", product);
        // A null brand shows as an empty string in the editor text.
        if (product == null) return "";
        if (product instanceof ProductBrandBean) {
            return product.getName();
        } else {
            throw new UnsupportedOperationException("ProductBrandCombo: getName: unknown object in converter: " + product);
        }
    }

    /**
     * Add a new {@link ProductBrandBean} to the list
     *
     * @param productName The name of the new {@link ProductBrandBean} to add
     * @return The new {@link ProductBrandBean}
     */
    @Override
    ProductBrandBean newItem(String productName) {
        EntryMessage entering = LOGGER.traceEntry("newItem({})", productName);
        // Empty or null text creates nothing and yields null.
        if ((productName == null) || productName.isEmpty()) {
            return null;
        }
        ProductBrandBean product = new ProductBrandBean();
        product.setName(productName);
        try {
            // The new brand is saved at once, so it exists in the database before it is returned
            // for selection.
            product.save();
        } catch (GNDBException noDB) {
            PanicHandler.panic(noDB);
        }
        return LOGGER.traceExit(entering, product);
    }
}
