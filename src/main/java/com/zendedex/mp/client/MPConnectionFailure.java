/*
 * Checked exception that wraps the underlying cause of a multiplayer connection failure.
 */
package com.zendedex.mp.client;

public class MPConnectionFailure extends Exception{
	
	private static final long serialVersionUID = 1L;

	public MPConnectionFailure(Throwable t){
		super(t);
	}
}
