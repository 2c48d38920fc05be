/*
 * Runs the puzzle app: it holds one static instance of each screen (category menu, puzzle solve,
 * notes, help, more, account status) and slides between them, and it stores the active screen's
 * index in Prefs "currentView" so restoreState can rebuild the same screen at launch or after a
 * change of orientation. Each screen change rebuilds the action bar, and the ids it hands back are
 * routed by menuItemSelected. Puzzle progress is saved through PuzzleSolve when leaving solve or
 * notes, when pausing and when reorienting. Per-puzzle ".sta" files are read and deleted under a
 * shared lock. The IAP, Flurry and Facebook handlers are injected through static setters and
 * checked for null before each use. create must run first, since it builds the lock and the action
 * bar that the rest depends on.
 */
package com.ellaria.logic;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Timer;
import com.ellaria.analytics.FlurryInterface;
import com.ellaria.core.ActionBar;
import com.ellaria.core.ActionBarCallback;
import com.ellaria.core.AppConstants;
import com.ellaria.core.AppCore;
import com.ellaria.core.CustomWidget;
import com.ellaria.core.DialogConfirm;
import com.ellaria.core.DialogInfo;
import com.ellaria.core.DialogInterface;
import com.ellaria.core.FontPool;
import com.ellaria.core.I18n;
import com.ellaria.core.ImagePool;
import com.ellaria.core.Pack;
import com.ellaria.core.Prefs;
import com.ellaria.core.SoundPool;
import com.ellaria.core.Util;
import com.ellaria.iap.IAPInterface;
import com.ellaria.richtext.EllariaRichTextAdapter;
import com.ellaria.social.FacebookFriendsInviteCallback;
import com.ellaria.social.FacebookGetUserInfoCallback;
import com.ellaria.social.FacebookInterface;
import com.ellaria.ui.PackTable;

import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

public class App extends AppCore implements ActionBarCallback
{
	public static interface RenderNeeder
	{
		boolean needsRendering();
	}
	
	/**
	 * Screen indexes are persisted in Prefs "currentView" and "previousView", and
	 * animatedViewSwitch compares them to pick a slide direction: a higher new index slides in
	 * from the right, and an equal or lower one slides in from the left.
	 */
	public static final int CATEGORY_MENU_INDEX = 1;
	public static final int PUZZLE_SOLVE_INDEX = 3;
	public static final int NOTES_INDEX = 4;
	public static final int HELP_INDEX = 5;
	public static final int MORE_INDEX = 6;
	public static final int ACCOUNT_INDEX = 7;
	
	/**
	 * Item ids are passed to actionBar.addItem and come back through menuItemSelected, so each
	 * value must stay distinct.
	 */
	private static final int MENU_UNDO = 1;
	private static final int MENU_NOTES = 2;
	private static final int MENU_HELP = 4;
	private static final int MENU_SOUND = 5;
	private static final int MENU_ERASE_RECORDS = 6;
	private static final int MENU_ABOUT = 7;
	private static final int MENU_HINT = 8;
	private static final int MENU_ERASE_ERRORS = 9;
	private static final int MENU_RESTART_PUZZLE = 10;
	private static final int MENU_SOLVE_PUZZLE = 11;
	private static final int MENU_HIDE_TABLE = 12;
	private static final int MENU_RESTORE_PURCHASED_PACKS = 13;
	private static final int MENU_SHOW_ANSWERS = 14;
	private static final int MENU_ACCOUNT = 15;
	
	private static IAPInterface iap = null;
	private static FlurryInterface flurry = null;
	private static FacebookInterface facebook = null;
	
	/**
	 * A null screen field means that screen is not built yet. Screens are built lazily by the show
	 * methods and nulled by resize, dispose, shrink and menuItemSelected to force a fresh build.
	 */
	private static ActionBar actionBar;
	private static CategoryMenu categoryMenu;
	private static PuzzleSolve solve;
	private static PuzzleNotes notes;
	private static RichTextView help;
	private static RichTextView more;
	private static AccountStatus accountStatus;
	private static PuzzleList puzzleList;
	/**
	 * The index stays -1 until the first screen is placed. While currentView is null,
	 * animatedViewSwitch places the next screen without animation.
	 */
	private static Actor currentView = null;
	private static int currentViewIndex = -1;
	
	/**
	 * Becomes true at the end of create, so a repeated create first disposes the pools and screens
	 * left over from the previous run.
	 */
	private static boolean created = false;
	
	/**
	 * Monitor guarding the ".sta" status files. It is created in create, so retrievePuzzleStatus
	 * and defaults must not run before create.
	 */
	private static Object fileSyncLocker = null;
	
	public static EllariaRichTextAdapter richTextAdapter;

	public static final String moreTxtFile = "more.txt";
	public static final String helpTxtFile = "help.txt";
	public static final String buyMoreInfoTxtFile = "buyMoreInfo.txt";
	public static final String soldoutTxtFile = "soldout.txt";
	public static final String purchasesInfoTxtFile = "purchasesInfo.txt";
	
	private static PasteboardLogger pasteboardLogger = null;
	/**
	 * In debug mode this holds every line logged since start, and the whole text is resent on each
	 * call.
	 */
	private static String log = "";
	

