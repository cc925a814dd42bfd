/*
 * Blocks threads in doWait on this object's own monitor until doNotify, a timeout or an interrupt,
 * and the interrupt is swallowed.
 */
package com.pelveria.emffree.util;

public class SyncObject {

	public SyncObject() {
		super();
	}

	public void doWait(long t)
	{
		synchronized(this)
		{
			try
			{
				super.wait(t);
			}catch(InterruptedException ex) {}
		}
	}
	
	
	
	public void doNotify()
	{
		synchronized(this)
		{
			// notify wakes at most one waiting thread.
			super.notify();
		}
	}
	
	public void doWait()
	{
		synchronized(this)
		{
			try
			{
				super.wait();
			}catch(InterruptedException ex) {}
		}
	}
}
