/*
 * Runs a game as a MIDP application: it builds the canvas and game engine, starts a low-priority
 * thread that repaints the canvas on a timer, and turns menu choices and form commands into
 * numbered screen changes on the canvas. Preferences, the high-score table, a saved game, a serial
 * number, an upload status byte and upload form fields each live in their own RMS record store,
 * and each method here opens, reads or writes, and closes its store within the one call. Fields
 * such as highScoreValues, gameSettings and uploadStatus hold the in-memory copy between those
 * calls. The run thread first loads the saved game and the seed file, then loops until quitting is
 * set, and destroyApp waits for it, writes high scores, upload status and preferences back, and
 * releases the engine and canvas.
 */
package com.sonyericsson.erix;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.GameLoop;
import unnamed.GameScreen;
import unnamed.ErrorForm;
import unnamed.ServerUploader;

/**
 * The platform calls the lifecycle methods, the canvas forms deliver commands to commandAction,
 * and the background thread executes run; several fields are public or static so the canvas and
 * engine can read and set them directly.
 */
public class ErixMIDlet extends MIDlet implements CommandListener, Runnable 
{
	/**
	 * When true the loop repaints only the 128 by 70 region at the top-left corner instead of the
	 * whole canvas; the menu and ok commands on the canvas set it back to false.
	 */
	public static  boolean partialRepaint = false;
	public boolean                  exitOnBack = true;
	private boolean                 destroyOnExit = true;
	/**
	 * Written by event handlers, requestExit and destroyApp and read by the loop thread, which is
	 * why it is volatile; once true the loop ends after its current pass.
	 */
	public static volatile boolean  quitting;
	public static boolean           paused = false;
	/**
	 * Five slots kept in step with highScoreValues, highScoreModes and highScoreLevels; slot 0 is
	 * the top score, since insertion pushes lower entries down and drops slot 4.
	 */
	public       StringBuffer[]     highScoreNames;
	public       long[]             highScoreValues;
	public       byte[]             highScoreModes;
	public       byte[]             highScoreLevels;
	public       String             playerName;
	public       String             playerPassword;
    public       static String      cheatCodeEnabled = "N";
	public static int               languageIndex;
	/**
	 * Scratch buffer for stripping form feeds from an entered name; it is emptied after each use
	 * so the next name starts clean.
	 */
	private      StringBuffer          nameBuffer;
	public       int                soundSetting;
	/**
	 * Starts at 0, so the loop does not pause between passes until the intro has ended and a delay
	 * has been chosen.
	 */
	private  	 int                sleepMillis;
	public       boolean            hasSavedGame;
	/**
	 * Set when the player continues a saved game; checkSavedGame then deletes the save instead of
	 * keeping it.
	 */
	private      boolean            resumedGame  = false;
	public       int                newScoreRank;
	public       boolean            introFinished;
	public       boolean            newHighScore;
	private 	 boolean            threadStarted;
	private      Thread             thread;
	private      boolean			introRunning;
	public  	 boolean            inGame = false;    
	public       boolean            uploadAllowed;
	public       boolean            resetAllowed;
	public       boolean            scoreTableShown;
	public  	 boolean            displayVisible;
	private  	 Display            display;
	public       boolean            checkVisibility;
	public       String             serialNumber;
	/**
	 * Bytes 0 to 2 are the level, speed and lives copied into the engine on resume; saveGameData
	 * stores them ahead of the 8-byte score, and byte 3 is never written to the record.
	 */
	public         byte[]           gameSettings;
	/**
	 * In-memory copy of the "UploadStatus" record; the run loop allows uploads only for 1 or 2,
	 * and the value is written back on exit.
	 */
	public         byte             uploadStatus;
	public         long             savedScore;
	public  GameScreen        canvas;      
	private boolean                 hasHighScores;   
	/**
	 * Holds up to 1500 bytes of /Random.dat, which loadRandomData parses into engine.seeds.
	 */
	private byte[]                  randomData;        
	/**
	 * These static references are only valid between an open and close inside one method; nothing
	 * keeps a store open across calls.
	 */
	private static RecordStore      gameDataStore;
	private static RecordStore      preferencesStore;
	private static RecordStore      highScoreStore;
	private static RecordStore      serialStore;
	private static RecordStore      uploadStatusStore;
    private static RecordStore      uploadUiStore;
	private  	 boolean            preferencesLoaded;
	public       boolean            saveDisabled;
	private      GameLoop           engine;
	private      int                gameMode;
	/**
	 * The current language file split on "\r", one entry per line.
	 */
	public       static String[]    localizedStrings;    
	/**
	 * Filled by loadLanguageList together with languageFiles, entry i of each coming from the same
	 * line of /language.dat.
	 */
	public static String[]          languageNames;
	public static String[]          languageFiles;
	public static boolean           fewLanguages = false;     
	public static boolean           chineseLanguage = false; 
	public       ServerUploader     uploader;
	
	/**
	 * Order matters here: the engine needs the canvas, images load before menus, and
	 * loadPreferences and loadLanguageList run before createMenus so the stored language index and
	 * the language file list are already set when menus are built.
	 */
	public ErixMIDlet()
	{
		this.newScoreRank = -1;
		displayVisible = true;        
		checkVisibility = false;
		display = Display.getDisplay(this);
		highScoreValues = new long[5];
		highScoreModes = new byte[5];
		highScoreLevels = new byte[5];
		gameSettings    = new byte[4];  
		highScoreNames    = new StringBuffer[5];
		nameBuffer        = new StringBuffer();
		gameSettings[0] = 1; 
		for (int i = 0; i < 5; i++) 
		{
			highScoreNames[i] = null;
		}
		languageIndex = 0;
		soundSetting    = 0;
		hasHighScores = false; 
		introRunning          = true;
		newHighScore   = false;   
		uploadAllowed  = false; 
		resetAllowed   = false;
		gameMode      = 0; 
		canvas        = new GameScreen(this);
		engine        = new GameLoop(canvas, this);
		canvas.loadImages();
		preferencesLoaded = loadPreferences();
		ErixMIDlet.loadLanguageList();
		canvas.createMenus();
        try {
            // getAppProperty returns null when the attribute is absent, so trim then throws and
            // the catch leaves the flag at "N".
            cheatCodeEnabled = getAppProperty("CheatCode-Enabled").trim();
            if (cheatCodeEnabled == null)
                cheatCodeEnabled = "N";
        } catch (Exception _ex) {
            cheatCodeEnabled = "N";
        }        
	}
	
