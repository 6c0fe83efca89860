package uk.co.ixvotro;

import java.time.LocalDate;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.fxbean.AfflictionEventBean;
import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.GroundworkBean;
import uk.co.ixvotro.fxbean.HusbandryBean;
import uk.co.ixvotro.fxbean.INotebookBean;
import uk.co.ixvotro.fxbean.JournalBean;
import uk.co.ixvotro.fxbean.PurchaseBean;
import uk.co.ixvotro.fxbean.PurchaseItemBean;
import uk.co.ixvotro.fxbean.SaleBean;
import uk.co.ixvotro.fxbean.SaleItemBean;
import uk.co.ixvotro.fxbean.WeatherBean;
import uk.co.ixvotro.fxbean.WildlifeBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.IJournal;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPurchase;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.ISale;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.IWeather;
import uk.co.ixvotro.spi.IWildlife;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * Internal abstract class which is extended for use in the Diary tables.
 *
 * <p>
 * This class behaves as a superclass for bean wrappers around various NotebookBean implementations.
 * <p>
 * All implementations should provide basic wrappers around the bean contract implementations and
 * all the property methods.
 */
abstract sealed class DiaryBean implements Comparable<DiaryBean>
        permits DiaryBeanAfflictionEvent, DiaryBeanGroundwork, DiaryBeanHusbandry, DiaryBeanJournal, DiaryBeanPurchase,
                DiaryBeanPurchaseItem, DiaryBeanSale, DiaryBeanSaleItem, DiaryBeanWeather, DiaryBeanWildlife {

    /**
     * Shared by the static factories and the ancestor and descendant conversions. Each subclass
     * keeps its own logger.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Creates a DiaryBean based on the supplied IAfflictionEvent.
     *
     * <p>
     * This creates an internal DiaryBeanAfflictionEvent which can be added into any DiaryBean collection.
     *
     * @param event IAfflictionEvent in the required DiaryBean
     *
     * @return DiaryBean wrapping the supplied IAfflictionEvent
     */
    static DiaryBean from(IAfflictionEvent event) {
        // Builds a new AfflictionEventBean around the entry each time. Two calls for the same
        // entry give two separate wrappers, each with its own bean.
        return new DiaryBeanAfflictionEvent(new AfflictionEventBean(event));
    }

    /**
     * Creates a DiaryBean based on the supplied AfflictionEventBean.
     * <p>
     * This creates an internal DiaryBeanAfflictionEvent which can be added into any DiaryBean collection.
     *
     * @param bean bean in the required DiaryBean
     *
     * @return DiaryBean wrapping the supplied AfflictionEventBean
     */
    static DiaryBean from(AfflictionEventBean bean) {
        // Wraps the supplied bean as it is. The DiaryBean reads its properties directly, so edits
        // made through either object are seen by the other.
        LOGGER.traceEntry("from(): AfflictionEventBean:{}", bean);
        return new DiaryBeanAfflictionEvent(bean);
    }

    /**
     * Creates a DiaryBean based on the supplied IGroundwork.
     * <p>
     * This creates an internal DiaryBeanGroundwork which can be added into any DiaryBean collection.
     *
     * @param groundwork groundwork in the required DiaryBean
     *
     * @return DiaryBean wrapping the supplied IGroundwork
     */
    static DiaryBean from(IGroundwork groundwork) {
        // A new GroundworkBean is created for the raw entry. Use the bean overload to share an
        // existing bean instead.
        return new DiaryBeanGroundwork(new GroundworkBean(groundwork));
    }

    /**
     * Creates a DiaryBean based on the supplied GroundworkBean.
     * <p>
     * This creates an internal DiaryBeanGroundwork which can be added into any DiaryBean collection.
     *
     * @param bean bean in the required DiaryBean
     *
     * @return DiaryBean wrapping the supplied GroundworkBean
     */
    static DiaryBean from(GroundworkBean bean) {
        // No copy is taken, so the wrapper and the caller share the same GroundworkBean.
        return new DiaryBeanGroundwork(bean);
    }

    /**
     * Creates a DiaryBean based on the supplied IHusbandry.
     * <p>
     * This creates an internal DiaryBeanHusbandry which can be added into any DiaryBean collection.
     *
     * @param husbandry husbandry in the required DiaryBean
     *
     * @return DiaryBean wrapping the supplied IHusbandry
     */
    static DiaryBean from(IHusbandry husbandry) {
        // A new HusbandryBean is created for the raw entry. Use the bean overload to share an
        // existing bean instead.
        return new DiaryBeanHusbandry(new HusbandryBean(husbandry));
    }

    /**
     * Creates a DiaryBean based on the supplied HusbandryBean.
     * <p>
     * This creates an internal DiaryBeanHusbandry which can be added into any DiaryBean collection.
     *
     * @param bean bean in the required DiaryBean
     *
     * @return DiaryBean wrapping the supplied HusbandryBean
     */
    static DiaryBean from(HusbandryBean bean) {
        // No copy is taken, so the wrapper and the caller share the same HusbandryBean.
        return new DiaryBeanHusbandry(bean);
    }

    /**
     * Creates a DiaryBean based on the supplied IPurchase.
     * <p>
     * This creates an internal DiaryBeanPurchase which can be added into any DiaryBean collection.
     *
     * @param purchase purchase in the required DiaryBean
     *
     * @return DiaryBean wrapping the supplied IPurchase
     */
    static DiaryBean from(IPurchase purchase) {
        // A new PurchaseBean is created for the raw entry. Use the bean overload to share an
        // existing bean instead.
        return new DiaryBeanPurchase(new PurchaseBean(purchase));
    }

    /**
     * Creates a DiaryBean based on the supplied PurchaseBean.
     * <p>
     * This creates an internal DiaryBeanPurchase which can be added into any DiaryBean collection.
     *
     * @param bean bean in the required DiaryBean
     *
     * @return DiaryBean wrapping the supplied PurchaseBean
     */
    static DiaryBean from(PurchaseBean bean) {
        // No copy is taken, so the wrapper and the caller share the same PurchaseBean.
        return new DiaryBeanPurchase(bean);
    }

    /**
     * Creates a DiaryBean based on the supplied IPurchaseItem.
     * <p>
     * This creates an internal DiaryBeanPurchaseItem which can be added into any DiaryBean collection.
     *
     * @param item item in the required DiaryBean
     *
     * @return DiaryBean wrapping the supplied IPurchaseItem
     */
    static DiaryBean from(IPurchaseItem item) {
        // A new PurchaseItemBean is created for the raw entry. Use the bean overload to share an
        // existing bean instead.
        return new DiaryBeanPurchaseItem(new PurchaseItemBean(item));
    }

    /**
     * Creates a DiaryBean based on the supplied PurchaseItemBean.
     * <p>
     * This creates an internal DiaryBeanPurchaseItem which can be added into any DiaryBean collection.
     *
     * @param bean bean in the required DiaryBean
     *
     * @return DiaryBean wrapping the supplied PurchaseItemBean
     */
    static DiaryBean from(PurchaseItemBean bean) {
        // No copy is taken, so the wrapper and the caller share the same PurchaseItemBean.
        return new DiaryBeanPurchaseItem(bean);
    }

    /**
     * Creates a DiaryBean based on the supplied ISale.
     * <p>
     * This creates an internal DiaryBeanSale which can be added into any DiaryBean collection.
     *
     * @param sale sale in the required DiaryBean
     *
     * @return DiaryBean wrapping the supplied ISale
     */
    static DiaryBean from(ISale sale) {
        // A new SaleBean is created for the raw entry. Use the bean overload to share an existing
        // bean instead.
        return new DiaryBeanSale(new SaleBean(sale));
    }

    /**
     * Creates a DiaryBean based on the supplied SaleBean.
     * <p>
     * This creates an internal DiaryBeanSale which can be added into any DiaryBean collection.
     *
     * @param bean bean in the required DiaryBean
     *
     * @return DiaryBean wrapping the supplied SaleBean
     */
    static DiaryBean from(SaleBean bean) {
        // No copy is taken, so the wrapper and the caller share the same SaleBean.
        return new DiaryBeanSale(bean);
    }

    /**
     * Creates a DiaryBean based on the supplied ISaleItem.
     * <p>
     * This creates an internal DiaryBeanSaleItem which can be added into any DiaryBean collection.
     *
     * @param item item in the required DiaryBean
     *
     * @return DiaryBean wrapping the supplied ISaleItem
     */
    static DiaryBean from(ISaleItem item) {
        // A new SaleItemBean is created for the raw entry. Use the bean overload to share an
        // existing bean instead.
        return new DiaryBeanSaleItem(new SaleItemBean(item));
    }

    /**
     * Creates a DiaryBean based on the supplied SaleItemBean.
     * <p>
     * This creates an internal DiaryBeanSaleItem which can be added into any DiaryBean collection.
     *
     * @param bean bean in the required DiaryBean
     *
     * @return DiaryBean wrapping the supplied SaleItemBean
     */
    static DiaryBean from(SaleItemBean bean) {
        // No copy is taken, so the wrapper and the caller share the same SaleItemBean.
        return new DiaryBeanSaleItem(bean);
    }

    /**
     * Creates a DiaryBean based on the supplied IWeather.
     * <p>
     * This creates an internal DiaryBeanWeather which can be added into any DiaryBean collection.
     *
     * @param weather weather in the required DiaryBean
     *
     * @return DiaryBean wrapping the supplied IWeather
     */
    static DiaryBean from(IWeather weather) {
        // A new WeatherBean is created for the raw entry. Use the bean overload to share an
        // existing bean instead.
        return new DiaryBeanWeather(new WeatherBean(weather));
    }

    /**
     * Creates a DiaryBean based on the supplied WeatherBean.
     * <p>
     * This creates an internal DiaryBeanWeather which can be added into any DiaryBean collection.
     *
     * @param bean bean in the required DiaryBean
     *
     * @return DiaryBean wrapping the supplied WeatherBean
     */
    static DiaryBean from(WeatherBean bean) {
        // No copy is taken, so the wrapper and the caller share the same WeatherBean.
        return new DiaryBeanWeather(bean);
    }

    /**
     * Creates a DiaryBean based on the supplied IWildlife.
     * <p>
     * This creates an internal DiaryBeanWildlife which can be added into any DiaryBean collection.
     *
     * @param wildlife wildlife in the required DiaryBean
     *
     * @return DiaryBean wrapping the supplied IWildlife
     */
    static DiaryBean from(IWildlife wildlife) {
        // A new WildlifeBean is created for the raw entry. Use the bean overload to share an
        // existing bean instead.
        return new DiaryBeanWildlife(new WildlifeBean(wildlife));
    }

    /**
     * Creates a DiaryBean based on the supplied WildlifeBean.
     * <p>
     * This creates an internal DiaryBeanWildlife which can be added into any DiaryBean collection.
     *
     * @param bean bean in the required DiaryBean
     *
     * @return DiaryBean wrapping the supplied WildlifeBean
     */
    static DiaryBean from(WildlifeBean bean) {
        // No copy is taken, so the wrapper and the caller share the same WildlifeBean.
        return new DiaryBeanWildlife(bean);
    }

    /**
     * Creates a DiaryBean based on the supplied IJournal.
     * <p>
     * This creates an internal DiaryBeanJournal which can be added into any DiaryBean collection.
     *
     * @param journal journal in the required DiaryBean
     *
     * @return DiaryBean wrapping the supplied IJournal
     */
    static DiaryBean from(IJournal journal) {
        // A new JournalBean is created for the raw entry. Use the bean overload to share an
        // existing bean instead.
        return new DiaryBeanJournal(new JournalBean(journal));
    }

    /**
     * Creates a DiaryBean based on the supplied JournalBean.
     * <p>
     * This creates an internal DiaryBeanJournal which can be added into any DiaryBean collection.
     *
     * @param bean bean in the required DiaryBean
     *
     * @return DiaryBean wrapping the supplied JournalBean
     */
    static DiaryBean from(JournalBean bean) {
        // No copy is taken, so the wrapper and the caller share the same JournalBean.
        return new DiaryBeanJournal(bean);
    }

    /**
     * Wraps any of the notebook bean types in the matching DiaryBean type.
     *
     * @param bean the underlying INotebookBean (e.g. HusbandryBean)
     *
     * @return DiaryBean wrapping the supplied bean
     *
     * @throws RuntimeException if the bean's type is not recognised
     */
    static DiaryBean from(INotebookBean bean) {
        // The wrapper class is chosen by the bean's reported type, not by its Java class. If
        // getType() does not match the concrete class, the cast below throws ClassCastException. A
        // null bean throws NullPointerException at the switch.
        DiaryBean result = null;
        // Every permitted subclass has a case here. A new NotebookEntryType without a case falls
        // through to the default and throws.
        switch(bean.getType()) {
            case GROUNDWORK:
                result = from((GroundworkBean)bean);
                break;
            case AFFLICTIONEVENT:
                result = from ((AfflictionEventBean)bean);
                break;
            case HUSBANDRY:
                result = from( (HusbandryBean)bean);
                break;
            case PURCHASE:
                result = from( (PurchaseBean)bean);
                break;
            case SALE:
                result = from( (SaleBean)bean);
                break;
            case WILDLIFE:
                result = from( (WildlifeBean)bean);
                break;
            case WEATHER:
                result = from( (WeatherBean)bean);
                break;
            case PURCHASEITEM:
                result = from( (PurchaseItemBean)bean);
                break;
            case SALEITEM:
                result = from( (SaleItemBean)bean);
                break;
            case JOURNAL:
                result = from( (JournalBean)bean);
                break;
            default:
                // Unchecked, so a caller wrapping a bean of an unhandled type fails at run time,
                // not at compile time.
                throw new RuntimeException("unknown DIaryBEan type: " + bean.getType());
        }
        // Never null here, because every path either assigns a wrapper or throws.
        return result;
    }

    /**
     * Returns the internal INotebookBean implementation.
     *
     * @return the wrapped INotebookBean
     */
    abstract INotebookBean getItem();

    /**
     * Returns the internal INotebookEntry implementation.
     *
     * @return the INotebookEntry behind the wrapped bean, or null if there is none
     *
     * @see #getItem()
     */
    abstract INotebookEntry getBaseItem();

    /**
     * Returns the database key of the item behind the wrapper DiaryBean instance.
     *
     * @return the key of the wrapped item
     *
     * @see #getItem()
     */
    abstract Integer getKey();

    /**
     * Returns the item type of the item behind the wrapper DiaryBean instance.
     *
     * @return the type of the wrapped item
     *
     * @see #getItem()
     */
    abstract NotebookEntryType getItemType();

    /**
     * Returns whether the wrapped item can be deleted.
     *
     * @return true if the wrapped item can be deleted
     *
     * @throws GNDBException from any DB underpinnings
     */
    abstract boolean canDelete() throws GNDBException;

    /**
     * Delegates to the wrapped bean. The answer reflects the bean's current state, not a value
     * cached in this wrapper.
     */
    boolean hasAncestor() throws GNDBException {
        return getItem().hasAncestor();
    }

    /**
     * The cast from the copied tree to StoryLineTree<DiaryBean> is unchecked. It holds only
     * because the mapper below returns DiaryBean values.
     */
    @SuppressWarnings("unchecked")
    StoryLineTree<DiaryBean> getAncestors() throws GNDBException {
        LOGGER.traceEntry("getAncestors()");
        // A null result from the bean is treated the same as having no ancestors.
        StoryLineTree<? extends INotebookBean> items = getItem().getAncestors();
        LOGGER.debug("getAncestors(): items: {}", items);
        if ( items == null ) {
            // An empty tree is returned rather than null, so callers can walk the result without a
            // null check.
            return StoryLineTree.emptyTree();
        }
        // Each node of the ancestor tree is re-wrapped as a DiaryBean. The new tree has the same
        // shape and holds new wrapper objects.
        StoryLineTree<DiaryBean> beanTree = items.copyTree(notebookBean -> {
            LOGGER.debug("copying: {}", notebookBean);
            DiaryBean differentBack = null;
            // Only the five types that can appear in a story line are mapped here. Any other type
            // leaves differentBack null, and that null becomes the node's value in the copied
            // tree.
            switch(notebookBean.getType()) {
                case GROUNDWORK:
                    differentBack = from((GroundworkBean)notebookBean);
                    break;
                case AFFLICTIONEVENT:
                    differentBack = from((AfflictionEventBean)notebookBean);
                    break;
                case HUSBANDRY:
                    differentBack = from((HusbandryBean)notebookBean);
                    break;
                case PURCHASEITEM:
                    differentBack = from((PurchaseItemBean)notebookBean);
                    break;
                case SALEITEM:
                    differentBack = from((SaleItemBean)notebookBean);
                    break;
            }
            // May be null for an unmapped type, as noted above.
            return differentBack;
        });
        return LOGGER.traceExit("beanTree: {}", beanTree);
    }

    /**
     * Delegates to the wrapped bean, in the same way as hasAncestor().
     */
    boolean hasDescendant() throws GNDBException {
        return getItem().hasDescendant();
    }

    /**
     * The unchecked cast has the same reason as in getAncestors(). The mapper is a duplicate, so
     * keep the two switches in step.
     */
    @SuppressWarnings("unchecked")
    StoryLineTree<DiaryBean> getDescendants() throws GNDBException {
        LOGGER.traceEntry("getDescendants()");
        // A null result from the bean is treated the same as having no descendants.
        StoryLineTree<? extends INotebookBean> items = getItem().getDescendants();
        LOGGER.debug("getDescendants(): items: {}", items);
        if ( items == null ) {
            return StoryLineTree.emptyTree();
        }
        StoryLineTree<DiaryBean> beanTree = items.copyTree(notebookBean -> {
            LOGGER.debug("copying: {}", notebookBean);
            DiaryBean differentBack = null;
            // Only these five types are converted. Any other type yields a null node value.
            switch(notebookBean.getType()) {
                case GROUNDWORK:
                    differentBack = from((GroundworkBean)notebookBean);
                    break;
                case AFFLICTIONEVENT:
                    differentBack = from((AfflictionEventBean)notebookBean);
                    break;
                case HUSBANDRY:
                    differentBack = from((HusbandryBean)notebookBean);
                    break;
                case PURCHASEITEM:
                    differentBack = from((PurchaseItemBean)notebookBean);
                    break;
                case SALEITEM:
                    differentBack = from((SaleItemBean)notebookBean);
                    break;
            }
            return differentBack;
        });
        return LOGGER.traceExit("beanTree: {}", beanTree);
    }

    /*
        Dateable Section
     */

    /**
     * Return the date of the associated item.
     *
     * <p>
     * Returns the GUI (Diary) date value.
     *
     * @return value of the associated item.
     */
    abstract LocalDate getDate();

    /**
     * Sets the date for the associated item.
     *
     * <p>
     * Sets the GUI (Diary) date value.
     *
     * @param date date to be stored for the associated item.
     */
    abstract void setDate(LocalDate date);

    /**
     * Returns the property holding the date in the associated item.
     *
     * <p>
     * Returns the GUI (Diary) date value, which is wrapped in a JavaFX property.
     *
     * @return property holding the date for the associated item.
     */
    abstract ObjectProperty<LocalDate> dateProperty();

    /*
        MainTitlable section
     */

    /**
     * Return the read only StringBinding wrapping the main title of the associated item.
     *
     * <p>
     * Provides the object with the required String in the correctly observable form.
     *
     * @return main title of the associated item wrapped as a read only StringBinding.
     */
    abstract StringBinding getMainTitleText();

    /**
     * Returns the property holding the main title in the associated item.
     *
     * <p>
     * Returns the GUI (Diary) main title of the item, which is wrapped in a JavaFX property.
     *
     * @return property holding the main title in the associated item.
     *
     * @see #getMainTitleText()
     */
    abstract ObjectProperty mainTitleProperty();

    /*
        SubTitlable section
     */

    /**
     * Return the read only StringBinding wrapping the sub title of the associated item.
     *
     * <p>
     * Provides the object with the required String in the correctly observable form.
     *
     * @return sub title of the associated item wrapped as a read only StringBinding.
     */
    abstract StringBinding getSubTitleText();

    /**
     * Returns the property holding the sub title in the associated item.
     *
     * <p>
     * Returns the GUI (Diary) sub title of the item, which is wrapped in a JavaFX property.
     *
     * @return property holding the sub title in the associated item.
     *
     * @see #getSubTitleText()
     */
    @SuppressWarnings("rawtypes")
    abstract Property subTitleProperty();

    /*
        Varietyable section
     */

    /**
     * Return the read only StringBinding wrapping the variety of the associated item.
     *
     * <p>
     * Provides the object with the required String in the correctly observable form.
     *
     * @return variety of the associated item wrapped as a read only StringBinding.
     */
    abstract StringBinding getVarietyText();

    /**
     * Returns the property holding the variety of the associated item.
     *
     * <p>
     * Returns the GUI (Diary) variety of the item, which is wrapped in a JavaFX property.
     *
     * @return property holding the variety in the associated item.
     *
     * @see #getVarietyText()
     */
    @SuppressWarnings("rawtypes")
    abstract Property varietyProperty();

    /*
        Detailable section
     */

    /**
     * Return the read only StringBinding wrapping the detail of the associated item.
     *
     * <p>
     * Provides the object with the required String in the correctly observable form.
     *
     * @return detail of the associated item wrapped as a read only StringBinding.
     */
    abstract StringBinding getDetailText();

    /**
     * Returns the property holding the detail for the associated item.
     *
     * <p>
     * Returns the GUI (Diary) detail of the item, which is wrapped in a JavaFX property.
     *
     * @return property holding the detail for the associated item.
     *
     * @see #getDetailText()
     */
    @SuppressWarnings("rawtypes")
    abstract Property detailProperty();

    /*
        CommentCapable section
     */

    /**
     * Returns the actual comments list for the wrapped Notebook entry.
     *
     * @return ObservableList of comments for the wrapped Notebook entry
     *
     * @see #commentProperty()
     */
    abstract ObservableList<CommentBean> getComments();

    /**
     * Return the JavaFX property bean wrapping any comments for the wrapped Notebook entry.
     *
     * @return property holding the comments for the associated Notebook item.
     *
     * @see #getComments()
     */
    abstract SimpleObjectProperty<ObservableList<CommentBean>> commentProperty();

    /**
     * Subclasses define the Diary sort order. Two entries on the same date are ordered by their
     * item types and then by key.
     */
    @Override
    public abstract int compareTo(DiaryBean o);

}
