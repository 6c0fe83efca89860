package uk.co.ixvotro.fxbean;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Optional;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.GNDBRuntimeException;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * JavaFX bean to hold IComment items for use by GUIs
 */
public final class CommentBean
{
    /**
     * Null for a new bean. setValue keeps newItem in step with it.
     */
    private IComment baseItem = null;
    private boolean newItem = false;

    private final INotebookBean  parentItem;
    private final NotebookEntryType parentType;

    /**
     * These initial values are overwritten by setDefaults or setValues before the listeners are
     * attached.
     */
    private final SimpleObjectProperty<LocalDate> dateProperty =
            new SimpleObjectProperty<>(this, "date", LocalDate.now());
    /**
     * Held in fields so that addListeners attaches these same instances.
     */
    private final ChangeListener<LocalDate> dateListener =
            (value, oldDate, newDate) -> this.onDateChange(value, oldDate, newDate);

    private final SimpleStringProperty commentProperty =
            new SimpleStringProperty(this, "comment","");
    private final ChangeListener<String> commentListener =
            (value, oldText, newText) -> this.onCommentChange(value, oldText, newText);

    private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty =
            new ReadOnlyObjectWrapper<>(this, "lastUpdated", LocalDateTime.now());

    private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty =
            new ReadOnlyObjectWrapper<>(this, "created", LocalDateTime.now());

    public <P extends INotebookBean> CommentBean(final P parent)
            throws NullPointerException
    {
        this(parent, null);
    }

    public <P extends INotebookBean, T extends IComment> CommentBean(final P parent, final T base)
            throws NullPointerException
    {
        this.parentItem = parent;
        // Uses parent immediately, so a null parent throws NullPointerException.
        this.parentType = parent.getType();
        if (null == base)
        {
            this.newItem = true;
            // Values are set before addListeners so initial loading does not call back into the
            // parent.
            this.setDefaults();
            this.addListeners();
            return;
        }

        this.baseItem = base;
        this.newItem = false;
        this.setValues();
        this.addListeners();
    }

    /**
     * Get the key of the parent notebookEntry to which this comment refers;
     * that is, we do not return the key of this comment
     *
     * @return the item's key
     */
    public int getKey()
    {
        // New beans report 0. Others report the parent's key, and BeanCommentHandler matches its
        // snapshot on that key.
        return this.newItem ? 0 : this.parentItem.getKey();
    }

    /**
     * Get the parent associated with this comment
     *
     * @return the parent
     */
    public INotebookBean getParent()
    {
        return this.getParentValue();
    }

    /**
     * Get the parent associated with this comment
     *
     * @return the parent
     */
    public INotebookBean getParentValue()
    {
        return this.parentItem;
    }

    /**
     * Get the type of the parent item
     *
     * @return type of the parent
     */
    public NotebookEntryType getParentType()
    {
        return this.parentType;
    }

    /**
     * Get the item value, as an Optional
     *
     * @return item base value
     */
    public Optional<IComment> get()
    {
        return this.getValue();
    }

    /**
     * Get the item value, as an Optional
     *
     * @return item base value
     */
    public Optional<IComment> getValue()
    {
        return Optional.ofNullable(this.baseItem);
    }

    /**
     * get the type represented, always COMMENT
     *
     * @return type of object represented
     */
    public NotebookEntryType getType()
    {
        return NotebookEntryType.COMMENT;
    }

    public void setValue(final IComment item)
    {
        this.baseItem = item;
        // The listeners are already attached, so setValues notifies the parent. newItem is updated
        // only afterwards, so those callbacks see the previous flag.
        if (null != this.baseItem)
        {
            this.setValues();
        }
        this.newItem = null == this.baseItem;
    }

    /**
     * Is this bean associated with an item or new?
     *
     * @return flag
     */
    boolean isNew()
    {
        return this.newItem;
    }

    public LocalDate getDate()
    {
        return this.dateProperty.get();
    }

