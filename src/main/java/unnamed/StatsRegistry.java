/*
 * One shared table from metric names to MetricEntry running statistics. recordValue adds a sample,
 * decrementValue takes one away from an existing entry, and recordDelta records an elapsed
 * interval. Both updating methods are synchronized on the registry.
 */
package unnamed;

import java.util.Hashtable;

public final class StatsRegistry extends Hashtable
{

    private static StatsRegistry instance = new StatsRegistry();

    public static StatsRegistry getInstance()
    {
        return instance;
    }

    public final synchronized void recordValue(String key, long delta)
    {
        try{
          MetricEntry me = (MetricEntry)get(key);
          // The first sample sets total, min and max to delta with count 1; 5 then 3 give total 8,
          // min 3, max 5, count 2.
          if (me == null) {
              MetricEntry rme = new MetricEntry(this);
              rme.total = delta;
              rme.count = 1;
              rme.min = delta;
              rme.max = delta;
              put( key, rme );
          } else {
            me.total += delta;
            if( delta > me.max )  me.max = delta;
            if( delta < me.min )  me.min = delta;
            me.count++;
          }
        }
        catch(Exception e){ }
    }

    public final synchronized void decrementValue(String key, long delta)
    {
        try{
          MetricEntry me = (MetricEntry)get(key);
          // Unknown keys are ignored; otherwise delta is subtracted from total, may lower min, and
          // still increments count, while max is left as it is.
          if (me == null) {
              return;
          } else {
            me.total -= delta;
            if( delta < me.min )  me.min = delta;
            me.count++;
          }
        }
        catch(Exception e){ }
    }

    public final void recordDelta(String key, long start, long end)
    {
        // Negative intervals are dropped: start 100 and end 90 record nothing.
        if (end >= start)
            recordValue(key, end - start);
    }
}
