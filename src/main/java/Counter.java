/**
 * Holds a counter's current value, starting value, limit, step and done flag, all public and
 * mutable.
 */
public final class Counter {
	public int value;
	public int limit;
	public int initial;
	public int step;
	public boolean done = false;

	public Counter(final int start, final int limit, final int step) {
		this.initial = start;
		// The value begins equal to initial.
		this.value = start;
		this.limit = limit;
		this.step = step;
	}
}
