/*
 * Lists the distinct secondary detail names of products in one category whose product name matches
 * productName, case-insensitively. A listener on productName refetches ProductBean.fetchAll for
 * the current category and rebuilds the items whenever the name changes. Callers set the category
 * before the name, because changing only the category does not reload the list. Typed text is
 * accepted as a value without anything being saved.
 */
package uk.co.ixvotro;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.ProductBean;
import uk.co.ixvotro.fxbean.ProductCategoryBean;
import uk.co.ixvotro.spi.GNDBException;

public final class ProductDetailCombo extends DiaryEntryCombo<String> {
    
    private static final Logger LOGGER = LogManager.getLogger();
    
    private final SimpleObjectProperty<ProductCategoryBean> productCategory = 
            new SimpleObjectProperty<>(this, "ParentProductCategory", null);
    private final SimpleStringProperty productName = 
            new SimpleStringProperty(this, "ParentName", null);
    
    public ProductDetailCombo() {
        
        super();
        
        currentValue = null;
        
        productName.addListener((ObservableValue<? extends String> ov, String t, String t1) -> {
            // A null name clears items and value. The fetch below still runs but matches nothing,
            // because equalsIgnoreCase(null) is false.
            if (t1 == null) {
                getItems().clear();
                setValue(null);
            }
            if (t != null && t.equals(productNameProperty().getValue())) {
                return;
            }
            
            List<ProductBean> listRaw = null;
            try {
                listRaw = ProductBean.fetchAll(productCategory.get());
            } catch (GNDBException dbe) {
                PanicHandler.panic(dbe);
            }
            
            // Keeps products with the new name, takes their non-blank detail names, and removes
            // exact duplicates before sorting case-insensitively. For example, with t1 "ROSE",
            // products Rose/Albertine, rose/Albertine and Rose/"" give just ["Albertine"].
            List<String> list = listRaw.stream()
                .filter(bean -> bean.getName().equalsIgnoreCase(t1))
                .map(bean -> bean.getNameDetail_1())
                .filter(n -> n != null && !n.isBlank())
                .distinct()
                .sorted(String::compareToIgnoreCase)
                .collect(Collectors.toList());
            getItems().setAll(list);
        });
    }
    
    public ProductDetailCombo(ProductCategoryBean currentProductCategory) {
        this();
        productCategoryProperty().set(currentProductCategory);
    }
    
    public ProductDetailCombo(ProductCategoryBean currentProductCategory, ProductBean loadBean) {
        this(currentProductCategory);
        // Setting the name fires the listener, which loads the items before the detail value is
        // selected.
        productName.set(loadBean.getName());
        setValue(loadBean.getNameDetail_1());
        currentValue = loadBean.getNameDetail_1();
    }
    
    SimpleObjectProperty<ProductCategoryBean> productCategoryProperty() {
        return productCategory;
    }
    
    SimpleStringProperty productNameProperty() {
        return productName;
    }
    
    @Override
    String getName(String t) {
        LOGGER.traceEntry("getName({})", t);
        if (t == null) {
            return "";
        } else {
            return t;
        }
    }
    
    @Override
    String newItem(String fieldString) {
        
        final EntryMessage enterMsg = LOGGER.traceEntry("newItem({})", fieldString);
        
        // Empty text gives no value; any other text becomes the value as typed, with nothing
        // stored.
        if (fieldString == null || fieldString.isEmpty()) {
            return null;
        }
        
        return LOGGER.traceExit(enterMsg, fieldString);
    }
    
}
