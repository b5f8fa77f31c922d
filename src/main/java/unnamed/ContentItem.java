/*
 * Data record for one content entry: link, titles, thumbnail, type code and source tag. The slot
 * checks test the type for "1", "2" or "3", and isNetSource tests the source for "net". Titles
 * start empty and the source starts as "cdn", so isNetSource is false until the source is changed.
 */
package unnamed;

public final class ContentItem
{

    public String url;
    public String title;
    public String subtitle;
    public String thumbnail;
    public String type;
    public boolean selected;
    public String source;

    public ContentItem()
    {
        title = "";
        subtitle = "";
        selected = false;
        source = "cdn";
    }

    public final String toString()
    {
        // Lists title, subtitle, thumbnail and type inside braces; an unset thumbnail or type
        // prints as "null".
        return (new StringBuffer()).append("{").append(title).append(", ").append(subtitle).append(", ").append(thumbnail).append(", ").append(type).append("}").toString();
    }

    /**
     * A null type makes all three slot checks return false.
     */
    public final boolean isSlotOne()
    {
        if(type != null)
            if(type.equals("1"))
                return true;
            else
                return false;
        else
            return false;
    }

    public final boolean isSlotTwo()
    {
        if(type != null)
            if(type.equals("2"))
                return true;
            else
                return false;
        else
            return false;
    }

    public final boolean isSlotThree()
    {
        if(type != null)
            if(type.equals("3"))
                return true;
            else
                return false;
        else
            return false;
    }

    public final boolean isNetSource()
    {
        // The source must not be null here, or equals is called on null.
        if(source.equals("net"))
            return true;
        else
            return false;
    }
}
