package uk.co.ixvotro;

import java.util.Optional;
import java.util.ResourceBundle;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.fxbean.INotebookBean;
import uk.co.ixvotro.spi.GNDBException;

/**
 * Deletion of an item in response to a GUI Delete button click.
 * 
 * Similar functionality to {@code NotebookEditorCanceller}, but different stages of the code.
 */
record NotebookBeanDeleter<T extends INotebookBean>(ResourceBundle resources,
		NotebookBeanDeleter.Action preDeleteAction) {

	/**
	 * Single-parameter constructor that sets the action taken immediately before deletion to nothing.
	 * 
	 * @param resources resource bundle for localised messages
	 */
	NotebookBeanDeleter(ResourceBundle resources) {
		// A null preDeleteAction means nothing runs between confirmation and deletion.
		this(resources, null);
	}
	
	/**
	 * Class-level Logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Function to be called immediately before deletion, reasserting any deletion criteria.
	 */
	@FunctionalInterface
	interface Action {
		void enact();
	}

	/**
	 * The user has requested deletion of an item.
	 * 
	 * @param bean the item request to be deleted
	 * @return true if deletion went ahead, otherwise false
	 */
	boolean deleteItemImpl(final T bean) {
		if (bean == null) {
			return false;
		}

		// Chain of conditional deletion

		if (!itemCanBeDeleted(bean)) {
			return false;
		}

		if (!userConfirmsDelete()) {
			return false;
		}

		if (preDeleteAction != null) {
			preDeleteAction.enact();
		}
		
		deleteItem(bean);
		return true;
	}

	/**
	 * Check whether a bean is suitable for deleting.
	 * 
	 * @param bean the bean to check
	 * @return whether this bean can be deleted
	 */
	private boolean itemCanBeDeleted(final T bean) {
		boolean canDelete = false;

		try {
			canDelete = bean.canDelete();
		} catch (GNDBException e) { //TODO make runtime
			PanicHandler.panic(e);
			// On a database failure during the check, deletion is refused.
			return false;
		}
		
		if (!canDelete) {
			LOGGER.debug("item cannot be deleted");
			Alert alert = new Alert(Alert.AlertType.INFORMATION, resources.getString("alert.cannotdelete"), ButtonType.OK);
			alert.showAndWait();
			return false;
		}

		return true;
	}
	
	/**
	 * Get the user to explicitly confirm a deletion.
	 * @return whether deletion is definitely confirmed
	 */
	private boolean userConfirmsDelete() {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION, resources.getString("alert.confirmdelete"), ButtonType.NO, ButtonType.YES);
		Optional<ButtonType> result = alert.showAndWait();
		LOGGER.debug("after delete dialog: result:{}, result.get:{}", result, result.orElse(null));
		// Closing the dialog without a choice gives an empty result, which counts as not
		// confirmed.
		if((result.isPresent()) && (result.get() == ButtonType.YES)) {
			LOGGER.debug("after delete confirmed");
			return true;
		}
		return false;
	}
	
	/**
	 * Delete this item.
	 * @param bean the bean to delete
	 */
	private void deleteItem(final T bean) {
		try {
			bean.delete();
		} catch (GNDBException e) { //TODO make runtime
			PanicHandler.panic(e);
		}
	}
}
