package uk.co.ixvotro;

import java.util.Optional;
import java.util.ResourceBundle;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.fxbean.INotebookBean;

/**
 * Cancellation of the editing of an item in response to a GUI Cancel or Quit button click.
 * 
 * <p>Similar functionality to {@code NotebookBeanDeleter}, but different stages of the code.
 */
record NotebookEditorCanceller<T extends INotebookBean>(ResourceBundle resources) {
	
	/**
	 * Class-level Logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Check whether cancelling editing is denied.
	 * 
	 * @param bean the bean that is being edited
	 * @return whether cancelling is denied
	 */
	boolean isCancelDenied(final T bean) {
		// Unchanged beans never prompt, so cancelling them is always allowed.
		if (bean.needSave()) {
			return checkCancelDenied();
		}
		
		return false;
	}
	
	/**
	 * Checks whether we allow any changes to be thrown away.
	 * 
	 * @return true unless the user confirms that changes may be discarded
	 */
	private boolean checkCancelDenied() {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION, resources.getString("alert.confirmquit"), ButtonType.NO, ButtonType.YES);
		Optional<ButtonType> result = alert.showAndWait();
		LOGGER.debug("after delete dialog: result:{}, result.get:{}", result, result.orElse(null));
		// Only an explicit YES permits discarding; NO or closing the dialog denies the cancel.
		if((result.isPresent()) && (result.get() == ButtonType.YES)) {
			LOGGER.debug("after quit allowed");
			return false;
		}
		return true;
	}
}
