/*
 * Adds pending count, valid events, serialization and sub-profile lookup to PersistHash.
 */
package unnamed;

public interface EventHistory extends PersistHash {

    public int pendingCount();

    public void setValidEvents(String events);

    public String serialize();

    public String getSubProfile(String key);
}
