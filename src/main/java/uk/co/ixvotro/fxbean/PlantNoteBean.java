package uk.co.ixvotro.fxbean;

import java.util.Optional;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IPlantNote;
import uk.co.ixvotro.spi.IPlantNoteBuilder;
import uk.co.ixvotro.spi.TrugServer;

/**
 * A <code>JavaFX</code> pseudo-bean wrapping the {@link IPlantNote}
 * Notebook entry.
 * <p></p>
 * The bean always uses 'explicit' saving: edits are staged in a builder,
 * committed by {@link #save()} or reverted by {@link #cancelEdit()}.
 */
public final class PlantNoteBean {

	private static final Logger LOGGER = LogManager.getLogger();

	// baseItem is a base Trug entry instance, null for a new note
	private IPlantNote baseItem = null;

	// edits are staged here until save()
	private IPlantNoteBuilder explicitBuilder = null;

	private final SimpleStringProperty titleProperty =
			new SimpleStringProperty(this, "title", "");
	/**
	 * The listener is held in a field so the same instance can be removed in removeListeners.
	 */
	private final ChangeListener<String> titleListener =
			( value, oldValue, newValue ) -> onTitleChange( value, oldValue, newValue );

	private final SimpleStringProperty noteProperty =
			new SimpleStringProperty(this, "note", "");
	private final ChangeListener<String> noteListener =
			( value, oldValue, newValue ) -> onNoteChange( value, oldValue, newValue );

	public PlantNoteBean() {
		this( null );
	}

	/**
	 * Constructor
	 * @param baseItem PlantNote
	 * 				<code>null</code> if new item
	 */
	public PlantNoteBean(IPlantNote baseItem) {
		this.baseItem = baseItem;
		// Values are loaded before the listeners are attached, so loading is not staged as an edit.
		if ( baseItem != null ) setValues();
		// The builder must exist before addListeners, since every property change is passed
		// straight to it; for a new note it is built from null.
		explicitBuilder = TrugServer.getTrugServer().getTrug().getPlantNoteBuilder( baseItem );
		addListeners();
	}

	public Optional<IPlantNote> get() {
		return getValue();
	}
	public Optional<IPlantNote> getValue() {
		// Empty for a new note until its first save.
		return Optional.ofNullable( baseItem );
	}

	/**
	 * Sets the species the note belongs to. An unsaved species is ignored.
	 */
	public void setPlantSpecies( PlantSpeciesBean plantSpecies ) {
		LOGGER.traceEntry("setPlantSpecies({})", plantSpecies);
		// A null or unsaved species leaves any species already staged unchanged.
		if ( plantSpecies == null || plantSpecies.get().isEmpty() ) return;
		explicitBuilder.plantSpecies( plantSpecies.get().get() );
	}

	/**
	 * Sets the variety the note belongs to. An unsaved variety is ignored.
	 */
	public void setPlantVariety( PlantVarietyBean plantVariety ) {
		LOGGER.traceEntry("setPlantVariety({})", plantVariety);
		if ( plantVariety == null || plantVariety.get().isEmpty() ) return;
		explicitBuilder.plantVariety( plantVariety.get().get() );
	}

	public StringProperty titleProperty() {
		return titleProperty;
	}
	private void onTitleChange( ObservableValue<? extends String> value,
			String oldTitle,
			String newTitle ) {
		LOGGER.traceEntry("onTitleChange(): old={}, new={}", oldTitle, newTitle);
		explicitBuilder.title( newTitle );
	}

	public StringProperty noteProperty() {
		return noteProperty;
	}
	private void onNoteChange( ObservableValue<? extends String> value,
			String oldNote,
			String newNote ) {
		LOGGER.traceEntry("onNoteChange(): old={}, new={}", oldNote, newNote);
		explicitBuilder.note( newNote );
	}

	/**
	 * Check if pseudo-bean contains changes to be
	 * committed to the database.
	 */
	public boolean needSave() {
		return explicitBuilder.needSave();
	}

	// Simple check for mandatory fields
	public boolean canSave() {
		return explicitBuilder.canSave();
	}

	/**
	 * Commits the bean changes to the database. If this is a new item,
	 * and the entry is valid, then a new database entry is
	 * created. Otherwise, the old database entry is updated.
	 */
	public void save() throws GNDBException {
		EntryMessage origin = LOGGER.traceEntry( "save()" );
		// With nothing staged this returns quietly, even if mandatory values are missing.
		if ( ! explicitBuilder.needSave() ) return;
		// Pending edits without the mandatory values raise an unchecked exception, not
		// GNDBException.
		if ( ! explicitBuilder.canSave() ) throw new IllegalStateException(
				"PlantNoteBean: cannot save at this time - mandatory values not set");
		baseItem = explicitBuilder.save();
		// The builder is replaced by one based on the saved item, so later edits are staged
		// against the stored entry and needSave() starts again from no pending edits.
		explicitBuilder = TrugServer.getTrugServer().getTrug().getPlantNoteBuilder( baseItem );
		LOGGER.traceExit( origin );
	}

	public boolean canDelete() throws GNDBException {
		return explicitBuilder.canDelete();
	}

	public void delete() throws GNDBException {
		LOGGER.traceEntry( "delete()" );
		explicitBuilder.delete();
	}

	/**
	 * Reverts all bean properties to the current back end database
	 * entry.
	 */
	public void cancelEdit() {
		// A new item has no stored values to revert to, so its edits are kept.
		if ( baseItem == null ) return;
		// Listeners are detached while the stored values are reloaded, so the reload is not staged
		// as an edit.
		removeListeners();
		setValues();
		// A fresh builder drops every staged edit, including any species or variety set through
		// setPlantSpecies or setPlantVariety.
		explicitBuilder = TrugServer.getTrugServer().getTrug().getPlantNoteBuilder( baseItem );
		addListeners();
	}

	private void setValues() {
		titleProperty.setValue( baseItem.getTitle() );
		// An absent note is shown as an empty string.
		noteProperty.setValue( baseItem.getNote().orElse( "" ) );
	}

	private void addListeners() {
		titleProperty.addListener( titleListener );
		noteProperty.addListener( noteListener );
	}

	private void removeListeners() {
		titleProperty.removeListener( titleListener );
		noteProperty.removeListener( noteListener );
	}

	@Override
	public String toString() {
		return "PlantNoteBean wrapping " + baseItem;
	}
}
