/*
 * Renders a LocalDate table cell as short localized text when viewing, and as an editable
 * DatePicker while editing if mayEdit allows it. The base class calls updateViewMode on item
 * updates, on startEdit and on cancelEdit. When allowBeforeToday is false, past days are greyed
 * out in the calendar, and a past date typed into the picker cancels the edit instead of
 * committing it.
 */
package uk.co.ixvotro;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.fxbean.INotebookBean;

/**
 * Custom class to style columns containing calendar dates.
 * 
 * @param <S> Entity class being edited
 */
class NotebookDateCellType<S extends INotebookBean> extends NotebookEditCellType<S, LocalDate> {

	/**
	 * Class-level Logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Whether dates before today may be chosen.
	 */
	final boolean allowBeforeToday;

	/**
	 * Constructor with no parameters.
	 */
	NotebookDateCellType() {
		// By default any date may be chosen, including dates before today.
		this(true);
	}

	/**
	 * Constructor with one parameter.
	 * 
	 * @param allowBeforeToday whether dates should allow dates before today
	 */
	NotebookDateCellType(final boolean allowBeforeToday) {
		this.allowBeforeToday = allowBeforeToday;
	}
	
	@Override
	void updateViewMode(final S pRowItem, final LocalDate pItem) {
		LOGGER.debug("NotebookDateCellType: updateViewMode(): item: {}", pItem);
		LOGGER.debug("NotebookDateCellType: updateViewMode(): rowItem: {}", pRowItem);
		
		// Clear both so that a picker graphic or stale text from the other mode never stays
		// visible after switching modes.
		setGraphic(null);
		setText(null);
		
		if (isEditing() && (mayEdit(pRowItem, pItem))) {
            final VBox vbox = new VBox();
            // startEdit can reach this with a null date, so the picker then opens at today.
            final DatePicker picker = new DatePicker((pItem == null) ? LocalDate.now() : pItem);
            picker.setEditable(true);
            picker.setOnAction(event -> {
                LOGGER.debug("NotebookDateCellType: setOnAction: selection: {}", picker.getValue());
                // Disabling day cells only blocks clicks, so a past date typed into the picker is
                // caught here and cancels the edit. A null value still commits.
                if ((!allowBeforeToday) && ((picker.getValue() != null) && (picker.getValue().isBefore(LocalDate.now())))) {
                	LOGGER.debug("about to cancelEdit");
                	cancelEdit();
                	return;
                }
                
                commitEdit(picker.getValue()); //TODO run onActionPreCommit and onActionPostCommit?
            });
            
            if (!allowBeforeToday) {
            	picker.setDayCellFactory(new Callback<DatePicker, DateCell>() {
            		public DateCell call(DatePicker picker) {
            			return new DateCell() {
            				@Override
            				public void updateItem(LocalDate item, boolean empty) {
            					super.updateItem(item, empty);
            					// Only days strictly before today are disabled, so today stays
            					// selectable.
            					if (item.isBefore(LocalDate.now())) {
            						setDisable(true);
            					}
            				}
            			};
            		}
            	});
            }
            
            vbox.getChildren().add(picker);
            setGraphic(vbox);
        } else {
            if (pItem != null) {
                setText(pItem.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)));
            }
        }
	}
}
