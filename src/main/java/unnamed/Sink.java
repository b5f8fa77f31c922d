/*
 * Accepts a single object through its one method.
 */
package unnamed;

public interface Sink {
	public void accept(Object obj);
}
