/*
 * Lets an owner receive a message tap, refresh its text and supply its Puzzle.
 */
package com.ellaria.logic;

public interface CluesParent {
  void messageTapped();

  void refreshText();

  Puzzle getPuzzle();
}