	/**
	 * The platform may call startApp again after a pause; threadStarted keeps it from starting a
	 * second loop thread.
	 */
	public void startApp() 
	{
		display.setCurrent(canvas);
		if (!threadStarted)
		{
			thread = new Thread(this);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();          
			threadStarted = true;
		}
	}
	
	public void pauseApp() 
	{  
		//Do nothing
	}
	
	public void destroyApp(boolean arg0) 
	{
		// quitting stops the run loop, and clearing destroyOnExit first keeps that loop from
		// calling destroyApp a second time.
		destroyOnExit = false;
		quitting = true;
		// Called from outside the run loop, the loop is let finish its pass before the fields
		// it uses are cleared below.
		if (thread != null && Thread.currentThread() != thread)
		{
			try
			{
				thread.join();
			}
			catch (InterruptedException e)
			{
			}
		}
		// engine is null after the first full cleanup, so a repeated call skips saving and
		// releasing and only notifies the platform again.
		display.setCurrent(null);
		if (engine != null)
		{
			// Saving must come before the score arrays are set to null below, because
			// saveAllOnExit reads them.
			saveAllOnExit();       
			engine.release();
			if (canvas != null)
			{
				canvas.releaseAll();
			}
			display    = null;   
			highScoreValues = null;
			highScoreModes = null;
			highScoreLevels = null;
			gameSettings    = null;
			if (highScoreNames != null)
			{
				for (int i = 0, size = highScoreNames.length; i < size ; i++)
				{
					highScoreNames[i] = null;
				}
			}
			highScoreNames = null;
			canvas = null;    
			gameDataStore = null;
			serialStore = null;
			uploadStatusStore = null;		
			preferencesStore = null;
			highScoreStore = null;      
            uploadUiStore = null;
			engine = null;
			System.gc();      
		}
		this.notifyDestroyed();     
	}
	
	/**
	 * Loading the saved game and seeds here keeps that record-store and resource work off the
	 * thread that called startApp.
	 */
	public void run() 
	{  
		introFinished = false;  
		// The canvas receives the engine before any screen is set, so screens drawn afterwards can
		// reach the game state.
		canvas.gameState = engine;
		hasSavedGame = loadGameData();
		loadRandomData();	
		canvas.setScreen(canvas.previousScreen);
		while (!quitting)
		{     
			// With checkVisibility false, displayVisible keeps its last value, which the
			// constructor sets to true.
			if(checkVisibility)
			{
				Displayable curDisplayable = display.getCurrent();
				displayVisible = curDisplayable.isShown(); 
			}
			if (displayVisible)
			{
				if (introRunning)
				{
					// introFinished is a public flag raised outside this method; until it is set,
					// the loop only keeps repainting.
					if (introFinished)
					{         
						if (canvas != null)
						{
							// Preferences are read again here; an empty store sends the player to
							// screen 9 and a stored record to screen 2.
							preferencesLoaded = loadPreferences();
							if (!preferencesLoaded)
							{
								canvas.setScreen(9);   
							}
							else
							{
								canvas.setScreen(2);  
							}
						}     
						// introRunning is private and nothing here sets it back to true, so this refresh
						// runs at most once.
						introRunning = false; 
						introFinished = false;       
            
						hasHighScores = this.loadHighScores();
						uploadStatus = this.getUploadStatus();
            
						if (hasHighScores)
						{
							// Status 1 or 2 allows both upload and reset, 0 allows only reset, and
							// any other value leaves both flags as they were; with no scores
							// stored both are turned off.
							if ((uploadStatus == 2) || (uploadStatus == 1))
							{
								uploadAllowed  = true; 
								resetAllowed   = true;
							}
							else if (uploadStatus == 0)
							{
								uploadAllowed  = false;   
								resetAllowed   = true;
							}
						}
						else
						{
							uploadAllowed  = false;   
							resetAllowed   = false;
						}
					}
				}
				else
				{ 
					// newHighScore selects the longer 250 ms delay. While the intro runs, sleepMillis keeps
					// its previous value.
					if (newHighScore)
					{
						sleepMillis = 250;
					}
					else {
						sleepMillis = 50;
					}
				}
			}   
			// Repainting happens on every pass even when the display is hidden; only the intro and
			// delay handling depend on visibility.
			if (!partialRepaint) {
				canvas.repaint();
		     } else 
		    {
		    	canvas.repaint(0, 0, 128, 70);
		    }                      
			try
			{
				Thread.sleep(sleepMillis);
			}
			catch (Exception e)
			{
               e.printStackTrace();
			}     
		}  
		// destroyOnExit is false when destroyApp itself ended the loop, so it is only called here
		// when something else set quitting.
		if (destroyOnExit)
		{
			destroyApp(true);
		}
	}
	
	/**
	 * With a saved game, menu entry 0 is the continue item; for example entry 1 then becomes
	 * handleMenuIndex(1, 1), which matches the first ordinary item and shows screen 6.
	 */
	public final void onMenuSelect(int menuID)
	{
		int offset;
		// The speed byte of the stored settings is published to GameScreen before any menu action.
		GameScreen.modeIndex = gameSettings[1];
		if (hasSavedGame)
		{       
			if (menuID == 0)
			{
				// Resuming sets resumedGame, so checkSavedGame later deletes this save instead
				// of keeping it. setGameMode clears the flag for a fresh game.
				resumedGame = true;
				engine.level   = gameSettings[0];
				engine.score   = savedScore;   
				engine.lives   = gameSettings[2];
				engine.speed   = gameSettings[1];
				canvas.setScreen(5); 
				// Resuming starts the engine in mode 3, a value setGameMode never passes.
				engine.startGame (3);          
				return;      
			}
			else
			{          
				offset = 1;        
			}
		}
		else
		{
			offset = 0;         
		}
		// the "continue" entry shifts the remaining menu items by one
		handleMenuIndex(menuID, offset);
	}  
	
