/*
 * Schedules delayed callbacks per table and player; the returned id is what cancel takes.
 */
package com.valvirel.pokermodel;

public interface TimerHandler {
	public long executeLater(Table table, Player player, int callbackId, int delayMillis);
	
	public void cancel(Table table, long id);
}