	@Override
	public void create()
	{
		AppConstants.USE_CLOUD = true;
		//App-specific parse IDs
		AppConstants.PARSE_APP_ID = "YOUR_PARSE_APP_ID";
		AppConstants.PARSE_REST_ID = "YOUR_PARSE_REST_ID";
		
		// Installed first so that failures in the rest of create reach this handler.
		ExceptionHandler handler = new ExceptionHandler(this);
		Thread.setDefaultUncaughtExceptionHandler(handler);
		
		fileSyncLocker = new Object();
		
		// default color scheme
		AppColorScheme.init();
		AppColors.applyColorScheme();
		
		// On a second create the old pools and screen references are released before super.create
		// builds new ones.
		if (created)
		{
			dispose();
		}
		
		super.create();
		
		AppConstants.FACEBOOK_INVITE_MESSAGE = i18nf("Give_ATry", AppConstants.APP_NAME);
		
		setBackgroundColor(AppColors.GENERAL_BG);
		
		CustomWidget.setHeadingBgColor(AppColors.ACTION_BAR_BG);
		
		Updater updater = new Updater();
		updater.internalOrLocal();
		
		Packs.init(false);
		
		ImagePool.init();				
		FontPool.init();
		SoundPool.init(SoundNames.filenames);
		
		// Cloud storage is contacted at launch only when the app uses the cloud and the user has
		// enabled it in Prefs.
		if (AppConstants.USE_CLOUD)
		{
			if (Prefs.readBoolean("cloudEnabled"))
			{
				CloudStorage.connect(null, false);
			}
		}
		
		richTextAdapter = new EllariaRichTextAdapter();
		
		// The Account tab exists only when cloud storage is in use.
		TabSet.Tab.ACCOUNT.enabled = AppConstants.USE_CLOUD;
		
		// Marks the initial pack purchased without a dialog. If the pack is already purchased,
		// this does nothing and returns false.
		enablePuzzlePack(AppConstants.INITIAL_PUZZLE_PACK, false);
		
		actionBar = new ActionBar(AppConstants.APP_NAME, Image.APP_ICON, this);
		getStage().addActor(actionBar);
		
		// Catching the menu key routes it to the stage listener below instead of to the platform.
		Gdx.input.setCatchMenuKey(true);

		// the menu key hides the active dialog if there is one,
		// otherwise it shows the action bar's overflow menu
		getStage().addListener(new InputListener()
		{
			@Override
			public boolean keyUp(InputEvent event, int keycode)
			{
				// if menu button pressed
				if (keycode == Keys.MENU)
				{
					// An open dialog takes precedence, so the overflow menu opens only when no
					// dialog is shown.
					DialogInterface dialog = getActiveDialog();
					if (dialog != null)
					{
						dialog.hide();
					}
					else if (actionBar != null)
					{
						actionBar.showOverflowMenu();
					}
				}
				
				// if desktop
				if (Gdx.app.getType() == Application.ApplicationType.Desktop)
				{
					// if S pressed
					if (keycode == Keys.S)
					{
						shrink();
					}
				}

				return super.keyUp(event, keycode);
			}
		});
		
		// Runs after the action bar exists, because every screen is sized with getActionBarHeight,
		// which reads actionBar.
		restoreState();
		
		updater.checkForUpdates();
		
		AppVersionNag newVersionNag = new AppVersionNag();
		newVersionNag.versionCheck();
		
		created = true;
	}
	
	@Override
	protected I18n createI18n()
	{
		return new LogicI18n();
	}
	
	/**
	 * Always writes to the libGDX log. In debug mode with a logger set, it appends the line and
	 * sends the whole log so far: after "a" and then "b", the pasteboard receives "a\nb\n".
	 */
	public static void logToPasteboard(String text)
	{
		Gdx.app.log("logToPasteboard", text);
		
		// if debug mode
		if (AppConstants.DEBUG)
		{
			if (pasteboardLogger != null)
			{
				log += text+"\n";
				pasteboardLogger.logToPasteboard(log);
			}
		}
	}
	
	/**
	 * Outside debug mode the logger is ignored, so pasteboardLogger stays null and nothing
	 * accumulates in log.
	 */
	public static void setPasteboardLogger(PasteboardLogger logger)
	{
		// if debug
		if (AppConstants.DEBUG)
		{
			pasteboardLogger = logger;
		}
	}
	
	@Override
	public void resize(int width, int height)
	{
		// These flags read the old stage size, so they must be computed before super.resize
		// changes it.
		boolean alteredXorY = stage.getWidth()!=width || stage.getHeight()!=height;
		boolean stageOrienLandscape = stage.getWidth() > stage.getHeight();
		// A zero-sized stage never counts as landscape, so the first resize is not treated as a
		// reorientation. Example: going from a 480x800 stage to 800x480 makes stageOrienLandscape
		// false and newOrienLandscape true, so reoriented is true.
		boolean newOrienLandscape = width > height && stage.getWidth()!=0 && stage.getHeight()!=0;
		boolean reoriented = stageOrienLandscape != newOrienLandscape;
		
		super.resize(width, height);
		
		// The success dialog is shown again after super.resize, so it is placed against the
		// resized stage.
		if (isCurrentView(solve))
		{
			if (solve.successDialogUp())
			{
				solve.showSuccessDialog();
			}
		}

		if (reoriented)
		{
			Gdx.app.log("UPDATE", "reoriented");
			
			// Reorientation discards every screen and rebuilds them from Prefs through
			// restoreState. Progress is saved and the timer paused before the solve screen is
			// dropped. Nulling currentView makes the rebuilt screen appear without a slide.
			if (getActiveDialog() != null)
			{
				getActiveDialog().hide();
			}
			
			if (isCurrentlySolving())
			{
				savePuzzleState();
				solve.pauseTimer();
			}
			
			if (currentView != null)
			{
				currentView.remove();
			}
			
			currentView = null;
			currentViewIndex = -1;
			categoryMenu = null;
			solve = null;
			notes = null;
			help = null;
			more = null;
			accountStatus = null;
			
			actionBar.measure();
			
			restoreState();
		}
		else if (alteredXorY)
		{
			actionBar.measure();
			if (getCurrentView() != null)
			{
				getCurrentView().setHeight(height - App.getActionBarHeight());
			}
		}
	}

	@Override
	public void render()
	{
		// if desktop
		if (Gdx.app.getType() == Application.ApplicationType.Desktop)
		{
			// if S pressed
			if (Gdx.input.isKeyJustPressed(Keys.S))
			{
				// log the amount of memory obtained by calling shrink()
				long mem = Gdx.app.getNativeHeap();
				shrink();
				mem -= Gdx.app.getNativeHeap();
				Gdx.app.log("App.shrink();", "mem gained: " + mem);
			}
		}
		
		// Brings the success dialog back whenever it should be up but no dialog is active, for
		// example after a screen switch or another dialog hid it. This runs before super.render,
		// so the dialog appears in the same frame.
		if (isCurrentView(solve))
		{
			if (solve.successDialogUp() && getActiveDialog() == null)
			{
				solve.showSuccessDialog();
			}
		}
		
		super.render();
	}

	@Override
	public void pause()
	{
		super.pause();
		
		// Progress is saved on pause, and the timer stops while the app is in the background;
		// resume restarts it only if solve or notes is still the current screen.
		if (isCurrentlySolving())
		{
			savePuzzleState();
			solve.pauseTimer();
		}
	}
	
