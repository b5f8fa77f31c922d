/*
 * Hashtable with a type byte, a list of child tables and an opaque attachment. The type is 0
 * unless given to the constructor. equals compares the "id" values of two tables as strings.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class TypedTable extends Hashtable
{
    private Vector entries;
    private Object attachment;
    /**
     * These constants are not final, so changing them changes which types the checks below accept.
     */
    public static byte TYPE_ONE = 1;
    public static byte TYPE_TWO = 2;
    private byte type;

    public TypedTable()
    {
        attachment = null;
        type = 0;
        entries = new Vector();
    }

    public TypedTable(byte linkType)
    {
        attachment = null;
        type = 0;
        type = linkType;
        entries = new Vector();
    }

    public final boolean isTypeOne()
    {
        if(type == TYPE_ONE)
            return true;
        else
            return false;
    }

    public final boolean isTypeTwo()
    {
        if(type == TYPE_TWO)
            return true;
        else
            return false;
    }

    /**
     * True only when the type equals the current TYPE_ONE or TYPE_TWO value.
     */
    public final boolean isKnownType()
    {
        if(type != TYPE_ONE && type != TYPE_TWO)
            return false;
        else
            return true;
    }

    public final Vector getEntries()
    {
        return entries;
    }

    public final void addEntry(Hashtable h)
    {
        // Stores the given table itself in the entry list.
        entries.addElement(h);
    }

    public final void setAttachment(Object o)
    {
        attachment = o;
    }

    public final Object getAttachment()
    {
        return attachment;
    }

    public final boolean equals(Object o)
    {
        try
        {
            // Appending a missing id gives "null", so two tables that both lack an "id" compare
            // equal.
            String s = (new StringBuffer()).append("")
                .append(get("id")).toString();
            String s1 = (new StringBuffer()).append("")
                .append(((TypedTable)o).get("id")).toString();
            if(s != null && s1 != null && s.equals(s1))
                return true;
            else
                return false;
        }
        catch(Exception e)
        {
            // A null or non-TypedTable argument throws above and falls back to Hashtable equality.
            return super.equals(o);
        }
    }
}
