/*
 * Exposes a 13 by 13 byte table as an interface constant, and 13 equals the number of Card.Rank
 * values. The field is implicitly public, static and final, yet Java still lets any code overwrite
 * its elements.
 */
package com.valvirel.pokereval;

public interface PocketCardTable {
  byte[][] table = new byte[][]{
                        {7,9,9,9,9,9,9,9,9,9,9,9,9},
                        {8,7,9,9,9,9,9,9,9,9,9,9,9},
                        {8,7,7,8,9,9,9,9,9,9,9,9,9},
                        {9,7,6,6,8,9,9,9,9,9,9,9,9},
                        {9,9,7,6,5,8,9,9,9,9,9,9,9},
                        {9,9,8,6,5,5,8,9,9,9,9,9,9},
                        {9,9,9,8,6,5,4,7,8,8,9,9,9},
                        {9,9,9,9,8,5,4,3,7,7,8,8,8},
                        {9,9,9,9,9,7,5,4,2,5,6,6,6},
                        {9,9,9,9,9,8,6,4,3,1,5,5,4},
                        {9,9,9,9,9,9,7,5,4,3,1,4,3},
                        {7,7,7,7,7,7,7,7,4,3,2,1,2},
                        {5,5,5,5,5,5,5,5,3,2,2,1,1}
  };
}
