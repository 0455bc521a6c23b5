package com.jalterix.util;

import java.util.Vector;

/**
 * The failed login tries from one address (see DoLogin).
 * A failure is counted for the expiration time after it happened; older failures are forgotten.
 */
public class FailedLoginInfo {
	private Vector fFailureTimes = new Vector();
	private int fExpirationTime = 5 * 60 * 1000;

	/** Sets how long a failure is counted, in milliseconds. */
	public void setExpirationTime(int millis){ fExpirationTime = millis;}

	public void addFailure(){
		fFailureTimes.add(new Long(System.currentTimeMillis()));
	}

	/** The number of failures within the last expiration time. */
	public int getFailureCount(){
		long limit = System.currentTimeMillis() - fExpirationTime;
		while (fFailureTimes.size() > 0 && ((Long)fFailureTimes.elementAt(0)).longValue() < limit)
			fFailureTimes.removeElementAt(0);
		return fFailureTimes.size();
	}
}
