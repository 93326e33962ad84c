/*
 * Plays the real MIDlet through helpers that act as a player or hold the game still. press() sends
 * keys and await() polls for the result. freeze() stops the loop so a test can rewrite canvas
 * fields, and showNotify() lets it run again on that state. ball(), catchBonus() and endGame()
 * build on freeze() to set up one situation each, and the tests use them to cover the menu, play,
 * bonuses, pausing, game over and the score table.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the real MIDlet in headless MicroEmulator, one instance for the whole
 * run, so the tests run in name order, each going on from where the last
 * left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
    /**
     * Set once in startMidlet and shared by every test, so each test starts from the state the
     * previous one left.
     */
    static GameMidlet midlet;
    static BrickBreakerCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception
    {
	System.setProperty("java.awt.headless", "true");
	// The tests count on an empty score table at start: t7 expects its 500 to land at rank 1 with
	// a count of 1.
	Headless.main(new String[] { "--rms", "memory", "--appclassloader",
				     "system", "GameMidlet" });
	// The MIDlet may not be current yet when main returns, so wait for the bridge to report it
	// before reading its canvas.
	await(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
	midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
	canvas = midlet.canvas;
    }

    /**
     * Polls every 20 ms and fails with "timed out" after about 10 seconds; a condition already
     * true returns at once.
     */
    static void await(BooleanSupplier condition) throws InterruptedException
    {
	long end = System.currentTimeMillis() + 10000;
	while (!condition.getAsBoolean())
	    {
		assertTrue("timed out", System.currentTimeMillis() < end);
		Thread.sleep(20);
	    }
    }

    static void press(int gameAction)
    {
	// The key code is looked up per game action, so tests do not depend on the emulated device's
	// keypad.
	int code = canvas.getKeyCode(gameAction);
	canvas.keyPressed(code);
	canvas.keyReleased(code);
    }

    static String menu()
    {
	// Each label is followed by ";", e.g. "New game;High scores;Exit;", so a test can compare the
	// whole menu with one string.
	String labels = "";
	for (Command command : canvas.menuCommands)
	    labels += command.getLabel() + ";";
	return labels;
    }

    /** Freezes the game loop the way the phone does when the canvas is
     *  hidden, and leaves no ball moving and one held. */
    static void freeze() throws InterruptedException
    {
	canvas.hideNotify();
	// Gives the frame in progress time to finish, so it does not overwrite the fields set below.
	Thread.sleep(300);
	canvas.ballCount = 0;
	canvas.heldBallSide = 1;
    }

    /** Puts ball n at the centre of a cell, moving up (dy < 0) or down. */
    static void ball(int n, int col, int row, int dy)
    {
	// Positions are in 1/256 of a cell: column 2 gives 512 + 128 = 640, halfway across the cell.
	// The four ints per ball hold x, y, dx and dy.
	canvas.ballState[n * 4] = (col << 8) + 128;
	canvas.ballState[n * 4 + 1] = (row << 8) + 128;
	canvas.ballState[n * 4 + 2] = 0;
	canvas.ballState[n * 4 + 3] = dy;
	// Calling ball(0, …) and then ball(1, …) leaves two balls in play.
	canvas.ballCount = n + 1;
    }

    static void catchBonus(int type) throws InterruptedException
    {
	freeze();
	canvas.bonusType = type;
	canvas.bonusX = canvas.paddleX;
	// Puts the bonus at the paddle's x and a set height above the board's bottom, so it reaches
	// the paddle; the wait ends when its type is cleared to 0.
	canvas.bonusY = 11 * 256 + canvas.gapBelowBricks - canvas.paddleOffsetY - 600;
	canvas.showNotify();
	await(() -> canvas.bonusType == 0);
    }

    /** Ends the running game with the given score: the last ball falls with
     *  no life left. */
    static void endGame(int score) throws InterruptedException
    {
	freeze();
	canvas.score = score;
	canvas.lives = 0;
	// With no held ball and no lives, the ball leaving row 19 downwards ends the game (see t4b).
	canvas.heldBallSide = 0;
	ball(0, 0, 19, 24);
	canvas.showNotify();
	// A placing score opens the name box; one that does not place goes straight to the results.
	await(() -> Display.getDisplay(midlet).getCurrent() instanceof TextBox
	      || canvas.showingResults);
    }

    static void enterName(String name) throws InterruptedException
    {
	midlet.nameBox.setString(name);
	// Calls the listener directly, as the OK button would.
	midlet.commandAction(midlet.okCommand, midlet.nameBox);
	await(() -> Display.getDisplay(midlet).getCurrent() == canvas);
    }

    @Test
    public void t1_startEndsInMenu() throws Exception
    {
	// Startup passes through the splash screen before the menu thread and its commands appear.
	await(() -> canvas.menuThread != null && canvas.commands != null);
	assertEquals("New game;High scores;Exit;", menu());
    }

    @Test
    public void t2_menuKeysMoveWrapAndChoose() throws Exception
    {
	press(Canvas.DOWN);
	await(() -> canvas.selectedIndex == 1);
	press(Canvas.UP);
	await(() -> canvas.selectedIndex == 0);
	// Up from the first item wraps to the last one; the next Up lands on "High scores".
	press(Canvas.UP);
	await(() -> canvas.selectedIndex == 2);
	press(Canvas.UP);
	await(() -> canvas.selectedIndex == 1);
	press(Canvas.FIRE);
	// Checked without waiting: choosing High scores draws the results straight away.
	assertTrue("high scores shown", canvas.showingResults);
	press(Canvas.FIRE);
	await(() -> canvas.menuThread != null && canvas.selectedIndex == 0);
    }

    @Test
    public void t3_newGameDealsMirroredBoard() throws Exception
    {
	await(() -> canvas.selectedCommand == midlet.newCommand);
	press(Canvas.FIRE);
	await(() -> canvas.gameThread != null);
	assertEquals(1, canvas.level);
	assertEquals(3, canvas.lives);
	assertEquals(0, canvas.score);
	int count = 0;
	for (int row = 0; row < 11; row++)
	    for (int col = 0; col < 8; col++)
		{
		    byte brick = canvas.bricks[row * 8 + col];
		    // The 8 × 11 board mirrors left to right (col and 7 − col) and top to bottom (row and
		    // 10 − row).
		    assertEquals(brick, canvas.bricks[row * 8 + 7 - col]);
		    assertEquals(brick, canvas.bricks[(10 - row) * 8 + col]);
		    if (brick != 0)
			count++;
		}
	assertTrue(count > 0);
	assertEquals(count, canvas.bricksLeft);
    }

    @Test
    public void t4_playScoresAndClearsLevel() throws Exception
    {
	int code = canvas.getKeyCode(Canvas.FIRE);
	canvas.keyPressed(code);
	// FIRE is held until the ball leaves the paddle: one ball moving and none held.
	await(() -> canvas.ballCount == 1 && canvas.heldBallSide == 0);
	canvas.keyReleased(code);

	freeze();
	Arrays.fill(canvas.bricks, (byte) 0);
	canvas.bricks[0] = 1;
	canvas.bricks[5 * 8 + 2] = 1;
	// The expected 17 → 9 after the test's hits shows that a hit on this brick takes 8 off its
	// value without clearing it.
	canvas.bricks[5 * 8 + 5] = 17;
	canvas.bricksLeft = 3;
	canvas.score = 0;
	// Each ball starts in row 6, just below its brick in row 5, and moves up.
	ball(0, 2, 6, -24);
	ball(1, 5, 6, -24);
	canvas.showNotify();
	await(() -> canvas.score == 15);
	assertEquals(0, canvas.bricks[5 * 8 + 2]);
	assertEquals(9, canvas.bricks[5 * 8 + 5]);
	// The untouched brick at index 0 and the damaged one remain.
	assertEquals(2, canvas.bricksLeft);

	freeze();
	Arrays.fill(canvas.bricks, (byte) 0);
	canvas.bricks[5 * 8 + 2] = 1;
	canvas.bricksLeft = 1;
	canvas.heldBallSide = 0;
	ball(0, 2, 6, -24);
	int speed = canvas.ballSpeed;
	canvas.showNotify();
	// Clearing the last brick moves to level 2, deals a new board, speeds the ball up and holds a
	// new one.
	await(() -> canvas.level == 2 && canvas.bricksLeft > 0);
	assertTrue(canvas.ballSpeed > speed);
	assertEquals(1, canvas.heldBallSide);
    }

    @Test
    public void t4b_lostBallCostsLifeOnlyWithNoneHeld() throws Exception
    {
	freeze();
	canvas.lives = 2;
	ball(0, 0, 19, 24);
	canvas.showNotify();
	await(() -> canvas.ballCount == 0);
	// Gives the loop time to take a life if it were going to.
	Thread.sleep(300);
	assertEquals("a held ball is left", 2, canvas.lives);

	freeze();
	canvas.heldBallSide = 0;
	ball(0, 0, 19, 24);
	canvas.showNotify();
	await(() -> canvas.lives == 1);
	assertEquals(0, canvas.ballCount);
	assertEquals("a new ball is held", 1, canvas.heldBallSide);
    }

    @Test
    public void t5_caughtBonusTakesEffect() throws Exception
    {
	// A board narrower than the screen is centred, and a falling bonus is
	// drawn with it.
	freeze();
	// Shifts the drawing 8 pixels right; the sampled pixel below is offset by the same 8.
	canvas.boardLeft = 8;
	canvas.bonusType = 2;
	canvas.bonusX = 3 << 8;
	canvas.bonusY = 5 << 8;
	Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
	canvas.paint(screen.getGraphics());
	canvas.boardLeft = 0;
	int[] drawn = new int[1];
	int[] bonus = new int[1];
	screen.getRGB(drawn, 0, 1, 8 + 3 * canvas.tileW + 13, 5 * canvas.tileH,
		      1, 1);
	// Bonus type 2 uses bonusImages[1]: column 13 of its top row should appear at the bonus's cell
	// in row 5, column 3.
	canvas.bonusImages[1].getRGB(bonus, 0, 1, 13, 0, 1, 1);
	assertEquals(bonus[0], drawn[0]);

	// boardLeft is back to 0 before play resumes, so the game does not run with the shifted board.
	catchBonus(5);
	assertEquals(5, canvas.paddleMode);
	assertSame(canvas.paddleImages[2], canvas.paddleImage);
	assertTrue(canvas.modeTimer > 0);
    }

    @Test
    public void t5b_livesCapAndPaddleModesCancel() throws Exception
    {
	canvas.lives = 8;
	catchBonus(1);
	// Lives stop at 9: a second extra life at 9 changes nothing.
	assertEquals(9, canvas.lives);
	catchBonus(1);
	assertEquals(9, canvas.lives);

	canvas.modeTimer = 100;
	// With mode 5 running, bonus 4 brings back the normal paddle but adds to the timer rather than
	// resetting it.
	catchBonus(4);
	assertEquals(0, canvas.paddleMode);
	assertSame(canvas.paddleImages[1], canvas.paddleImage);
	assertTrue(canvas.modeTimer > 100);
	catchBonus(4);
	assertEquals(4, canvas.paddleMode);
	assertSame(canvas.paddleImages[0], canvas.paddleImage);
    }

    @Test
    public void t6_gameCommandLeavesAndContinueResumes() throws Exception
    {
	freeze();
	// Restarting with no moving ball and one held keeps the board and score fixed until the game
	// is left.
	canvas.showNotify();
	byte[] bricks = canvas.bricks.clone();
	int score = canvas.score;
	midlet.commandAction(midlet.gameCommand, canvas);
	await(() -> canvas.menuThread != null && canvas.commands != null);
	// Leaving through gameCommand adds Continue.
	assertEquals("New game;Continue;High scores;Exit;", menu());
	assertNull(canvas.gameThread);
	// Let the stopped loop finish its last frame.
	Thread.sleep(300);
	midlet.commandAction(midlet.continueCommand, canvas);
	await(() -> canvas.gameThread != null);
	assertArrayEquals(bricks, canvas.bricks);
	assertEquals(score, canvas.score);
	assertEquals(2, canvas.level);
    }

    @Test
    public void t7_gameOverAsksNameAndShowsResults() throws Exception
    {
	endGame(500);
	assertSame(midlet.nameBox, Display.getDisplay(midlet).getCurrent());
	enterName("ANN");
	assertTrue(canvas.showingResults);
	assertEquals(500, midlet.lastScore);
	assertEquals(1, midlet.highScoreRank);
	assertEquals(1, midlet.highScoreCount);
	assertEquals("ANN", midlet.highScoreNames[0]);
	assertEquals(500, midlet.highScoreValues[0]);
	press(Canvas.FIRE);
	await(() -> canvas.menuThread != null && canvas.commands != null);
	// gameOver() clears gamePaused, so Continue is gone.
	assertEquals("no Continue after a game over",
		     "New game;High scores;Exit;", menu());
    }

    @Test
    public void t8a_tableKeepsOrderAndFiveRows() throws Exception
    {
	// Starting from [ANN 500]: 300 → rank 2, 700 → rank 1, 500 ties and goes below ANN at rank 3,
	// 100 → rank 5, 900 → rank 1 pushes 100 off, and 50 → rank 6, above the maximum, so rank 0.
	int[] scores = { 300, 700, 500, 100, 900, 50 };
	for (int i = 0; i < scores.length; i++)
	    {
		midlet.commandAction(midlet.newCommand, canvas);
		await(() -> canvas.gameThread != null);
		endGame(scores[i]);
		// A score that does not place shows the results without asking for a name.
		if (!canvas.showingResults)
		    enterName("P" + i);
	    }
	assertEquals("the last score does not place", 0, midlet.highScoreRank);
	assertEquals(5, midlet.highScoreCount);
	assertArrayEquals(new String[] { "P4", "P1", "ANN", "P2", "P0" },
			  midlet.highScoreNames);
	assertArrayEquals(new int[] { 900, 700, 500, 500, 300 },
			  midlet.highScoreValues);
	press(Canvas.FIRE);
	await(() -> canvas.menuThread != null);
    }

    @Test
    public void t8b_highScoresReadBackFromStore() throws Exception
    {
	midlet.commandAction(midlet.scoresCommand, canvas);
	assertTrue(canvas.showingResults);
	String[] names = midlet.highScoreNames.clone();
	int[] values = midlet.highScoreValues.clone();
	midlet.highScoreCount = 0;
	Arrays.fill(midlet.highScoreNames, null);
	Arrays.fill(midlet.highScoreValues, 0);
	// Clears the table in memory first, so the assertions can only pass from what saveScores()
	// wrote to the store.
	midlet.loadScores();
	assertEquals(5, midlet.highScoreCount);
	assertArrayEquals(names, midlet.highScoreNames);
	assertArrayEquals(values, midlet.highScoreValues);
	press(Canvas.FIRE);
	await(() -> canvas.menuThread != null);
    }

    @Test
    public void t9_exitEndsMidlet() throws Exception
    {
	midlet.commandAction(midlet.exitCommand, canvas);
	await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	// Exit goes through destroyApp(), and the test expects the menu thread to be gone afterwards.
	assertNull(canvas.menuThread);
    }
}