	@Override
	public void resume()
	{
		super.resume();
		
		if (isCurrentlySolving())
		{
			solve.startTimer();
		}
	}

	@Override
	public void dispose()
	{
		// Releases the pools and drops the screen references so that a later create starts from
		// empty. actionBar and puzzleList are not reset here.
		super.dispose();
		
		ImagePool.dispose();
		FontPool.dispose();
		SoundPool.dispose();
		
		categoryMenu = null;
		solve = null;
		notes = null;
		help = null;
		more = null;
		accountStatus = null;
		currentView = null;
		richTextAdapter = null;
		
		created = false;
	}

	/**
	 * Leaving solve or notes saves progress and pauses the timer first. An existing menu is reused
	 * with refreshed status. If the menu is already current, the call only refreshes it and does
	 * not animate.
	 */
	public static void showCategoryMenu()
	{
		logEvent("TOC1");
		
		if (isCurrentlySolving())
		{
			logToPasteboard("showCategoryMenu currentlySolving");
			
			savePuzzleState();
			solve.pauseTimer();
		}
		
		if (categoryMenu == null)
		{
			logToPasteboard("showCategoryMenu new");
			
			categoryMenu = new CategoryMenu(puzzleList);
		}
		else
		{
			logToPasteboard("showCategoryMenu updateStatus");
			
			categoryMenu.updateStatus();
		}
		
		logToPasteboard("showCategoryMenu save index");
		
		Prefs.writeInt("currentView", CATEGORY_MENU_INDEX);
		
		if (!isCurrentView(categoryMenu))
		{
			logToPasteboard("showCategoryMenu viewSwitch");
			
			App.animatedViewSwitch(categoryMenu, CATEGORY_MENU_INDEX);
			App.actionBarOther();
		}
	}
	
	/**
	 * Dropping the instance forces a fresh CategoryMenu. When it is on screen, the rebuild happens
	 * at once: the new menu has the same index (1) as the old one, so the old menu slides out
	 * right and the new one enters from the left.
	 */
	public static void refreshCategoryMenu()
	{
		if (isCurrentView(categoryMenu))
		{
			categoryMenu = null;
			showCategoryMenu();
		}
		else
		{
			categoryMenu = null;
		}
	}
	
	// to be called once the SKU prices are retrieved from the store
	public static void onPricesRetrieved()
	{
		// if category menu currently displayed
		if (categoryMenu != null && isCurrentView(categoryMenu))
		{
			TabSet.Tab activeTab = categoryMenu.getTab().activeTab;
			// if buy more tab currently active OR 
			// the playing tab is active and the current pack has daily volumes
			if (activeTab == TabSet.Tab.BUYMORE || (activeTab == TabSet.Tab.PLAYING && Packs.current().dailyVolume()))
			{
				// update the table rows with the retrieved SKU prices
				categoryMenu.refresh();
			}
		}
	}
	
	/**
	 * Does nothing until the category menu has been built.
	 */
	public static void setCategoryMenuTab(TabSet.Tab newTab)
	{
		if (categoryMenu != null)
		{
			categoryMenu.updateStatus();
			categoryMenu.getTab().setActiveTab(newTab);
		}
	}
	
	/**
	 * Always builds a new PuzzleSolve and records the category and puzzle in Prefs so that
	 * restoreState can reopen it. Because the new instance is never the current view,
	 * isCurrentlySolving is true here only while notes is shown. In that case the switch is left
	 * to the caller, reshowPuzzleView.
	 */
	public static void showPuzzleView(int category, int puzzleNum)
	{
		Puzzle puzzle = puzzleList.getPuzzle(category, puzzleNum);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("storyID", puzzleList.storyID(category));
		params.put("puzzleID", puzzle.getPuzzleID());
		logEvent("solve", params);
		
		solve = new PuzzleSolve(puzzle, category, puzzleNum);
		solve.initPuzzle();
		
		Prefs.writeInt("currentView", PUZZLE_SOLVE_INDEX);
		Prefs.writeInt("currentCategory", category);
		Prefs.writeInt("currentPuzzle", puzzleNum);
		
		if (!isCurrentlySolving())
		{
			animatedViewSwitch(solve, PUZZLE_SOLVE_INDEX);
			actionBarPuzzleSolve();
		}
	}
	
	/**
	 * Coming from notes, the clue states and notes text edited there are copied back into the
	 * solve screen. If solve was dropped, it is rebuilt from the category and puzzle stored in
	 * Prefs.
	 */
	public static void reshowPuzzleView()
	{
		if (!isCurrentView(solve))
		{
			if (isCurrentView(notes))
			{
				if (solve == null)
				{
					showPuzzleView(Prefs.readInt("currentCategory"), Prefs.readInt("currentPuzzle"));
				}
				
				solve.updateClueStates(notes.getClueStates());
				solve.setNotesText(notes.getText());
			}
			Prefs.writeInt("currentView", PUZZLE_SOLVE_INDEX);
			animatedViewSwitch(solve, PUZZLE_SOLVE_INDEX);
			actionBarPuzzleSolve();
		}
	}
	
	/**
	 * Requires solve to be non-null. Its state is saved before the switch, and the notes screen is
	 * then filled with the puzzle and the current notes text.
	 */
	public static void showNotesView(int category, int puzzleNum)
	{
		Puzzle puzzle = puzzleList.getPuzzle(category, puzzleNum);
		
		if (notes == null)
		{
			notes = new PuzzleNotes();
		}
		
		if (!isCurrentView(notes))
		{
			solve.saveState(true);
			
			animatedViewSwitch(notes, NOTES_INDEX);
			notes.update(puzzle, solve.getNotesText());
			actionBarBlankWithBack();
		}
	}
	
	/**
	 * Unlike showNotesView, this does not reload the notes content; it reuses what notes already
	 * holds and only focuses it.
	 */
	public static void reshowNotesView()
	{
		if (notes == null)
		{
			notes = new PuzzleNotes();
		}
		
		if (!isCurrentView(notes))
		{
			animatedViewSwitch(notes, NOTES_INDEX);
			notes.focus();
			actionBarBlankWithBack();
		}
	}
	
