/*
 * Callbacks a table uses to report its own changes and events aimed at one player or at the whole
 * table.
 */
package com.valvirel.pokermodel;

import com.zendedex.mp.common.event.EventProtobuf;

import java.io.Serializable;

public interface TableListener extends Serializable {
	public void onTableChanged(Table table);
	public void onPlayerEvent(Table table, Player player, EventProtobuf.Event event);
	public void onTableEvent(Table table, EventProtobuf.Event event);
}
