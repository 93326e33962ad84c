import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet implements CommandListener
{
    /** Number of rows in the high-score table. */
    static final int HIGH_SCORE_MAX = 5;

    static Random generator = new Random();

    Display display;

    /** The game canvas; null until the first startApp(). */
    BrickBreakerCanvas canvas;

    /** Off-screen buffer shared by the menu and results screens. */
    Image screenBuffer;

    /** Contents of the strings resource, read on first use. */
    String strings;

    /** Contents of the layout resource opened by openLayout(). */
    String layout;

    /** True while a game left through gameCommand can be continued. */
    boolean gamePaused;

    /** The command the canvas shows while a game runs. */
    Command gameCommand;

    Command newCommand;
    Command continueCommand;
    Command scoresCommand;
    Command exitCommand;
    Command okCommand;

    /** Asks for the player's name when a score places in the table. */
    TextBox nameBox;

    /** Score of the last game played. */
    int lastScore;

    /** Place of lastScore in the table, from 1; 0 if it did not place. */
    int highScoreRank;

    /** The high-score table, best first. */
    int highScoreCount;
    String[] highScoreNames = new String[HIGH_SCORE_MAX];
    int[] highScoreValues = new int[HIGH_SCORE_MAX];

    public void startApp()
    {

	if (canvas == null)
	    {
		display = Display.getDisplay(this);
		newCommand = new Command(getString(2), Command.SCREEN, 1);
		continueCommand = new Command(getString(3), Command.SCREEN, 1);
		scoresCommand = new Command(getString(1), Command.SCREEN, 1);
		exitCommand = new Command(getString(4), Command.EXIT, 1);
		gameCommand = new Command(getString(5), Command.SCREEN, 1);
		okCommand = new Command(getString(7), Command.OK, 1);
		canvas = new BrickBreakerCanvas(this);
		loadScores();
		showCanvas();
		canvas.startSplashThread();
	    }
	else
	    showCanvas();

    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {

	canvas.stopGame();

    }

    /**
     * Shows the main menu, the only screen there is.
     */
    public void showScreen(int screen)
    {

	canvas.stopThreads();
	if (gamePaused)
	    canvas.setMenuCommands(new Command[] { newCommand, continueCommand,
						   scoresCommand, exitCommand });
	else
	    canvas.setMenuCommands(new Command[] { newCommand, scoresCommand,
						   exitCommand });
	showCanvas();
	canvas.startMenuThread();

    }

    public void commandAction(Command command, Displayable displayable)
    {

	if (command == newCommand)
	    {
		canvas.stopThreads();
		canvas.newGame();
		canvas.startGame();
	    }
	else if (command == continueCommand)
	    {
		canvas.stopThreads();
		canvas.startGame();
	    }
	else if (command == scoresCommand)
	    {
		canvas.stopThreads();
		canvas.drawResults();
	    }
	else if (command == exitCommand)
	    {
		destroyApp(true);
		notifyDestroyed();
	    }
	else if (command == gameCommand)
	    {
		canvas.stopGame();
		gamePaused = true;
		showScreen(1);
	    }
	else if (command == okCommand)
	    {
		// Rows from the new rank down move one place; the last falls off a full table.
		for (int i = Math.min(highScoreCount, HIGH_SCORE_MAX - 1);
		     i >= highScoreRank; i--)
		    {
			highScoreNames[i] = highScoreNames[i - 1];
			highScoreValues[i] = highScoreValues[i - 1];
		    }
		highScoreNames[highScoreRank - 1] = nameBox.getString();
		highScoreValues[highScoreRank - 1] = lastScore;
		highScoreCount = Math.min(highScoreCount + 1, HIGH_SCORE_MAX);
		saveScores();
		showCanvas();
		canvas.drawResults();
	    }

    }

    /**
     * Makes the canvas current.  Setting it again while it already is would
     * hide it on the emulator, which shows the new screen before it hides
     * the old one, and so freeze the game.
     */
    void showCanvas()
    {

	if (display.getCurrent() != canvas)
	    display.setCurrent(canvas);

    }

    /**
     * Called from the game thread when the last life is lost.
     */
    public void gameOver()
    {

	canvas.stopGame();
	gamePaused = false;
	lastScore = canvas.getScore();
	// A score equal to a row's places below it.
	highScoreRank = highScoreCount + 1;
	while (highScoreRank > 1
	       && lastScore > highScoreValues[highScoreRank - 2])
	    highScoreRank--;
	if (highScoreRank > HIGH_SCORE_MAX)
	    highScoreRank = 0;
	if (highScoreRank == 0)
	    canvas.drawResults();
	else
	    {
		nameBox = new TextBox(getString(6), "", 12, TextField.ANY);
		nameBox.addCommand(okCommand);
		nameBox.setCommandListener(this);
		display.setCurrent(nameBox);
	    }

    }

    /**
     * Reads the high-score table written by saveScores(), if there is one.
     */
    void loadScores()
    {

	try {
	    RecordStore store = RecordStore.openRecordStore("scores", true);
	    if (store.getNumRecords() > 0)
		{
		    DataInputStream in = new DataInputStream
			(new ByteArrayInputStream(store.getRecord(1)));
		    highScoreCount = in.readInt();
		    for (int i = 0; i < highScoreCount; i++)
			{
			    highScoreNames[i] = in.readUTF();
			    highScoreValues[i] = in.readInt();
			}
		}
	    store.closeRecordStore();
	}
	catch (Exception exception) {
	}

    }

    void saveScores()
    {

	try {
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    DataOutputStream out = new DataOutputStream(bytes);
	    out.writeInt(highScoreCount);
	    for (int i = 0; i < highScoreCount; i++)
		{
		    out.writeUTF(highScoreNames[i]);
		    out.writeInt(highScoreValues[i]);
		}
	    byte[] data = bytes.toByteArray();
	    RecordStore store = RecordStore.openRecordStore("scores", true);
	    if (store.getNumRecords() > 0)
		store.setRecord(1, data, 0, data.length);
	    else
		store.addRecord(data, 0, data.length);
	    store.closeRecordStore();
	}
	catch (Exception exception) {
	}

    }

    public Image getScreenBuffer(Canvas owner)
    {

	if (screenBuffer == null)
	    screenBuffer = Image.createImage(owner.getWidth(), owner.getHeight());
	return screenBuffer;

    }

    public String getString(int id)
    {

	if (strings == null)
	    strings = readText("/strings.txt");
	return lookup(strings, id);

    }

    public void openLayout(int index)
    {

	layout = readText("/layout" + index + ".txt");

    }

    public int getLayoutValue(int id)
    {

	return Integer.parseInt(lookup(layout, id));

    }

    public void closeLayout()
    {

	layout = null;

    }

    /**
     * Returns what follows "id=" on a line of a text read by readText().
     */
    static String lookup(String text, int id)
    {

	String key = "\n" + id + "=";
	int start = text.indexOf(key) + key.length();
	return text.substring(start, text.indexOf('\n', start)).trim();

    }

    /**
     * Reads a text resource of "id=value" lines, with a line break put in
     * front so that every line starts with one.
     */
    static String readText(String name)
    {

	return "\n" + new String(readBytes(name));

    }

    /**
     * Returns the bytes of image resource /_index.png.
     */
    static byte[] readResource(int index)
    {

	return readBytes("/_" + index + ".png");

    }

    /**
     * Reads a whole resource; returns null if it cannot be read.
     */
    static byte[] readBytes(String name)
    {

	try {
	    InputStream in = GameMidlet.class.getResourceAsStream(name);
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    byte[] buffer = new byte[512];
	    int count;
	    while ((count = in.read(buffer)) > 0)
		out.write(buffer, 0, count);
	    in.close();
	    return out.toByteArray();
	}
	catch (Exception exception) {
	    return null;
	}

    }

    /**
     * Returns a random number from 0 to n - 1.
     */
    static int random(int n)
    {

	return generator.nextInt(n);

    }

}
