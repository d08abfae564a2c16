/*
 * Measures wall-clock milliseconds from the last beg call and logs them at debug level under the
 * label given to beg.
 */
package elbelor.etc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// stopwatch that logs elapsed times
public class TimeSpan {
	protected Logger log = LoggerFactory.getLogger(getClass());
	private String label = "";
	private long t0;

	public void beg(String label) {
		this.label = label;
		// elapsed and end both measure from this instant, so calling beg again restarts the count.
		t0 = System.currentTimeMillis();
	}

	public void elapsed(String msg) {
		log.debug("{} {}: {} ms", label, msg, System.currentTimeMillis() - t0);
	}

	public void end() {
		log.debug("{} end: {} ms", label, System.currentTimeMillis() - t0);
	}
}
