/*
 * Wraps one ILifecycleAnalysis record in read-only JavaFX properties that a view can bind to. The
 * constructor copies every value out of the wrapped item once, through setValues, and the
 * properties do not change after that. The only writable value is the indexed month. The static
 * fetch overloads all end in the five-argument version, which sets filters on the server's
 * lifecycle-analysis lister and wraps each result. The child type decides which of the husbandry,
 * groundwork or affliction-event properties is filled, and ancestor and descendant navigation is
 * passed on to that child bean.
 */
package uk.co.ixvotro.fxbean;

import java.time.LocalDate;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.ILifecycleAnalysis;
import uk.co.ixvotro.spi.ILifecycleAnalysisLister;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.StoryLineTree;

public final class LifecycleAnalysisBean {
	
	private final static Logger LOGGER = LogManager.getLogger();
	
	/**
	 * The wrapped record; setValues and the delegating methods (isTargetLocation, hasSameAncestor,
	 * getAncestors) read it directly rather than through the properties.
	 */
	private ILifecycleAnalysis baseItem = null;
	
    /**
     * Set from the record's child type; getChild, hasAncestor and hasDescendant switch on it to
     * pick the matching child bean.
     */
    private final ReadOnlyObjectWrapper<NotebookEntryType> childTypeProperty = 
    		new ReadOnlyObjectWrapper<>(this, "childType", null); 
	private final ReadOnlyObjectWrapper<NotebookEntryType> ancestorTypeProperty = 
			new ReadOnlyObjectWrapper<>(this, "ancestorType", null); 

	/**
	 * At most one of the three ancestor pairs is filled, the one matching ancestorType; the others
	 * keep null and false.
	 */
	private final ReadOnlyObjectWrapper<HusbandryBean> ancestorHusbandryProperty = 
			new ReadOnlyObjectWrapper<>(this,"ancestorHusbandry", null); 
	private final ReadOnlyBooleanWrapper hasAncestorHusbandryProperty = 
			new ReadOnlyBooleanWrapper(this, "hasAncestorHusbandry", false);

	private final ReadOnlyObjectWrapper<GroundworkBean> ancestorGroundworkProperty = 
			new ReadOnlyObjectWrapper<>(this,"ancestorGroundwork", null); 
	private final ReadOnlyBooleanWrapper hasAncestorGroundworkProperty = 
			new ReadOnlyBooleanWrapper(this, "hasAncestorGroundwork", false);

	private final ReadOnlyObjectWrapper<AfflictionEventBean> ancestorAfflictionEventProperty = 
			new ReadOnlyObjectWrapper<>(this,"ancestorAfflictionEvent", null); 
	private final ReadOnlyBooleanWrapper hasAncestorAfflictionEventProperty = 
			new ReadOnlyBooleanWrapper(this, "hasAncestorAfflictionEvent", false);

	
	/**
	 * Exposed as plantSpecies; always filled by setValues. Variety and location may be absent, and
	 * their has-flags record that.
	 */
	private final ReadOnlyObjectWrapper<PlantSpeciesBean> parentPlantSpeciesProperty = 
			new ReadOnlyObjectWrapper<>(this,"plantSpecies", null); 
	private final ReadOnlyObjectWrapper<PlantVarietyBean> parentPlantVarietyProperty = 
			new ReadOnlyObjectWrapper<>(this,"plantVariety", null); 
	private final ReadOnlyBooleanWrapper hasParentPlantVarietyProperty = 
			new ReadOnlyBooleanWrapper(this, "hasPlantVariety", false);
	private final ReadOnlyObjectWrapper<LocationBean> parentLocationProperty = 
			new ReadOnlyObjectWrapper<>(this,"location", null);
	private final ReadOnlyBooleanWrapper hasParentLocationProperty = 
			new ReadOnlyBooleanWrapper(this, "hasLocation", false);

	/**
	 * These three pairs hold the record's own child item, exposed as husbandry, afflictionEvent
	 * and groundwork; only the pair matching childType is filled.
	 */
	private final ReadOnlyObjectWrapper<HusbandryBean> parentHusbandryProperty = 
			new ReadOnlyObjectWrapper<>(this,"husbandry", null); 
	private final ReadOnlyBooleanWrapper hasParentHusbandryProperty = 
			new ReadOnlyBooleanWrapper(this, "hasHusbandry", false);

	private final ReadOnlyObjectWrapper<AfflictionEventBean> parentAfflictionEventProperty = 
			new ReadOnlyObjectWrapper<>(this,"afflictionEvent", null); 
	private final ReadOnlyBooleanWrapper hasParentAfflictionEventProperty = 
			new ReadOnlyBooleanWrapper(this, "hasAfflictionEvent", false);

