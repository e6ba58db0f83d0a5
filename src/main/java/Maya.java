import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The main application class, derived from MIDlet as required.
 * Manages the application lifecycle, handles menus and overall program
 * flow.
 */
public final class Maya extends MIDlet implements Runnable {
	/** Names of the highscore players. */
	private String[] playerNames = {
		"ACE",
		"BLAZE",
		"COMET",
		"DASH",
		"EMBER",
		"FALCON",
		"GALE",
		"HAWK",
		"JADE"
	};
	
	/** Values of the highscores. */
	private int[] highscoreValues = {
		900,
		800,
		700,
		600,
		500,
		400,
		300,
		200,
		100
	};
	
	/** The items in the main menu. */
	private String[] menuItems = null;
	
	/** The items in the dialog menu. */
	private String[] optionItems = new String[3];
	
	/** The menu dialog. */
	private ChoiceDialog menu = null;
	
	/** The worker thread running the menus and the game. */
	private Thread worker;
	
	/** Set if the user chose to exit the application via the menu. */
	private boolean quitRequested = false;
	
	/** Set if the thread has been stopped. */
	private boolean finished = false;
	
	/** Set once destroyApp() has been called. */
	private boolean destroyed = false;
	
	/** The currently selected item in the menu. */
	private int selectedItem = 0;
	
	/** Index of the last score entry, to highlight it. */
	private int lastScoreIndex = -1;
	
	/** Shared scene shown behind the menus. */
	private Scene scene = null;
	
	/** The music player. */
	private MidiPlayer music = null;
	
	/** The background sprite object. */
	public Object[] backgroundImages = null;
	
	/** The object representing the tile sprite. */
	public Object[] tileImages = null;

	/** The object representing the arrow sprite. */
	public Object[] arrowImages = null;
	
	/** The object representing the logo sprite. */
	public Object[] logoImages = null;
	
	/** The current instance of this class. */
	public static Maya instance = null;

	/**
	 * Called when the device wants to destroy this midlet.
	 * If unconditional is false, destroyApp(false) may throw
	 * MIDletStateChangeException. However, because we cannot stop
	 * our worker asynchronously, we need to stop it anway, and so
	 * we cannot throw that exception here.
	 * @param unconditional whether to *really* destroy the app
	 */
	public final void destroyApp(boolean unconditional) {
		// Guarded because run calls destroyApp(true) itself after the platform may already have
		// done so.
		if (!destroyed) {
			destroyed = true;
			// Releasing the canvas stops the running screens first, so the worker can get past its
			// blocking calls and set finished.
			GameCanvas.release();
			GameScreen.releaseInstance();
			MidiPlayer.stopCurrent();
			GameData.releaseInstance();

			// do not return until the thread has finished, but wait
			// only if it has started yet
			if (worker != null) while (!finished) Thread.yield();
			instance = null;
			notifyDestroyed();
		}
	}
	
	/**
	 * Called when the device wants to interrupt or pause the application.
	 * Unless a dialog is open, asks the running game to exit.
	 */
	public final void pauseApp() {
		// Same exit request as hideNotify; an open dialog keeps the game running.
		GameScreen game = GameScreen.getInstance();
		if ((game != null) && !game.dialogOpen)
			game.exitRequested = true;
		notifyPaused();
	} 
	
	/**
	 * Called when the device starts the game, or calls it again after pausing it.
	 */
	public final void startApp(){
		// Only the first start creates the canvas and the worker; a later start just shows the
		// canvas again.
		if (instance == null) {
			instance = this;
			GameCanvas.getInstance();
			// start the worker
			worker = new Thread(this);
			worker.start();
		} else {		
			// unless a dialog is open, ask the running game to exit
			GameScreen game = GameScreen.getInstance();
			if ((game != null) && !game.dialogOpen) 
				game.exitRequested = true;
			
			// restore the graphics
			GameCanvas.getInstance().clearNeeded = true;
			// in case we exited from a GameScreen, restore
			// the current screen
			Display.getDisplay(this).setCurrent(GameCanvas.getInstance());
		}
	}
	
