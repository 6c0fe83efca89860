package uk.co.ixvotro.mysql;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;
import java.util.function.BiConsumer;

import uk.co.ixvotro.spi.INotebookEntry;

/**
 * Class to control firing of deletion, replacement and child change events
 * <p>
 * mimics {@link java.beans.PropertyChangeSupport} by delegating the {@link PropertyChangeListener}
 * handling to that class
 *
 * @param <T> the {@link INotebookEntry} implementing object on whose behalf the
 * events are fired
 * <br>
 * on deletion or replacement this class fires a property change message to the listeners,
 * and then removes all of the listeners so that they can be released from
 * memory
 */
final class FlagHandler<T extends INotebookEntry> {

    private final T caller;
    /**
     * This handler, not the caller, is given as the event source; the caller travels as the old
     * value.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    FlagHandler(final T caller) {
        this.caller = caller;
    }

    public void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(propertyName, listener);
    }

    public void flagDeleted() {
        // After notifying, every listener is removed so that none keeps the deleted object alive.
        pcs.firePropertyChange("deleted", caller, null);
        // Listeners registered for a named property come back wrapped as proxies.
        var list = pcs.getPropertyChangeListeners();
        for (var listener : list) {
            pcs.removePropertyChangeListener(listener);
        }
    }

    public void flagReplaced(final T replacement, final BiConsumer<String, PropertyChangeListener> bc) {
        var list = pcs.getPropertyChangeListeners();
        for (var listener : list) {
            if (listener instanceof java.beans.PropertyChangeListenerProxy) {
                var proxy = (PropertyChangeListenerProxy) listener;
                // Named listeners are passed to bc first, typically to be re-registered on the
                // replacement, before the event fires and they are removed here.
                bc.accept(proxy.getPropertyName(), proxy.getListener());
            }
        }
        pcs.firePropertyChange("replaced", caller, replacement);
        // Listeners registered without a property name are not passed on to bc, only removed.
        for (var listener : list) {
            pcs.removePropertyChangeListener(listener);
        }
    }

    public void flagChildDeleted(final String propertyName, final INotebookEntry child) {
        // Child events share one property name, and the old or new value being null tells a
        // listener whether the child was deleted or added.
        pcs.firePropertyChange(propertyName, child, null);
    }

    public void flagChildAdded(final String propertyName, final INotebookEntry child) {
        pcs.firePropertyChange(propertyName, null, child);
    }

}