	private final ReadOnlyObjectWrapper<GroundworkBean> parentGroundworkProperty = 
			new ReadOnlyObjectWrapper<>(this,"groundwork", null); 
	private final ReadOnlyBooleanWrapper hasParentGroundworkProperty = 
			new ReadOnlyBooleanWrapper(this, "hasGroundwork", false);

	/**
	 * The date, month and year start values are replaced by setValues in the constructor.
	 */
	private final ReadOnlyObjectWrapper<LocalDate> dateProperty = 
			new ReadOnlyObjectWrapper<LocalDate>(this, "date", LocalDate.now());
	private final ReadOnlyIntegerWrapper monthNumberProperty = 
			new ReadOnlyIntegerWrapper(this, "monthNumber", 0);
	/**
	 * The only writable property. It stays 0 until setIndexedMonth is called, and
	 * indexedMonthProperty returns it as it is rather than as a read-only view.
	 */
	private final IntegerProperty indexedMonthProperty = 
			new ReadOnlyIntegerWrapper(this, "indexedMonth", 0);
	private final ReadOnlyIntegerWrapper yearProperty = 
			new ReadOnlyIntegerWrapper(this, "year", -1);

	public LifecycleAnalysisBean(ILifecycleAnalysis initialValue) {
		LOGGER.debug("constructor: initialValue: {}", initialValue);
		this.baseItem = initialValue;
		setValues();
	}

	/**
	 * Delegates to the three-argument overload with only the location filter; a null location
	 * gives an empty list.
	 */
	public static ObservableList<LifecycleAnalysisBean> fetch(LocationBean loc) throws GNDBException {
		if (loc == null) return FXCollections.emptyObservableList();
		return fetch(null, null, loc);
	}
	
	/**
	 * Species and variety may each be null, but at least one must be given or the result is empty.
	 */
	public static ObservableList<LifecycleAnalysisBean> fetch(PlantSpeciesBean ps, PlantVarietyBean pv) throws GNDBException {
		if (ps == null && pv == null) return FXCollections.emptyObservableList();
		return fetch(ps, pv, null);
	}
	
	public static ObservableList<LifecycleAnalysisBean> fetch(PlantSpeciesBean ps, 
			PlantVarietyBean pv, LocationBean loc) throws GNDBException {
		if (ps == null && pv == null && loc == null) return FXCollections.emptyObservableList();
		return fetch(ps, pv, loc, null, null);
	}
	
	/**
	 * Any null argument means that filter is not applied. Returns an empty list when all three
	 * item filters are null, or when both dates are given and fromDate is after toDate; equal
	 * dates are allowed.
	 */
	public static ObservableList<LifecycleAnalysisBean> fetch(PlantSpeciesBean ps, PlantVarietyBean pv, 
			LocationBean loc, LocalDate fromDate, LocalDate toDate) throws GNDBException {
		LOGGER.traceEntry("fetch: ps: {}, pv: {}, loc: {}, fromDate: {}, toDate: {}", ps, pv, loc, fromDate, toDate);

		if (ps == null && pv == null && loc == null) return FXCollections.emptyObservableList();
		if (fromDate != null && toDate != null && fromDate.isAfter(toDate)) {
			return FXCollections.emptyObservableList();
		} 
		ILifecycleAnalysisLister lifecycleAnalysisLister = 
				TrugServer.getTrugServer().getTrug().getLifecycleAnalysisLister();
		
		// Each bean is unwrapped to its underlying value, and null is passed if the bean holds
		// none.
		if (ps != null) lifecycleAnalysisLister.plantSpecies(ps.getValue().orElse(null));
		if (pv != null) lifecycleAnalysisLister.plantVariety(pv.getValue().orElse(null));
		if (loc != null) lifecycleAnalysisLister.location(loc.getValue().orElse(null));
		if (fromDate != null) lifecycleAnalysisLister.fromDate(fromDate);
		if (toDate != null) lifecycleAnalysisLister.toDate(toDate);
		
		// Each fetched record becomes a bean through the constructor, so each one's nested beans
		// are built here. The stream's list cannot be modified, so it is copied into a new
		// observable list that can be.
		List<LifecycleAnalysisBean> list = lifecycleAnalysisLister.fetch().stream().map(LifecycleAnalysisBean::new).toList();
		LOGGER.traceExit();
		return FXCollections.observableArrayList(list);
	}

