/*
 * Lists every husbandry class in an editable table, loaded from FXML with this object as root and
 * controller. initialize fetches the records, sets up the columns and sorting by name, and appends
 * a blank bean whose name changes go to a CatalogueNotebookBeanAdder. The buttons pass control to
 * the context-menu handlers. Add and Change open a HusbandryClassEditor through loadTab, so
 * loadTab must be set first, and they keep the table in step through the editor's new-bean and
 * deleted-bean properties. Delete and the delete-ban query act on the selected row.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.HusbandryClassBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IHusbandryClassBuilder;

final class HusbandryClassCat extends AnchorPane implements INotebookLoadable
{
	private final static Logger LOGGER = LogManager.getLogger();

	@FXML
	private ResourceBundle                             resources;

	@FXML
	private TableView<HusbandryClassBean>                        tblCatalogue;
	@FXML
	private TableColumn<HusbandryClassBean, String>              colName;
	@FXML
	private TableColumn<HusbandryClassBean, Boolean>             colTerminal;
	@FXML
	private TableColumn<HusbandryClassBean, String>              colDescription;
	@FXML
	private TableColumn<HusbandryClassBean, HusbandryClassBean>  colComment;

	@FXML
	private Button                                     btnChange;
	@FXML
	private Button                                     btnDelete;

	@FXML
	private MenuItem                 ctxmnuDelete;
	@FXML
	private MenuItem                 ctxmnuQueryDeleteBan;

	/**
	 * Callbacks handed in by the hosting view; loadTab opens the editor tabs for Add and Change.
	 */
	private Consumer<Node> loadSplit;
	private Consumer<Node> clearSplit;

	private BiConsumer<String, Node> loadTab;
	private Consumer<Node> clearTab;


	/**
	 * Loading the FXML injects the controls and runs initialize before the constructor returns.
	 */
	HusbandryClassCat()
	{
		FXMLLoader loader = new FXMLLoader(
			getClass().getResource("/fxml/HusbandryClassCat.fxml"),
			ResourceBundle.getBundle("notebook")
		);
		loader.setRoot(this);
		loader.setController(this);
		try
		{
			loader.load();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}


	@FXML
	@SuppressWarnings("unused")
	private void initialize()
	{
		EntryMessage traceEntry = LOGGER.traceEntry("initialize()");

		// Starts as an empty list, so the rest of the setup still has a list when fetchAll throws.
		ObservableList<HusbandryClassBean> listHusbandryClass =
			FXCollections.emptyObservableList();
		try
		{
			listHusbandryClass = HusbandryClassBean.fetchAll();
		}
		catch (GNDBException xcp)
		{
			PanicHandler.panic(xcp);
		}

		tblCatalogue.setColumnResizePolicy(NotebookResizer.using(tblCatalogue));

		colName.setCellFactory(TextFieldTableCell.forTableColumn());
		colName.setCellValueFactory(bean -> bean.getValue().nameProperty());
		colTerminal.setCellFactory(CheckBoxTableCell.forTableColumn(colTerminal));
		colTerminal.setCellValueFactory(bean -> bean.getValue().terminalProperty());
		colDescription.setCellFactory(TextFieldTableCell.forTableColumn());
		colDescription.setCellValueFactory(bean -> bean.getValue().descriptionProperty());
		// The comment column's cell value is the whole bean, so EditorCommentTableCell has the
		// full record.
		colComment.setCellValueFactory(bean -> new SimpleObjectProperty<>(bean.getValue()));
		colComment.setCellFactory(bean -> new EditorCommentTableCell<>(resources));

		tblCatalogue.getSortOrder().add(colName);
		// Null or blank names sort after real names. For example, comparing "Prune" with a blank
		// name returns -1, so the placeholder row stays below the data.
		colName.setComparator((lhs, rhs) ->
		{
			if (lhs == null || lhs.isBlank()) return 1;
			if (rhs == null || rhs.isBlank()) return -1;
			return lhs.compareTo(rhs);
		});

		tblCatalogue.getItems().setAll(listHusbandryClass);

		CatalogueNotebookBeanAdder<HusbandryClassBean>
			beanFactory = new CatalogueNotebookBeanAdder<>(tblCatalogue,
				HusbandryClassBean::new, HusbandryClassBean::nameProperty);
		// This blank bean is added after the fetched rows, so it comes last; its name listener is
		// the bean factory.
		HusbandryClassBean beanAdder = new HusbandryClassBean();
		beanAdder.nameProperty().addListener(beanFactory);
		tblCatalogue.getItems().add(beanAdder);

		btnChange.disableProperty().bind(
			tblCatalogue.getSelectionModel()
				.selectedItemProperty().isNull()
		);
		// Delete starts disabled, and each selection change works it out again from canDelete.
		btnDelete.setDisable(true);
		tblCatalogue.getSelectionModel().selectedItemProperty()
			.addListener((value, oldBean, newBean) ->
		{
			try
			{
				btnDelete.setDisable(
					newBean == null || !newBean.canDelete()
				);
			}
			catch (GNDBException xcp)
			{
				PanicHandler.panic(xcp);
			}
		});
		// Row 0 always exists, because the blank bean is present even when nothing was fetched;
		// selecting it fires the listener above.
		tblCatalogue.getSelectionModel().select(0);

		Platform.runLater(() -> tblCatalogue.requestFocus());

		// The name column is sized only for 1 to 49 records. The width starts as the header text
		// width plus 12, grows to the widest name, then gets 10 more. For example, a 40-pixel
		// header gives 52; a widest name of 80 gives 80, so the preferred width is 90.
		if (!listHusbandryClass.isEmpty() && listHusbandryClass.size() < 50)
		{
			// Column width
			double colWidth =
				new Text(colName.getText())
					.getLayoutBounds().getWidth()
				 + 12;
			// Table-cell content width
			for (HusbandryClassBean item : listHusbandryClass)
			{
				double cellWidth = new Text(item.getName())
					.getLayoutBounds().getWidth();
				if (cellWidth > colWidth) colWidth = cellWidth;
			}
			colName.setPrefWidth(colWidth + 10);
		}

		// The delete-ban query is offered exactly when Delete is not, so the user can ask why a
		// row cannot be deleted.
		ctxmnuQueryDeleteBan.disableProperty().bind(
			ctxmnuDelete.disableProperty().not()
		);

		LOGGER.traceExit(traceEntry);
	}


	@Override
	public void setLoadSplit(Consumer<Node> loadSplit)
	{
		this.loadSplit = loadSplit;
	}

	@Override
	public void setClearSplit(Consumer<Node> clearSplit)
	{
		this.clearSplit = clearSplit;
	}

	@Override
	public void setLoadTab(BiConsumer<String, Node> loadTab)
	{
		this.loadTab = loadTab;
	}

	@Override
	public void setClearTab(Consumer<Node> clearTab)
	{
		this.clearTab = clearTab;
	}


	/**
	 * Delete is worked out again each time the menu opens, and through the binding this also
	 * enables or disables the delete-ban query.
	 */
	@FXML
	@SuppressWarnings("unused")
	private void ctxmnuOnShowing(WindowEvent event)
	{
		EntryMessage traceEntry = LOGGER.traceEntry("ctxmnuOnShowing()");

		HusbandryClassBean selectedItem = tblCatalogue.getSelectionModel()
			.selectedItemProperty().get();
		try
		{
			ctxmnuDelete.setDisable(
				selectedItem == null || !selectedItem.canDelete()
			);
		}
		catch (GNDBException xcp)
		{
			PanicHandler.panic(xcp);
		}

		LOGGER.traceExit(traceEntry);
	}


	/**
	 * Each button runs the matching context-menu handler.
	 */
	@FXML
	@SuppressWarnings("unused")
	private void btnAddOnAction(ActionEvent event)
	{
		ctxmnuAddOnAction(event);
	}

	@FXML
	@SuppressWarnings("unused")
	private void btnChangeOnAction(ActionEvent event)
	{
		ctxmnuChangeOnAction(event);
	}

	@FXML
	@SuppressWarnings("unused")
	private void btnDeleteOnAction(ActionEvent event)
	{
		ctxmnuDeleteOnAction(event);
	}

	@FXML
	@SuppressWarnings("unused")
	private void ctxmnuAddOnAction(ActionEvent event)
	{
		EntryMessage traceEntry = LOGGER.traceEntry("ctxmnuAddOnAction()");

		// The editor starts on a new bean. Once it is saved, the new bean is added to the table
		// and the table is sorted again.
		HusbandryClassEditor editor = new HusbandryClassEditor();
		loadTab.accept(resources.getString("tab.husbandryclass"), editor);
		editor.newBeanProperty().addListener((value, oldBean, newBean) ->
		{
			tblCatalogue.getItems().add(newBean);
			tblCatalogue.sort();
		});

		LOGGER.traceExit(traceEntry);
	}

	@FXML
	@SuppressWarnings("unused")
	private void ctxmnuChangeOnAction(ActionEvent event)
	{
		EntryMessage traceEntry = LOGGER.traceEntry("ctxmnuChangeOnAction()");

		HusbandryClassBean thisValueBean = tblCatalogue.getSelectionModel()
			.selectedItemProperty().get();
		if (thisValueBean == null)
		{
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(traceEntry);
			return;
		}

		HusbandryClassEditor editor = new HusbandryClassEditor(thisValueBean);
		loadTab.accept(resources.getString("tab.husbandryclass"), editor);
		// A delete done in the editor removes the same row here.
		editor.deletedBeanProperty().addListener((value, oldBean, newBean) ->
			tblCatalogue.getItems().remove(thisValueBean));

		LOGGER.traceExit(traceEntry);
	}

	@FXML
	@SuppressWarnings("unused")
	private void ctxmnuDeleteOnAction(ActionEvent event)
	{
		EntryMessage traceEntry = LOGGER.traceEntry("ctxmnuDeleteOnAction()");

		HusbandryClassBean thisValueBean = tblCatalogue.getSelectionModel()
			.selectedItemProperty().get();
		if (thisValueBean == null)
		{
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(traceEntry);
			return;
		}

		if (new NotebookBeanDeleter<HusbandryClassBean>(resources)
			.deleteItemImpl(thisValueBean))
		{
			// The row is removed only when the deleter reports that the delete succeeded.
			tblCatalogue.getItems().remove(thisValueBean);
		}

		LOGGER.traceExit(traceEntry);
	}

	@FXML
	@SuppressWarnings("unused")
	private void ctxmnuQueryDeleteBanOnAction(ActionEvent event)
	{
		EntryMessage traceEntry = LOGGER.traceEntry("ctxmnuQueryDeleteBanOnAction()");

		HusbandryClassBean thisValueBean = tblCatalogue.getSelectionModel()
			.selectedItemProperty().get();
		IHusbandryClassBuilder.FailReasons reasons = null;
		if (thisValueBean == null)
		{
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(traceEntry);
			return;
		}

		try
		{
			reasons = thisValueBean.queryDeleteBan();
			LOGGER.debug("reasons: {}", reasons);
		}
		catch (GNDBException xcp)
		{
			PanicHandler.panic(xcp);
		}

		// The alert lists each kind of record that blocks deletion, one per line, using labels
		// from the resource bundle.
		String alertText = resources.getString("alert.husbandryclass.deleteban");
		if (reasons.husbandry())
		{
			alertText += resources.getString("tab.husbandry") + "\n";
		}
		if (reasons.reminder())
		{
			alertText += resources.getString("tab.reminder") + "\n";
		}
		if (reasons.todo())
		{
			alertText += resources.getString("tab.todo") + "\n";
		}
		if (reasons.reviewReference())
		{
			alertText += resources.getString("tab.review");
		}
		// A NONE-type alert with a single Close button waits until the user dismisses it.
		new Alert(Alert.AlertType.NONE, alertText, ButtonType.CLOSE).showAndWait();
	}


}
