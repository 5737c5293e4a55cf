/*
 * Callback interface that the multiplayer client uses to report connection, disconnection,
 * incoming events and errors.
 */
package com.zendedex.mp.client;

import com.zendedex.mp.common.event.EventProtobuf.Event;

public interface MPListener {
	public void onConnect();
	
	public void onDisconnect();
	
	public void onEvent(Event event);
	
	public void onError(Exception e);
}
