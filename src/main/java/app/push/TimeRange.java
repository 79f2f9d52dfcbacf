/*
 * Exposes a time span through its start and end times as longs.
 */
package app.push;

public interface TimeRange {

	public long getStartTime();

	public long getEndTime();
}