	/**
	 * Progress is saved before leaving. From notes, the notes edits are copied into solve first
	 * and the flag passed is true, which matches savePuzzleState's use of whether notes is
	 * current.
	 */
	public static void showHelp()
	{
		logEvent("showHelp");
		
		if (isCurrentView(solve))
		{
			solve.saveState(false);
		}
		else if (isCurrentView(notes))
		{
			solve.updateClueStates(notes.getClueStates());
			solve.setNotesText(notes.getText());
			solve.saveState(true);
		}

		if (help == null)
		{
			help = new RichTextView(Updater.getDataFileHandle(helpTxtFile), Util.screenWidth(), Util.screenHeight() - getActionBarHeight());
		}
		
		// Records which screen help was opened from. Opening help from any other screen leaves the
		// previous value in place.
		if (isCurrentView(categoryMenu))
		{
			Prefs.writeInt("previousView", CATEGORY_MENU_INDEX);
		}
		else if (isCurrentView(notes))
		{
			Prefs.writeInt("previousView", NOTES_INDEX);
		}
		else if (isCurrentView(solve))
		{
			Prefs.writeInt("previousView", PUZZLE_SOLVE_INDEX);
		}
		
		Prefs.writeInt("currentView", HELP_INDEX);
		// A zero duration applies when help is already current, as when shrink rebuilds it: the
		// new instance replaces the old one instantly instead of sliding.
		animatedViewSwitch(help, HELP_INDEX, currentViewIndex == HELP_INDEX ? 0 : 0.4F);
		actionBarBlankWithBack();
	}
	
	public static void refreshHelp()
	{
		if (help != null)
		{
			help.refresh();
		}
	}
	
	/**
	 * Follows the same save, rebuild and previousView steps as showHelp, but for the "more" text
	 * file. It is logged under a different event name.
	 */
	public static void showMore()
	{
		logEvent("showAbout");
		
		if (isCurrentView(solve))
		{
			solve.saveState(false);
		}
		else if (isCurrentView(notes))
		{
			solve.updateClueStates(notes.getClueStates());
			solve.setNotesText(notes.getText());
			solve.saveState(true);
		}

		if (more == null)
		{
			more = new RichTextView(Updater.getDataFileHandle(moreTxtFile), Util.screenWidth(), Util.screenHeight() - getActionBarHeight());
		}
		
		if (isCurrentView(categoryMenu))
		{
			Prefs.writeInt("previousView", CATEGORY_MENU_INDEX);
		}
		else if (isCurrentView(notes))
		{
			Prefs.writeInt("previousView", NOTES_INDEX);
		}
		else if (isCurrentView(solve))
		{
			Prefs.writeInt("previousView", PUZZLE_SOLVE_INDEX);
		}
		
		Prefs.writeInt("currentView", MORE_INDEX);
		animatedViewSwitch(more, MORE_INDEX, currentViewIndex == MORE_INDEX ? 0 : 0.4F);
		actionBarBlankWithBack();
	}
	
	public static void refreshMore()
	{
		if (more != null)
		{
			more.refresh();
		}
	}
	
	public static void showAccountStatus()
	{
		// An existing account view is updated only when it is not on screen. When it is current,
		// animatedViewSwitch ignores it because it is already on the stage.
		if (accountStatus == null)
		{
			accountStatus = new AccountStatus(Util.screenWidth(), Util.screenHeight() - getActionBarHeight());
		}
		else if (App.getCurrentView() != accountStatus)
		{
			accountStatus.update();
		}
		
		Prefs.writeInt("currentView", ACCOUNT_INDEX);
		
		animatedViewSwitch(accountStatus, ACCOUNT_INDEX);
		actionBarBlankWithBack();
	}

	public static void buyPuzzlePack(int packID)
	{
		// Without an IAP handler, a purchase request is silently dropped.
		if (iap != null)
		{
			iap.buy(packID);
		}
	}
	
	public static void setPuzzlePack(int packID, boolean force)
	{
		// restoreState forces the rebuild, because puzzleList is still null at launch and after
		// reorientation.
		if (force || Packs.current().id() != packID)
		{
			puzzleList = new PuzzleList(packID);
			Prefs.writeInt("puzzlePack", packID);
		}
	}

	/**
	 * Returns true only when the pack exists and was not yet purchased, and marks it purchased. If
	 * the dialog is requested and the menu is showing, the menu status is refreshed first; the
	 * thank-you text then says "invite" or "purchase" depending on the pack's Facebook setting.
	 */
	public static boolean enablePuzzlePack(int packID, boolean showDialog)
	{
		if (Packs.get().packExists(packID))
		{
			Pack pack = Packs.get(packID);
			if (!pack.isPurchased())
			{
				pack.markPurchased();
				
				if (showDialog)
				{
					if (isCurrentView(categoryMenu))
					{
						showCategoryMenu();
						
						DialogInfo dialog = new DialogInfo(
								i18nf("ThankYouForYour_",
										pack.facebookEnable() ? i18nf("invite") : i18nf("purchase")) +
										" " +
										i18nf("TapMyPuzzlesPlayNewVolume"));
						dialog.show();
					}
				}
				else if (isCurrentView(categoryMenu))
				{
					categoryMenu.updateStatus();
				}
				
				// Reconnects to cloud storage after a new pack is unlocked, but only when the user
				// has cloud enabled.
				if (AppConstants.USE_CLOUD)
				{
					if (Prefs.readBoolean("cloudEnabled", false))
					{
						CloudStorage.connect(null, false);
					}
				}
				return true;
			}
		}
		return false;
	}
	
	public static void savePuzzleState()
	{
		if (solve != null)
		{
			// While notes is shown it holds the latest clue and text edits, so they are copied
			// into solve before saving.
			if (isCurrentView(notes))
			{
				solve.updateClueStates(notes.getClueStates());
				solve.setNotesText(notes.getText());
			}
			
			solve.saveState(isCurrentView(notes));
		}
	}
	
	public static PuzzleList getPuzzleList()
	{
		return puzzleList;
	}

