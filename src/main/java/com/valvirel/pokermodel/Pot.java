/*
 * Tracks one pot's total and how much each eligible seat has put into it, keyed by Seat object.
 * Seats are registered at zero when the pot is made, and add accepts only registered seats.
 * Serialized contributions name seats by player id. After restoreFrom, reconstitute must be called
 * with the live seats before anything reads contributors, which stay null until then.
 * verifyIntegrity checks the rules that must hold once bets are collected.
 */
package com.valvirel.pokermodel;

import com.zendedex.mp.common.Protobufable;
import com.zendedex.poker.common.PokerProtobuf;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Pot implements Protobufable<PokerProtobuf.PotSF> {

  private long amount;

  private Map<Seat, Long> contributors = null;

  private transient Collection<PokerProtobuf.PotContributionSF> potContributionSFs = null;

  private Pot() {}

  public Pot(Collection<Seat> eligibleContributors) {
    contributors = new HashMap<>(16);

    for (Seat seat : eligibleContributors) {
      contributors.put(seat, 0L);
    }
  }

  public static Pot createFrom(PokerProtobuf.PotSF receivedMessage) {
    return new Pot().restoreFrom(receivedMessage);
  }

  public long getAmount() {
    return amount;
  }

  /**
   * Throws for an unregistered seat. The map and the total are updated together, so they stay in
   * step.
   */
  public void add(Seat contributorSeat, long toAdd) {
    Long prevContribution = contributors.get(contributorSeat);
    if (prevContribution == null) {
      throw new RuntimeException("Could not find contributor in pot");
    }
    contributors.put(contributorSeat, prevContribution + toAdd);
    amount += toAdd;
  }

  public Collection<Seat> getContributors() {
    return contributors.keySet();
  }

  public int getNumContributors() {
    return contributors.size();
  }

  void zeroPot() {
    amount = 0;
    contributors.clear();
  }

  /**
   * Credits each contribution back to its seat's stack but leaves amount and the map untouched.
   * Pots.collectBets removes the pot right after calling this.
   */
  void giveContributionsBack() {
    for (Map.Entry<Seat, Long> contribution : contributors.entrySet()) {
      Seat seat = contribution.getKey();
      Long contributionAmount = contribution.getValue();
      seat.addToStack(contributionAmount);
    }
  }
  
  /**
   * A seat not in the pot is ignored. Only a zero contribution can be removed; any other amount
   * throws.
   */
  public void removeContributor(Seat seat) {
    Long contribution = contributors.get(seat);
    if ( contribution == null )
      return;
    
    if ( contribution != 0 ) {
      throw new IllegalStateException("Attempted to remove contributor " + seat + ", but their contribution is non-zero: " + contribution);
    }
    
    contributors.remove(seat);
  }

  /**
   * Requires a non-negative total, at least one contributor, a zero current bet on every
   * contributor, at least one unfolded contributor, and that each unfolded seat that acted this
   * round paid the largest contribution. Example: A 100, B 100 and folded C 60 give a common 100
   * and pass; if A had paid 80, it throws.
   */
  void verifyIntegrity() {
    if (amount < 0) {
      throw new RuntimeException("Pot has invalid balance: " + amount);
    }

    if (getNumContributors() == 0) {
      throw new RuntimeException("Pot has no contributors");
    }

    boolean oneUnfoldedPlayer = false;
    long commonBet = 0;
    
    for (Map.Entry<Seat, Long> entry : contributors.entrySet()) {
      Seat seat = entry.getKey();
      long contribution = entry.getValue();
      if ( seat.getBet() != 0 )
        throw new RuntimeException( "Player id=" + seat.getPlayer().getId() + " is not zero" );
  
      oneUnfoldedPlayer |= !seat.isFolded();
      commonBet = (contribution > commonBet) ? contribution : commonBet;
    }

    if (!oneUnfoldedPlayer) {
      throw new RuntimeException("Pot has no unfolded contributors and thus cannot be awarded to anyone");
    }
    
    for ( Map.Entry<Seat, Long> entry : contributors.entrySet() ) {
      Seat seat = entry.getKey();
      Long contribution = entry.getValue();
      if ( !seat.isFolded() && seat.getActedInRound() && (contribution != commonBet) ) {
        throw new RuntimeException("Player's (id=" + seat.getPlayer().getId() + ") contribution (" 
              + contribution + ") is not equal to common contribution (" + commonBet + ")");
        
      }
    }
  }

  /**
   * Compares by reference, so each contributor must be that exact Seat object. Null entries in
   * seats never match.
   */
  void verifyContributorsInSeats(Seat[] seats) {
    for (Seat contributor : contributors.keySet()) {
      boolean found = false;
      for (Seat seat : seats) {
        if (seat == contributor) {
          found = true;
        }
      }
      if (!found) {
        throw new IllegalStateException("Contributor player " + contributor.getPlayer() + " not found in seats");
      }
    }
  }

  @Override
  public String toString() {
    return "Pot: amount=" + amount + " contributors=" + contributors;
  }

  @Override
  public PokerProtobuf.PotSF createMessageLite() {
    PokerProtobuf.PotSF.Builder potSFBuilder = PokerProtobuf.PotSF.newBuilder()
        .setAmount(amount);
    for (Map.Entry<Seat, Long> entry : contributors.entrySet()) {
      potSFBuilder.addContributions(PokerProtobuf.PotContributionSF.newBuilder()
        .setPlayerid(entry.getKey().getPlayer().getId())
        .setAmount(entry.getValue())
      );
    }
    return potSFBuilder.build();
  }

  /**
   * Contributions are kept as messages because no seats are available here. reconstitute turns
   * them into the map.
   */
  @Override
  public Pot restoreFrom(PokerProtobuf.PotSF potSF) {
    amount = potSF.getAmount();
    potContributionSFs = potSF.getContributionsList();
    return this;
  }

  /**
   * Matches each stored player id to the first non-null seat with that id and throws if none
   * matches. The pending messages are dropped afterwards.
   */
  void reconstitute(Seat[] seats) {
    Map<Seat, Long> reconstitutedContributors = new HashMap<>(16);
    for (PokerProtobuf.PotContributionSF potContributionSF : potContributionSFs) {
      Seat matchingSeat = null;
      for (Seat seat : seats) {
        if (seat == null) {
          continue;
        }

        if (potContributionSF.getPlayerid() == seat.getPlayer().getId()) {
          matchingSeat = seat;
          break;
        }
      }

      if (matchingSeat == null) {
        throw new IllegalStateException(
            "Could not find player id " + potContributionSF.getPlayerid() + " in seats");
      }

      reconstitutedContributors.put(matchingSeat, potContributionSF.getAmount());
    }

    contributors = reconstitutedContributors;
    potContributionSFs = null;
  }
}
