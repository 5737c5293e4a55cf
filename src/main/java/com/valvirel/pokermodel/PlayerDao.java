/*
 * Declares the money operations between a player and a table or tournament. Only buyIntoTable
 * declares a checked exception.
 */
package com.valvirel.pokermodel;

public interface PlayerDao {
  void buyIntoTable(Player player, long tableId, long amountToBuy) throws Exception;

  void buyIntoTourney(Player player, long tableId, long amountToBuy);

  void cashOutOfTable(Player player, long tableId, long amountToCash);
  
  void creditTourneyWinnings(Player player, long tourneyId, long winnings);
}
