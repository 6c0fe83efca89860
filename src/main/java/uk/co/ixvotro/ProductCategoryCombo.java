/*
 * Offers every product category, fetched from the database at construction, as the choices of a
 * DiaryEntryCombo. getName renders a category as its name, and newItem turns typed text into a new
 * category that is saved straight away. The second constructor also preselects a given category
 * and records it in currentValue.
 */
package uk.co.ixvotro;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.ProductCategoryBean;
import uk.co.ixvotro.spi.GNDBException;

public final class ProductCategoryCombo extends DiaryEntryCombo<ProductCategoryBean> {
    
    private static final Logger LOGGER = LogManager.getLogger();
    
    public ProductCategoryCombo() {
        super();
        try {
            getItems().setAll(ProductCategoryBean.fetchAll());
        } catch (GNDBException dbe) {
            PanicHandler.panic(dbe);
        }
        // Starting with no current value marks the no-argument combo as having no prior selection.
        currentValue = null;
    }
    
    public ProductCategoryCombo(ProductCategoryBean currentProductCategory) {
        this();
        setValue(currentProductCategory);
        currentValue = currentProductCategory;
    }

    @Override
    String getName(ProductCategoryBean t) {
        LOGGER.traceEntry("getName({})", t);
        // A null item renders as an empty string instead of throwing.
        if (t == null) {
            return "";
        } else if (t instanceof ProductCategoryBean) {
            return t.getName();
        } else {
            throw new UnsupportedOperationException(
                    "ProductCategoryCombo: getName: unknown object in converter: " + t);
        }
    }

    @Override
    ProductCategoryBean newItem(String fieldString) {

        final EntryMessage enterMsg = LOGGER.traceEntry("newItem({})", fieldString);
        
        // Null or empty text yields no item, so no blank category is ever saved.
        if (fieldString == null || fieldString.isEmpty()) {
            return null;
        }

        // The new category is saved before it is returned.
        final ProductCategoryBean newProduct = new ProductCategoryBean();
        newProduct.setName(fieldString);
        try {
            newProduct.save();
        } catch (GNDBException dbe) {
            PanicHandler.panic(dbe);
        }
        
        return LOGGER.traceExit(enterMsg, newProduct);
    }
    
}
