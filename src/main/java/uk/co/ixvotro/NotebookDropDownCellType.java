package uk.co.ixvotro;

import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.fxbean.INotebookBean;

/**
 * Custom class to style columns containing DropDowns.
 * 
 * @param <S> Entity class being edited
 * @param <T> Entity attribute type of the field being edited, which should be able to be set to null.
 * @param <C> Type of Combo to be used.
 */
class NotebookDropDownCellType<S extends INotebookBean, T extends INotebookBean, C extends DiaryEntryCombo<T>> extends NotebookEditCellType<S, T> {

	/**
	 * Class-level Logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Function that produces a Combo.
	 * 
	 * Null when the combo does not yet need to be constructed.
	 */
	private final BiFunction<S, T, C> comboSupplier;
	
	/**
	 * Function that provides a string for the current entity attribute value.
	 */
	private final Function<T, String> getName;
 
	/**
	 * Constructor with parameters.
	 * 
	 * @param comboSupplier function that produces a Combo
	 * @param getName function that provides a string for the current entity attribute value
	 */
	NotebookDropDownCellType(final BiFunction<S, T, C> comboSupplier, final Function<T, String> getName) {
		this.comboSupplier = comboSupplier;
		this.getName = getName;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	void updateViewMode(final S pRowItem, final T pItem) {
		LOGGER.debug("DropDownCellType: updateViewMode(): item: {}", pItem);
		LOGGER.debug("DropDownCellType: updateViewMode(): rowItem: {}", pRowItem);
		
		setGraphic(null);
		setText(null);
		
		// With no combo supplier the cell always shows text, even while editing.
		if (isEditing() && (mayEdit(pRowItem, pItem)) && (comboSupplier != null)) {
	            final VBox vbox = new VBox();
	            final C combo = comboSupplier.apply(pRowItem, pItem);
	            combo.setEditable(true);
	            combo.setOnAction(event -> {
	                LOGGER.debug("DropDownCellType: setOnAction: selection: {}", combo.getSelectionModel().getSelectedItem());
	                // A false pre-commit result, e.g. a duplicate name, cancels the edit and
	                // leaves the old value in place.
	                if (!onActionPreCommit(pRowItem, combo.getValue())) {
	                	cancelEdit();
	                	return;
	                }
	            	commitEdit(combo.getValue()); 
	                // Receives the value from before the commit, as captured when the combo was
	                // built.
	                onActionPostCommit(pRowItem, pItem);
	            });
	            vbox.getChildren().add(combo);
	            setGraphic(vbox);
        } else {
        	setText((pItem == null) ? "" : getName.apply(pItem));
        }
	}
}
