package uk.co.ixvotro.fxbean;

import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Year;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.GNDBRuntimeException;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IReview;
import uk.co.ixvotro.spi.IReviewBuilder;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * Wraps a {@link IReview} for use in JavaFX.
 */
public final class ReviewBean implements INotebookBean {
	/**
	 * Logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The base {@link IReview} instance wrapped by this instance.
	 */
	private IReview baseItem = null;

	/**
	 * The item key for the wrapped {@link IReview}.
	 */
	private Integer itemKey = 0;

	/**
	 * {@code true} if the backing object is new and is yet to be saved to the
	 * database, otherwise {@code false}.
	 */
	private boolean newItem = false;

	/**
	 * {@code true} if changes are held in {@link #explicitBuilder} until
	 * {@link #save()} is called.
	 * 
	 * If this is {@code false} then each change is saved to the database as it is
	 * made.
	 */
	private boolean explicitSave = false;

	/**
	 * Is save required ?
	 */
	private final SimpleBooleanProperty saveRequiredProperty = new SimpleBooleanProperty(this, "saveRequired", explicitSave);

	/**
	 * The reference to the {@link IReviewBuilder} used to make changes to the edited
	 * {@link IReview}.
	 */
	private IReviewBuilder explicitBuilder = null;

	/** Listeners attached to {@link #baseItem}. */
	private PropertyChangeListener baseItemDeleted, baseItemReplaced;

	/**
	 * The date set by the user.
	 */
	private final SimpleObjectProperty<LocalDate> dateProperty = new SimpleObjectProperty<>(this, "date",
			LocalDate.now());

	/**
	 * Listener for {@link #dateProperty}.
	 */
	private final ChangeListener<LocalDate> dateListener = (ov, o, n) -> onDateChange(ov, o, n);

	/**
	 * The year in review
	 */
	private final SimpleObjectProperty<Year> yearInReviewProperty = new SimpleObjectProperty<>(this, "yearInReview",
			Year.now());

	/**
	 * Listener for {@link #yearInReviewProperty}.
	 */
	private final ChangeListener<Year> yearInReviewListener = (ov, o, n) -> onYearInReviewChange(ov, o, n);

	/**
	 * Starting date.
	 */
	private final SimpleObjectProperty<LocalDate> coverFromProperty = new SimpleObjectProperty<>(this, "coverFrom",
			null);

	/**
	 * Listener for {@link #coverFromProperty}.
	 */
	private final ChangeListener<LocalDate> coverFromListener = (ov, o, n) -> onCoverFromChange(ov, o, n);

	/**
	 * Ending date.
	 */
	private final SimpleObjectProperty<LocalDate> coverToProperty = new SimpleObjectProperty<>(this, "coverTo", null);

	/**
	 * Listener for {@link #coverToProperty}.
	 */
	private final ChangeListener<LocalDate> coverToListener = (ov, o, n) -> onCoverToChange(ov, o, n);

	/**
	 * Title entered by the user.
	 */
	private final SimpleStringProperty titleProperty = new SimpleStringProperty(this, "title", "");

	/**
	 * Listener for {@link #titleProperty}.
	 */
	private final ChangeListener<String> titleListener = (ov, o, n) -> onTitleChange(ov, o, n);

	/**
	 * Description entered by the user.
	 */
	private final SimpleStringProperty descriptionProperty = new SimpleStringProperty(this, "description", "");

	/**
	 * Listener for {@link #descriptionProperty}.
	 */
	private final ChangeListener<String> descriptionListener = (ov, o, n) -> onDescriptionChange(ov, o, n);

	/**
	 * Summary derived from HTML code that users enter for a
	 * {@link #descriptionProperty description}.
	 */
	private final ReadOnlyStringWrapper summaryProperty = new ReadOnlyStringWrapper(this, "summary", "");

	/**
	 * Last-updated date.
	 */
	private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty = new ReadOnlyObjectWrapper<>(this, "lastUpdated", LocalDateTime.now());

	/**
	 * Date created.
	 */
	private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty = new ReadOnlyObjectWrapper<>(this, "created", LocalDateTime.now());

	/**
	 * Flag that a {@link ReviewBean} can be deleted.
	 */
	private ReadOnlyBooleanWrapper canDeleteProperty = null;

	/**
	 * Does the wrapped {@link IReview} have an ancestor?
	 */
	private final ReadOnlyBooleanWrapper hasAncestorProperty = new ReadOnlyBooleanWrapper(this, "hasAncestor", false);

	/**
	 * Does the wrapped {@link IReview} have an descendant?
	 */
	private final ReadOnlyBooleanWrapper hasDescendantProperty = new ReadOnlyBooleanWrapper(this, "hasDescendant",
			false);