	/**
	 * The thread entry point.
	 */
	public final void run() {
		try {
			GameData data = GameData.getInstance();
			// init the graphics screen
			GameCanvas canvas = GameCanvas.getInstance();
			canvas.resetView();
			// With -1 only the text is stored and no bar is shown.
			canvas.showProgress(-1, data.localize("Please Wait..."), false);
			
			MidiPlayer.clearCurrent();
			
			// init the menu with localized strings
			menuItems = new String[] {
				data.localize("Start"),
				data.localize("Highscores"),
				data.localize("Instructions"),
				data.localize("About"),
				data.localize("Options"),
				data.localize("Exit")
			};
			
			// run the intro
			IntroScreen intro = new IntroScreen();
			intro.start();
			// destroyed is checked after each blocking run so that the worker can end as soon as
			// destroyApp has released everything.
			if (destroyed) {
				finished = true;
				return;
			}
	
			System.gc();
			
			// load images displayed in menu
			data.load("/res/jungle.pak", true);
			backgroundImages = data.getSprite("background.s");
			tileImages = data.getSprite("tiles.s");
			data.load("/res/menu.pak", true);
			arrowImages = data.getSprite("arrow.s");
			logoImages = data.getSprite("logo.s");
			
			// load and start the main theme if enabled
			if (data.hasOption(1)) {
				music = new MidiPlayer();
				playTitleMusic();
			}
			
			scene = new Scene();
			// background
			Sprite background = new Sprite(backgroundImages);
			background.depth = -256;
			background.visible = true;
			background.active = true;
			scene.sprites.addElement(background);
			
			data.load("/res/level1.pak", true);
			
			// level
			byte[] tileIds = data.getData("level");
			Sprite tiles =
				new GridSprite(tileImages, tileIds);
			tiles.depth = -512;
			tiles.visible = true;
			tiles.active = true;
			scene.sprites.addElement(tiles);
			
			scene.backgroundColor = 0xffffff;
			canvas.screen = scene;

			// load saved user data
			data.loadSettings(false);
			
			// load the saved highscores
			loadHighscores();

			// run the menu proper
			do {
				// Exit sets quitRequested in the switch below, and the next pass leaves the loop.
				if (quitRequested) break;
				System.gc();
				selectedItem = runMenu();
				if (destroyed) {
					finished = true;
					return;
				}
				System.gc();
				switch (selectedItem) {
					case 0: {
						// run the game
						GameCanvas.getInstance().resetView();
						// stop menu music if necessary
						MidiPlayer.stopCurrent();
						// The view is reset before the game and again afterwards, so the menu
						// scene is seen from the origin.
						GameScreen game = GameScreen.load(
							backgroundImages,
							tileImages);
						game.enter();
						if (destroyed) {
							finished = true;
							return;
						}
						// the menu scene is seen from the origin again
						GameCanvas.getInstance().resetView();
						
						// reclaim memory
						System.gc();
						// possibly restore menu music
						playTitleMusic();
						
						// if necessary, ask the player for name
						submitScore(game.score);
						break;
					}
					case 1: {
						// show highscores
						showHighscores();
						break;
					}
					case 2: {
						// show instructions
						showInstructions();
						break;
					}
					case 3: {
						// show about
						showAbout();
						break;
					}
					case 4: {
						// show options
						showOptions();
						break;
					}
					case 5: {
						// quit
						quitRequested = true;
						break;
					}
					default: {
						break;
					}
				}
			} while (!destroyed);
		} catch(Exception e) {
			// display the error on screen
			e.printStackTrace();
			GameCanvas.showError(e.toString());
		}

		// finished is set before destroyApp, which would otherwise wait forever on this same
		// thread.
		finished = true;
		destroyApp(true);
	}
	
	private void playTitleMusic() {
		if (music != null) {
			if (!music.hasPlayer()) {
				try {
					// If loading fails, music is turned off for the rest of the session.
					music.load("title");
				} catch(IOException e) {
					// the music cannot be loaded, give up on it
					music = null;
					return;
				}
			}
			// Checking isCurrent avoids restarting the theme when it is already playing.
			if (!music.isCurrent()) {
				music.play(-1);
			}
		}
	}
	
