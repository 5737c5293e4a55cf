/*
 * Holds one scheduled timer callback: the table id, the player id, the callback id, the delay and
 * a when-time in milliseconds. The constructor sets every field and no setters exist, so an item
 * never changes after creation. A table receives these through executeTimer.
 */
package com.valvirel.pokermodel;

public class TimerItem {
	private long tableId;
	private long playerId;
	private int callbackId;
	private int delayMillis;
	private long whenMillis;
	
	public TimerItem(long tableId, long playerId, int callbackId, int delayMillis, long whenMillis) {
		this.tableId = tableId;
		this.playerId = playerId;
		this.callbackId = callbackId;
		this.delayMillis = delayMillis;
		this.whenMillis = whenMillis;
	}

	public long getTableId() {
		return tableId;
	}
	
	public int getCallbackId() {
		return callbackId;
	}
	
	public long getPlayerId() {
		return playerId;
	}

	public int getDelayMillis() {
		return delayMillis;
	}

	public long getWhenMillis() {
		return whenMillis;
	}
}