	/**
	 * A mode outside 0 to 2 leaves gameMode at its previous value, and that earlier mode is
	 * started.
	 */
	public final void setGameMode(int mode)
	{    
		switch (mode)
    {
	case 0:
	{
		gameMode  = 0;
		break;
	}
	case 1:
	{
		gameMode  = 1;
		break;
	}
	case 2:
	{
		gameMode  = 2;
		break;
	}
    }
		// Every new game starts at level 1 and counts as not resumed, so checkSavedGame will look
		// for a save instead of deleting one.
		engine.level = 1;
		resumedGame = false; 
		engine.startGame(gameMode);
		canvas.setScreen(5);     
	}  
	
	/**
	 * Only raises the flag; the loop thread notices it on its next pass and then calls destroyApp.
	 */
	public static void requestExit()
	{
		quitting = true;
	}
	
	/**
	 * Menus are rebuilt only when the language really changes; choosing the current one just moves
	 * on to the next screen.
	 */
	public final void setLanguage (int lang) {  
		if(lang != languageIndex)
		{
			languageIndex = lang;
			canvas.releaseMenus();
			canvas.createMenus();
		}
		// The first choice made while no preferences were stored leads to screen 2 and marks them
		// as loaded, so later choices return to screen 8.
		if (preferencesLoaded)
		{            
			canvas.setScreen(8);
		}
		else
		{     
			canvas.setScreen(2); 
			preferencesLoaded = true;
		}
	}
	
	public final void pauseGame() {
		// The static flag is set before the engine is told, so code reading paused sees the new
		// state as the engine stops.
		paused = true; 
		engine.pause();
	}
	
	public final void returnToMainMenu() {
		engine.stop();
		canvas.setScreen(2);
	}
	
	public final void resumeGame() {
		paused = false;
		engine.resume();
	}
	
	/**
	 * When exitOnBack is true the application ends through the loop thread rather than directly,
	 * and run then calls destroyApp.
	 */
	public final void onBackPressed()
	{
		if (exitOnBack)
		{              
			quitting = true;              
		}
		else
		{
			canvas.setScreen(8);
		}
		return;    
	}
	
	/**
	 * Type 0 shows screen 9 and type 1 shows screen 10; any other type is ignored.
	 */
	public final void showMenuScreen(int type)
	{
		if (type == 0)
		{   
			canvas.setScreen(9);
		}
		else if (type == 1)
		{ 
			canvas.setScreen(10);
		}  
		else
		{
			return;
		}    
	}
	
	public final void setSound(int newSetting)
	{
		soundSetting = newSetting;
		canvas.setScreen(8);    
	}  
	
	//--- Utility Methods ---  
	public final void showSettingsMenu()
	{
		canvas.setScreen(8);
	}
	
	//--- Command Events ---