	private ChoiceDialog getMenu() throws IOException {
		// The dialog is built once and reused by every menu page.
		if (menu == null) {
			// do not display the progress bar now
			GameCanvas canvas = GameCanvas.getInstance();
			canvas.showProgress(-1,
				GameData.getInstance().localize("Please Wait..."), true);

			menu = new ChoiceDialog();
			menu.lineHeight = canvas.fontHeight(1);
			
			menu.overlay = scene;
			menu.icon = new Sprite(logoImages);
			menu.scrollArrow = new Sprite(arrowImages);
			
			canvas.setProgress(-1, true);
		}
		return menu;
	}
	
	/**
	 * Shows the main menu dialog.
	 * @return index of menu item selected using Select
	 */
	private int runMenu() throws IOException {
		GameCanvas canvas = GameCanvas.getInstance();
		ChoiceDialog menu = getMenu();
		optionItems[0] =
			GameData.getInstance().localize("Select");
		optionItems[1] = "";
		optionItems[2] =
			GameData.getInstance().localize("Exit");
		menu.showList(null, menuItems, optionItems,
			canvas.centerX - 55, canvas.viewHeight - 20,
			110, 60);
		menu.setSelectedIndex(selectedItem);
		// The chosen label is compared by reference with the Exit entry; choosing Exit gives 5,
		// the quit case.
		if (menu.runDialog() != optionItems[2])
			return menu.getSelectedIndex();
		else return 5;
	}
	
	/**
	 * Shows the highscores dialog.
	 */
	private void showHighscores() throws IOException {
		GameCanvas canvas = GameCanvas.getInstance();
		ChoiceDialog menu = getMenu();
		optionItems[0] = null;
		optionItems[1] = null;
		optionItems[2] =
			GameData.getInstance().localize("Back");
		String[] values = new String[highscoreValues.length];
		for (int i = 0; i < values.length; ++i)
			values[i] = String.valueOf(highscoreValues[i]);
		String[] players = new String[playerNames.length];
		// Shows ranks such as "1. ACE".
		for (int i = 0; i < players.length; ++i)
			players[i] = (i + 1) + ". " + playerNames[i];
		menu.showColumns(
			GameData.getInstance().localize("Highscores"),
			players, values,
			optionItems, canvas.centerX - 55, canvas.viewHeight - 20,
			110, 60);
		menu.runDialog();
	}
	
	/**
	 * Shows the instructions page.
	 */
	private void showInstructions() throws IOException {
		showText(
			GameData.getInstance().localize("Instructions"),
			GameData.getInstance().localize("InstructionsText"));
	}
	
	/**
	 * Shows the about page.
	 */
	private void showAbout() throws IOException {
		showText(
			GameData.getInstance().localize("About"),
			GameData.getInstance().localize("AboutText") +
				"1.0.0"
		);
	}
	
	/**
	 * Shows a page of text with a title.
	 */
	private void showText(String title, String text)
	throws IOException {
		GameCanvas canvas = GameCanvas.getInstance();
		ChoiceDialog menu = getMenu();
		optionItems[0] = null;
		optionItems[1] = null;
		optionItems[2] =
			GameData.getInstance().localize("Back");
		// The wrap width is the dialog's 110 pixels less its padding on both sides.
		menu.showOptions(title, canvas.wrapLines(text, 0,
				110- menu.padding * 2),
			optionItems,
			canvas.centerX - 55, canvas.viewHeight - 20,
			110, 60);
		menu.runDialog();
	}
	
	private void showOptions() throws IOException {
		GameCanvas canvas = GameCanvas.getInstance();
		ChoiceDialog menu = getMenu();
		GameData data = GameData.getInstance();
		optionItems[0] = data.localize("OK");
		optionItems[1] = null;
		optionItems[2] = data.localize("Cancel");
		menu.showCheckList(
			data.localize("Options"), optionItems,
			canvas.centerX - 55, canvas.viewHeight - 20,
			110, -1);
		
		// The options are saved before the dialog so that Cancel can restore them; the music is
		// toggled only when setOptions returns true.
		int options = data.options;
		if (menu.runDialog() == optionItems[2]) {
			// roll back
			if (data.setOptions(options))
				toggleMusic();
		}
	}
	