    public void setDate(final LocalDate newDate)
    {
        this.dateProperty.set(newDate);
    }

    public ObjectProperty<LocalDate> dateProperty()
    {
        return this.dateProperty;
    }

    private void onDateChange(final ObservableValue<? extends LocalDate> observable,
                              final LocalDate oldValue,
                              final LocalDate newValue)
    {
        // Date edits on a new bean are not reported. Such a bean reaches the parent through its
        // first text change.
        if (this.newItem)
        {
            // do nothing for a new item
            return;
        }
        // Only the bean's own date property is handled.
        if (!(observable instanceof SimpleObjectProperty))
        {
            return;
        }

        // A null date stays on the bean but is not reported.
        if (null == newValue)
        {
            return;
        }

        try
        {
            // A listener callback cannot throw checked exceptions, so GNDBException is rethrown
            // unchecked.
            this.parentItem.changeCommentDate(this, newValue);
        }
        catch (GNDBException e)
        {
            throw new GNDBRuntimeException(e);
        }
    }

    public String getComment()
    {
        return this.commentProperty.get();
    }

    public void setComment(final String newText)
    {
        this.commentProperty.set(newText);
    }

    public StringProperty commentProperty()
    {
        return this.commentProperty;
    }

    private void onCommentChange(final ObservableValue<? extends String> observable,
                                 final String oldValue,
                                 final String newValue)
    {
        if (!(observable instanceof SimpleStringProperty))
        {
            return;
        }

        // Restoring the old text fires this listener again with that text as the new value.
        if (null == newValue || newValue.isBlank())
        {
            // blank text is not allowed; restore the previous text
            if (null != oldValue && !oldValue.isBlank())
            {
                this.setComment(oldValue);
            }
            return;
        }

        // Only the first non-blank text on a new bean adds it to the parent. newItem is not
        // cleared here, so later edits take the change path.
        if (this.newItem && (null == oldValue || oldValue.isBlank()))
        {
            // this is a new comment, so we add it to the parent
            try
            {
                this.parentItem.addComment(this);
            }
            catch (GNDBException e)
            {
                throw new GNDBRuntimeException(e);
            }
        }
        else
        {
            try
            {
                this.parentItem.changeCommentText(this, newValue);
            }
            catch (GNDBException e)
            {
                throw new GNDBRuntimeException(e);
            }
        }
    }

    public LocalDateTime getLastUpdated()
    {
        return this.lastUpdatedProperty.get();
    }

    public ReadOnlyObjectProperty<LocalDateTime> lastUpdatedProperty()
    {
        return this.lastUpdatedProperty.getReadOnlyProperty();
    }

    public LocalDateTime getCreated()
    {
        return this.createdProperty.get();
    }

    public ReadOnlyObjectProperty<LocalDateTime> createdProperty()
    {
        return this.createdProperty.getReadOnlyProperty();
    }

    /**
     * Used only for new beans, before the listeners exist.
     */
    private void setDefaults()
    {
        this.dateProperty.setValue(LocalDate.now());
        this.commentProperty.setValue("");
        this.lastUpdatedProperty.setValue(LocalDateTime.now());
        this.createdProperty.setValue(LocalDateTime.now());
    }

    /**
     * Requires baseItem to be non-null.
     */
    private void setValues()
    {
        this.dateProperty.setValue(this.baseItem.getDate());
        this.commentProperty.setValue(this.baseItem.getComment());
        this.lastUpdatedProperty.setValue(this.baseItem.getLastUpdated());
        this.createdProperty.setValue(this.baseItem.getCreated());
    }

    private void addListeners()
    {
        this.dateProperty.addListener(this.dateListener);
        this.commentProperty.addListener(this.commentListener);
    }

    /**
     * toString implementation
     *
     * @return formatted string of class data
     */
    @Override
    public String toString()
    {
        // Shows null for a new bean.
        return "CommentBean wrapping " + this.baseItem;
    }
}
