/*
 * Mutable pair of a Hand and its short score. The copy constructor copies both fields, so the copy
 * shares the same Hand object.
 */
package com.valvirel.pokereval;

public final class HandEvaluation {
    public Hand eligibleHand;
    public short value;
    
    public HandEvaluation(){
    }
    
    public HandEvaluation(HandEvaluation copy){
        this(copy.eligibleHand, copy.value);
    }
    
    public HandEvaluation(Hand eh, short v){
        eligibleHand = eh;
        value = v;
    }
}
