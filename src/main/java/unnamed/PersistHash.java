/*
 * Contract for a persistent string key-value store that can be loaded, optionally by store name,
 * then queried, edited, enumerated and cleared.
 */
package unnamed;

import java.util.Enumeration;

public interface PersistHash {

	public void load();

	public void load(String storeName);

	public void set(String key, String value);

	public String getOrDefault(String key);

	public String get(String key);

	public void put(String key, String value);

	public void remove(String key);

	public Enumeration keys();

	public void clear();

	public int size();

    String contains(String key);
}
