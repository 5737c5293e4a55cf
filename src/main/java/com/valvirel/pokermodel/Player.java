/*
 * Represents a seated participant by id and user id plus a buy-in amount, and round-trips those
 * three fields through the PlayerSF message. Equality and hashing use only the id, so two players
 * with the same id but different user ids are equal.
 */
package com.valvirel.pokermodel;

import com.zendedex.mp.common.Protobufable;
import com.zendedex.poker.common.PokerProtobuf;

public class Player implements Protobufable<PokerProtobuf.PlayerSF> {

  public static final long INVALID_PLAYER_ID = -1;

  private long id;
  private long userId;
  
  private long buyInAmount;

  private transient PokerProtobuf.PlayerInfo playerInfo;

  private Player() {}

  public Player(long id, long userId) {
    this.id = id;
    this.userId = userId;
  }

  public static Player createFrom(PokerProtobuf.PlayerSF receivedMessage) {
    return new Player().restoreFrom(receivedMessage);
  }

  public long getId() {
    return id;
  }
  
  public long getUserId() {
    return userId;
  }
  
  public long getBuyInAmount() { return buyInAmount; }
  public void setBuyInAmount(long value) { buyInAmount = value; }

  /**
   * Built from the id on the first call and cached after that. The field is transient and is not
   * written into PlayerSF.
   */
  public PokerProtobuf.PlayerInfo getPlayerInfo() {
    if (playerInfo == null) {
      playerInfo = PokerProtobuf.PlayerInfo.newBuilder()
          .setPlayerId(id)
          .build();
    }
    return playerInfo;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Player)) {
      return false;
    }

    Player that = (Player) obj;
    return that.id == this.id;
  }

  @Override
  public int hashCode() {
    // Narrows the long id to int. Ids that differ only in their high bits share a hash, which is
    // allowed because equals still tells them apart.
    return (int) id;
  }

  @Override
  public String toString() {
    return "tableId=" + id + "userId=" + userId;
  }

  @Override
  public PokerProtobuf.PlayerSF createMessageLite() {
    return PokerProtobuf.PlayerSF.newBuilder()
        .setId(id)
        .setUserId(userId)
        .setBuyInAmount(buyInAmount)
        .build();
  }

  @Override
  public Player restoreFrom(PokerProtobuf.PlayerSF playerSF) {
    this.id = playerSF.getId();
    this.userId = playerSF.getUserId();
    this.buyInAmount = playerSF.getBuyInAmount();
    return this;
  }
}