	/**
	 * Returns whichever child bean setValues filled. A type other than the three handled ones
	 * throws, and a null child type throws NullPointerException because the switch has no null
	 * case.
	 */
	public INotebookBean getChild() {
		INotebookBean child = switch (getChildType()) {
			case HUSBANDRY -> getHusbandry();
			case GROUNDWORK -> getGroundwork();
			case AFFLICTIONEVENT -> getAfflictionEvent();
			default -> throw new RuntimeException("unknown child type: " + getChildType());
		};
		return child;
	}

	public LocalDate getDate() { 
		return dateProperty().get(); 
		} 
	public ReadOnlyObjectProperty<LocalDate> dateProperty() { 
		return dateProperty.getReadOnlyProperty(); 
		} 
	public int getMonthNumber() { 
		return monthNumberProperty().get(); 
		} 
	public ReadOnlyIntegerProperty monthNumberProperty() { 
		return monthNumberProperty.getReadOnlyProperty(); 
		} 
	public int getIndexedMonth() { 
		return indexedMonthProperty().get(); 
		} 
	public IntegerProperty indexedMonthProperty() { 
		return indexedMonthProperty; 
		} 
	/**
	 * The indexed month must reduce to this bean's calendar month. Values that are multiples of 12
	 * count as December: 14 % 12 = 2 matches February, while 24 and 0 both give 12. A negative
	 * value leaves a negative remainder that never matches, so it always throws.
	 */
	public void setIndexedMonth(int indexedMonth) {
		int month = indexedMonth % 12;
		if (month == 0) month = 12;
		if (month != getMonthNumber())  {
			throw new IllegalArgumentException("indexed month != month");
		}
		indexedMonthProperty().set(indexedMonth);
		}
	public int getYear() { 
		return yearProperty().get(); 
		} 
	public ReadOnlyIntegerProperty yearProperty() { 
		return yearProperty.getReadOnlyProperty(); 
		} 

	public NotebookEntryType getAncestorType() {
		return ancestorTypeProperty().get();
		}
	public ReadOnlyObjectProperty<NotebookEntryType> ancestorTypeProperty() {
		return ancestorTypeProperty.getReadOnlyProperty(); 
		}
	
	public ReadOnlyBooleanProperty hasAncestorHusbandryProperty() { 
		return hasAncestorHusbandryProperty.getReadOnlyProperty(); 
		}
	public HusbandryBean getAncestorHusbandry() { 
		return ancestorHusbandryProperty().get();
		} 
	public ReadOnlyObjectProperty<HusbandryBean> ancestorHusbandryProperty() { 
		return ancestorHusbandryProperty.getReadOnlyProperty(); 
		} 

	public ReadOnlyBooleanProperty hasAncestorAfflictionEventProperty() { 
		return hasAncestorAfflictionEventProperty.getReadOnlyProperty(); 
		}
	public AfflictionEventBean getAncestorAfflictionEvent() { 
		return ancestorAfflictionEventProperty().get();
		} 
	public ReadOnlyObjectProperty<AfflictionEventBean> ancestorAfflictionEventProperty() { 
		return ancestorAfflictionEventProperty.getReadOnlyProperty(); 
		} 

	public ReadOnlyBooleanProperty hasAncestorGroundworkProperty() { 
		return hasAncestorGroundworkProperty.getReadOnlyProperty(); 
		}
	public GroundworkBean getAncestorGroundwork() { 
		return ancestorGroundworkProperty().get();
		} 
	public ReadOnlyObjectProperty<GroundworkBean> ancestorGroundworkProperty() { 
		return ancestorGroundworkProperty.getReadOnlyProperty(); 
		} 
	
	/**
	 * The other bean's ancestor type is compared with this record's type first, and a mismatch
	 * returns false. A null ancestor type also gives false, so two beans that both lack an
	 * ancestor do not count as sharing one. Otherwise the ancestor beans are compared with sameAs.
	 */
	public boolean hasSameAncestor(LifecycleAnalysisBean analysisBean) {
		if (analysisBean.getAncestorType() != baseItem.ancestorType()) return false;
		return switch (getAncestorType()) {
			// With matching types, null here means neither bean has an ancestor.
			case null     			-> false;
			case HUSBANDRY			-> analysisBean.getAncestorHusbandry().sameAs(getAncestorHusbandry());
			case GROUNDWORK			-> analysisBean.getAncestorGroundwork().sameAs(getAncestorGroundwork());
			case AFFLICTIONEVENT	-> analysisBean.getAncestorAfflictionEvent().sameAs(getAncestorAfflictionEvent());
			default					-> throw new IllegalArgumentException("baseItem type unknown: " + baseItem);
		};
	}
	
