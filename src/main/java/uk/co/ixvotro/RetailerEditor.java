/*
 * Edits one retailer record in a JavaFX form: the record passed in, or a new blank one when none
 * is given. The constructor loads the layout from an FXML resource with this object as both root
 * and controller, and initialize then binds each form control both ways to the bean's properties.
 * Save and Delete are enabled or disabled from the bean's state, and the name is checked for
 * duplicates when its field loses focus. Save, Delete and Cancel end by handing this editor to the
 * clearTab callback, so setClearTab must be called before any button is used. Save and Delete also
 * publish their outcome through lazily created properties that other code can listen to.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.RetailerBean;
import uk.co.ixvotro.spi.GNDBException;

public final class RetailerEditor extends GridPane implements INotebookLoadable {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Never null once the constructor has run, because a fresh RetailerBean replaces a null
	 * argument.
	 */
	private final RetailerBean thisValueBean;

	private Consumer<Node> loadSplit;
	private Consumer<Node> clearSplit;
	private BiConsumer<String, Node> loadTab;
	/**
	 * Used by all three button handlers to close this editor; it stays null until setClearTab is
	 * called.
	 */
	private Consumer<Node> clearTab;
	private SimpleObjectProperty<RetailerBean> newBean;
	/**
	 * True only when no bean was supplied; initialize uses it to keep Delete disabled for a record
	 * that has not been stored yet.
	 */
	private final boolean addingItem;
	private SimpleObjectProperty<Object> deletedBean;
	private boolean addingBean;

	@FXML
	private ResourceBundle resources;
	@FXML
	private Button btnSave;
	@FXML
	private Button btnDelete;
	@FXML
	private TextField fldName;
	@FXML
	private CheckBox chkOwnBrandOnly;
	@FXML
	private TextField fldDescription;
	@FXML
	private TextField fldAddress;
	@FXML
	private TextField fldWebSite;
	@FXML
	private TextField fldEMail;
	@FXML
	private TextField fldPhone;
	@FXML
	private TextField fldMobile;
	@FXML
	private TableView<CommentBean> tbvComment;
	@FXML
	private TableColumn<CommentBean, CommentBean> tbvCommentDate;
	@FXML
	private TableColumn<CommentBean, String> tbvCommentText;

	RetailerEditor() {
		this( null );
	}

	RetailerEditor(final RetailerBean bean ) {
		thisValueBean = bean != null ? bean : new RetailerBean();
		addingItem = bean == null;

		// loader.load() injects the @FXML fields and calls initialize, which reads thisValueBean
		// and addingItem, so both must be assigned before this point.
		final FXMLLoader loader = new FXMLLoader( getClass().getResource( "/fxml/RetailerEditor.fxml" ), ResourceBundle.getBundle( "notebook" ) );
		loader.setRoot( this );
		loader.setController( this );

		try {
			loader.load();

		} catch (final IOException exception) {
			// The IOException is wrapped in an unchecked exception, so the constructor declares no
			// checked exception.
			throw new RuntimeException( exception );
		}
	}

	@FXML
	private void initialize() {
		final EntryMessage message = LOGGER.traceEntry( "initialize()" );

		new EditorCommentTableHandler<RetailerBean>( resources ).constructCommentTable(
				tbvComment,
				tbvCommentDate,
				tbvCommentText,
				thisValueBean );
		
		thisValueBean.setSaveRequired( true );

		fldName.textProperty().bindBidirectional( thisValueBean.nameProperty() );
		fldName.setTextFormatter( MaxLengthTextFormatter.getFormatter( 255 ) );
		// Fires only on a true-to-false change of focus, so the duplicate check runs once each
		// time the user leaves the name field, not on every keystroke.
		fldName.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue observable, Boolean oldPropertyValue, Boolean newPropertyValue) {
				if (oldPropertyValue && !newPropertyValue) {
					// Focus lost
					LOGGER.debug("fldName lost focus");
					thisValueBean.checkForDuplicateName(fldName.getText());
				}
			}
		});

		chkOwnBrandOnly.selectedProperty().bindBidirectional( thisValueBean.ownBrandOnlyProperty() );
	
		fldDescription.textProperty().bindBidirectional( thisValueBean.descriptionProperty() );
		fldDescription.setTextFormatter( MaxLengthTextFormatter.getFormatter( 255 ) );

		fldAddress.textProperty().bindBidirectional( thisValueBean.addressProperty() );
		fldAddress.setTextFormatter( MaxLengthTextFormatter.getFormatter( 255 ) );

		fldWebSite.textProperty().bindBidirectional(  thisValueBean.webSiteProperty() );
		fldWebSite.setTextFormatter( MaxLengthTextFormatter.getFormatter( 255 ) );

		fldEMail.textProperty().bindBidirectional( thisValueBean.eMailProperty() );
		fldEMail.setTextFormatter( MaxLengthTextFormatter.getFormatter( 255 ) );

		fldPhone.textProperty().bindBidirectional( thisValueBean.phoneProperty() );
		fldPhone.setTextFormatter( MaxLengthTextFormatter.getFormatter( 255 ) );

		fldMobile.textProperty().bindBidirectional( thisValueBean.mobileProperty() );
		fldMobile.setTextFormatter( MaxLengthTextFormatter.getFormatter( 255 ) );

		// Save is disabled while the name is null, while it is empty, or while the bean's
		// duplicate-name flag is true; the binding updates by itself as any of these change.
		btnSave.disableProperty().bind(
				fldName.textProperty().isNull().or( fldName.textProperty().isEmpty() ).or( thisValueBean.duplicateNameProperty()  ) );
	
		try {
			// canDelete can throw GNDBException, which is passed to the panic handler; a new item
			// is never deletable, whatever canDelete would return.
			btnDelete.setDisable( addingItem || !thisValueBean.canDelete() );

		} catch (final GNDBException exception) {
			PanicHandler.panic( exception );
		}
		
		// Deferred to a later pass of the FX thread so the field can take focus once the form is
		// shown; deselect stops the bound text from appearing highlighted.
		Platform.runLater( () -> {
			fldName.requestFocus();
			fldName.deselect();
		} );
		LOGGER.traceExit( message );
	}

	@Override
	public void setLoadSplit(final Consumer<Node> loadSplit ) {
		this.loadSplit = loadSplit;
	}

	@Override
	public void setClearSplit(final Consumer<Node> clearSplit ) {
		this.clearSplit = clearSplit;
	}

	@Override
	public void setLoadTab(final BiConsumer<String, Node> loadTab ) {
		this.loadTab = loadTab;
	}

	@Override
	public void setClearTab(final Consumer<Node> clearTab ) {
		this.clearTab = clearTab;
	}

	@Override
	public void clearUpOnClose(final Event event ) {
		if (isCancelDenied()) {
			event.consume();

		} else {
			thisValueBean.cancelEdit();
		}
	}

	@FXML
	private void btnCancelOnAction(final ActionEvent event ) {
		final EntryMessage message = LOGGER.traceEntry( "btnCancelOnAction()" );

		if (thisValueBean == null) {
			LOGGER.debug( "thisValueBean is null" );
			LOGGER.traceExit( message );
			return;
		}

		if (isCancelDenied()) {
			return;
		}

		thisValueBean.cancelEdit();
		clearTab.accept( this );

		LOGGER.traceExit( message );
	}

	/**
	 * The canceller is asked only when the bean reports unsaved changes; with nothing to save,
	 * cancelling is always allowed.
	 */
	private boolean isCancelDenied() {
		if (thisValueBean.needSave()) {
			return new NotebookEditorCanceller<RetailerBean>(this.resources).isCancelDenied( thisValueBean );
		}
		return false;
	}

	@FXML
	private void btnDeleteOnAction(final ActionEvent event ) {
		final EntryMessage message = LOGGER.traceEntry( "btnDeleteOnAction()" );

		if (thisValueBean == null) {
			LOGGER.debug( "thisValueBean is null" );
			LOGGER.traceExit( message );
			return;
		}

		// The tab is closed only when the deleter reports success; on false the editor stays open.
		if (new NotebookBeanDeleter<RetailerBean>(this.resources).deleteItemImpl( thisValueBean )) {
			// A new Object is set on each delete, so the value always differs from the previous
			// one and listeners are notified even after repeated deletes.
			deletedBeanProperty().setValue( new Object() );

			clearTab.accept( this );
		}

		LOGGER.traceExit( message );
		return;
	}

	@FXML
	private void btnSaveOnAction(final ActionEvent event ) {
		final EntryMessage message = LOGGER.traceEntry( "btnSaveOnAction()" );

		if (thisValueBean == null) {
			LOGGER.debug( "thisValueBean is null" );
			LOGGER.traceExit( message );
			return;
		}

		try {
			thisValueBean.save();
		} catch (GNDBException exception) {
			PanicHandler.panic( exception );
		}
		// Listeners on newBean receive the saved bean before the editor is closed.
		newBeanProperty().setValue( thisValueBean );

		clearTab.accept( this );

		LOGGER.traceExit( message );
	}

	/**
	 * Created on first call and returned on every later call, so listeners attached early stay on
	 * the same instance that Save later sets.
	 */
	SimpleObjectProperty<RetailerBean> newBeanProperty() {
		if (newBean == null) {
			newBean = new SimpleObjectProperty<>();
		}
		return newBean;
	}

	SimpleObjectProperty<Object> deletedBeanProperty() {
		if (deletedBean == null) {
			deletedBean = new SimpleObjectProperty<>();
		}
		return deletedBean;
	}
}
