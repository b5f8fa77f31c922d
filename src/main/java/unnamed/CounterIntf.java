/*
 * Contract for a resettable counter with adjustable count, limit and step.
 */
package unnamed;

public interface CounterIntf {

	public void reset();

	public int getCount();

	public void setLimit(int limit);

	public int getLimit();

	public void setStep(int step);

	public void setCount(int value);

	public void addCount(int value);
}
