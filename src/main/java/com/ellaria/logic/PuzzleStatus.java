/*
 * Holds one puzzle's progress record: completion (one of the three constants), times, difficulty,
 * hints, and the IDs and position that identify it. sameAs compares only completion, while
 * equivalent requires every field to match.
 */
package com.ellaria.logic;

public class PuzzleStatus
{
  public static final int NOT_STARTED = 0;
  public static final int INCOMPLETE  = 1; 
  public static final int COMPLETE    = 2; 

  public long time;
  public long averageTime;
  long bestTime;
  public int completion;
  public int difficulty;
  int hintsTaken;
  String storyID;
  String puzzleID;
  int category;
  int puzzleNum;

  boolean sameAs(PuzzleStatus o)
  {
    return completion == o.completion;
  }
  
  static boolean equivalent(PuzzleStatus a, PuzzleStatus b)
  {
    // Numbers are compared by value and the two IDs by string content.
    return
        a.category == b.category &&
        a.puzzleNum == b.puzzleNum &&
        a.completion == b.completion &&
        a.time == b.time &&
        a.averageTime == b.averageTime &&
        a.bestTime == b.bestTime &&
        a.difficulty == b.difficulty &&
        a.hintsTaken == b.hintsTaken &&
        a.storyID.compareTo(b.storyID) == 0 &&
        a.puzzleID.compareTo(b.puzzleID) == 0;
  }
}