	/**
	 * Is this bean New ?
	 */
	private ReadOnlyBooleanWrapper isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);

	/**
	 * Bean that handles {@link ICommentable comments}.
	 * 
	 */
	private BeanCommentHandler<IReview> beanCommentHandler;

	/**
	 * The current value of the new-comment field.
	 */
	private final ReadOnlyStringWrapper commentTextProperty = new ReadOnlyStringWrapper(this, "commentText", "");

	// ******************** Constructors ***************************

	/**
	 * Create a new {@link ReviewBean} with default values.
	 */
	public ReviewBean() {
		this(null);
	}

	/**
	 * Create a new instance, wrapping the given {@link IReview} or setting default
	 * values if that is {@code null}.
	 *
	 * @param baseItem The {@link IReview} to wrap.
	 */
	public ReviewBean(IReview baseItem) {
		// The listener is attached before any value is set, so every later change to the
		// save-required flag, including those made inside setDefaults and setValues, passes
		// through here.
		saveRequiredProperty.addListener((ov, o, n) -> {
			if (n && !explicitSave) {
				// switching on explicit save
				explicitSave = true;
				// The builder is taken from this.baseItem, the field, not the constructor
				// argument; for a new item this is null, so the builder starts an empty Review.
				explicitBuilder = TrugServer.getTrugServer().getTrug().getReviewBuilder(this.baseItem);
			}

			// The flag cannot be turned off while baseItem is null, so a new bean keeps its
			// builder until the first save replaces baseItem.
			if (!n && explicitSave && this.baseItem != null) {
				// switching off explicit save

				explicitSave = false;
				explicitBuilder = null;
			}
		});

		if (baseItem == null) {
			// new item
			newItem = true;
			// The listeners are added before setDefaults here, so the defaults reach the property
			// handlers. At that point explicitSave is still false, so each default goes through
			// the immediate-save branch.
			addListeners();
			setDefaults();
			// setDefaults has just set the flag to false, so this set is a real change and fires
			// the listener, which creates the builder. Without it, the property listeners would
			// try to save at once through a builder for a null Review.
			saveRequiredProperty.set(true); // force explicit save
		} else {
			this.baseItem = baseItem;
			// Values are loaded before the listeners are added, so that loading them does not fire
			// saves back to the database.
			setValues();
			addListeners();
			declareBaseListeners();
			addBaseListeners();
		}

	}

	// *********************// Static methods
	// *****************************

	/**
	 * Fetch all {@link IReview}s from the database.
	 * 
	 * @return all {@link ReviewBean}s.
	 */
	public static ObservableList<ReviewBean> fetchAll() throws GNDBException {
		LOGGER.traceEntry("fetchAll()");
		List<? extends IReview> reviewList = TrugServer.getTrugServer().getTrug().getReviewLister().fetch();

		// Each Review gets its own bean, and every bean attaches listeners to its Review.
		List<ReviewBean> list = reviewList.stream().map(ReviewBean::new).toList();
		LOGGER.traceExit();
		return FXCollections.observableArrayList(list);
	}

	// ******************** INotebookBean implementation
	/**
	 * Get the item contained in this instance.
	 *
	 * @return the value wrapped by this instance.
	 */
	public Optional<IReview> get() {
		return getValue();
	}

	/**
	 * Get the item contained in this instance.
	 *
	 * @return the value wrapped by this instance.
	 */
	public Optional<IReview> getValue() {
		return Optional.ofNullable(baseItem);
	}

	/**
	 * Get the item key. If this is a new Review, the key returned is {@code 0}.
	 * 
	 * @return the itemKey for the wrapped item.
	 */
	@Override
	public Integer getKey() {
		return itemKey;
	}

	@Override
	public NotebookEntryType getType() {
		return NotebookEntryType.REVIEW;
	}

	@Override
	public boolean sameAs(INotebookBean bean) {
		// The type is checked before the cast, so a non-null bean of another class returns false.
		if (bean == null || bean.getType() != NotebookEntryType.REVIEW || ((ReviewBean) bean).baseItem == null || baseItem == null) {
			// one of them is a dummy bean (should not occur !)
			return false;
		}
		return baseItem.sameAs(((ReviewBean) bean).baseItem);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isNew() {
		return isNewProperty().get();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ReadOnlyBooleanProperty isNewProperty() {
		if (isNewProperty == null) {
			isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);
		}
		return isNewProperty.getReadOnlyProperty();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canDelete() throws GNDBException {
		return canDeleteProperty().get();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * The value is taken from the review builder the first time it is asked for.
	 */
	@Override
	public ReadOnlyBooleanProperty canDeleteProperty() throws GNDBException {
		if (canDeleteProperty == null) {
			// The value is taken once and cached, so it will not reflect later changes in the
			// database.
			boolean canDelete = TrugServer.getTrugServer().getTrug().getReviewBuilder(baseItem).canDelete();
			canDeleteProperty = new ReadOnlyBooleanWrapper(this, "canDelete", canDelete);
		}
		return canDeleteProperty.getReadOnlyProperty();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This implementation returns {@code false}, since
	 * {@link ReviewBean} cannot have an ancestor.
	 * 
	 * @return false
	 * @exception GNDBException if the database throws an exception.
	 */
	@Override
	public boolean hasAncestor() throws GNDBException {
		return false;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This implementation returns {@code false}, since
	 * {@link ReviewBean} cannot have an ancestor.
	 * 
	 * @return false
	 * @exception GNDBException if the database throws an exception.
	 */
	@Override
	public ReadOnlyBooleanProperty hasAncestorProperty() throws GNDBException {
		return hasAncestorProperty.getReadOnlyProperty();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This implementation returns an empty tree since {@link ReviewBean} cannot have
	 * an ancestor.
	 * 
	 * @return an empty {@link StoryLineTree}.
	 * @exception GNDBException if the database throws an exception.
	 */
	@Override
	public StoryLineTree<? extends INotebookBean> getAncestors() throws GNDBException {
		return StoryLineTree.emptyTree();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This implementation returns {@code false}, since
	 * {@link ReviewBean} cannot have a descendant.
	 * 
	 * @return false
	 * @exception GNDBException if the database throws an exception.
	 */
	@Override
	public boolean hasDescendant() throws GNDBException {
		return false;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This implementation returns {@code false}, since
	 * {@link ReviewBean} cannot have a descendant.
	 * 
	 * @return false
	 * @exception GNDBException if the database throws an exception.
	 */
	@Override
	public ReadOnlyBooleanProperty hasDescendantProperty() throws GNDBException {
		return hasDescendantProperty.getReadOnlyProperty();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This implementation returns an empty tree since {@link ReviewBean} cannot have
	 * an descendant.
	 * 
	 * @return an empty {@link StoryLineTree}.
	 * @exception GNDBException if the database throws an exception.
	 */
	@Override
	public StoryLineTree<? extends INotebookBean> getDescendants() throws GNDBException {
		return StoryLineTree.emptyTree();
	}

	// ******************** JavaFX properties
	// ***********************************
	/**
	 * Get the date.
	 *
	 * @return the {@link #dateProperty date} contained in this instance.
	 */
	public LocalDate getDate() {
		return dateProperty.get();
	}

	/**
	 * Provide a new date for this item.
	 *
	 * @param date The {@link #dateProperty date} to set into this instance.
	 */
	public void setDate(LocalDate date) {
		dateProperty.set(date);
	}

	/**
	 * Get the date property.
	 * 
	 * @return the {@link #dateProperty date property}
	 */
	public ObjectProperty<LocalDate> dateProperty() {
		return dateProperty;
	}

	/**
	 * Handle a change for {@link #dateProperty}.
	 *
	 * @param observable The property being changed.
	 * @param oldDate    The previous value of the date.
	 * @param newDate    The new date.
	 */
	private void onDateChange(ObservableValue<? extends LocalDate> observable, LocalDate oldDate, LocalDate newDate) {
		EntryMessage message = LOGGER.traceEntry("onDateChange(): old={}, new={}", oldDate, newDate);

		if (explicitSave) {
			LOGGER.debug("onDateChange(): explicitSave");
			explicitBuilder.date(newDate);
		} else {
			LOGGER.debug("onDateChange(): NOT explicitSave");
			ITrug trug = TrugServer.getTrugServer().getTrug();
			try {
				// Immediate save: every change builds and saves through a new builder, and
				// baseItem is replaced by the result of that save.
				baseItem = trug.getReviewBuilder(baseItem).date(newDate).save();
			} catch (GNDBException e) {
				// Listener signatures cannot throw checked exceptions, so database failures are
				// wrapped as runtime exceptions.
				throw new GNDBRuntimeException(e);
			}
		}
		LOGGER.traceExit(message);
	}

	/**
	 * Get the yearInReview.
	 *
	 * @return the {@link #yearInReviewProperty yearInReview} contained in this instance.
	 */
	public Year getYearInReview() {
		return yearInReviewProperty.get();
	}

	/**
	 * Provide a new year.
	 *
	 * @param year The {@link #yearInReviewProperty yearInReview} to set into this
	 *             instance.
	 */
	public void setYearInReview(Year year) {
		yearInReviewProperty.set(year);
	}

	/**
	 * Get the year in review.
	 * 
	 * @return the {@link #yearInReviewProperty year property}
	 */
	public ObjectProperty<Year> yearInReviewProperty() {
		return yearInReviewProperty;
	}

	/**
	 * Handle a change for {@link #yearInReviewProperty}.
	 *
	 * @param observable The property being changed.
	 * @param oldYear    The previous value of the yearInReview.
	 * @param newYear    The new yearInReview.
	 */
	private void onYearInReviewChange(ObservableValue<? extends Year> observable, Year oldYear, Year newYear) {
		EntryMessage message = LOGGER.traceEntry("onYearInReviewChange(): old={}, new={}", oldYear, newYear);

		if (explicitSave) {
			LOGGER.debug("onYearInReviewChange(): explicitSave");
			explicitBuilder.yearInReview(newYear);
		} else {
			LOGGER.debug("onYearInReviewChange(): NOT explicitSave");
			ITrug trug = TrugServer.getTrugServer().getTrug();
			try {
				baseItem = trug.getReviewBuilder(baseItem).yearInReview(newYear).save();
			} catch (GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
		}
		LOGGER.traceExit(message);
	}

	/**
	 * Get the coverFrom.
	 *
	 * @return the {@link #coverFromProperty coverFrom} contained in this instance.
	 */
	public LocalDate getCoverFrom() {
		return coverFromProperty.get();
	}

	/**
	 * Provide a new coverFrom for this item.
	 *
	 * @param date The {@link #coverFromProperty coverFrom} to set into this instance.
	 */
	public void setCoverFrom(LocalDate date) {
		coverFromProperty.set(date);
	}

	/**
	 * Get the date property.
	 * 
	 * @return the {@link #coverFromProperty coverFrom property}
	 */
	public ObjectProperty<LocalDate> coverFromProperty() {
		return coverFromProperty;
	}

	/**
	 * Handle a change for {@link #coverFromProperty}.
	 *
	 * @param observable The property being changed.
	 * @param oldDate    The previous value of the coverFrom date.
	 * @param newDate    The new coverFrom date.
	 */
	private void onCoverFromChange(ObservableValue<? extends LocalDate> observable, LocalDate oldDate, LocalDate newDate) {
		EntryMessage message = LOGGER.traceEntry("onCoverFromChange(): old={}, new={}", oldDate, newDate);

		if (explicitSave) {
			LOGGER.debug("onCoverFromChange(): explicitSave");
			explicitBuilder.coverFrom(newDate);
		} else {
			LOGGER.debug("onCoverFromChange(): NOT explicitSave");
			// A change is rejected only when both dates are set. Resetting the property fires this
			// handler again with the old value, which is then saved. This check runs only for
			// immediate saves; the builder path takes any date.
			if ((newDate != null && (coverToProperty.get() != null)) && newDate.isAfter(getCoverTo())) {
				// a start after the end is rejected
				coverFromProperty.set(oldDate);
				return;
			}

			final ITrug trug = TrugServer.getTrugServer().getTrug();
			try {
				baseItem = trug.getReviewBuilder(baseItem).coverFrom(newDate).save();
			} catch (GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
		}
		LOGGER.traceExit(message);
	}

	/**
	 * Get the coverTo.
	 *
	 * @return the {@link #coverToProperty coverTo} contained in this instance.
	 */
	public LocalDate getCoverTo() {
		return coverToProperty.get();
	}

	/**
	 * Provide a new coverTo for this item.
	 *
	 * @param date The {@link #coverToProperty coverTo} to set into this instance.
	 */
	public void setCoverTo(LocalDate date) {
		coverToProperty.set(date);
	}

	/**
	 * Get the date property.
	 * 
	 * @return the {@link #coverToProperty coverTo property}
	 */
	public ObjectProperty<LocalDate> coverToProperty() {
		return coverToProperty;
	}

	/**
	 * Handle a change for {@link #coverToProperty}.
	 *
	 * @param observable The property being changed.
	 * @param oldDate    The previous value of the coverTo date.
	 * @param newDate    The new coverTo date.
	 */
	private void onCoverToChange(ObservableValue<? extends LocalDate> observable, LocalDate oldDate, LocalDate newDate) {
		EntryMessage message = LOGGER.traceEntry("onCoverToChange(): old={}, new={}", oldDate, newDate);

		if (explicitSave) {
			LOGGER.debug("onCoverToChange(): explicitSave");
			explicitBuilder.coverTo(newDate);
		} else {
			LOGGER.debug("onCoverToChange(): NOT explicitSave");
			// The check is the mirror of the one for coverFrom. An end equal to the start is
			// accepted.
			if (newDate != null && (coverFromProperty.get() != null)) {
				if (newDate.isBefore(getCoverFrom())) {
					// an end before the start is rejected
					coverToProperty.set(oldDate);
					return;
				}
			}

			final ITrug trug = TrugServer.getTrugServer().getTrug();
			try {
				baseItem = trug.getReviewBuilder(baseItem).coverTo(newDate).save();
			} catch (GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
		}
		LOGGER.traceExit(message);
	}

	/**
	 * Get the title property.
	 * 
	 * @return the {@link #titleProperty title} contained in this instance.
	 */
	public String getTitle() {
		return titleProperty.get();
	}

	/**
	 * Provide a new title for this instance.
	 * 
	 * @param title The {@link #titleProperty title} to set into this instance.
	 */
	public void setTitle(String title) {
		titleProperty.set(title);
	}

	/**
	 * Get the title property.
	 * 
	 * @return the {@link #titleProperty title property}
	 */
	public StringProperty titleProperty() {
		return titleProperty;
	}

	/**
	 * Implement a change to {@link #titleProperty}.
	 *
	 * @param observable The property being changed.
	 * @param oldValue   The current title.
	 * @param newValue   The replacement title.
	 */
	private void onTitleChange(ObservableValue<? extends String> observable, String oldValue, String newValue) {
		EntryMessage message = LOGGER.traceEntry("onTitleChange(): old={}, new={}", oldValue, newValue);
		if (explicitSave) {
			LOGGER.debug("onTitleChange(): explicitSave");
			explicitBuilder.title(newValue);
		} else {
			LOGGER.debug("onTitleChange(): NOT explicitSave");
			// In immediate-save mode a blank title replaces a non-blank one only if the reset is
			// undone. Setting the property back to the old value fires this handler again and
			// saves that value.
			if (((newValue == null) || newValue.isBlank()) && (oldValue != null && (!oldValue.isBlank()))) {
				titleProperty.set(oldValue);
				return;
			}

			final ITrug trug = TrugServer.getTrugServer().getTrug();
			try {
				baseItem = trug.getReviewBuilder(baseItem).title(newValue).save();
			} catch (GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
		}
		LOGGER.traceExit(message);
	}

	/**
	 * Get the description.
	 * 
	 * @return the {@link #descriptionProperty description} contained in this instance.
	 */
	public String getDescription() {
		return descriptionProperty.get();
	}

	/**
	 * Provide a new description for this instance.
	 * 
	 * @param description The {@link #descriptionProperty description} to set into this
	 *                    instance.
	 */
	public void setDescription(String description) {
		descriptionProperty.set(description);
	}

	/**
	 * Get the description property.
	 * 
	 * @return the {@link #descriptionProperty description property}
	 */
	public StringProperty descriptionProperty() {
		return descriptionProperty;
	}

	/**
	 * Implement a change to {@link #descriptionProperty}.
	 *
	 * @param observable The property being changed.
	 * @param oldValue   The current description.
	 * @param newValue   The replacement description.
	 */
	private void onDescriptionChange(ObservableValue<? extends String> observable, String oldValue, String newValue) {
		EntryMessage message = LOGGER.traceEntry("onDescriptionChange(): old={}, new={}", oldValue, newValue);

		if (explicitSave) {
			LOGGER.debug("onDescriptionChange(): explicitSave");
			explicitBuilder.description(newValue);
		} else {
			LOGGER.debug("onDescriptionChange(): NOT explicitSave");

			final ITrug trug = TrugServer.getTrugServer().getTrug();
			try {
				baseItem = trug.getReviewBuilder(baseItem).description(newValue).save();
			} catch (GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
		}

		// The summary is refreshed whichever save mode is in force, and whether or not the
		// database call ran.
		summaryProperty.set(deriveSummary(getDescription()));
		LOGGER.traceExit(message);
	}

	/**
	 * Get the summary.
	 * 
	 * @return the value of the {@link #summaryProperty summary property}
	 */
	public String getSummary() {
		return summaryProperty.getReadOnlyProperty().get();
	}

	/**
	 * Get the summary property.
	 * 
	 * @return the {@link #summaryProperty summary property}
	 */
	public ReadOnlyStringProperty summaryProperty() {
		return summaryProperty.getReadOnlyProperty();
	}

	/**
	 * Create a summary from the given HTML text.
	 * 
	 * Tags, character entities and line breaks are replaced by spaces and the
	 * result is cut to 256 characters.
	 * 
	 * @param htmlText The HTML text to extract summary text from.
	 * @return the summary text.
	 */
	private String deriveSummary(String htmlText) {
		LOGGER.traceEntry("deriveSummary(): htmlText: {}", htmlText);

		// Each tag, character entity or run of line breaks becomes one space, and the ends are
		// stripped. For example, "<p>a&amp;b</p>" gives "a b". A null argument would throw, so
		// callers pass "" for an absent description.
		String summary = htmlText.replaceAll("((<.*?>)+?)|((&.*?;)+?)|([\\r\\n]+?)", " ").strip();
		// Text over 256 characters is cut to 256 with "..." added, so the result can be up to 259
		// characters long.
		if (summary.length() > 256) {
			summary = summary.substring(0, 256) + "...";
		}
		LOGGER.debug("workArea: after replace: {}", summary);
		return summary;
	}

	/**
	 * Get the {@link #lastUpdatedProperty last-updated property}.
	 * 
	 * @return the value contained by this property.
	 */
	public LocalDateTime getLastUpdated() {
		return lastUpdatedProperty.get();
	}

	/**
	 * Get the last-updated property.
	 * 
	 * @return the {@link #lastUpdatedProperty last-updated property}.
	 */
	public ReadOnlyObjectProperty<LocalDateTime> lastUpdatedProperty() {
		return lastUpdatedProperty.getReadOnlyProperty();
	}

	/**
	 * Get the {@link #createdProperty created-date property}.
	 * 
	 * @return the value contained by this property.
	 */
	public LocalDateTime getCreated() {
		return createdProperty.get();
	}

	/**
	 * Get the created-date property.
	 * 
	 * @return the {@link #createdProperty created-date property}.
	 */
	public ReadOnlyObjectProperty<LocalDateTime> createdProperty() {
		return createdProperty.getReadOnlyProperty();
	}

	// ******************** Comment methods

	/**
	 * Get the {@link ObservableList} of {@link CommentBean comments} related to
	 * this {@link ReviewBean}.
	 * 
	 * @return the current list of comments.
	 */
	@Override
	public ObservableList<CommentBean> getComments() {
		EntryMessage message = LOGGER.traceEntry("getComments()");
		return LOGGER.traceExit(message, beanCommentHandler.getComments());
	}

	/**
	 * Get the JavaFX property that is the value for the new-comment field.
	 * 
	 * @return {@link #commentTextProperty}.
	 */
	@Override
	public ReadOnlyStringProperty commentTextProperty() {
		// The local property is refreshed from the handler only when this getter is called; it is
		// not bound to it.
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
		return commentTextProperty;
	}

	/**
	 * Add a new comment to this {@link ReviewBean} from the provided text.
	 * 
	 * @param text The text of the comment
	 * @exception GNDBException if the database cannot create the comment.
	 */
	@Override
	public void addComment(String text) throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("addComment({})", text);

		if (text == null || text.isBlank()) {
			return;
		}

		// The handler is updated in both modes. Under explicit save, the comment reaches the
		// database only when save() calls saveComments().
		beanCommentHandler.addComment(text);

		if (explicitSave) {
			LOGGER.debug("addComment(): explicitSave");
		} else {
			LOGGER.debug("addComment(): NOT explicitSave");
			final IReviewBuilder builder = TrugServer.getTrugServer().getTrug().getReviewBuilder(baseItem);
			// After an immediate save, setValues rebuilds the comment handler from the saved
			// Review, which replaces the handler that was just updated.
			baseItem = builder.addComment(text).save();
			setValues();
		}
		LOGGER.traceExit(message);
	}

	/**
	 * Add a new comment to this {@link ReviewBean} from the provided
	 * {@link CommentBean}.
	 * 
	 * @param bean The {@link CommentBean}.
	 * @exception GNDBException if the database cannot create the comment.
	 */
	@Override
	public void addComment(CommentBean bean) throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("addComment(comment bean): comment: {}, text : {}", bean,
				(bean == null ? "null" : bean.getComment()));

		if (bean == null) {
			return;
		}

		if (bean.getParentType() != getType()) {
			return;
		}

		if (bean.getComment() == null || bean.getComment().isBlank()) {
			return;
		}

		beanCommentHandler.addComment(bean);

		if (explicitSave) {
			LOGGER.debug("addComment(): explicitSave");
		} else {
			LOGGER.debug("addComment(): NOT explicitSave");
			final IReviewBuilder builder = TrugServer.getTrugServer().getTrug()
					.getReviewBuilder(baseItem);
			baseItem = builder.addComment(bean.getComment()).save();
			setValues();
		}

		LOGGER.debug("addComment(comment bean): commentTextProperty: {}", commentTextProperty().get());
		LOGGER.traceExit(message);
	}

	/**
	 * Change the text of a {@link CommentBean} on this {@link ReviewBean}.
	 * 
	 * @param bean The bean to change.
	 * @param text The text to change it to.
	 * @exception GNDBException if the database cannot save the changes.
	 */
	@Override
	public void changeCommentText(CommentBean bean, String text) throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("changeCommentText(): comment={}, text={}", bean, text);

		if (text == null || text.isBlank()) {
			return;
		}

		// Changing a null comment bean adds a new comment with the given text.
		if (bean == null) {
			this.addComment(text);
			return;
		}

		if (bean.getParentType() != getType()) {
			return;
		}

		beanCommentHandler.changeCommentText(bean, text);

		if (explicitSave) {
			LOGGER.debug("changeCommentText(): explicitSave");
		} else {
			LOGGER.debug("changeCommentText(): NOT explicitSave");
			final IReviewBuilder builder = TrugServer.getTrugServer().getTrug()
					.getReviewBuilder(baseItem);
			// bean.get().get() assumes the comment bean already wraps a saved comment; an unsaved
			// bean would throw NoSuchElementException.
			baseItem = builder.changeComment(bean.get().get(), text).save();
			setValues();
		}

		LOGGER.traceExit(message);
	}

	/**
	 * Change the date of a {@link CommentBean} on this {@link ReviewBean}.
	 * 
	 * @param bean The bean to change.
	 * @param date The date to change it to.
	 * @exception GNDBException if the database cannot save the changes.
	 */
	@Override
	public void changeCommentDate(CommentBean bean, LocalDate date) throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}", bean, date);

		if (date == null) {
			return;
		}
		if (bean == null) {
			return;
		}

		if (bean.getParentType() != getType()) {
			return;
		}

		beanCommentHandler.changeCommentDate(bean, date);

		if (explicitSave) {
			LOGGER.debug("changeCommentDate(): explicitSave");
		} else {
			LOGGER.debug("changeCommentDate(): NOT explicitSave");
			final IReviewBuilder builder = TrugServer.getTrugServer().getTrug()
					.getReviewBuilder(baseItem);
			baseItem = builder.changeComment(bean.get().get(), date).save();
			setValues();
		}
		LOGGER.traceExit(message);
	}

	/**
	 * Delete the given comment on this {@link ReviewBean}.
	 * 
	 * @param bean The bean to delete.
	 * @exception GNDBException if the database cannot save the changes.
	 */
	@Override
	public void deleteComment(CommentBean bean) throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("deleteComment(): comment={}", bean);

		if (bean == null) {
			return;
		}

		if (bean.getParentType() != getType()) {
			return;
		}

		beanCommentHandler.deleteComment(bean);

		if (explicitSave) {
			LOGGER.debug("deleteComment(): explicitSave");
		} else {
			LOGGER.debug("deleteComment(): NOT explicitSave");
			final IReviewBuilder builder = TrugServer.getTrugServer().getTrug()
					.getReviewBuilder(baseItem);
			baseItem = builder.deleteComment(bean.get().get()).save();
			setValues();
		}

		LOGGER.traceExit(message);
	}

	// ******************** save methods *****************************

	/**
	 * Is the contained object being edited ?
	 *
	 * @return {@code true} if there is a {@link IReviewBuilder Builder} is in
	 *         operation.
	 */
	public boolean isSaveRequired() {
		return explicitSave;
	}

	/**
	 * Set the flag for an edit of this {@link ReviewBean}.
	 * 
	 * @param saveRequired The value for the flag.
	 */
	public void setSaveRequired(boolean saveRequired) {
		saveRequiredProperty.set(saveRequired);
	}

	/**
	 * The JavaFX property for the save-required flag.
	 *
	 * @return {@link #saveRequiredProperty}.
	 */
	public BooleanProperty saveRequiredProperty() {
		return saveRequiredProperty;
	}

	/**
	 * Determine whether this instance needs to be saved to the database.
	 * 
	 * @return {@code true} if this instance needs a save. If there's no change to an
	 *         item, the answer will always be {@code false}.
	 */
	@Override
	public boolean needSave() {
		if (!explicitSave) {
			return false;
		}
		// Pending comment changes count as well, even when no Review field has changed.
		return explicitBuilder.needSave() || beanCommentHandler.needSave();
	}

	/**
	 * Has the {@link ReviewBean} got sufficient information to be saved?
	 * 
	 * @return {@code true} if the save conditions are satisfied.
	 */
	public boolean canSave() {
		if (!explicitSave) {
			// Outside explicit save, only a non-blank title is needed.
			return ((titleProperty.get() != null) && !(titleProperty.get().isBlank()));
		}
		return explicitBuilder.canSave();
	}

	/**
	 * Save this {@link IReview} if there is information outstanding and it has
	 * sufficient information to be saved.
	 * 
	 * @throws IllegalStateException if the mandatory values are not set, that is
	 *                               {@link #canSave()} is {@code false}.
	 * @exception GNDBException if the Trug cannot save the Review.
	 *
	 */
	@Override
	public void save() throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("save()");

		if (!explicitSave) {
			return;
		}

		// Comments are queued on the builder before needSave is checked, so a change to comments
		// alone still makes the builder report that a save is needed.
		saveComments();

		// When nothing is pending, the method returns with explicit save still on and the builder
		// kept.
		if (!explicitBuilder.needSave()) {
			// nothing to save
			return;
		}

		if (!explicitBuilder.canSave()) {
			throw new IllegalStateException("ReviewBean: cannot save at this time - mandatory values not set");
		}
		baseItem = explicitBuilder.save();
		if (newItem) {
			declareBaseListeners();
			addBaseListeners();
		}
		LOGGER.debug("save(): after explicitBuilder.save(): comments: {}", () -> baseItem.getComments());
		setValues();
		// The flag is cleared after setValues, which has already cleared it, so this call usually
		// changes nothing.
		saveRequiredProperty.set(false);
		if (explicitSave) {	// saveRequired was already false, so no change fired above
			explicitSave = false;
			explicitBuilder = null;
		}
		LOGGER.traceExit(message);
	}

	/**
	 * Save the comment changes.
	 */
	private void saveComments() {
		LOGGER.traceEntry("saveComments()");

		// The handler calls back with each pending added, re-texted, re-dated or deleted comment,
		// and each callback records that change on the explicit builder.
		beanCommentHandler.saveComments(bean -> explicitBuilder.addComment(bean.getComment()),
				bean -> explicitBuilder.changeComment(bean.get().get(), bean.getComment()),
				bean -> explicitBuilder.changeComment(bean.get().get(), bean.getDate()),
				bean -> explicitBuilder.deleteComment(bean.get().get()));
	}

	/**
	 * Delete this {@link IReview} unless it has not yet been saved to the
	 * database.
	 *
	 * @exception GNDBException if the Trug cannot delete the Review.
	 */
	@Override
	public void delete() throws GNDBException {
		LOGGER.traceEntry("delete()");
		// A bean that has never been saved has nothing in the database to delete.
		if (newItem) {
			return;
		}

		if (explicitSave) {
			explicitBuilder.delete();
			saveRequiredProperty.set(false);
		} else {
			TrugServer.getTrugServer().getTrug().getReviewBuilder(baseItem).delete();
			// the deleted event on baseItem does the tidy up
		}
	}

	/**
	 * Cancel the current edit (if any).
	 */
	public void cancelEdit() {
		if (!explicitSave) {
			return;
		}
		// A new bean has no stored values to go back to, so its edit cannot be cancelled and the
		// builder is kept.
		if (newItem) {
			return;
		}
		// The flag is cleared before values are reloaded. The listeners are off during the
		// reload, so the stored values are not written back.
		saveRequiredProperty.set(false);
		removeListeners();
		setValues();
		addListeners();
	}

	// ******************** Utilities ***********************************

	/**
	 * Initialise the JavaFX properties with default values. Used for new instances
	 * that do not have a backing {@link IReview Review}.
	 */
	private void setDefaults() {
		// This also goes through the save-required listener. When baseItem is not null it ends
		// explicit save and drops the builder.
		saveRequiredProperty.setValue(false);
		dateProperty.setValue(LocalDate.now());
		yearInReviewProperty.setValue(Year.now());
		coverFromProperty.setValue(null);
		coverToProperty.setValue(null);
		titleProperty.setValue("");
		descriptionProperty.setValue("");
		lastUpdatedProperty.setValue(LocalDateTime.now());
		createdProperty.setValue(LocalDateTime.now());
		isNewProperty.set(true);
		// baseItem is null for a new or deleted bean, so the handler starts with no comments.
		beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
	}

	/**
	 * Initialise the property values to show the {@link #baseItem review}.
	 */
	private void setValues() {
		// This clears the save-required flag. When explicitSave is on and baseItem is set, that
		// discards the builder, so any pending edits are lost. cancelEdit and save depend on this.
		saveRequiredProperty.setValue(false);
		// The property listeners stay attached here. On an existing bean, any value that differs
		// is passed on to the builder or saved straight away.
		dateProperty.setValue(baseItem.getDate());
		yearInReviewProperty.setValue(baseItem.getYearInReview());
		coverFromProperty.setValue(baseItem.getCoverFrom().orElse(null));
		coverToProperty.setValue(baseItem.getCoverTo().orElse(null));
		titleProperty.setValue(baseItem.getTitle());
		descriptionProperty.setValue(baseItem.getDescription().orElse(""));
		summaryProperty.set(deriveSummary(descriptionProperty.get()));
		lastUpdatedProperty.setValue(baseItem.getLastUpdated());
		createdProperty.setValue(baseItem.getCreated());
		// itemKey is refreshed only from a saved Review; a bean that has never been saved keeps
		// the key 0.
		itemKey = baseItem.getKey();
		newItem = false;
		isNewProperty.set(false);
		LOGGER.debug("setvalues(): about to change BeanCommentHandler");
		// The comment handler is rebuilt from the current Review each time, so comment edits not
		// yet saved are dropped.
		beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
	}

	/**
	 * Add listeners to all values for a {@link IReview Review}.
	 */
	private void addListeners() {
		dateProperty.addListener(dateListener);
		yearInReviewProperty.addListener(yearInReviewListener);
		coverFromProperty.addListener(coverFromListener);
		coverToProperty.addListener(coverToListener);
		titleProperty.addListener(titleListener);
		descriptionProperty.addListener(descriptionListener);
	}

	/**
	 * Remove listeners from all values for a {@link IReview Review}.
	 */
	private void removeListeners() {
		dateProperty.removeListener(dateListener);
		yearInReviewProperty.removeListener(yearInReviewListener);
		coverFromProperty.removeListener(coverFromListener);
		coverToProperty.removeListener(coverToListener);
		titleProperty.removeListener(titleListener);
		descriptionProperty.removeListener(descriptionListener);
	}

	/**
	 * Set the {@link PropertyChangeListener listeners} on {@link #baseItem}.
	 */
	private void declareBaseListeners() {
		// On deletion the bean drops every listener and reverts to default values. newItem is not
		// reset, so delete() can still run and will use a builder for a null Review.
		baseItemDeleted = evt -> {
			removeListeners();
			removeBaseListeners();
			baseItem = null;
			setDefaults();
		};

		// A replacement event with a null new value is ignored, and the bean keeps the Review it
		// already wraps. The listeners move from the old Review to the new one, so that later
		// events come from the current instance.
		baseItemReplaced = evt -> {
			if (evt.getNewValue() != null) {
				removeBaseListeners();
				baseItem = (IReview) evt.getNewValue();
				// setValues runs with the property listeners off, so the values copied from the
				// replacement Review are not written back.
				removeListeners();
				setValues();
				addListeners();
				addBaseListeners();
			}

		};
	}

	/**
	 * Add the {@link PropertyChangeListener listeners} for the deleted and
	 * replaced events of {@link #baseItem}.
	 */
	private void addBaseListeners() {
		if (baseItem == null) {
			return;
		}
		// The event names must match those fired by the Review implementation. Removal uses the
		// same names and listener objects.
		baseItem.addPropertyChangeListener("deleted", baseItemDeleted);
		baseItem.addPropertyChangeListener("replaced", baseItemReplaced);
	}

	/**
	 * Remove the {@link PropertyChangeListener listeners} for the deleted and
	 * replaced events of {@link #baseItem}.
	 */
	private void removeBaseListeners() {
		if (baseItem == null) {
			return;
		}
		baseItem.removePropertyChangeListener("deleted", baseItemDeleted);
		baseItem.removePropertyChangeListener("replaced", baseItemReplaced);

	}

	/**
	 * Produce a useful reminder of this instance.
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "ReviewBean wrapping " + baseItem;
	}

}
