/*
 * Runs one puzzle screen: the grid with a colour-scheme switcher over it, plus the clue list.
 * These are stacked vertically in portrait and placed side by side in landscape. After
 * construction, initPuzzle resets the counters, builds the grid and clues, starts the timer, then
 * restoreState may overwrite all of that from a local save file named after the puzzle ID.
 * saveState writes that file and restoreState reads it back in the same field order. Play time
 * builds up in elapsedTime across pauseTimer/startTimer pairs. Confirmation, solution, completion
 * and failure dialogs are opened from here through the app's single active-dialog slot.
 */
package com.ellaria.logic;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.Align;
import com.ellaria.core.AppConstants;
import com.ellaria.core.AppCore;
import com.ellaria.core.DialogConfirm;
import com.ellaria.core.DialogInfo;
import com.ellaria.core.Prefs;
import com.ellaria.core.SoundPool;
import com.ellaria.core.Util;
import com.ellaria.ui.PackTable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PuzzleSolve
  extends Container<Actor>
  implements CluesParent
{
  private WidgetGroup layout;
  private final PuzzleGrid grid;
  private PuzzleClues clues;
  private final Puzzle puzzle;
  private final int category;
  private final int puzzleNum;
  private long startTime;
  private long elapsedTime;
  private boolean timerPaused;
  private boolean successDialogUp;
  private PuzzleSolutionDialog currentPuzzleSolutionDialog;
  private int hintCount;
  private String notesText;
  private boolean autoSolved;
  
  /**
   * The clue list gets whatever screen space the grid and action bar leave.
   */
  public PuzzleSolve(Puzzle puzzle, int category, int puzzleNum)
  {
    align(Align.top);
    
    grid = new PuzzleGrid(this);
    
    if(Util.portrait())
    {
      clues = new PuzzleClues(this,
			Util.screenWidth(),
			Util.screenHeight() -
				grid.getPrefHeight() -
				App.getActionBarHeight());
    }
    else
    {
      clues = new PuzzleClues(this,
			Util.screenWidth() - grid.getPrefWidth(),
			Util.screenHeight() - App.getActionBarHeight());
    }
    
    final Stack gridAndSkinSwitcher = new Stack();
    
    float size = grid.getPrefWidth();
    // The switcher is a square as wide as the grid; changing the scheme also refreshes the grid
    // text so it picks up the new colours.
    SkinSwitcher skinSwitcher = new SkinSwitcher(size, size, 0.8f)
    {
      @Override protected void changeColorScheme(int index)
      {
        super.changeColorScheme(index);
        grid.refreshText();
      }
    };
    // Clips its content and packs the switcher with its centre on the container's bottom-right
    // corner, so only one quarter of the switcher shows.
    Container<WidgetGroup> skinChooserContainer = new Container<WidgetGroup>(skinSwitcher) {
    	{
	  setClip(true);
    	}
    		
    	@Override
	public void layout()
	{
	  WidgetGroup actor = getActor();
	  actor.pack();
	  actor.setPosition(getWidth() - actor.getWidth()/2, -actor.getHeight()/2);
	}
    };
    Container<Button> skinChooserButtonContainer = new Container<Button>(skinSwitcher.getButton());
    // The toggle button sits in the bottom-right, padded by three quarters of its own width.
    skinChooserButtonContainer.bottom().right().pad(skinSwitcher.getButton().getWidth()*0.75f);
    
    // Stack order matters: the grid is at the bottom, then the clipped switcher, then the button
    // on top to receive taps.
    gridAndSkinSwitcher.addActor(grid);
    gridAndSkinSwitcher.addActor(skinChooserContainer);
    gridAndSkinSwitcher.addActor(skinChooserButtonContainer);
    
    if(Util.portrait())
    {
      layout = new VerticalGroup();
      layout.addActor(gridAndSkinSwitcher);
      layout.addActor(clues);
    }
    else
    {
      layout = new HorizontalGroup();
      
      // In landscape a LandscapeSwitcher is stacked over the clues, and the clues come before the
      // grid in the row.
      LandscapeSwitcher landscapeSwitcher = new LandscapeSwitcher((HorizontalGroup)layout);
      Stack stacked = new Stack();
      stacked.add(clues);
      stacked.add(landscapeSwitcher);
      
      layout.addActor(stacked);
      layout.addActor(gridAndSkinSwitcher);
    }
    setActor(layout);
    
    this.puzzle = puzzle;
    this.category = category;
    this.puzzleNum = puzzleNum;
  }
  
  /**
   * Must run before play; the grid and clues are built here, not in the constructor.
   */
  public void initPuzzle()
  {
    hintCount = 0;
    autoSolved = false;
    notesText = "";
    timerPaused = false;
    successDialogUp = false;
    
    grid.buildGrid();
    clues.buildClues();
    
    // The timer starts running from now with nothing accumulated; restoreState replaces these
    // values if a save exists.
    startTime = new Date().getTime();
    elapsedTime = 0;
    
    // The story text is shown only for a fresh start, i.e. when no save was restored, and only
    // when packs carry individual stories.
    if(!restoreState() && Packs.hasIndividualStories())
    {
      showPuzzleText();
    }
  }
  
  public Puzzle getPuzzle() { return puzzle; }
  boolean isAutoSolved() { return autoSolved; }
  void setAutoSolved(boolean e)
  {
    autoSolved = e;
  }
  
  boolean showUndoIcon()
  {
    return grid.showUndo();
  }
  void undo()
  {
    grid.undo();
  }
  
  void showMessage(String text)
  {
    clues.showMessage(text);
    grid.refreshText();
  }
  void clearMessage()
  {
    clues.clearMessage();
    grid.refreshText();
  }
  
  void promptForClear()
  {
    // Choice 1 is "yes": it logs the restart and clears the puzzle. Cancelling reopens the
    // completion dialog if the puzzle had been finished.
    DialogConfirm dlg = new DialogConfirm(AppCore.i18nf("ClearPuzzleWarning"))
      {
        @Override public void select(int sel)
        {
          super.select(sel);
          if(sel == 1)
          { // yes
            Map<String, String> details = new HashMap<String, String>();
            details.put("storyID", puzzle.getStoryID());
            details.put("puzzleID", puzzle.getPuzzleID());
            App.logEvent("restartPuzzle", details);
              
            clearPuzzle();
          }
        }
        @Override public void cancel() 
        { 
          super.cancel();
          if(successDialogUp)
          {
            showSuccessDialog();
          }
        }
      };
    dlg.show();
  }
  
  void promptForSolve()
  {
    DialogConfirm dlg = new DialogConfirm(AppCore.i18nf("SolvePuzzleWarning"))
      {
        @Override public void select(int sel)
        {
          super.select(sel);
          if(sel == 1)
          { // yes
            Map<String, String> details = new HashMap<String, String>();
            details.put("storyID", puzzle.getStoryID());
            details.put("puzzleID", puzzle.getPuzzleID());
            App.logEvent("autoSolve", details);
              
            // Marking autoSolved stops saveState from writing progress, and makes a tap on the
            // finished message leave through exitAutoSolved.
            grid.solve();
            autoSolved = true;
            grid.adjustUndoButton();
            App.actionBarPuzzleSolve();
          }
        }
      };
    dlg.show();
  }
  
  void showAnswers()
  {
    // Works as a toggle: closes the solution dialog if it is on stage, otherwise opens a new one
    // built from the puzzle's answer text.
    if(currentPuzzleSolutionDialog != null && currentPuzzleSolutionDialog.getStage() != null)
    {
      currentPuzzleSolutionDialog.cancel();
      currentPuzzleSolutionDialog = null;
    }
    else
    {
      String text = puzzle.answerText();
      assert(text != null);
      currentPuzzleSolutionDialog = new PuzzleSolutionDialog(AppCore.i18nf("Solution"), text);
      currentPuzzleSolutionDialog.show();
    }
  }
  
  void ensureShowAnswers(boolean show)
  {
    // Toggles only when the current visibility differs from the request; show = true while the
    // dialog is already on stage does nothing.
    if(show != (currentPuzzleSolutionDialog != null && currentPuzzleSolutionDialog.getStage() != null))
    {
      showAnswers();
    }
  }

  private void clearPuzzle()
  {
    // Cleared first so that the puzzle is no longer treated as finished.
    successDialogUp = false;
    
    grid.clearGrid();
    
    hintCount = 0;
    clearMessage();
  
    clues.clearAllClues();
    notesText = "";
  
    startTime = new Date().getTime();
    elapsedTime = 0;
    timerPaused = false;
    
    App.actionBarPuzzleSolve();
  }
  
  private void exitAutoSolved()
  {
    // Deletes the save file under the file lock, so an auto-solved puzzle keeps no stored
    // progress, then returns to the category menu.
    synchronized(App.getFileSync())
    {
      FileHandle f = Gdx.files.local(puzzle.getPuzzleID() + ".sta");
      if(f.exists())
      {
        f.delete();
      }
    }

    App.showCategoryMenu();
  }
  
  void showSuccessDialog()
  {
    showSuccessDialog(false);
  }
  void showSuccessDialog(boolean animating)
  {
    clearMessage();
    
    // Does nothing while another dialog is active. The timer is paused before successDialogUp is
    // set, so later startTimer calls leave it stopped.
    if(App.getActiveDialog() == null)
    {
      if(animating)
      {
        SoundPool.playSound(6);
      }
      pauseTimer();
      
      successDialogUp = true;
    
      // The completion dialog gets whole seconds, e.g. 95,400 ms becomes 95.
      DialogCompletion d = new DialogCompletion(puzzle, hintCount, elapsedTime/1000);
      d.show(animating);
      App.actionBarPuzzleSolve();
    }
  }
  
  private void showFailureDialog()
  {
    DialogInfo d = new DialogInfo(AppCore.i18nf("IncorrectTry_ForHelp", AppCore.i18nf("EraseErrors")));
    d.show();
  }
  
  // Set notesTransition to true only when the user is switching to/from notes
  void saveState(boolean notesTransition)
  {
    // Any old file is deleted first, so an auto-solved or untouched puzzle ends with no file at
    // all. The write order is: status byte (2 if the grid is correct, else 1), elapsed ms as a
    // long, hint count as an int, notes-transition byte, one byte per cell, one byte per clue, the
    // undo list, then the notes as UTF. restoreState must read the same sequence.
    synchronized(App.getFileSync())
    {
      PuzzleCell[] cells = grid.getCells();
      FileHandle f = Gdx.files.local(puzzle.getPuzzleID() + ".sta");
      if(f.exists())
      {
        f.delete();
      }
      
      if(!autoSolved)
      {
        // Don't write the file if the user hasn't
        // done anything.
  
        boolean started = false;
   
        // Progress exists if there are notes, any crossed-off clue, or any non-clear cell; the
        // loops stop at the first hit.
        if(notesText.length() > 0) started = true;
        for(int i=0; i<puzzle.clueCount() && !started; i++)
        {
          if(clues.isCrossedOff(i))
          {
            started = true;
            break;
          }
        }
   
        for(int i=0; i<cells.length && !started; i++)
        {
          if(cells[i].isNotClear())
          {
            started = true;
            break;
          }
        }
   
        if(!started) return;

        try
        {
          // Pausing folds the running time into elapsedTime before it is written; startTimer below
          // resumes it, unless the completion dialog is up.
          pauseTimer();
            
          ObjectOutputStream oos = new ObjectOutputStream(f.write(false));
          
          if(grid.isPuzzleCorrect())
          {
            oos.write(2);
          }
          else
          {
            oos.write(1);
          }
          
          oos.writeLong(elapsedTime);
          
          oos.writeInt(hintCount);
          if(notesTransition)
          {
            oos.write(1);
          }
          else
          {
            oos.write(0);
          }
          
          for(int i=0; i<cells.length; i++)
          {
            // write(int) keeps only the low 8 bits, so cell states survive the round trip only
            // within 0–255.
            oos.write(cells[i].state);
          }
          
          for(int i=0; i<puzzle.clueCount(); i++)
          {
            oos.write(clues.isCrossedOff(i) ? 1 : 0);
          }
          oos.writeObject(grid.getUndoList());
          
          oos.writeUTF(notesText);
          
          oos.close();
      
          // Clears the cached table for the current pack so its listing shows the new status.
          PackTable.clearCache(Packs.current().id());

          startTimer();
            
          // Cloud sync runs only when the build enables it and the user preference is on.
          if(AppConstants.USE_CLOUD && Prefs.readBoolean("cloudEnabled", false))
          {
            CloudStorage.connect(null, false);
          }
        }
        catch(Exception e)
        {
          App.logError("PuzzleSolve", "saveState", e.toString());
        }
      }
    }
  }
  
  /**
   * Returns true only when a save file existed and was read completely. On any read error, the
   * time, hints, cells, clues and undo list are reset to a fresh start, the timer is restarted,
   * and false is returned. The file is not deleted in that case.
   */
  private boolean restoreState()
  {
    boolean restored = false;
    synchronized(App.getFileSync())
    {
      PuzzleCell[] cells = grid.getCells();
      FileHandle f = Gdx.files.local(puzzle.getPuzzleID() + ".sta");
      
      if(f.exists())
      {
        boolean notesTransition;
        try
        {
          pauseTimer();
          // Class descriptors with either of the two matched names are swapped for the current
          // UndoRecord array and UndoRecord descriptors; all others pass through unchanged.
          ObjectInputStream ois = new ObjectInputStream(f.read())
          {
            // Map undo records saved under the old package name
            @Override protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException
            {
              ObjectStreamClass desc = super.readClassDescriptor();
              if(desc.getName().equals("[Lagamz.logic.UndoRecord;"))
              {
                desc = ObjectStreamClass.lookup(UndoRecord[].class);
              }
              else if(desc.getName().equals("agamz.logic.UndoRecord"))
              {
                desc = ObjectStreamClass.lookup(UndoRecord.class);
              }
              return desc;
            }
          };
          
          // Skip the completion flag.
          ois.read();
          
          // Elapsed time comes from the file and startTime is reset to now; the timer stays paused
          // until a startTimer call below.
          elapsedTime = ois.readLong();
          startTime = new Date().getTime(); 
          
          hintCount = ois.readInt();
          notesTransition = (ois.read() == 1);
          for(int i=0; i<cells.length; i++)
          {
            cells[i].state = ois.read();
          }
          
          for(int i=0; i<puzzle.clueCount(); i++)
          {
            clues.setCrossedOff(i, ois.read() > 0);
          }
          
          @SuppressWarnings("unchecked") final ArrayList<UndoRecord[]> undoList = (ArrayList<UndoRecord[]>)ois.readObject();
          grid.setUndoList(undoList);
         
          notesText = ois.readUTF();
      
          ois.close();
          
          grid.adjustUndoButton();
      
          // Complete and correct: successDialogUp is set and the timer stays frozen, but no dialog
          // opens here. Complete but wrong: the timer resumes and the failure dialog opens.
          // Incomplete: the timer just resumes.
          if(grid.isPuzzleComplete())
          {
            if(grid.isPuzzleCorrect())
            {
              successDialogUp = true;
            }
            else
            {
              startTimer();
              showFailureDialog();
            }
          }
          else
          {
            startTimer();
          }
        }
        catch(Exception e)
        {
          elapsedTime = 0;
          startTime = new Date().getTime();
      
          hintCount = 0;
          for(int i=0; i<cells.length; i++)
          {
            cells[i].clear();
          }
        
          for(int i=0; i<puzzle.clueCount(); i++)
          {
            clues.setCrossedOff(i, false);
          }
      
          grid.getUndoList().clear();
          
          startTimer();
          return restored;
        }
      
        // A save made while switching to notes reopens the notes view on restore.
        if(notesTransition)
        {
          App.showNotesView(category, puzzleNum);
        }
        restored = true;
      }
    }
    return restored;
  }
  
  public void messageTapped()
  {
    // Acts only on a full grid. If correct, an auto-solved puzzle exits, and a solved one logs the
    // result and opens the animated completion dialog. If wrong, the failure dialog opens.
    if(grid.isPuzzleComplete())
    {
      if(grid.isPuzzleCorrect())
      {
        if(autoSolved)
        {
          exitAutoSolved();
        }
        else
        {
          pauseTimer();
  
          Map<String, String> details = new HashMap<String, String>();
          details.put("storyID", puzzle.getStoryID());
          details.put("puzzleID", puzzle.getPuzzleID());
          details.put("time", Long.toString(elapsedTime));
          details.put("hints", Integer.toString(hintCount));
          details.put("displayMode", Util.portrait() ? "portrait" : "landscape");
          details.put("nightMode", AppColorScheme.isNightMode() ? "on" : "off");
          App.logEvent("completed", details);
              
          showSuccessDialog(true);
        }
      }
      else
      {
        showFailureDialog();
      }
    }
  }

  void pauseTimer()
  {
    // Repeat calls are ignored. For example, a start at 10,000 ms and a pause at 25,000 ms add
    // 15,000 to elapsedTime.
    if(!timerPaused)
    {
      elapsedTime += new Date().getTime() - startTime;
      timerPaused = true;
    }
  }

  void startTimer()
  {
    // Does not resume while the completion dialog is up, so a finished puzzle's time stays fixed.
    if(timerPaused && !successDialogUp)  
    {
      startTime = new Date().getTime();
      timerPaused = false;
    }
  }
  
  int getCategory()
  {
    return category;
  }
  
  int getPuzzleNum()
  {
    return puzzleNum;
  }
  
  String getPuzzleID()
  {
    return puzzle.getPuzzleID();
  }
  
  String getNotesText()
  {
    return notesText;
  }
  
  void setNotesText(String notes)
  {
    notesText = notes;
  }
  
  void updateClueStates(boolean[] states)
  {
    // states[i] sets the crossed-off flag of clue i.
    for(int i=0; i<states.length; i++)
    {
      clues.setCrossedOff(i, states[i]);
    }
  }
  
  void incrementHintCounter() { hintCount++; }
  
  void eraseErrors() { grid.eraseErrors(); }
  void hint() { grid.hint(); }
  
  void showPuzzleText()
  {
    // The title loses " by " and everything after it, e.g. "Night Train by the author" becomes
    // "Night Train".
    PuzzleText dlg = new PuzzleText(puzzle.storyTitle().replaceAll(" by .*", ""),
                                    puzzle.story());
    dlg.show();
  }
  
  public void refreshText() { grid.refreshText(); }
  
  @Override public void sizeChanged()
  {
    super.sizeChanged();
    // Grid text depends on the widget's size, so it is refreshed on every resize.
    grid.refreshText();
  }
  
  boolean successDialogUp() { return successDialogUp; }
  
  /**
   * All size hints equal the screen size, so this container always fills the screen.
   */
  @Override public float getMinWidth() { return Util.screenWidth(); }
  @Override public float getMinHeight() { return Util.screenHeight(); }
  @Override public float getPrefWidth() { return Util.screenWidth(); }
  @Override public float getPrefHeight() { return Util.screenHeight(); }
  @Override public float getMaxWidth() { return Util.screenWidth(); }
  @Override public float getMaxHeight() { return Util.screenHeight(); }
}