	public static void restoreState()
	{
		logToPasteboard("restoreState");
		
		// A stored pack that no longer exists falls back to the initial pack. A first run with no
		// stored pack also shows the dot guide, unless the packs have individual stories.
		if (Prefs.exists("puzzlePack"))
		{
			int packID = Prefs.readInt("puzzlePack");
			logToPasteboard("restoreState puzzlePack=" + packID);
			
			if (Packs.get().packExists(packID))
			{
				enablePuzzlePack(packID, false);
				setPuzzlePack(packID, true);
			}
			else
			{
				setPuzzlePack(AppConstants.INITIAL_PUZZLE_PACK, true);
			}
		}
		else
		{
			logToPasteboard("restoreState else");
			
			setPuzzlePack(AppConstants.INITIAL_PUZZLE_PACK, true);

			if (!Packs.hasIndividualStories())
			{
				showDotGuide();
			}
		}
		// Sound defaults to on when no preference is stored.
		SoundPool.setSoundEnabled(Prefs.readBoolean("soundEnabled", true));

		try
		{
			if (Prefs.exists("currentView"))
			{
				int view = Prefs.readInt("currentView");
				logToPasteboard("restoreState view=" + view);
				
				// The notes screen never writes "currentView", so Prefs still holds the solve
				// index while notes is open, and a rebuild reopens the solve screen. Any unknown
				// index falls back to the category menu.
				switch (view)
				{
					case CATEGORY_MENU_INDEX: showCategoryMenu(); break;
					case PUZZLE_SOLVE_INDEX: showPuzzleView(Prefs.readInt("currentCategory"), Prefs.readInt("currentPuzzle")); break;
					case HELP_INDEX: showHelp(); break;
					case MORE_INDEX: showMore(); break;
					case ACCOUNT_INDEX: showAccountStatus(); break;
					default: showCategoryMenu(); break;
				}
			}
			else
			{
				logToPasteboard("restoreState no currentView");
				
				showCategoryMenu();
			}
		}
		catch (Exception ex)
		{
			String ball = ex == null ? "exception null" : ex.getMessage();
			logError("restoreState", "failed currentView", ball);
			
			showCategoryMenu();
		}
		
		logToPasteboard("restoreState exiting");
	}
	
	public static PuzzleStatus retrievePuzzleStatus(int category, int puzzleNum)
	{
		// The status file layout is one byte of completion, a long time in milliseconds, and an
		// int count of hints. The time is stored in seconds, so 125400 ms becomes 125. On a read
		// failure only completion is reset to 0, and values read before the failure are kept.
		synchronized (fileSyncLocker)
		{
			PuzzleStatus stat = new PuzzleStatus();
			Puzzle puzzle = puzzleList.getPuzzle(category, puzzleNum);
			FileHandle file = Gdx.files.local(puzzle.getPuzzleID() + ".sta");
			
			stat.category = category;
			stat.puzzleNum = puzzleNum;
			
			if (file.exists())
			{
				try
				{
					ObjectInputStream ois = new ObjectInputStream(file.read());
					stat.completion = ois.read();
					stat.time = ois.readLong() / 1000;
					stat.hintsTaken = ois.readInt();
					ois.close();
				}
				catch (Exception e)
				{
					App.logError("App", "PuzzleStatus", e.toString());
					stat.completion = 0;
				}
			}
			else
			{
				stat.completion = 0;
			}
			
			stat.averageTime = puzzle.averageTime();
			stat.bestTime = puzzle.bestTime();
			
			// Puzzles in packs without difficulties report a difficulty of -1.
			if (Packs.current().hasDifficulties())
			{
				stat.difficulty = puzzle.difficulty();
			}
			else
			{
				stat.difficulty = -1;
			}
			
			stat.puzzleID = puzzle.getPuzzleID();
			stat.storyID = puzzle.getStoryID();
			
			return stat;
		}
	}
	
	public static boolean getShowTimes()
	{
		return Packs.current().timesAvail();
	}
	
	/**
	 * Rebuilds the bar from scratch on each call. An auto-solved puzzle gets only the back button.
	 * While the success dialog is up, only hide grid, restart and sound are offered. The sound
	 * label and icon show the current state, so the bar must be rebuilt after each toggle.
	 */
	public static void actionBarPuzzleSolve()
	{
		if (actionBar != null)
		{
			actionBar.clear();

			actionBar.setCustomOverflowIcon(null, null);
			
			actionBar.showBackButton(true);
			
			// if a puzzle is being solved and it is not auto-solved
			if (solve != null && solve.isAutoSolved() == false)
			{
				if (solve.successDialogUp())
				{
					actionBar.addItem(MENU_HIDE_TABLE, i18nf("HideGrid"), Image.NAVBAR_TABLE_ICON_DEPRESSED, Image.NAVBAR_TABLE_ICON_PRESSED);
					actionBar.addItem(MENU_RESTART_PUZZLE, i18nf("RestartPuzzle"), Image.NAVBAR_CLEAR_ICON_DEPRESSED, Image.NAVBAR_CLEAR_ICON_PRESSED);
					actionBar.addItem(MENU_SOUND, i18nf("Sound")+" (" + i18nf("Currently") + " " + (SoundPool.isSoundEnabled() ? i18nf("On") : i18nf("Off")) + ")",
							SoundPool.isSoundEnabled() ? Image.NAVBAR_SOUND_ON_ICON_DEPRESSED : Image.NAVBAR_SOUND_OFF_ICON_DEPRESSED,
							SoundPool.isSoundEnabled() ? Image.NAVBAR_SOUND_ON_ICON_PRESSED : Image.NAVBAR_SOUND_OFF_ICON_PRESSED);
				}
				else
				{
					if (solve.showUndoIcon())
					{
						actionBar.addItem(MENU_UNDO, i18nf("Undo"), Image.NAVBAR_UNDO_ICON_DEPRESSED, Image.NAVBAR_UNDO_ICON_PRESSED);
					}
					actionBar.addItem(MENU_ERASE_ERRORS, i18nf("EraseErrors"), Image.NAVBAR_ERASE_ICON_DEPRESSED, Image.NAVBAR_ERASE_ICON_PRESSED);
					actionBar.addItem(MENU_HINT, i18nf("GetHint"), Image.NAVBAR_HINT_ICON_DEPRESSED, Image.NAVBAR_HINT_ICON_PRESSED);
					actionBar.addItem(MENU_NOTES, i18nf("Notes"), Image.NAVBAR_NOTES_ICON_DEPRESSED, Image.NAVBAR_NOTES_ICON_PRESSED);
					actionBar.addItem(MENU_HELP, i18nf("Guide"), Image.NAVBAR_HELP_ICON_DEPRESSED, Image.NAVBAR_HELP_ICON_PRESSED);
					actionBar.addItem(MENU_SOUND, i18nf("Sound")+" (" + i18nf("Currently") + " " + (SoundPool.isSoundEnabled() ? i18nf("On") : i18nf("Off")) + ")",
							SoundPool.isSoundEnabled() ? Image.NAVBAR_SOUND_ON_ICON_DEPRESSED : Image.NAVBAR_SOUND_OFF_ICON_DEPRESSED,
							SoundPool.isSoundEnabled() ? Image.NAVBAR_SOUND_ON_ICON_PRESSED : Image.NAVBAR_SOUND_OFF_ICON_PRESSED);
					
					if (Packs.current().hasAnswers())
					{
						actionBar.addItem(MENU_SHOW_ANSWERS, i18nf("ShowAnswers"));
					}
					actionBar.addItem(MENU_RESTART_PUZZLE, i18nf("RestartPuzzle"));
					actionBar.addItem(MENU_SOLVE_PUZZLE, i18nf("SolvePuzzle"));
				}
			}
		}
	}