	public NotebookEntryType getChildType() { 
		return childTypeProperty().get();
		}
	public ReadOnlyObjectProperty<NotebookEntryType> childTypeProperty() { 
		return childTypeProperty.getReadOnlyProperty(); 
		}
	
	public boolean hasHusbandry() {
		return hasHusbandryProperty().getValue();
	}

	public ReadOnlyBooleanProperty hasHusbandryProperty() { 
		return hasParentHusbandryProperty.getReadOnlyProperty(); 
		}
	public HusbandryBean getHusbandry() {
		return husbandryProperty().get();
		}
	public ReadOnlyObjectProperty<HusbandryBean> husbandryProperty() {
		return parentHusbandryProperty.getReadOnlyProperty(); 
		}

	public boolean hasAfflictionEvent() {
		return hasAfflictionEventProperty().getValue();
	}

	public ReadOnlyBooleanProperty hasAfflictionEventProperty() { 
		return hasParentAfflictionEventProperty.getReadOnlyProperty(); 
		}
	public AfflictionEventBean getAfflictionEvent() {
		return afflictionEventProperty().get();
		}
	public ReadOnlyObjectProperty<AfflictionEventBean> afflictionEventProperty() {
		return parentAfflictionEventProperty.getReadOnlyProperty(); 
		}

	public boolean hasGroundwork() {
		return hasGroundworkProperty().getValue();
	}

	public ReadOnlyBooleanProperty hasGroundworkProperty() { 
		return hasParentGroundworkProperty.getReadOnlyProperty(); 
		}

	public GroundworkBean getGroundwork() {
		return groundworkProperty().get();
		}
	public ReadOnlyObjectProperty<GroundworkBean> groundworkProperty() {
		return parentGroundworkProperty.getReadOnlyProperty(); 
		}

	public PlantSpeciesBean getPlantSpecies() { 
		return plantSpeciesProperty().getValue(); 
		}
	public ReadOnlyObjectProperty<PlantSpeciesBean> plantSpeciesProperty() {
		return parentPlantSpeciesProperty.getReadOnlyProperty(); 
		}
	
	public boolean hasPlantVariety() { 
		return hasPlantVarietyProperty().getValue(); 
		} 
	public ReadOnlyBooleanProperty hasPlantVarietyProperty() {
		return hasParentPlantVarietyProperty.getReadOnlyProperty(); 
		} 
	public PlantVarietyBean getPlantVariety() {
		return plantVarietyProperty().getValue(); 
		}
	public ReadOnlyObjectProperty<PlantVarietyBean> plantVarietyProperty() {
		return parentPlantVarietyProperty.getReadOnlyProperty(); 
		}

	public boolean hasLocation() { 
		return hasLocationProperty().getValue(); 
		} 
	public ReadOnlyBooleanProperty hasLocationProperty() {
		return hasParentLocationProperty.getReadOnlyProperty(); 
		} 
	public LocationBean getLocation() {
		return locationProperty().getValue(); 
		}
	public ReadOnlyObjectProperty<LocationBean> locationProperty() {
		return parentLocationProperty.getReadOnlyProperty(); 
		}

	/**
	 * Read straight from the wrapped record; no property holds this value.
	 */
	public boolean isTargetLocation() {
		return baseItem.targetLocation();
	}
	
