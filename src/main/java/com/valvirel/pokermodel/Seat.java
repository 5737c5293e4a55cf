/*
 * Holds one player's state at a poker table: chips split between the stack and the current
 * street's bet, hole cards, fold, all-in, sitting-out and standing flags, last action, and a
 * consecutive turn-timeout count. startHand clears the hand-scoped flags and then calls
 * startRound, which zeroes the bet for each betting round. addToBet moves chips from stack to bet,
 * and transferToPot moves them from bet into a Pot. createMessageLite and restoreFrom copy the
 * state to and from a SeatSF message, which leaves out handEvaluation and betBeforeCollection.
 * Seats compare equal by player id alone.
 */
package com.valvirel.pokermodel;

import com.zendedex.mp.common.Protobufable;
import com.zendedex.poker.common.PokerProtobuf;
import com.valvirel.pokereval.Card;
import com.valvirel.pokereval.HandEvaluation;

public class Seat implements Protobufable<PokerProtobuf.SeatSF> {
	private Player player;
	private Card[] cards;
	private boolean cardsFaceUp;
	private long bet;
	private long stack;
	private boolean folded;
	private boolean allIn;
	private boolean sittingOut;
	private boolean standing;
	private PokerProtobuf.PlayerAction lastAction;
	private boolean actedInRound;
	private boolean owesBigBlind;
	/**
	 * Kept out of the SeatSF message and out of Java serialization, so it must be recomputed after
	 * a restore.
	 */
	private transient HandEvaluation handEvaluation;
	private transient long betBeforeCollection;
	private int consecutiveTurnTimeoutCount = 0;
	
	/**
	 * Leaves every field at its default until restoreFrom fills it.
	 */
	private Seat() { } // used by createFrom method
	
	public Seat(Player player, long stack) {
		this.player = player;
		this.stack = stack;
	}
	
	/**
	 * Any field the message lacks keeps its default, so cards stay null and lastAction stays null.
	 */
	public static Seat createFrom(PokerProtobuf.SeatSF sf) {
		return new Seat().restoreFrom(sf);
	}
	
	/**
	 * Stack, owesBigBlind and the timeout count are not touched here, so they carry over from one
	 * hand to the next.
	 */
	public void startHand() {
		cards = null;
		cardsFaceUp = false;
		folded = false;
		allIn = false;
		sittingOut = false;
		standing = false;
		handEvaluation = null;
		lastAction = null;
		
		startRound();
	}
	
	public void startRound() {
		bet = 0;
		// the lastAction persists only when Fold or AllIn is performed:
		if (lastAction != PokerProtobuf.PlayerAction.Fold && lastAction != PokerProtobuf.PlayerAction.AllIn) { lastAction = null; }
		
		actedInRound = false;
	}
	
	public PokerProtobuf.PlayerAction getLastAction() {
		return lastAction;
	}
	
	public void setLastAction(PokerProtobuf.PlayerAction lastAction) {
		this.lastAction = lastAction;
	}
	
	public void setActedInRound() {
		actedInRound = true;
	}
	
	public boolean getActedInRound() {
		return actedInRound;
	}
	
	public boolean owesBigBlind() {
		return owesBigBlind;
	}

	public void setOwesBigBlind(boolean owesBigBlind) {
		this.owesBigBlind = owesBigBlind;
	}

	/**
	 * No check against the stack: with stack 1000, addToBet(50) leaves stack 950 and bet 50.
	 */
	public void addToBet(long value) {
		this.stack -= value;
		this.bet += value;
	}
	
	public void addToStack(long value) {
		this.stack += value;
	}
	
	public void transferToPot(long value, Pot pot) {
		// With bet 50, transferToPot(30, pot) leaves bet 20 and passes 30 with this seat to
		// pot.add; a value of 60 throws before anything changes.
		if (value > this.bet) { throw new RuntimeException("Amount to transfer (" + value + ") is > bet (" + this.bet + ")"); }
		this.bet -= value;
		pot.add(this, value);
	}
	
	public long getBetBeforeCollection() {
		return betBeforeCollection;
	}
	
	public void setBetBeforeCollection(long betBeforeCollection) {
		this.betBeforeCollection = betBeforeCollection;
	}
	
	HandEvaluation getHandEvaluation() {
		return handEvaluation;
	}
	
	void setHandEvaluation(HandEvaluation handEvaluation) {
		this.handEvaluation = handEvaluation;
	}
	
	public Player getPlayer() {
		return player;
	}

	public Card[] getCards() {
		return cards;
	}