	/**
	 * Used by the notes, help, more and account screens, which offer only the back button.
	 */
	private static void actionBarBlankWithBack()
	{
		if (actionBar != null)
		{
			actionBar.clear();
			
			actionBar.setCustomOverflowIcon(null, null);
			
			actionBar.showBackButton(true);
		}
	}
	
	/**
	 * The back button is hidden on the category menu, which is the root screen. Small screens show
	 * help, sound and account as items. Larger screens use a settings overflow icon with a
	 * text-only sound item.
	 */
	private static void actionBarOther()
	{
		if (actionBar != null)
		{
			actionBar.clear();
			actionBar.showBackButton(!isCurrentView(categoryMenu));
			
			if (Util.isSmallScreen())
			{
				actionBar.addItem(MENU_HELP, i18nf("Guide"), Image.NAVBAR_HELP_ICON_DEPRESSED, Image.NAVBAR_HELP_ICON_PRESSED);
				actionBar.addItem(MENU_SOUND, i18nf("Sound")+" (" + i18nf("Currently") + " " + (SoundPool.isSoundEnabled() ? i18nf("On") : i18nf("Off")) + ")",
						SoundPool.isSoundEnabled() ? Image.NAVBAR_SOUND_ON_ICON_DEPRESSED : Image.NAVBAR_SOUND_OFF_ICON_DEPRESSED,
						SoundPool.isSoundEnabled() ? Image.NAVBAR_SOUND_ON_ICON_PRESSED : Image.NAVBAR_SOUND_OFF_ICON_PRESSED);
				
				if (AppConstants.USE_CLOUD)
				{	
					actionBar.addItem(MENU_ACCOUNT, i18nf("CloudAccount"));
				}
			}
			else
			{
				actionBar.setCustomOverflowIcon(Image.NAVBAR_SETTINGS_ICON_DEPRESSED, Image.NAVBAR_SETTINGS_ICON_PRESSED);
				actionBar.addItem(MENU_SOUND, i18nf("Sound")+" (" + i18nf("Currently") + " " + (SoundPool.isSoundEnabled() ? i18nf("On") : i18nf("Off")) + ")");
			}
			// The restore item appears only when an IAP handler exists and reports that purchases
			// need a manual restore.
			if (iap != null && iap.manualProductsRestore())
			{
				actionBar.addItem(MENU_RESTORE_PURCHASED_PACKS, i18nf("RestorePreviousPurchases"));
			}
			actionBar.addItem(MENU_ERASE_RECORDS, i18nf("EraseRecords"));
			if (Util.isSmallScreen())
			{
				actionBar.addItem(MENU_ABOUT, i18nf("More"));
			}
		}
	}
	
	@Override
	public void menuItemSelected(int item)
	{
		// Help and more are dropped on every selection, so the next showHelp or showMore rebuilds
		// them from their data files.
		more = null;
		help = null;

		switch (item)
		{
			case MENU_UNDO:
				solve.undo();
				break;
			case MENU_NOTES:
				// Answers are hidden and state is saved before the notes screen opens.
				if (solve != null)
				{
					solve.ensureShowAnswers(false);
					solve.saveState(true);
					showNotesView(solve.getCategory(), solve.getPuzzleNum());
				}
				break;
			case MENU_HELP:
				if (solve != null)
				{
					solve.ensureShowAnswers(false);
				}
				showHelp();
				break;
			case MENU_SOUND:
				SoundPool.setSoundEnabled(!SoundPool.isSoundEnabled());
				logEvent("sound" + (SoundPool.isSoundEnabled() ? "On" : "Off"));
				// Rebuilding the bar updates the sound label and icon. The success dialog is then
				// shown again, since the rebuild runs while the dialog is still open.
				if (isCurrentView(solve))
				{
					actionBarPuzzleSolve();
				}
				else
				{
					actionBarOther();
				}
				if (isCurrentView(solve))
				{
					if (solve.successDialogUp())
					{
						solve.showSuccessDialog();
					}
				}
				break;
			case MENU_ERASE_RECORDS:
				promptForDefaults();
				break;
			case MENU_HIDE_TABLE:
				// Toggles the visibility of the active dialog, the success dialog in this flow, so
				// the grid behind it can be seen. The bar is rebuilt afterwards.
				if (App.getActiveDialog() != null)
				{
					Actor dlg = (Actor)App.getActiveDialog();
					dlg.setVisible(!dlg.isVisible());
					actionBarPuzzleSolve();
				}
				break;
			case MENU_ABOUT:
				showMore();
				break;
			case MENU_HINT:
				if (solve != null)
				{
					solve.hint();
				}
				break;
			case MENU_ERASE_ERRORS:
				if (solve != null)
				{
					solve.eraseErrors();
				}
				break;
			case MENU_RESTART_PUZZLE:
				if (solve != null)
				{
					solve.promptForClear();
				}
				break;
			case MENU_SOLVE_PUZZLE:
				if (solve != null)
				{
					solve.promptForSolve();
				}
				break;
			case MENU_RESTORE_PURCHASED_PACKS:
				if (iap != null)
				{
					iap.restorePurchasedProducts();
				}
				break;
			case MENU_SHOW_ANSWERS:
				if (solve != null)
				{
					// Revealing the answers counts as taking a hint.
					solve.showAnswers();
					solve.incrementHintCounter();
				}
				break;
			case MENU_ACCOUNT:
				showAccountStatus();
				break;
		}
	}

	
	
