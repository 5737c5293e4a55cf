/*
 * Keeps a hand's pots in a linked list whose head is the active pot that receives new bets, and
 * new side pots are pushed onto the head. The constructor opens one pot for every seat that is
 * present, not sitting out and not standing. collectBets moves the round's bets into pots, split
 * by bet level, and didAllPlayersActEqually tells whether betting can stop. After restoreFrom,
 * reconstitute must run with the live seats.
 */
package com.valvirel.pokermodel;

import com.zendedex.mp.common.Protobufable;
import com.zendedex.poker.common.PokerProtobuf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Pots implements Protobufable<PokerProtobuf.PotsSF> {

  private LinkedList<Pot> pots = new LinkedList<>();
  
  private Pots() {}
  
  public Pots(Seat[] seats) {
    Collection<Seat> validSeats = new ArrayList<Seat>();
    for (Seat seat : seats) {
      if (seat != null && !seat.isSittingOut() && !seat.isStanding()) {
        validSeats.add(seat);
      }
    }
    
    addActivePot(validSeats);
  }
  
  public static Pots createFrom(PokerProtobuf.PotsSF receivedMessage) {
    return new Pots().restoreFrom(receivedMessage);
  }

  void addActivePot(Collection<Seat> contributors) {
    pots.addFirst(new Pot(contributors));
  }
  
  /**
   * LinkedList.getFirst throws NoSuchElementException when there are no pots.
   */
  public Pot getActivePot() {
    return pots.getFirst();
  }

  List<Pot> getPots() {
    return pots;
  }
  
  public long getTotalAmount() {
    long total = 0;
    for (Pot pot : pots) {
      total += pot.getAmount();
    }
    return total;
  }

  public void zeroAllPots() {
    for (Pot pot : pots) {
      pot.zeroPot();
    }
  }

  public void removeContributor( Seat seat ) {
    for ( Pot pot : pots )
      pot.removeContributor(seat);
    
  }
  
  /**
   * Skips folded and sitting-out seats. Returns true when at most one remaining seat is anything
   * other than an all-in that has not acted, since nobody is left to bet against. Returns false
   * while any non-all-in seat has not acted. Otherwise every acted seat must match the highest bet
   * unless it is all-in. Example: A 100, all-in B 60 and C 100 give true; C at 80 and not all-in
   * gives false.
   */
  boolean didAllPlayersActEqually() {
    List<Seat> seatsWhichActed = new ArrayList<>();
    long highestBet = 0L;
    
    final Pot activePot = getActivePot();
    int numUnfoldedPlayers = 0;
    int numAllIn = 0;
    boolean anyPlayerYetToAct = false;

    for (Seat seat : activePot.getContributors()) {
      if (seat.isFolded() || seat.isSittingOut()) {
        continue;
      }
      
      ++numUnfoldedPlayers;
      
      if (!seat.getActedInRound()) {
        if ( seat.isAllIn() )
          numAllIn++;
        else
          anyPlayerYetToAct = true;
        
        continue;
      }
      
      seatsWhichActed.add(seat);
      
      long bet = seat.getBet();
      if ( bet > highestBet ) {
        highestBet = bet;
      }
    }
    
    if ( (numUnfoldedPlayers-numAllIn) <= 1 ) {
      return true;
    }

    if (anyPlayerYetToAct) {
      return false;
    }

    for (Seat seat : seatsWhichActed) {
      if (seat.getBet() < highestBet && !seat.isAllIn()) {
        return false;
      }
    }

    return true;
  }

  /**
   * Records each seat's bet before collection, then walks the seats in ascending bet order.
   * verifyIntegrity checks the result at the end.
   */
  void collectBets() {
    List<Seat> seats = new ArrayList<>();
    for (Seat seat : getActivePot().getContributors()) {
      seat.setBetBeforeCollection(seat.getBet());
      seats.add(seat);
    }

    Collections.sort(seats, new Comparator<Seat>() {
      @Override
      public int compare(Seat lhs, Seat rhs) {
        long lhsBet = lhs.getBet();
        long rhsBet = rhs.getBet();
        return lhsBet < rhsBet ? -1 : (lhsBet == rhsBet) ? 0 : 1;
      }
    });

    final int numSeats = seats.size();
    long prevBetBeforeCollection = -1;
    for (int seatIdx = 0; seatIdx < numSeats; ++seatIdx) {
      Seat seat = seats.get(seatIdx);

      long bet = seat.getBet();
      long betBeforeCollection = seat.getBetBeforeCollection();

      // If this seat bet more before collection than the last unfolded seat handled, a new active
      // pot opens for it and every later seat. Its current bet is then transferred from it and
      // from each later seat. Folded seats never set prevBetBeforeCollection, so with folded D 20,
      // A 100 and B 100, D's 20 is taken from D, A and B, and A opens no side pot.
      if (bet > 0) {
        if (prevBetBeforeCollection != -1 &&
            betBeforeCollection > prevBetBeforeCollection) {
          addActivePot(seats.subList(seatIdx, seats.size()));
        }

        final Pot activePot = getActivePot();

        for (int deferredContributorSeatIdx = seatIdx; deferredContributorSeatIdx < numSeats; ++deferredContributorSeatIdx) {
          Seat deferredContributorSeat = seats.get(deferredContributorSeatIdx);
          deferredContributorSeat.transferToPot(bet, activePot);
        }
      }

      if (!seat.isFolded()) {
        prevBetBeforeCollection = betBeforeCollection;
      }
    }
    
    // Pots with only folded contributors are refunded and dropped
    for ( Iterator<Pot> potIter = pots.iterator(); potIter.hasNext(); ) {
      Pot pot = potIter.next();
      
      boolean unfoldedPlayer = false;
      for ( Iterator<Seat> seatIter = pot.getContributors().iterator();
            !unfoldedPlayer && seatIter.hasNext(); ) {
        Seat seat = seatIter.next();
        if (!seat.isFolded()) {
          unfoldedPlayer = true;
        }
      }

      // The refund goes straight to the stacks, and the pot is removed through the iterator so it
      // never reaches verifyIntegrity.
      if (!unfoldedPlayer) {
        pot.giveContributionsBack();
        potIter.remove();
      }
    }

    verifyIntegrity();
  }

  void verifyIntegrity() {
    for (Pot pot : pots) {
      pot.verifyIntegrity();
    }
  }
 
  @Override
  public PokerProtobuf.PotsSF createMessageLite() {
    PokerProtobuf.PotsSF.Builder builder = PokerProtobuf.PotsSF.newBuilder();
    for (Pot pot : pots) {
      builder.addPots(pot.createMessageLite());
    }
    return builder.build();
  }

  @Override
  public Pots restoreFrom(PokerProtobuf.PotsSF potsSF) {
    for (PokerProtobuf.PotSF potSF : potsSF.getPotsList()) {
      pots.add(Pot.createFrom(potSF));
    }
    return this;
  }

  /**
   * Call after restoreFrom with the live seats. Each pot matches its stored player ids to them.
   */
  public void reconstitute(Seat[] seats) {
    for (Pot pot : pots) {
      pot.reconstitute(seats);
    }
  }

  void verifyContributorsInSeats(Seat[] seats) {
    for (Pot pot : pots) {
      pot.verifyContributorsInSeats(seats);
    }
  }
}
