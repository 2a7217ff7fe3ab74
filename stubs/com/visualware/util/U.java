// Stand-in for the host server's utility class: only what the plug-in calls.
package com.visualware.util;

public class U
{
	/** Waits up to ms milliseconds for thread to end; nothing for null. */
	public static void wait(Thread thread, long ms)
	{
		if ( thread == null )
			return;
		try
		{
			thread.join(ms);
		}
		catch ( InterruptedException e )
		{
			Thread.currentThread().interrupt();
		}
	}
}