	public void commandAction(Command command, Displayable displayable)
	{
		// The blocks below are separate checks on the source form and command, so one event may
		// pass through more than one of them before reaching the reset-form test at the end.
		String inputText;          
		int length;
		int i;
		if (displayable == canvas && command == canvas.menuCommand)  
		{
			if (canvas.softKeysShown)
			{
				newHighScore = false;
			}      
			canvas.setScreen(2);     
			canvas.removeCommand(canvas.menuCommand);         
			canvas.removeCommand(canvas.resetCommand);
			canvas.removeCommand(canvas.uploadCommand);
			partialRepaint = false;
		}
		else if (displayable == canvas && command == canvas.uploadCommand)
		{    
			canvas.setScreen(16);
			// A new uploader is made each time upload is chosen; the login form and saveUploadData
			// later use this instance.
			uploader = new ServerUploader(this);  
		}          
		else if (displayable == canvas && command == canvas.resetCommand)
		{    
			newHighScore = false;          
			canvas.setScreen(15); 
		} 
		else if (displayable == canvas && command == canvas.okCommand)  
		{
			newHighScore = false; 
			canvas.setScreen(2);
			canvas.removeCommand(canvas.menuCommand); 
			canvas.removeCommand(canvas.resetCommand);
			canvas.removeCommand(canvas.uploadCommand);
			partialRepaint = false;
		}
		if (displayable == canvas && inGame && command == canvas.backCommand)
		{
			// Pressing back during a game resets the canvas timer to its delay and clears the
			// scrolling text position.
			canvas.timer = canvas.delay;
			canvas.scrollTextIndex = -1;
		}
		if (displayable == canvas.scoreForm && (command == canvas.okCommand || command == canvas.backCommand))
		{
			// Both ok and back record the score; only ok sets newHighScore and leads to screen 7,
			// while back goes to screen 2.
			newHighScore = (command == canvas.okCommand);
			hasHighScores = true;    
			uploadStatus = 1;         
			uploadAllowed = true;          
			resetAllowed = true;          
			// Whitespace is trimmed only when a form feed was found; for example "AB\fC " becomes
			// "ABC", but "AB " is kept as entered.
			inputText = canvas.getInputText();          
			// strip form feed characters from the entered name
			if (inputText.indexOf('\f', 0) != -1)
			{
				length = inputText.length();
				for (i = 0; i < length; i++)
				{
					char c = inputText.charAt(i);
					if (c != '\f')
					{
						nameBuffer.append(c);
					}
				} 
				inputText = nameBuffer.toString();
				inputText = inputText.trim();
				nameBuffer.setLength(0);
			}    
			// An empty name is stored as three spaces, the same placeholder used for empty slots.
			if (inputText.length() == 0)
			{      
				for (int i2 = 0; i2 < 3; i2++)
				{
					inputText = inputText.concat(" ");
				}
			}       
			insertHighScore(inputText);
			if (command == canvas.backCommand)
			{
				canvas.setScreen(2);
			}
			else
			{
				canvas.setScreen(7);
			}
		} 
		if (displayable == canvas.loginForm) 
		{
			if (command == canvas.okCommand) 
			{
				playerName = canvas.userField.getString();
				playerPassword = canvas.passwordField.getString();				
				newHighScore = false;

				// The progress form is built with the uploader created when screen 16 was shown,
				// and takes over the display.
				canvas.progressForm = new ErrorForm(uploader,this);
				display.setCurrent(canvas.progressForm);
			} 
			else if (command == canvas.helpCommand) 
			{
				canvas.setScreen(17);
			}
			else if (command == canvas.exitCommand) 
			{
				// Leaving the login form sets the status to 1 in memory only; it reaches the store
				// when saveAllOnExit runs.
				uploadStatus = 1;
				canvas.setScreen(7);
			}
		}
		if (displayable == canvas.messageForm) 
		{
			if (command == canvas.okCommand || command == canvas.backCommand) 
			{
				canvas.setScreen(16);
			}
		}
		if (displayable == canvas.resultsForm)
		{
			if (command == canvas.okCommand || command == canvas.backCommand || command == canvas.noCommand)
			{                   
				canvas.setScreen(7);
			}
			else
			{
				// Any command on the results form other than ok, back or no goes back to screen
				// 16.
				canvas.setScreen(16);
			}
		}
		// Only the reset form's yes and no commands reach the final setScreen(7); every other
		// event returns here.
		if (displayable == canvas.resetForm && command == canvas.yesCommand)
		{
			// Clearing only changes the in-memory table; the zeroed entries reach the store
			// through saveHighScores at exit.
			hasHighScores = false;   
			uploadStatus = 2;
			uploadAllowed  = false;   
			resetAllowed   = false;
			resetHighScores();
		}
		else if (displayable == canvas.resetForm && command == canvas.noCommand)
		{
		}
		else
		{
			return;
		}
		canvas.setScreen(7);
		return;
	}
	//--- Helper Methods ---
	private int handleMenuIndex(int menuIndex, int offset)
	{
		int quit = 0;
		if (menuIndex == 0 + offset)
		{
			canvas.setScreen(6);
		}
		else if (menuIndex == 1 + offset)
		{
			canvas.setScreen(8);
		}
		else if (menuIndex == 2 + offset)
		{
			canvas.setScreen(12);
		}
		else if (menuIndex == 3 + offset)
		{
			canvas.setScreen(7);
		}
		else if (menuIndex == 4 + offset)
		{
			quitting = true;
			quit = 1;
		}
		return quit;
	}
	/**
	 * Returns true only when the store already has a record; an empty store or any store error
	 * gives false and leaves the current language and sound unchanged.
	 */
	private boolean loadPreferences()
	{
		byte[] data = null;
		boolean flag = false;
		try
		{
			preferencesStore = RecordStore.openRecordStore("Preferences", true);
			if (preferencesStore.getNumRecords() == 0)
			{
				flag = false;
			}
			else
			{
				// Record 1 holds [language, soundSetting].
				data = preferencesStore.getRecord(1);
				// Both bytes are signed, so stored values run from -128 to 127.
				languageIndex  = data[0];
				soundSetting     = data[1];
				GameScreen.soundIndex = soundSetting;
				flag = true;
			}
			if (preferencesStore != null)
			{
				preferencesStore.closeRecordStore();
			}
		}
		catch (RecordStoreException e)
		{
			flag = false;
		}
		return flag;
	}
	/**
	 * The parameters shadow the fields of the same name. Returns 0 on success and 1 on any record
	 * store error.
	 */
	private static int savePreferences(byte languageIndex, byte soundSetting)
	{
		byte[] data = null;
		int errorCode = 0;
		try
		{
			preferencesStore = RecordStore.openRecordStore("Preferences", true);
			if (preferencesStore.getNumRecords() == 0)
			{
				data = new byte[2];
				data[0] = languageIndex;
				data[1] = soundSetting; 
				preferencesStore.addRecord(data, 0, data.length);  
			}
			else
			{    
				data = new byte[2];    
				data[0] = languageIndex;
				data[1] = soundSetting;
				// Updating copies the first two bytes into the existing record, so any extra bytes
				// already in it are kept.
				byte[] newData = preferencesStore.getRecord(1);
				newData[0] = data[0];
				newData[1] = data[1];
				preferencesStore.setRecord(1, newData, 0, newData.length);
			}
			if (preferencesStore != null)
			{
				preferencesStore.closeRecordStore();
			}
		}
		catch (RecordStoreException e)
		{
			errorCode = 1;
		}
		return errorCode;
	}
	/**
	 * An empty store gives five placeholder entries of three spaces with score 0 and returns
	 * false. Otherwise records 1 to n fill the slots in order, and the result is true only when
	 * the summed scores exceed 0.
	 */
	private boolean loadHighScores()
	{
		byte[] data = null;
		boolean flag = false;
		try
		{
			highScoreStore = RecordStore.openRecordStore("HighScores", true);
			if (highScoreStore.getNumRecords() == 0)
			{
				for (int i = 0; i < 5; i++)
				{
					highScoreNames[i] = new StringBuffer("   ");
					highScoreValues[i] = 0;
					highScoreLevels[i] = 0;
					highScoreModes[i] = 0;
				}
				flag = false; 
			}
			else 
			{   
				int numRecords = highScoreStore.getNumRecords();
				highScoreNames = new StringBuffer[numRecords];
				int value = 0;
				// record layout: 8-byte score, level, mode, then the name
				for (int i = 0; i < numRecords; i++)   
				{
					data = highScoreStore.getRecord(i + 1); 
					// The first 8 bytes are a big-endian score; for example bytes 0,0,0,0,0,0,1,44
					// give 256 + 44 = 300.
					highScoreValues[i] = (data[0] & 0xFFL) << 56 | (data[1] & 0xFFL) << 48 | (data[2] & 0xFFL) << 40 | (data[3] & 0xFFL) << 32 | (data[4] & 0xFFL) << 24 |
					(data[5] & 0xFFL) << 16 | (data[6] & 0xFFL) << 8  | (data[7] & 0xFFL);              
					value    = (int)(value + highScoreValues[i]);
					highScoreLevels[i] = data[8];
					highScoreModes[i] = data[9];
					StringBuffer buffer = new StringBuffer();
					int length = data.length;
					for (int j = 0; j < length - 10; j++)
					{
						// Each remaining byte becomes one char, matching the one byte per name
						// character written by saveHighScores for plain ASCII names.
						buffer.append((char)data[j+10]);
					}
					highScoreNames[i] = buffer;
				}
				flag = value > 0;
			}
			if (highScoreStore != null)
			{
				highScoreStore.closeRecordStore();
			}
		}
		catch (RecordStoreException e)
		{
			// A store error falls back to the same placeholder table as an empty store.
			for (int i = 0; i < 5; i++)
			{
				highScoreNames[i] = new StringBuffer("   ");
				highScoreValues[i] = 0;
				highScoreLevels[i] = 0;
				highScoreModes[i] = 0;
			}                              
			flag = false;
		}
		return flag;
	}
	/**
	 * Writes each slot as one record: 8-byte big-endian score, level, mode, then the name bytes.
	 * Returns 0 on success and 1 on a store error or a null slot.
	 */
	private int saveHighScores()
	{
		byte[] data             = null;
		int errorCode           = 0;
		byte[] scoreBytes       = null;
		byte[] highScoreValueBuffer = new byte[8];
		if (highScoreNames == null)
		{
			return 1;
		}
		try
		{
			highScoreStore = RecordStore.openRecordStore("HighScores", true);
			for (int i = 0; i < 5; i++)
			{
				long value = highScoreValues[i];
				if (highScoreNames[i] != null)
				{
					scoreBytes = highScoreNames[i].toString().getBytes();
					highScoreValueBuffer[0] = (byte)(value >> 56);
					highScoreValueBuffer[1] = (byte)(value >> 48);
					highScoreValueBuffer[2] = (byte)(value >> 40);
					highScoreValueBuffer[3] = (byte)(value >> 32);
					highScoreValueBuffer[4] = (byte)(value >> 24);
					highScoreValueBuffer[5] = (byte)(value >> 16);
					highScoreValueBuffer[6] = (byte)(value >> 8);
					highScoreValueBuffer[7] = (byte)(value);
					int j = 0;
					// For score 300 and name "ABC" the record is 13 bytes: 0,0,0,0,0,0,1,44,
					// level, mode, then the three name bytes.
					data = new byte[scoreBytes.length + highScoreValueBuffer.length + 2];
					for (int l = 0; l < data.length; l++)
					{
						if (l <= 7)
						{
							data[l] = highScoreValueBuffer[l];
						}
						else
						{
							if (l == 8)
							{
								data[l] = highScoreLevels[i];
							}
							else if (l == 9)
							{
								data[l] = highScoreModes[i];
							}
							else
							{                      
								data[l] = scoreBytes[j++];
							}
						}
					}
				}
				else
				{
					// A null name stops the write at that slot; the slots before it have already
					// been stored.
					highScoreStore.closeRecordStore();
					return 1;
				}      
				// Until the store holds five records each slot is appended, so the record IDs 1 to
				// 5 follow slot order; after that slot i overwrites record i + 1.
				if (highScoreStore.getNumRecords() < 5)
				{
					highScoreStore.addRecord(data, 0, data.length);
				}
				else
				{                           
					highScoreStore.setRecord(i + 1, data, 0, data.length);
				}
			}   
			if (highScoreStore != null)
			{
				highScoreStore.closeRecordStore();
			}
		}
		catch (RecordStoreNotOpenException e)
		{
			errorCode = 1;
		}
		catch (InvalidRecordIDException e)
		{
			errorCode = 1;
		}
		catch (RecordStoreFullException e)
		{
			errorCode = 1;
		}
		catch (RecordStoreException e)
		{
			errorCode = 1;        
		}
		return errorCode;
	}
	/**
	 * Resets only the in-memory table; nothing is written to the store here.
	 */
	private void resetHighScores()
	{
		for (int i = 0; i < 5; i++)
		{
			highScoreValues[i] = 0;
			highScoreNames[i] = new StringBuffer("   ");
			highScoreLevels[i] = 0;
			highScoreModes[i] = 0;
		}
	}
	/**
	 * Finds the first slot the engine's current score can take and stores it in newScoreRank; a
	 * score of 0 never qualifies, and without a match newScoreRank keeps its old value.
	 */
	private boolean qualifiesForHighScore()
	{    
		long score = engine.score;
		boolean qualifies = false;
		if (score != 0)
		{
			byte speed  = engine.speed;
			byte level  = engine.level;                         
			int i;
			for (i = 0; i < 5; i++)
			{
				// A new score takes slot i when it beats that slot's score. It also takes the slot
				// when it ties and has a higher speed, or ties at the same speed while the slot's
				// level is at least the current level. highScoreModes holds speed and
				// highScoreLevels holds level, matching insertHighScore.
				boolean tiesOnLevel = (highScoreValues[i] == score) && (highScoreModes[i] == speed) && (highScoreLevels[i] >= level);
				boolean tiesOnMode = (highScoreValues[i] == score) && (highScoreModes[i] < speed);
				// For example with scores 500, 300, 0, 0, 0 a score of 200 first beats slot 2, so
				// the rank is 2, while a tie on 300 at a higher speed takes slot 1.
				qualifies = highScoreValues[i] < score || tiesOnMode || tiesOnLevel;
				if (qualifies)
				{
					break;
				}
			}
			if (qualifies)
			{
				newScoreRank = i;
			}
		}
		return qualifies;
	}
	/**
	 * Needs newScoreRank from qualifiesForHighScore for the same game. Slots above the rank stay,
	 * the rank takes the new entry, lower slots shift down one, and slot 4 is dropped; for rank 1,
	 * entries A,B,C,D,E become A,new,B,C,D.
	 */
	private void insertHighScore(String playerName)
	{ 
		byte speed = engine.speed;    
		long score = engine.score;        
		byte level = engine.level;        
		byte[] newHighScoreLevels = new byte[5];
		byte[] newHighScoreModes = new byte[5];
		long[] newHighScoreValues = new long[5];
		StringBuffer[] newHighScoreNames = new StringBuffer[5];
		for (int i = 0; i < 5; i++)
		{
			if (i < newScoreRank)
			{
				newHighScoreValues[i] = highScoreValues[i];
				newHighScoreNames[i] = highScoreNames[i];
				newHighScoreLevels[i] = highScoreLevels[i];
				newHighScoreModes[i] = highScoreModes[i];
			}
			else if (i == newScoreRank)
			{
				newHighScoreValues[i] = score;
				newHighScoreNames[i] = highScoreNames[i];
				newHighScoreLevels[i] = level;
				newHighScoreModes[i] = speed;
			}
			else
			{              
				newHighScoreValues[i] = highScoreValues[i - 1];
				newHighScoreNames[i] = highScoreNames[i - 1];
				newHighScoreLevels[i] = highScoreLevels[i - 1];
				newHighScoreModes[i] = highScoreModes[i - 1];
			}        
		}
		for (int i = 0; i < 5; i++)
		{      
			highScoreValues[i] = newHighScoreValues[i];
			highScoreNames[i] = newHighScoreNames[i];
			highScoreLevels[i] = newHighScoreLevels[i];
			highScoreModes[i] = newHighScoreModes[i];  
		}    
		// The name at the rank is first copied from the old slot, then replaced here with the
		// entered name.
		highScoreNames[newScoreRank] = new StringBuffer(playerName);
	}
	/**
	 * Returns true when a saved game record exists and its first setting byte is non-zero; an
	 * empty store or a store error gives false.
	 */
	private boolean loadGameData()
	{
		byte[] data;
		boolean flag = false;
		try
		{
			gameDataStore = RecordStore.openRecordStore("GameData", true);
			if (gameDataStore.getNumRecords() == 0)
			{
				flag = false;
			}
			else
			{
				flag = true;
				// getNextRecordID minus one is the ID of the most recently added record, the same
				// one saveGameData overwrites and deleteGameData removes.
				int nextRecordID = gameDataStore.getNextRecordID();
				nextRecordID--;
				data = gameDataStore.getRecord(nextRecordID);
				for (int i = 0; i < 4; i++) 
				{
					if (i < 3)
					{
						gameSettings[i] = data[i];
					}
					else
					{  
						// With i equal to 3, this reads bytes 3 to 10 as one big-endian score,
						// matching the layout saveGameData writes.
						savedScore = (long)(data[i] & 0xFF) << 56 | (long)(data[i + 1] & 0xFF) << 48 | (long)(data[i + 2] & 0xFF) << 40 |
						(long)(data[i + 3] & 0xFF) << 32 | (long)(data[i + 4] & 0xFF) << 24 | (long)(data[i + 5] & 0xFF) << 16 |
						(long)(data[i + 6] & 0xFF) << 8  | (long)(data[i + 7] & 0xFF);              
					}
				}
			}
			if (gameSettings[0] == 0)
			{
				flag = false;
			}
			if (gameDataStore != null)
			{
				gameDataStore.closeRecordStore();
			}
		}
		catch (RecordStoreException e)
		{
			flag = false;
		}              
		return flag;
	}
	/**
	 * Leaves serialNumber null when the store is empty or any error occurs; otherwise record 1 is
	 * decoded as UTF-8.
	 */
	public final void loadSerialNumber()
	{
		byte[] data = null;
		try
		{
			serialStore = RecordStore.openRecordStore("SerialNumber", true);
			serialNumber = null;
			if (serialStore.getNumRecords() != 0)
			{
				data = serialStore.getRecord(1);
				serialNumber = new String(data, "UTF-8"); 
			}
			if (serialStore != null)
			{
				serialStore.closeRecordStore();
			}
		}
		catch (Exception e)  
		{
			serialNumber = null;
		}      
	}
	/**
	 * The identifier is a record ID: saveUploadData writes the player name to 1, login info to 2
	 * and help info to 3. Returns null for an empty store, a record with no data (getRecord then
	 * returns null) or any error.
	 */
	public static String loadUploadField(byte identifier)
	{
		byte[] data = null;
		String field = null;
		try
		{
			uploadUiStore = RecordStore.openRecordStore("UploadUi", true);
			if (uploadUiStore.getNumRecords() > 0)
			{
				data = uploadUiStore.getRecord(identifier);
				if (data == null)
				{
					field = null;
				}
				else
				{
					field = new String(data, "UTF-8");
				}
			}
			if (uploadUiStore != null)
			{
				uploadUiStore.closeRecordStore();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return field;
	}
	/**
	 * An empty store is given a first record of 2 and 2 is returned; if opening or reading fails
	 * the result is 1.
	 */
	public static byte getUploadStatus()
	{
		byte[] status = new byte[1];
		byte statusValue = 1;         
		status[0] = 2;
		try
		{
			uploadStatusStore = RecordStore.openRecordStore("UploadStatus", true);   
			if (uploadStatusStore.getNumRecords() == 0)
			{
				statusValue = 2;
				uploadStatusStore.addRecord(status, 0, status.length);
			}
			else
			{
				status = uploadStatusStore.getRecord(1);
				statusValue = status[0]; 
			} 
			if (uploadStatusStore != null)
			{
				uploadStatusStore.closeRecordStore();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return statusValue;
	}
	/**
	 * Creates record 1 when the store is empty, otherwise overwrites it. Returns 0 on success and
	 * 1 on a store error.
	 */
	public static byte setUploadStatus(byte statusValue)
	{
		byte[] status;
		byte errorCode = 0;
		status = new byte[1];
		status[0] = statusValue;
		try
		{
			uploadStatusStore = RecordStore.openRecordStore("UploadStatus", true);   
			if (uploadStatusStore.getNumRecords() == 0)
			{
				uploadStatusStore.addRecord(status, 0, status.length);
			}
			else
			{
				uploadStatusStore.setRecord(1, status, 0, status.length);
			} 
			if (uploadStatusStore != null)
			{
				uploadStatusStore.closeRecordStore();
			}
		}
		catch (RecordStoreException e)
		{
			errorCode = 1;
		}
		return errorCode;
	}
	/**
	 * Returns 0 on success and 1 on any error, including a null serialNumber, which throws inside
	 * the try.
	 */
	public final int saveSerialNumber()
	{
		byte[] data;
		int errorCode;      
		try
		{
			errorCode = 0;
			serialStore = RecordStore.openRecordStore("SerialNumber", true);
			data = serialNumber.getBytes("UTF-8");
			if (serialStore.getNumRecords() == 0)
			{
				// An empty placeholder record is added first so record 1 exists for the setRecord
				// that follows.
				serialStore.addRecord(null, 0, 0);
			}
			serialStore.setRecord(1, data, 0, data.length);
			if (serialStore != null)
			{
				serialStore.closeRecordStore();
			}
		}
		catch (Exception e)
		{
			errorCode = 1;
		}
		return errorCode;
	}
	/**
	 * Builds an 11-byte record of the three setting bytes and the engine score; for example score
	 * 1000 fills bytes 3 to 10 with 0,0,0,0,0,0,3,232. Returns 0 on success and 1 on a store
	 * error.
	 */
	public final int saveGameData()
	{
		byte[] data = null;
		int errorCode = 0;
		long score = engine.score;
		data = new byte[11]; 
		for (int i = 0; i < 4; i++) 
		{
			if (i < 3)
			{
				data[i] = gameSettings[i];
			}
			else
			{                   
				data[i] = (byte)(score >> 56);
				data[i + 1] = (byte)(score >> 48);
				data[i + 2] = (byte)(score >> 40);
				data[i + 3] = (byte)(score >> 32);
				data[i + 4] = (byte)(score >> 24);
				data[i + 5] = (byte)(score >> 16);
				data[i + 6] = (byte)(score >> 8);
				data[i + 7] = (byte)(score);
			}
		}      
		try
		{
			gameDataStore = RecordStore.openRecordStore("GameData", true);
			if (gameDataStore.getNumRecords() == 0)
			{
				gameDataStore.addRecord(data, 0, data.length);  
			}
			else
			{
				int nextRecordID = gameDataStore.getNextRecordID();
				nextRecordID--;
				gameDataStore.setRecord(nextRecordID, data, 0, data.length);
			}
			if (gameDataStore != null)
			{
				gameDataStore.closeRecordStore();
			}
		}
      catch (RecordStoreException e)
		{
			errorCode = 1;
		}
		return errorCode;
	}
	/**
	 * Removes the most recently added record, then zeroes gameSettings in memory, which happens
	 * even when the store could not be opened.
	 */
	public final void deleteGameData()
	{
		try
		{                                       
			gameDataStore = RecordStore.openRecordStore("GameData", true);
			if (gameDataStore.getNumRecords() != 0)
			{
				int nextRecordID = gameDataStore.getNextRecordID();
				gameDataStore.deleteRecord(nextRecordID - 1);
			}
			if (gameDataStore != null)
			{
				gameDataStore.closeRecordStore();
			}
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
		for (int i = 0; i < 4; i++)
		{
			gameSettings[i] = 0;
		}
	}
	/**
	 * Record IDs 1 to 3 hold the player name, login info and help info; mode 2 leaves the name
	 * record untouched. The uploader field must be set before this call.
	 */
	public final void saveUploadData(int mode)
	{
		byte[] data = null;
		try
		{
			uploadUiStore = RecordStore.openRecordStore("UploadUi", true);
			int nextRecordID = uploadUiStore.getNextRecordID();
			// Pads the store so records 1 to 3 exist; on a fresh store the next ID is 1, so three
			// empty records are added.
			for (int i = nextRecordID; i <= 3; i++)
			{
				uploadUiStore.addRecord(null, 0, 0);
			}        
			data = null;
			if (mode != 2)
			{
				if (playerName != null)
				{
					data = playerName.getBytes("UTF-8");
					uploadUiStore.setRecord(1, data, 0, data.length);
				}
			}        
			if (uploader.loginInfo != null)
			{
				data  = uploader.loginInfo.getBytes("UTF-8");
				uploadUiStore.setRecord(2, data, 0, data.length);
			}
			if (uploader.helpInfo != null)
			{
				data = uploader.helpInfo.getBytes("UTF-8");
				uploadUiStore.setRecord(3, data, 0, data.length);
			}
			if (uploadUiStore != null)
			{
				uploadUiStore.closeRecordStore();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Reads /Random.dat into randomData and parses every '$'-terminated number into engine.seeds;
	 * text after the last '$', including unfilled zero bytes, is not parsed.
	 */
	private void loadRandomData()
	{
		try
		{
			InputStream is = this.getClass().getResourceAsStream("/Random.dat"); 
			if (is == null)
			{
				destroyApp(true);
			}
			randomData = new byte[1500];
			// read may return fewer bytes than asked, so it is repeated up to the end.
			int n = 0, r;
			while (n < randomData.length && (r = is.read(randomData, n, randomData.length - n)) > 0)
			{
				n += r;
			}
			is.close(); 
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{                       
			// seeds are stored as '$'-terminated numbers
			String seeds = new String(randomData);
			int index     = 0;
			int ind       = 0;
			int countSeeds= 0;
			// The count is one more than the number of '$' marks because the final failed search
			// is counted too; for "12$34$" it is 3. That last pass also sets index back to 0, so
			// the second scan starts at the beginning.
			do
			{
				ind = seeds.indexOf('$', index);
				index = ind + 1;
				countSeeds++;
			} while (ind != -1);  
			// The array therefore has one spare entry at the end that stays 0, and seedCount is a
			// quarter of the count, for example 9 gives 2.
			engine.seeds = new short[countSeeds];
			engine.seedCount = countSeeds >> 2;
			int countSeeds2 = 0;
			do
			{
				ind = seeds.indexOf('$', index);
				if (ind != -1)
				{
					String randomSeed = seeds.substring(index, ind);
					index = ind + 1;
					engine.seeds[countSeeds2++] = Short.parseShort(randomSeed);
				}

			} while (ind != -1);
		}
		catch (IndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Computes the high-score rank first, then keeps or deletes the saved game: a resumed game or
	 * disabled saving deletes it, otherwise hasSavedGame follows whether the store has records. A
	 * qualifying score leads to screen 11, anything else to screen 2.
	 */
	public final void checkSavedGame()
	{
		try
		{           
			boolean qualifies = qualifiesForHighScore();
			if (!saveDisabled && !resumedGame) 
			{
				gameDataStore = RecordStore.openRecordStore("GameData", true); 
				int data = gameDataStore.getNumRecords();
				gameDataStore.closeRecordStore();
				if (data > 0)
				{
					hasSavedGame = true;
				}
				else
				{
					hasSavedGame = false;
				}
			}
			else 
			{
				deleteGameData(); 
				hasSavedGame = false;
			}
			if (qualifies)
			{
				canvas.setScreen(11);       
			}
			else
			{
				canvas.setScreen(2);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Writes the in-memory high scores, upload status and preferences; the return codes are not
	 * checked, so one failed store does not stop the others.
	 */
	private void saveAllOnExit()
	{
		saveHighScores();
		setUploadStatus(uploadStatus);
		savePreferences((byte)languageIndex, (byte)soundSetting);
	} 
	/**
	 * Lets other classes store the current language and sound at once instead of waiting for exit.
	 */
	public final void savePreferencesNow()
	{
		savePreferences((byte)languageIndex, (byte)soundSetting);
	}
	/**
	 * Loads the file named by languageFiles[languageIndex] as UTF-8 and splits it into
	 * localizedStrings on "\r"; if the file cannot be read the exception is printed and the
	 * previous strings stay.
	 */
	public static void loadLanguage()
	{	
		int ind         = 0;
		StringBuffer langString   = new StringBuffer(1024);
		for (int i = 0; i < languageFiles.length; i++)
		{
			ind++ ;
		}
		// Two or fewer listed languages sets fewLanguages.
		if (ind > 2)
		{
			fewLanguages = false;
		}
		else
		{
			fewLanguages = true;
		}
		try
		{
			char[] buf = new char[1024];
			// The path starts with '/', so getResourceAsStream resolves it from the root of the
			// application JAR regardless of which class is used.
			InputStreamReader reader = 
				new InputStreamReader(langString.getClass().getResourceAsStream(languageFiles[languageIndex]), "UTF-8"); 
			chineseLanguage = false;
			// The file name sets GameScreen's index and display name; a file not listed here
			// leaves both unchanged.
			if (languageFiles[languageIndex].equals("/english.dat"))
			{
				GameScreen.languageIndex = 0;
				GameScreen.currentLanguage = "English";
			}
			else if (languageFiles[languageIndex].equals("/french.dat"))
			{
				GameScreen.languageIndex = 1;
				GameScreen.currentLanguage = "Fran\u00e7ais";
			}
			else if (languageFiles[languageIndex].equals("/german.dat"))
			{
				GameScreen.currentLanguage = "Deutsch";
				GameScreen.languageIndex = 2;
			}
			else if (languageFiles[languageIndex].equals("/italian.dat"))
			{
				GameScreen.currentLanguage = "Italiano";
				GameScreen.languageIndex = 3;
			}
			else if (languageFiles[languageIndex].equals("/spanish.dat"))
			{
				GameScreen.currentLanguage = "Espa\u00f1ol";
				GameScreen.languageIndex = 4;
			}
			else if (languageFiles[languageIndex].equals("/simplechinese.dat"))
			{            
				chineseLanguage = true;
				GameScreen.currentLanguage = "\u00e4\u00b8\u00ad\u00e6-\u2021";
				GameScreen.languageIndex = 1;
			}
			else if (languageFiles[languageIndex].equals("/hkchinese.dat"))
			{
				chineseLanguage = true;
				GameScreen.currentLanguage = " \u00e4\u00b8\u00ad\u00e6-\u2021";
				GameScreen.languageIndex = 1;
			}
			else if (languageFiles[languageIndex].equals("/twchinese.dat"))
			{
				chineseLanguage = false;
				GameScreen.currentLanguage = "\u00e4\u00b8\u00ad\u00e6-\u2021";
				GameScreen.languageIndex = 1;
			}
			int read;                        
			while ((read = reader.read(buf, 0, buf.length)) != -1)
			{
				langString.append(buf, 0, read);   
			}
			reader.close();    
			String[] words = ErixMIDlet.splitString(langString.toString(), "\r");
			localizedStrings = words;

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Reads /language.dat as UTF-8 and fills languageNames and languageFiles; a line without a
	 * comma throws inside the loop, and the catch leaves the entries after it null.
	 */
	public static void loadLanguageList()
	{
		StringBuffer fileText = new StringBuffer(100);
		int read;
		try
		{
			InputStreamReader reader = new InputStreamReader(fileText.getClass().getResourceAsStream("/language.dat"), "UTF-8");
			char[] buffer = new char[1024];
			while ((read = reader.read(buffer, 0, buffer.length)) != -1)
			{
				fileText.append(buffer, 0, read);
			}
			reader.close();
			// each line holds "name,file"
			String[] list = ErixMIDlet.splitString(fileText.toString().trim(), "\r");
			languageNames = new String[list.length];
			languageFiles = new String[list.length];
			for (int i = 0; i < list.length; i++)
			{
				String[] newString = splitString(list[i], ",");
				languageNames[i] = newString[0];
				languageFiles[i] = newString[1];
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	/**
	 * Splits str at each occurrence of delim; an empty piece between delimiters is kept, but a
	 * trailing empty piece is not. For example "a,b,c" gives three pieces, "a,b," gives two, and
	 * an empty string gives an empty array.
	 */
	public static String[] splitString(String str, String delim)
	{
		String[] newString;
		int j = 0;
		int k = delim.length();
		int l;
		int idx;
		// First pass counts the pieces: one per delimiter, plus one if text remains after the last
		// delimiter.
		for (l = 0; (idx = str.indexOf(delim, j)) >= 0; ) 
		{
			l++;
			j = idx + k;
		}
		if (j < str.length())
		{
			l++;
		}
		newString = new String[l];
		for (l = 0, j = 0; l < newString.length; l++)
		{
			// Only the last piece may lack a closing delimiter; it then takes the rest of the
			// string.
			if ((l == newString.length - 1) && (str.indexOf(delim, j) == -1))
			{	            	
				newString[l] = str.substring(j);
			}
			else
			{
				newString[l] = str.substring(j, str.indexOf(delim, j));
			}            
			j = str.indexOf(delim, j) + k;
		}
		return newString;   
	}
}