	public void setCards(Card[] cards) {
		this.cards = cards;
	}

	public boolean areCardsFaceUp() {
		return cardsFaceUp;
	}

	public void setCardsFaceUp(boolean cardsFaceUp) {
		this.cardsFaceUp = cardsFaceUp;
	}

	public long getBet() {
		return bet;
	}
	
	/**
	 * The int argument is widened to the long field.
	 */
	public void setBet(int bet) {
		this.bet = bet;
	}

	public long getStack() {
		return stack;
	}
	
	public void setStack(long stack) {
		this.stack = stack;
	}

	public boolean isFolded() {
		return folded;
	}

	public void setFolded(boolean folded) {
		this.folded = folded;
	}

	public boolean isAllIn() {
		return allIn;
	}

	public void setAllIn(boolean allIn) {
		this.allIn = allIn;
	}

	public boolean isSittingOut() {
		return sittingOut;
	}

	public void setSittingOut(boolean sittingOut) {
		this.sittingOut = sittingOut;
	}

	public boolean isStanding() {
		return standing;
	}

	public void setStanding(boolean standing) {
		this.standing = standing;
	}

	public int incrementAndGetTurnTimeoutCount() {
		// Pre-increment returns the new value, so the first timeout after a reset returns 1.
		return ++consecutiveTurnTimeoutCount;
	}

	public void resetTurnTimeoutCount() {
		consecutiveTurnTimeoutCount = 0;
	}
	
	int getTurnTimeoutCount() {
		return consecutiveTurnTimeoutCount;
	}
	
	void setTurnTimeoutCount(int count) {
		consecutiveTurnTimeoutCount = count;
	}
	
	@Override
	public boolean equals(Object o) {
		// A null argument fails instanceof and returns false, so chips, cards and flags never
		// affect equality.
		if (!(o instanceof Seat)) { return false; }
		return (player.getId() == ((Seat)o).player.getId());
	}
	
	@Override
	public int hashCode() {
		// The cast keeps only the low 32 bits of the id; equal ids still give equal hashes, which
		// matches equals.
		return (int)player.getId();
	}
	
	@Override
	public String toString() {
		return player.toString();
	}
	
	@Override
	public PokerProtobuf.SeatSF createMessageLite() {
		PokerProtobuf.SeatSF.Builder builder = PokerProtobuf.SeatSF.newBuilder()
				.setPlayer(player.createMessageLite())
				.setCardsFaceUp(cardsFaceUp)
				.setBet(bet)
				.setStack(stack)
				.setFolded(folded)
				.setAllIn(allIn)
				.setSittingOut(sittingOut)
				.setStanding(standing)
				.setActedInRound(actedInRound)
				.setOwesBigBlind(owesBigBlind)
				.setConsecutiveTurnTimeoutCount(consecutiveTurnTimeoutCount)
				;
		
		// Protobuf builders reject null values, so a missing last action is left unset in the
		// message.
		if (lastAction != null) { builder.setLastAction(lastAction); }
		
		// Cards are added in array order, and none are added when no cards were dealt.
		if (this.cards != null) {
			for(Card card : this.cards) {
				builder.addCards(card.createMessageLite());
			}
		}
		
		return builder.build();
	}
	
	@Override
	public Seat restoreFrom(PokerProtobuf.SeatSF sf) {
		// The player and cards are replaced only when the message carries them, and an empty card
		// list keeps the current cards.
		if (sf.hasPlayer()) { this.player = Player.createFrom(sf.getPlayer()); }
		
		if (sf.getCardsCount() > 0) {
			int numCards = sf.getCardsCount();
			this.cards = new Card[numCards];
			for(int i = 0; i < numCards; ++i) {
				this.cards[i] = Card.createFrom(sf.getCards(i));
			}
		}
		
		// These fields are overwritten every time, and an unset protobuf field reads as false or
		// 0.
		this.cardsFaceUp = sf.getCardsFaceUp();
		this.bet = sf.getBet();
		this.stack = sf.getStack();
		this.folded = sf.getFolded();
		this.allIn = sf.getAllIn();
		this.sittingOut = sf.getSittingOut();
		this.standing = sf.getStanding();
		this.actedInRound = sf.getActedInRound();
		this.owesBigBlind = sf.getOwesBigBlind();
		this.consecutiveTurnTimeoutCount = sf.getConsecutiveTurnTimeoutCount();
		
		if (sf.hasLastAction()) { this.lastAction = sf.getLastAction(); }
		
		return this;
	}
}
