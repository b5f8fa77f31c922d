/*
 * Hashtable that carries an int state fixed at construction, 1 by default; isFinished is true only
 * for state 3.
 */
package unnamed;

import java.util.Hashtable;

public final class StatusTable extends Hashtable
{
    private int state;

    public StatusTable()
    {
        this(1);
    }

    public StatusTable(int i)
    {
        state = 1;
        state = i;
    }

    public final int getState()
    {
        return state;
    }

    public final boolean isFinished()
    {
        if(state == 3)
            return true;
        else
            return false;
    }
}