	/**
	 * Only the category menu is rebuilt with the new colours. Any other current screen is removed
	 * and the same actor is added back at full size. The dialog that was open is shown again last,
	 * after the view has been added back.
	 */
	public void changeColorScheme(int index)
	{
		AppColorScheme.setColorScheme(index);
		AppColors.applyColorScheme();
		
		DialogInterface currentDialog = getActiveDialog();
		
		boolean isPuzzleList = App.isCurrentView(categoryMenu);
		
		currentView.remove();
		
		categoryMenu = new CategoryMenu(puzzleList);
		
		if (isPuzzleList)
		{
			currentView = categoryMenu;
			actionBarOther();
		}
		else if (App.isCurrentView(solve))
		{
			actionBarPuzzleSolve();
		}
		
		setBackgroundColor(AppColors.GENERAL_BG);
		currentView.setX(0);
		currentView.setY(0);
		
		// must set width and height since parent set to fill
		currentView.setWidth(Util.screenWidth());
		currentView.setHeight(Util.screenHeight() - App.getActionBarHeight());
		
		getStage().addActor(currentView);
		
		if (currentDialog != null)
		{
			currentDialog.show();
		}
	}
	
	
	/**
	 * Taps on empty bar space scroll the category menu or return help to its top. They do nothing
	 * on other screens.
	 */
	@Override
	public void blankSpaceTapped()
	{
		if (isCurrentView(categoryMenu))
		{
			categoryMenu.scroll(1);
		}
		
		else if (isCurrentView(help))
		{
			help.scrollToTop();
		}
	}

	@Override
	public void backKeyPressed()
	{
		
		// An open dialog is normally closed by the base handler. The exception is the success
		// dialog on the solve screen: there, back hides it and returns to the category menu.
		if (getActiveDialog() != null && (isCurrentView(solve) == false || solve.successDialogUp() == false))
		{
			super.backKeyPressed();
		}
		else if (isCurrentView(notes))
		{
			reshowPuzzleView();
		}
		else if (isCurrentView(solve))
		{
			if (solve.successDialogUp() && getActiveDialog() != null)
			{
				getActiveDialog().hide();
			}
			showCategoryMenu();
		}
		else if (isCurrentView(categoryMenu))
		{
			// On the root screen, back asks before quitting. The app finishes only for choice id
			// 1, the confirming choice.
			DialogConfirm dialog = new DialogConfirm(i18nf("Exit_", AppConstants.APP_NAME))
			{
				@Override
				public void select(int id)
				{
					hide();
					if (id == 1)
					{
						App.this.finish();
					}
				}
			};
			dialog.show();
		}
		else if (isCurrentView(help))
		{
			help.exitToPreviousView();
		}
		
		else if (isCurrentView(more))
		{
			more.exitToPreviousView();
		}
		else if (isCurrentView(accountStatus))
		{
			showCategoryMenu();
		}
		else
		{
			this.finish();
		}
	}
	
	/**
	 * Only a confirmed choice (id 1) erases the records and then reopens the category menu.
	 */
	private static void promptForDefaults()
	{
		DialogConfirm dialog = new DialogConfirm(i18nf("EraseAllRecordsWarning"))
		{
			@Override
			public void select(int id)
			{
				hide();
				if (id == 1)
				{
					App.logEvent("eraseAll");
					App.defaults();
					App.showCategoryMenu();
				}
			}
		};
		dialog.show();
	}
	
	/**
	 * Deletes the ".sta" file of every puzzle in the current pack. Puzzles are numbered from 1 to
	 * the count in each category: for example, categories with 3 and 2 puzzles check five files.
	 * The deletion runs under the same lock as retrievePuzzleStatus.
	 */
	private static void defaults()
	{
		synchronized (fileSyncLocker)
		{
			int[] catIDs = puzzleList.categoryIDs();
			for (int i = 0; i < catIDs.length; i++)
			{
				for (int j = 1; j <= puzzleList.puzzleCount(catIDs[i]); j++)
				{
					Puzzle puzzle = puzzleList.getPuzzle(catIDs[i], j);
					FileHandle file = Gdx.files.local(puzzle.getPuzzleID() + ".sta");
					if (file.exists())
					{
						file.delete();
					}
				}
			}
			
			PackTable.clearCache(Packs.current().id());
			
			SoundPool.setSoundEnabled(true);
			
			actionBarOther();
			
			// When the cloud is enabled, it sets a flag in Prefs asking for the cloud copy to be
			// erased and then reconnects.
			if (AppConstants.USE_CLOUD)
			{
				if (Prefs.readBoolean("cloudEnabled"))
				{
					Prefs.writeBoolean("eraseCloud", true);
					CloudStorage.connect(null, false);
				}
			}
		}
	}
	
	/**
	 * Called by restoreState on a first run.
	 */
	public static void showDotGuide()
	{
		String text = i18nf("Game_BasicsIntroduction",
				AppConstants.APP_NAME
		);
		
		DialogInfo dialog = new DialogInfo(text);
		dialog.show();
	}

	private static void animatedViewSwitch(final Actor newView, final int newViewIndex)
	{
		animatedViewSwitch(newView, newViewIndex, 0.4F);
	}
	
