/*
 * Defines what a poker table offers its host: setup of the timer handler, the delays, the seat
 * count, buy-in limits, the big blind and a listener; player actions from sitting down through
 * raising; and calls that resend state or the hand's event history to one player.
 */
package com.valvirel.pokermodel;

public interface TableInterface {

	public abstract long getId();

	public abstract void setTimerHandler(TimerHandler timerHandler);

	public void setDelayAfterPocketDeal(int ms);

	public void setDelayPerWinnerMillis(int ms);

	public void setStartHandDelayMillis(int ms);

	public abstract void setFastTable(boolean value);

	public abstract TimerHandler getTimerHandler();

	public abstract void setListener(TableListener listener);

	public abstract void setMaxPlayers(int maxPlayers);

	public abstract void setMinBuyIn(long value);

	public abstract void setMaxBuyIn(long value);

	public abstract void setBigBlind(long blindAmount);

	public abstract void notifyTableOfCummulativeChange();
	
	/**
	 * Receives a TimerItem when a delay scheduled through the TimerHandler has passed.
	 */
	public abstract void executeTimer(TimerItem item);
	
	public abstract void sit(Player player, int seatNumber, long amount);
	
	public abstract void stand(Player player);
	
	public abstract void fold(Player player);
	
	public abstract void check(Player player);
	
	public abstract void call(Player player);
	
	public abstract void allIn(Player player);
	
	public abstract void bet(Player player, long value);
	
	/**
	 * raise takes the new total bet, while bet takes an amount.
	 */
	public abstract void raise(Player player, long newBet);
	
	public abstract void notifyPlayerOfCurrentState(Player player);
	
	public abstract void sendAllEventHistoryForHand(Player player);
}