	/**
	 * Starts or stops the menu music according to the music option.
	 */
	public final void toggleMusic() {
		GameData data = GameData.getInstance();
		if (data.hasOption(1)) {
			// start menu music if not started
			if (music == null) {
				music = new MidiPlayer();
				playTitleMusic();
			}
		} else {
			// stop menu music if playing
			MidiPlayer.stopCurrent();
			if (music != null) {
				music = null;
			}
		}
	}
	
	/**
	 * Checks the score and inserts it into
	 * highscores if necessary.
	 * @param score the score to submit
	 */
	private void submitScore(int score) throws IOException {
		// is the score big enough to be on the list?
		if (score > highscoreValues[highscoreValues.length - 1]) {
			GameCanvas canvas = GameCanvas.getInstance();
			ChoiceDialog menu = getMenu();
			Sprite savedImage = menu.icon;
			// The logo is hidden while the name is asked for and put back afterwards.
			menu.icon = null;
			// ask user to enter their name
			String[] texts = canvas.wrapLines(
				GameData.getInstance().localize("HighscoresText"),
				0,
				110 - menu.padding * 2);
			optionItems[0] = null;
			optionItems[1] =
				GameData.getInstance().localize("Continue");
			optionItems[2] = null;
			menu.showOptions(null, texts, optionItems,
				canvas.centerX - 55, canvas.viewHeight - 20,
				110, -1);
			menu.runDialog();
			if (destroyed) return;
			
			// enter name
			menu.showTextEntry(
				null, null, (lastScoreIndex >= 0) ?
					playerNames[lastScoreIndex]: null,
				canvas.centerX - 55, canvas.viewHeight - 20,
				110, -1);
			menu.runDialog();
			if (destroyed) return;
			menu.icon = savedImage;
			lastScoreIndex =
				insertScore(menu.getEnteredText(), score);
			// save the new scores
			saveHighscores();
		}
	}

	/**
	 * Loads the highscores saved in rms.
	 */
	private void loadHighscores() {
		// load from rms
		GameData data = GameData.getInstance();
		
		// players
		int index = 0;
		String savedName;
		// Reading stops at the first missing name; the entries after it keep their default values.
		while ((index < playerNames.length) &&
				(savedName = data.getSetting(
					"ScoreName" + (index + 1))) != null) {
			
			playerNames[index] = savedName;
			highscoreValues[index] = data.getIntSetting(
				"ScoreValue" + (index + 1), 0);
			++index;
		}
		
		// highscore
		String savedIndex = data.getSetting("LastHighscore");
		if (savedIndex != null) lastScoreIndex =
			Integer.parseInt(savedIndex);
	}
	
	/**
	 * Saves the highscores to rms.
	 */
	private void saveHighscores() {
		// save to rms
		GameData data = GameData.getInstance();
		
		// players
		int index = 0;
		while (index < playerNames.length) {		
			data.setSetting(
				"ScoreName" + (index + 1), playerNames[index]);
			data.setSetting(
				"ScoreValue" + (index + 1), highscoreValues[index]);
			++index;
		}
		
		// highscore
		data.setSetting("LastHighscore", lastScoreIndex);
		try {
			data.saveSettings(false);
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Inserts a new value into the scores array.
	 * @param name player's name
	 * @param value the new value
	 * @return index of the inserted score
	 */
	private int insertScore(String name, int value) {
		// scan the array, find the position to insert at
		int i = highscoreValues.length;
		while ((i > 0) && (highscoreValues[i - 1] < value)) --i;
		if (i < highscoreValues.length) {
			// move records down
			int j = highscoreValues.length - 1;
			while (j > i) {
				highscoreValues[j] = highscoreValues[j - 1];
				playerNames[j] = playerNames[j - 1];
				--j;
			}
			// insert here
			highscoreValues[i] = value;
			playerNames[i] = name;
			return i;
		} else return -1;
	}
}