	/**
	 * Does nothing when newView is null or already on the stage, so showing the current screen
	 * again has no effect. Example: going from solve (3) to help (5), the old view slides to
	 * -width and the new one enters from +width; going from help (5) back to the menu (1), the
	 * directions reverse.
	 */
	private static void animatedViewSwitch(final Actor newView, final int newViewIndex, float duration)
	{
		if (newView != null && newView.getStage() == null)
		{
			if (currentView == null)
			{
				// on initialization so just place in the view without animation
				newView.setX(0);
				newView.setY(0);
				
				// must set width and height since parent set to fill
				newView.setWidth(Util.screenWidth());
				newView.setHeight(Util.screenHeight() - App.getActionBarHeight());
				
				getStage().addActor(newView);
				
				currentView = newView;
				currentViewIndex = newViewIndex;
				
				if (getActiveDialog() != null)
				{
					getActiveDialog().bringToFront();
				}
			}
			else
			{
				// only remove old view from the stage if it is on the stage
				if (currentView.getStage() != null)
				{
					currentView.addAction(
							Actions.sequence(
									Actions.moveTo(
											currentViewIndex < newViewIndex ? (float) -Util.screenWidth() : (float) Util.screenWidth(),
													0, duration, Interpolation.sine),
													Actions.removeActor()));
				}
				
				// The active dialog is hidden during the slide and shown again once the new view
				// has arrived, so it does not sit over a moving screen.
				final DialogInterface refreshDialog = App.getActiveDialog();
				if (refreshDialog != null)
				{
					refreshDialog.hide();
					// shown again once the switch animation has finished
				}
				
				newView.setX(currentViewIndex < newViewIndex ? (float) Util.screenWidth() : (float) -Util.screenWidth());
				newView.setY(0);
				
				// must set width and height since parent set to fill
				newView.setWidth(Util.screenWidth());
				newView.setHeight(Util.screenHeight() - App.getActionBarHeight());
				
				getStage().addActor(newView);
				
				newView.addAction(
						Actions.sequence(
								Actions.moveTo(0, 0, duration, Interpolation.sine),
								Actions.run(new Runnable()
								{
									@Override
									public void run()
									{
										if (refreshDialog != null)
										{
											refreshDialog.show();
										}
									}
								})
								)
						);
				
				// currentView is updated at once, not when the animation ends, so isCurrentView
				// already reports the new screen during the slide.
				currentView = newView;
				currentViewIndex = newViewIndex;
			}
		}
	}
	
	static Actor getCurrentView()
	{
		return currentView;
	}
	
	static boolean isCurrentView(Actor actor)
	{
		return actor != null && currentView == actor;
	}
	
	static boolean isCurrentlySolving()
	{
		// Notes counts as solving, so pause, resume and resize also save or time the puzzle while
		// notes is shown.
		return isCurrentView(solve) || isCurrentView(notes);
	}
	
	public static float getActionBarHeight()
	{
		// Requires create to have built the action bar.
		return actionBar.getHeight();
	}
	
	public static ActionBar getActionBar()
	{
		return actionBar;
	}
	
	/**
	 * Platform code injects these handlers. Any of them may stay null, and each use checks for
	 * that.
	 */
	public static void setIAPHandler(IAPInterface iapHandler)
	{
		iap = iapHandler;
	}
	
	public static void setFlurryHandler(FlurryInterface flurryHandler)
	{
		flurry = flurryHandler;
	}
	
	public static void setFacebookHandler(FacebookInterface facebookHandler)
	{
		facebook = facebookHandler;
	}
	
	public static void facebookInviteFriends(FacebookFriendsInviteCallback callback)
	{
		if (facebook != null)
		{
			facebook.inviteFriends(callback);
		}
	}
	
	public static boolean facebookGetUserInfo(FacebookGetUserInfoCallback callback, boolean sendAccountStatusRequired)
	{
		// Returns false when no Facebook handler is set.
		return facebook != null ? facebook.getUserInfo(callback, sendAccountStatusRequired) : false;
	}
	
	/**
	 * Each event goes to the debug log, and to Flurry only when a handler is set.
	 */
	public static void logEvent(String event)
	{
		logToPasteboard(event);
		if (flurry != null)
		{
			flurry.logEvent(event);
		}
	}
	
	public static void logEvent(String event, String paramName, String paramValue)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(paramName, paramValue);
		logEvent(event, params);
	}
	
	public static void logEvent(String event, Map<String, String> params)
	{
		logToPasteboard(event);
		if (flurry != null)
		{
			flurry.logEvent(event, params);
		}
	}
	
	public static void logError(String errorID, String message, String exceptionString)
	{
		logToPasteboard(errorID + " " + message + " " + exceptionString);
		Gdx.app.log("LOGERROR", errorID + " " + message + " " + exceptionString);
		
		if (flurry != null)
		{
			flurry.logError(errorID, message, exceptionString);
		}
	}

	/**
	 * Drops screens that are off the stage. solve is kept while notes is current, because leaving
	 * notes reads solve. After the font and image pools are shrunk, fonts are recreated and any
	 * open help or more screen is rebuilt in place with its scroll position restored.
	 */
	public static void shrink()
	{
		if (categoryMenu != null && categoryMenu.getParent() == null)
			categoryMenu = null;

		if (solve != null && solve.getParent() == null && !isCurrentView(notes))
			solve = null;

		if (notes != null && notes.getParent() == null)
			notes = null;

		if (help != null && help.getParent() == null)
			help = null;
		
		FontPool.shrinkPool();
		ImagePool.shrinkPool();
		App.richTextAdapter.recreateFonts();

		if (categoryMenu != null)
		{
			categoryMenu.refresh();
		}
		
		if (currentViewIndex == HELP_INDEX)
		{
			float scrolly = help.getScrollY();
			help = null;
			showHelp();
			help.setScrollY(scrolly);
		}
		else if (currentViewIndex == MORE_INDEX)
		{
			float scrolly = more.getScrollY();
			more = null;
			showMore();
			more.setScrollY(scrolly);
		}
	}

	/**
	 * Exposes the ".sta" lock so code elsewhere can synchronize on the same monitor.
	 */
	public static Object getFileSync()
	{
		return fileSyncLocker;
	}

	public static void refreshFromCloud(final boolean updatesPulled)
	{
		// The menu is rebuilt when cloud updates were pulled; its Cloud tab shows the new state.
		if (categoryMenu != null && updatesPulled)
		{
			refreshCategoryMenu();
		}
		else if (categoryMenu != null && categoryMenu.getTab().activeTab == TabSet.Tab.ACCOUNT)
		{
			categoryMenu.refresh();
		}
		if (accountStatus != null)
		{
			accountStatus.update();
		}
		
		// The posted task asks for a frame, so the updated views are drawn even when rendering is
		// not continuous.
		Timer timer = new Timer();
		timer.postTask(new Timer.Task()
		{
			@Override
			public void run()
			{
				Gdx.graphics.requestRendering();
			}
		});
	}
}
