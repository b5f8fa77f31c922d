package unnamed;

/**
 * Interface for self-cloneability.
 * 
 */
public interface Copyable {

    /**
     * Clones this object
     */
    public Object copy();
}