	/**
	 * Asks the child bean whether it has an ancestor. A GNDBException is wrapped in an unchecked
	 * RuntimeException so callers such as getAncestors need no checked-exception handling for this
	 * step.
	 */
	public boolean hasAncestor() {
		int index = 0;
		boolean result;
		try {
			result = switch (getChildType()) {
				case HUSBANDRY -> getHusbandry().hasAncestor();
				case GROUNDWORK -> getGroundwork().hasAncestor();
				case AFFLICTIONEVENT -> getAfflictionEvent().hasAncestor();
				default -> throw new RuntimeException("unknown item type: " + getChildType());
			};
		} catch (GNDBException e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	/**
	 * Returns an empty tree when there is no wrapped record or the child has no ancestor;
	 * otherwise it returns the child bean's own ancestor tree.
	 */
	public StoryLineTree<? extends INotebookBean> getAncestors() throws GNDBException {
		EntryMessage entry = LOGGER.traceEntry("getAncestors()");
		
		if (baseItem == null) {
			return StoryLineTree.emptyTree();
		}
		if (!hasAncestor()) {
			return StoryLineTree.emptyTree();
		}
		StoryLineTree<? extends INotebookBean> result = getChild().getAncestors();
		
		LOGGER.traceExit(entry, result);
		return result;
	}
	
	/**
	 * Mirrors hasAncestor for descendants, with the same exception wrapping and the same handling
	 * of unknown child types.
	 */
	public boolean hasDescendant() {
		int index = 0;
		boolean result;
		try {
			result = switch (getChildType()) {
				case HUSBANDRY -> getHusbandry().hasDescendant();
				case GROUNDWORK -> getGroundwork().hasDescendant();
				case AFFLICTIONEVENT -> getAfflictionEvent().hasDescendant();
				default -> throw new RuntimeException("unknown item type: " + getChildType());
			};
		} catch (GNDBException e) {
			throw new RuntimeException(e);
		}
		return result;
	}
	
	/**
	 * Unlike getAncestors, this does not call hasDescendant first; it leaves it to the child bean
	 * to return whatever tree fits when there are no descendants.
	 */
	public StoryLineTree<? extends INotebookBean> getDescendants() throws GNDBException {
		EntryMessage entry = LOGGER.traceEntry("getDescendants()");
				
		if (baseItem == null) {
			return StoryLineTree.emptyTree();
		}
		StoryLineTree<? extends INotebookBean> result = getChild().getDescendants();
		
		LOGGER.traceExit(entry, result);
		return result;
	}
	
	/**
	 * Runs once from the constructor and fills every property from baseItem; the record must not
	 * be null.
	 */
	private void setValues() {
		
		ancestorTypeProperty.set(baseItem.ancestorType());
		// For each ancestor type the matching Optional is read with get(), so the record must
		// supply that ancestor or NoSuchElementException is thrown. A null or other type leaves
		// all ancestor properties empty.
		switch (baseItem.ancestorType()) {
			case HUSBANDRY:
				ancestorHusbandryProperty.setValue(new HusbandryBean(baseItem.ancestorHusbandry().get()));
				hasAncestorHusbandryProperty.set(true);
				break;
			case GROUNDWORK:
				ancestorGroundworkProperty.setValue(new GroundworkBean(baseItem.ancestorGroundwork().get()));
				hasAncestorGroundworkProperty.set(true);
				break;
			case AFFLICTIONEVENT:
				ancestorAfflictionEventProperty.setValue(new AfflictionEventBean(baseItem.ancestorAfflictionEvent().get()));
				hasAncestorAfflictionEventProperty.set(true);
				break;
			case null, default:			break;
		}
		
		// Plant species is wrapped without a presence check, unlike variety and location below.
		parentPlantSpeciesProperty.setValue(new PlantSpeciesBean(baseItem.plantSpecies()));
		// Both the flag and the value are written in each branch, so the has-property always
		// agrees with whether the value is null.
		if (baseItem.plantVariety().isPresent()) {
			hasParentPlantVarietyProperty.set(true);
			parentPlantVarietyProperty.setValue(new PlantVarietyBean(baseItem.plantVariety().get()));
		} else {
			hasParentPlantVarietyProperty.set(false);
			parentPlantVarietyProperty.setValue(null);
		}
		if (baseItem.location().isPresent()) {
			hasParentLocationProperty.set(true);
			parentLocationProperty.setValue(new LocationBean(baseItem.location().get()));
		} else {
			hasParentLocationProperty.set(false);
			parentLocationProperty.setValue(null);
		}
		
		childTypeProperty.set(baseItem.childType());
		// There is no null case, so a null child type throws NullPointerException here. A type
		// other than the three handled ones leaves all child properties empty, and getChild will
		// then throw.
		switch (baseItem.childType()) {
			case HUSBANDRY:
				parentHusbandryProperty.setValue(new HusbandryBean(baseItem.husbandry().get()));
				hasParentHusbandryProperty.set(true);
				break;
			case GROUNDWORK:
				parentGroundworkProperty.setValue(new GroundworkBean(baseItem.groundwork().get()));
				hasParentGroundworkProperty.set(true);
				break;
			case AFFLICTIONEVENT:
				parentAfflictionEventProperty.setValue(new AfflictionEventBean(baseItem.afflictionEvent().get()));
				hasParentAfflictionEventProperty.set(true);
				break;
			default:
			}
		
		// The date must not be null, since month and year are taken from it. For example,
		// 2023-03-15 gives monthNumber 3 and year 2023, which replaces the starting value of -1.
		LocalDate date = baseItem.date();
		dateProperty.setValue(date);
		monthNumberProperty.setValue(date.getMonthValue());
		yearProperty.setValue(date.getYear());
	}

	/**
	 * Delegates to the wrapped record's own text, so the output is only as informative as that
	 * record's toString.
	 */
	@Override
	public String toString() {
		return "LifecycleAnalysisBean wrapping " + baseItem;
	}
	
}
