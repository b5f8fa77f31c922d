/*
 * Declares a text description and applying a ContentItem.
 */
package unnamed;

public interface Refreshable {

    public String describe();
    public void apply(ContentItem ad);
}
