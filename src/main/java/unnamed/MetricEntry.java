package unnamed;

/**
 * Running total, extremes and sample count for one StatsRegistry key; the constructor ignores its
 * argument.
 */
final class MetricEntry
{
     long total;
     long max;
     long min;
     int count;

     MetricEntry(StatsRegistry registry)
     {
     }
}
