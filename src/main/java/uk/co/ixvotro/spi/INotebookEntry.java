package uk.co.ixvotro.spi;

import java.util.List;

/**
 * Interface that all types that can be entered into the Garden Notebook should implement.
 * 
 * <P>
 * This focuses on the structure of the data entry, rather than the data itself.
 */
public interface INotebookEntry {
    /**
     * Each entry is identified by its data store key together with its type, so keys alone need
     * not be unique across types.
     */
    Integer getKey(); // Getters for a data store key value
    NotebookEntryType getType();

    /**
     * Two entries match only when the types are the same and the keys are equal. A null other
     * gives false, but a null key on other throws NullPointerException.
     */
    default boolean sameAs(INotebookEntry other) {
    	if(other != null && other.getType() == this.getType()) {
    		return other.getKey().equals(this.getKey());
    	} else {
    		return false;
    	}
    }
    
    /**
     * Comments attached to this entry.
     */
    List<IComment> getComments();
}
