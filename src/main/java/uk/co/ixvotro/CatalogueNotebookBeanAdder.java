package uk.co.ixvotro;

import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.fxbean.INotebookBean;
import uk.co.ixvotro.spi.GNDBException;

/**
 * Listener on the name of the blank last row of a catalogue table.
 * <p>
 * Once a name is typed into that row, its bean is saved, the listener is moved off it and a
 * fresh blank row is added at the end of the table for the next entry.
 *
 * @param <T> the type of bean shown in the catalogue
 */
final class CatalogueNotebookBeanAdder<T extends INotebookBean> implements ChangeListener<String> {

	private static final Logger LOGGER = LogManager.getLogger();

	private final TableView<T> table;
	private final Supplier<T> beanFactory;
	private final Function<T, ? extends ObservableValue<String>> nameProperty;

	/**
	 * Constructor.
	 *
	 * @param table the catalogue table
	 * @param beanFactory supplies a new, blank bean
	 * @param nameProperty gives the name property of a bean
	 */
	CatalogueNotebookBeanAdder(final TableView<T> table, final Supplier<T> beanFactory,
			final Function<T, ? extends ObservableValue<String>> nameProperty) {
		this.table = table;
		this.beanFactory = beanFactory;
		this.nameProperty = nameProperty;
	}

	@Override
	public void changed(final ObservableValue<? extends String> observable, final String oldValue,
			final String newValue) {
		LOGGER.debug("changed(): old: {}, new: {}", oldValue, newValue);
		// Blank or cleared text leaves the row as the blank row, so nothing is saved and no row is
		// added.
		if (newValue == null || newValue.isBlank()) {
			return;
		}
		// The listener is handed only the property, so the row is found by identity of its name
		// property. A property that belongs to no row in the table ends here.
		final T bean = table.getItems().stream()
				.filter(item -> nameProperty.apply(item) == observable)
				.findFirst().orElse(null);
		if (bean == null) {
			return;
		}
		// Removed before saving, so later edits to this row's name neither save it again nor add
		// another row.
		observable.removeListener(this);
		try {
			bean.save();
		} catch (GNDBException ex) {
			PanicHandler.panic(ex);
		}
		// The new blank row gets this same listener, so the next name typed there repeats the
		// cycle.
		final T newBean = beanFactory.get();
		nameProperty.apply(newBean).addListener(this);
		table.getItems().add(newBean);
	}

}
