/*
 * Wraps either a product category or a product as one row of a tree table, with nodeType set by
 * whichever constructor ran. The display properties are the wrapped bean's own properties, so
 * edits to that bean show up in the tree without copying. getItem, getComments, canDelete and
 * delete each switch on nodeType and forward to the wrapped bean. A category node builds its child
 * product nodes on the first getChildren call and caches them, while a product node always has an
 * empty child list.
 */
package uk.co.ixvotro;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.INotebookBean;
import uk.co.ixvotro.fxbean.ProductBean;
import uk.co.ixvotro.fxbean.ProductCategoryBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.NotebookEntryType;

final class ProductTreeBean {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Exactly one of these two fields is non-null, matching nodeType.
	 */
	private ProductCategoryBean productCategoryBean = null;
	private ProductBean productBean = null;
	private final NotebookEntryType nodeType;
	/**
	 * Null for a category until getChildren first runs; a product gets a fixed empty list in its
	 * constructor.
	 */
	private ObservableList<ProductTreeBean> categoryChildren = null;

	/**
	 * Replaced in both constructors by the wrapped bean's name property; the brand default of null
	 * stays for categories and for products without a brand.
	 */
	private StringProperty nameProperty = new SimpleStringProperty(this, "productName", "");
	private StringProperty nameDetail_1Property = null;
	private StringProperty descriptionProperty = null;
	private StringProperty parentProductBrandProperty = new SimpleStringProperty(this, "productBrand", null);

	ProductTreeBean(final ProductCategoryBean newBean) {
		this.productCategoryBean = newBean;

		// If there's no product then use the properties directly.
		nameProperty = productCategoryBean.nameProperty();
		descriptionProperty = productCategoryBean.descriptionProperty();
		// Categories have no name detail, so a blank standalone property keeps that tree column
		// non-null.
		nameDetail_1Property = new SimpleStringProperty(this, "nameDetail_1", "");
		nodeType = NotebookEntryType.PRODUCTCATEGORY;
	}

	ProductTreeBean(final ProductBean newBean) {
		this.productBean = newBean;
		nameProperty = productBean.nameProperty();
		descriptionProperty = productBean.descriptionProperty();
		nameDetail_1Property = productBean.nameDetail_1Property();
		if (productBean.hasProductBrand()) {
			// The brand's name property is captured once here; a product with no brand at
			// construction keeps the null default.
			parentProductBrandProperty = productBean.productBrandProperty().get().nameProperty();
		}
		nodeType = NotebookEntryType.PRODUCT;
		categoryChildren = FXCollections.emptyObservableList();
	}

	ObservableList<ProductTreeBean> getChildren() {
		switch (nodeType) {
		case PRODUCTCATEGORY:
			// The cached list is returned on later calls, so products fetched later are not
			// reflected in an already-expanded category.
			if (categoryChildren == null) {
				// Starts empty so that, if getProduct throws and the panic handler returns, the
				// category simply shows no children.
				ObservableList<ProductBean> productBeans = FXCollections.emptyObservableList();
				try {
					productBeans = productCategoryBean.getProduct();
				} catch (final GNDBException caught) {
					PanicHandler.panic(caught);
				}
				categoryChildren = FXCollections.observableArrayList();
				productBeans.forEach(bean -> categoryChildren.add(new ProductTreeBean(bean)));
			}
			break;
		case PRODUCT:
			break;
		default:
			LOGGER.debug("Unexpected node type: {}", nodeType);
		}
		// For a product node this is the empty list from its constructor; for a category it is the
		// cached or newly built list.
		return categoryChildren;
	}

	NotebookEntryType getNodeType() {
		return nodeType;
	}

	ProductCategoryBean getProductCategoryBean() {
		return productCategoryBean;
	}

	ProductBean getProductBean() {
		return productBean;
	}

	INotebookBean getItem() {
		INotebookBean retBean = null;
		switch (nodeType) {
		case PRODUCTCATEGORY:
			retBean = productCategoryBean;
			break;
		case PRODUCT:
			// If it's just product then we need to return that, not
			// this value bean.
			retBean = productBean;
			break;
		default:
			LOGGER.debug("getItem(): Unknown node type: {}", nodeType);
			break;
		}
		return retBean;
	}

	ObservableList<CommentBean> getComments() {
		LOGGER.traceEntry("getComments()");
		ObservableList<CommentBean> retval = null;
		switch (nodeType) {
		case PRODUCTCATEGORY:
			retval = productCategoryBean.getComments();
			break;
		case PRODUCT:
			retval = productBean.getComments();
			break;
		default:
			LOGGER.debug("Unexpected node type: {}", nodeType);
			retval = FXCollections.emptyObservableList();
		}
		return retval;
	}

	boolean canDelete() {
		try {
			switch (nodeType) {
			case PRODUCTCATEGORY:
				return productCategoryBean.canDelete();
			case PRODUCT:
				return productBean.canDelete();
			default:
				LOGGER.debug("Unexpected node type: {}", nodeType);
			}
			/*
			 * canDelete can throw a GNDBException.
			 */
		} catch (final GNDBException caught) {
			PanicHandler.panic(caught);
		}
		// Reached for an unknown node type or after a caught database failure, so such nodes
		// report that they cannot be deleted.
		return false;
	}

	void delete() {
		try {
			switch (nodeType) {
			case PRODUCTCATEGORY:
				productCategoryBean.delete();
				break;
			case PRODUCT:
				productBean.delete();
				break;
			default:
				LOGGER.debug("Unexpected node type: {}", nodeType);
			}
		} catch (final GNDBException caught) {
			PanicHandler.panic(caught);
		}
	}

	public final StringProperty nameProperty() {
		return nameProperty;
	}

	public final StringProperty descriptionProperty() {
		return descriptionProperty;
	}

	public final StringProperty nameDetail_1Property() {
		return nameDetail_1Property;
	}

	public final StringProperty productBrandProperty() {
		return parentProductBrandProperty;
	}
}
