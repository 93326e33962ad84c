import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BrickBreakerCanvas extends Canvas implements Runnable
{
    /** The midlet that owns this canvas. */
    public GameMidlet midlet;

    /** Off-screen buffer used to render the menu and results screens. */
    Image screenBuffer;

    /** Thread that shows the loading splash animation. */
    Thread splashThread;

    /** Thread that renders the menu and handles its input. */
    Thread menuThread;

    /** Font used for menu text. */
    Font font;

    /** True once the results screen has been drawn. */
    boolean showingResults;

    /** One flag per splash image indicating whether to wipe the screen. */
    boolean[] splashWipe;

    /** When set, clipTo() enlarges the clip rectangle by one pixel. */
    boolean padClip = false;

    /** Loading progress shown by the splash screen, 0-100. */
    int loadProgress;

    /** Commands currently shown on the menu. */
    Command[] commands;

    /** Commands the menu has been asked to display. */
    Command[] menuCommands;

    /** The command currently highlighted in the menu. */
    Command selectedCommand;

    /** True when the menu commands need to be refreshed. */
    boolean menuDirty;

    /** Index of the highlighted menu command. */
    int selectedIndex;

    /** Last UP or DOWN game action pressed, or -1. Set from handleKey() and
     *  consumed by the menu thread. */
    int pendingKey;

    /** Background image of the menu and results screens. */
    Image backgroundImage = null;

    /** Unused vector. */
    Vector vectorCache = new Vector();

    /** Splash image currently shown. */
    Image splashImage;

    /** Unused flag. */
    boolean started = false;

    /** Progress of the current splash image's wipe animation. */
    int splashOffset;

    /** Index of the splash image currently shown. */
    int splashIndex;

    Thread gameThread = null;

    /** True while the game loop should keep running. */
    boolean running = false;

    /** When set, bricks score fewer points. */
    boolean bonusMode = false;

    /** Number of columns and rows of bricks on the playing field. */
    static final int BRICK_COLS = 8;

    static final int BRICK_ROWS = 11;

    /** Number of intro splash images. */
    static final int SPLASH_COUNT = 3;

    /** Loading progress value representing 100% complete. */
    static final int MAX_PERCENT = 100;

    static final int HALF_WIDTH = 16;

    static final int ACTION_UP = 1;

    static final int ACTION_DOWN = 2;

    static final int ACTION_LEFT = 3;

    static final int ACTION_RIGHT = 4;

    static final int KEY_FIRE = 5;

    static final int LIFE_MAX = 5;

    /** Board geometry computed by layoutBoard(). */
    int gapBelowBricks;
    int tileW;
    int tileH;
    int boardLeft;
    int boardTop;
    int boardWidth;
    int boardHeight;
    int hudOriginX;
    int hudOriginY;

    /**
     * Unused.
     */
    int reserved;

    /**
     * Unused.
     */
    int spareInt;

    /** Screen positions of the counters in the status bar. */
    int scoreX;
    int scoreY;
    int livesX;
    int livesY;
    int levelX;
    int levelY;
    /** Points scored. */
    int score;

    /** Level number. */
    int level;

    /** Number of level background images. */
    int backgroundCount;

    /** Lives remaining. */
    int lives;

    /** True when the status bar needs to be redrawn. */
    boolean needsRedraw = true;

    /** Current kind of falling bonus; 0 if none. */
    int bonusType;

    /** Bonus top-left X position, in fixed-point board units. */
    int bonusX;

    /** Bonus top-left Y position, in fixed-point board units. */
    int bonusY;

    /** Active paddle power-up mode; 0 if none. */
    int paddleMode;

    /** Frames left until the paddle mode expires. */
    int modeTimer;

    static final int ROW_GAP_PX = 20;

    /** Side (-1 or 1) on which a ball is held on the paddle; 0 if none. */
    int heldBallSide;

    /** Brick type under each board position, in row-major order. */
    byte[] bricks = new byte[88];

    /** Number of bricks remaining on the board. */
    int bricksLeft;

    /** Player X position, in fixed-point board units. */
    int paddleX;

    /** Half of the currently active player image's width, in subpixel units. */
    int paddleHalfWidth;

    /** Number of subpixels above the bottom board edge that the player base is
        set. */
    int paddleOffsetY;

    int maxSpeed = 128;

    /** Player velocity in X direction, in subpixels per frame. */
    int paddleVelocity;

    /** Brick images; entries 16-27 reuse the images 8-15. */
    Image[] brickImages = new Image[28];
    Image digitImage;
    Image ballImage;
    Image paddleImage;
    Image[] paddleImages = new Image[3];
    Image unusedImage;
    Image unusedImage2;

    /** Status panel image drawn beside or below the board. */
    Image panelImage;

    /** Off-screen image holding the board and the status panel. */
    Image boardBuffer;

    /** Power-up images, indexed by bonusType - 1. */
    Image[] bonusImages = new Image[5];

    /** Background image of the current level. */
    Image bgImage;

    Graphics bufferGraphics;

    /** Ball state values, in groups of four: X, Y, X velocity, Y velocity.  X
        values are in board subpixels, with 256 per horizontal unit.  Y values
        are similar, but the width and height differ and so are different. */
    int[] ballState = new int[12];

    /** Number of active balls currently shown during the game. */
    int ballCount;

    /** Half of the size of a ball, in subpixels. */
    int ballHalfWidth;
    int ballHalfHeight;

    /** Speed of the balls, in subpixels per frame. */
    int ballSpeed;

    /** Starting ball speed on level 1. */
    int baseSpeed = 24;

    /** Ball speed increment per level. */
    int speedStep = baseSpeed / 8;

    /** Set to true while the system has informed us that we're not visible. */
    boolean hidden = false;

    /** True when the status panel sits below the board. */
    boolean panelBelow;

    boolean fireHeld = false;

    int steerDir = 0;
    public void initialize(GameMidlet owner)
    {
	try {

		midlet = owner;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		splashWipe = new boolean[SPLASH_COUNT];
		splashWipe[2] = splashWipe[1] = splashWipe[0] = true;
	}
	catch (Exception e) {
	}

    }

    public void stopThreads()
    {

	showingResults = false;
	splashThread = null;
	menuThread = null;

    }

    public void runActiveTask()
    {

	if (Thread.currentThread() == splashThread)
		{
	    runSplash();
	}
	else if (Thread.currentThread() == menuThread)
		{
	    runMenu();
	}

    }

    public void startSplashThread()
    {

	splashThread = new Thread(this); splashThread.start();

    }

    public void startMenuThread()
    {

	menuThread = new Thread(this); menuThread.start();

    }

    void drawText(Graphics graphics, int color, String text, int x, int y
		  , int anchor, boolean highlight)
    {

	int row = y >> 4;
	if (getWidth() == 176)
		{
	    // On a 176-pixel-wide screen the text is drawn in colour 0, with a box behind the
	    // highlighted item. Other screens use a drop shadow.
	    if (highlight && color != 16777215)
		    {
		int textWidth = graphics.getFont().stringWidth(text);
		graphics.fillRect(x - (textWidth + 1) / 2 - 2, y - 1,
				  textWidth + 2 * 2,
				  graphics.getFont().getHeight());
	    }
	    graphics.setColor(0);
	    graphics.drawString(text, x, y, anchor);
	}
	else
		{
	    // Drop shadow, then the text itself.
	    graphics.setColor(0);
	    graphics.drawString(text, x + 2, y + 2, anchor);
	    graphics.setColor(color);
	    graphics.drawString(text, x, y, anchor);
	}

    }

    public void runMenu()
    {

	if (backgroundImage == null)
		backgroundImage = loadImage(2, 0, 0);
	screenBuffer = midlet.getScreenBuffer(this);
	Graphics graphics = screenBuffer.getGraphics();
	int width = getWidth();
	int height = getHeight();
	int lineHeight = font.getHeight() + 2;
	menuDirty = true;
	commands = null;
	pendingKey = -1;
	while (menuThread != null)
		{
	    if (menuDirty)
		    {
		menuDirty = false;
		// The highlight is reset only when the number of commands changes.
		if (commands == null
		    || menuCommands.length != commands.length)
			selectedIndex = 0;
		commands = menuCommands;
	    }
	    if (pendingKey == UP)
		    {
		// Adding length - 1 instead of subtracting 1 keeps the index from going negative. An empty
		// command list makes the % throw ArithmeticException.
		selectedIndex = ((selectedIndex + commands.length - 1)
				 % commands.length);
	    }
	    else if (pendingKey == DOWN)
		    selectedIndex = (selectedIndex + 1) % commands.length;
	    selectedCommand = commands[selectedIndex];
	    pendingKey = -1;
	    int y = (height - commands.length * lineHeight) / 2;
	    graphics.setColor(0, 0, 0);
	    graphics.fillRect(0, 0, width, height);
	    graphics.drawImage(backgroundImage,
			       (width - backgroundImage.getWidth()) / 2,
			       (height - backgroundImage.getHeight()) / 2,
			       Graphics.TOP | Graphics.LEFT);
	    graphics.setFont(font);
	    for (int index = 0; index < commands.length; index++)
		    {
		int color;
		if (index == selectedIndex)
			color = 11912911;
		else
			color = 16777215;
		graphics.setColor(color);
		drawText(graphics, color, commands[index].getLabel(),
			 width / 2, y + 1, Graphics.TOP | Graphics.HCENTER, true);
		y += lineHeight;
	    }
	    repaint();
	    serviceRepaints();
	    try {
		Thread.sleep(100L);
	    }
	    catch (Exception exception) {
	    }
	    Thread.yield();
	}

    }

    void setMenuCommands(Command[] commands)
    {

	menuCommands = commands;
	menuDirty = true;

    }

    public void drawResults()
    {

	showingResults = true;
	screenBuffer = midlet.getScreenBuffer(this);
	Graphics graphics = screenBuffer.getGraphics();
	int width = getWidth();
	int height = getHeight();
	int y = 0;
	int lineHeight = font.getHeight() + 2;
	graphics.setColor(0);
	graphics.fillRect(0, 0, width, height);
	graphics.drawImage(backgroundImage,
			   (width - backgroundImage.getWidth()) / 2,
			   (height - backgroundImage.getHeight()) / 2,
			   Graphics.TOP | Graphics.LEFT);
	if (getWidth() == 176)
		{
	    graphics.setColor(255, 255, 255);
	    graphics.fillRect(0, 0, getWidth(), getHeight());
	}
	graphics.setColor(0);
	graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
	int color = 16759384;
	drawText(graphics, color, midlet.getString(1), width / 2, y,
		 Graphics.TOP | Graphics.HCENTER, false);
	graphics.setFont(font);
	y += lineHeight;
	drawText(graphics, color, midlet.getString(32) + " " + midlet.lastScore, width / 2,
		 y, Graphics.TOP | Graphics.HCENTER, false);
	y += lineHeight;
	if (midlet.highScoreCount != 0)
		{
	    int rank = midlet.highScoreRank;
	    if (rank > 0)
		    {
		drawText(graphics, color, midlet.getString(30) + " " + rank,
			 width / 2, y, Graphics.TOP | Graphics.HCENTER, false);
		y += lineHeight;
	    }
	    for (int index = 0; index < midlet.highScoreCount; index++)
		    {
		drawText(graphics, color, "" + (index + 1), 6, y,
			 Graphics.TOP | Graphics.RIGHT, false);
		drawText(graphics, color, midlet.highScoreNames[index], 8, y,
			 Graphics.TOP | Graphics.LEFT, false);
		drawText(graphics, color, midlet.highScoreValues[index] + "", width, y,
			 Graphics.TOP | Graphics.RIGHT, false);
		y += lineHeight;
	    }
	}
	else
		{
	    y += lineHeight;
	    String message = midlet.getString(29);
	    // Split the message into two lines at a space near its middle.
	    int split = message.indexOf(' ', message.length() / 2 - 1);
	    // A message without a space at or after the search point is drawn on one line.
	    if (split != -1)
		    {
		drawText(graphics, color, message.substring(0, split), width / 2,
			 y, Graphics.TOP | Graphics.HCENTER, false);
		drawText(graphics, color, message.substring(split + 1), width / 2,
			 y + lineHeight, Graphics.TOP | Graphics.HCENTER, false);
	    }
	    else
		    drawText(graphics, color, message, width / 2, y,
			     Graphics.TOP | Graphics.HCENTER, false);
	}
	repaint();
	serviceRepaints();

    }

    public void handleKey(int keyCode)
    {

	// Key code -5 is handled like the 5 key (KEY_NUM5).
	if (keyCode == -5)
		keyCode = KEY_NUM5;
	int action = getGameAction(keyCode);
	// Only UP (1) and DOWN (6) are passed to the menu thread.
	if (action == DOWN || action == UP)
		pendingKey = action;
	// While the splash is showing, any key ends it; the splash loops check splashThread.
	if (menuThread != null)
		{
	    if (keyCode == -6 || keyCode == -7 || keyCode == KEY_NUM5 || action == FIRE)
		    midlet.commandAction(selectedCommand, this);
	}
	else if (splashThread != null)
	    splashThread = null;
	else if (showingResults && (keyCode == -6 || keyCode == -7 || keyCode == KEY_NUM5 || action == FIRE))
	    midlet.showScreen(1);

    }

    public Image loadImage(int index, int offset, int length)
    {
	byte[] bs = GameMidlet.readResource(index);
	return Image.createImage(bs, 0, bs.length);
    }

    public void clipTo(Graphics graphics, int x, int y, int width,
		       int height)
    {

	if (padClip)
		{
	    width++;
	    height++;
	}
	graphics.setClip(x, y, width, height);

    }

    void runSplash()
    {
	try {
		String[] names
	= { "vendor.png", "logo.png", "title.png" };
		for (splashIndex = 0; splashThread != null && splashIndex < SPLASH_COUNT;
	     splashIndex++)
		{
		try {
		    splashImage = Image.createImage(names[splashIndex]);
		}
		catch (Exception exception) {
		    splashImage = null;
		}
		if (splashImage != null)
			{
		    splashOffset = 0;
		    // Each image's wipe runs in steps of 8 up to 300, about 38 repaints.
		    while (splashThread != null && splashOffset < 300)
			    {
			repaint();
			serviceRepaints();
			splashOffset += 8;
			try {
			    Thread.sleep(5L);
			}
			catch (Exception exception) {
			}
		    }
		}
	    }
	// If the splash was cut short, the title image is shown at once with its wipe finished.
	if (splashIndex < SPLASH_COUNT)
		{
	    splashImage = Image.createImage("/title.png");
	    splashOffset = 300;
	    repaint();
	    serviceRepaints();
	}
	// Keep the splash screen painted while the board is laid out.
	splashThread = Thread.currentThread();
	layoutBoard();
	splashThread = null;
	midlet.showScreen(1);
	}
	catch (Exception e) {
	}

    }

    public void paintSplash(Graphics graphics)
    {

	int width = getWidth();
	int height = getHeight();
	if (splashThread == null)
		{
	    if (screenBuffer != null)
		    graphics.drawImage(screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
	else
		{
	    if (splashImage != null)
		    {
		if (splashIndex < SPLASH_COUNT && splashWipe[splashIndex])
			{
		    for (int line = 0; line < height; line++)
			    {
			try {
				graphics.drawImage(splashImage,
					   (width - splashImage.getWidth()) / 2,
					   (height - splashImage.getHeight()) / 2,
					   Graphics.TOP | Graphics.LEFT);
			}
			catch (Exception e) {
			}
		    }
		}
		else
			{
		    try {
			graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		    }
		    catch (Exception exception) {
		    }
		}
	    }
	    if (loadProgress > 0)
		    {
		graphics.setColor(16777215);
		graphics.fillRect(0, height - 5, width, 5);
		graphics.setColor(0);
		// The bar fills the inner width in proportion. Example: width 128 at 50% gives 63 pixels.
		graphics.fillRect(1, height - 4, (width - 1 - 1) * loadProgress / MAX_PERCENT, 3);
	    }
	}

    }

    BrickBreakerCanvas(GameMidlet owner)
    {

	initialize(owner);

    }

    public void newGame()
    {

	score = 0;
	level = 0;
	lives = 3;
	startLevel();

    }

    protected void hideNotify()
    {

	hidden = true;

    }

    protected void showNotify()
    {

	hidden = false;

    }

    public int getScore()
    {

	return score;

    }

    /**
     * Loads the game images.
     */
    public void loadImages()
    {

	int i;
	for (i = 0; i < 3; i++)
	    paddleImages[i] = loadImage(10 + i, 0, 0);

	digitImage = loadImage(13, 0, 0);
	panelImage = loadImage(14, 0, 0);
	ballImage = loadImage(15, 0, 0);
	for (i = 0; i < 16; i++)
	    brickImages[i] = loadImage(16 + i, 0, 0);

	// Example: entries 16-23 point to images 8-15, and 24-27 point to images 8-11.
	for (i = 16; i < 28; i++)
	    brickImages[i] = brickImages[8 + i % 8];

	for (i = 0; i < 5; i++)
	    bonusImages[i] = loadImage(33 + i, 0, 0);

    }

    /**
     * Selects the paddle image and computes its size in board units.
     */
    void selectPaddle(int index)
    {

	paddleImage = paddleImages[index];
	// Half the image width in subpixels, at 256 per tile width. Example: a 30-pixel image on
	// 22-pixel tiles gives 174.
	paddleHalfWidth = 128 * paddleImage.getWidth() / tileW;
	// The image height in Y subpixels, rounded to nearest. Example: a height of 6 on 11-pixel
	// tiles gives (1536 + 128) / 11 = 151.
	paddleOffsetY = ((256 * paddleImage.getHeight() + 128) / tileH);

    }

    /**
     * Computes and saves the geometry of the field, status and related
     * constants.  Also sets up the player.
     */
    public void layoutBoard()
    {

	loadImages();
	tileW = brickImages[0].getWidth();
	tileH = brickImages[0].getHeight();
	boardLeft = 0;
	boardTop = 0;
	boardWidth = BRICK_COLS * tileW;
	// A status panel wider than tall is placed below the board; otherwise it goes to the right of
	// it.
	panelBelow = panelImage.getWidth() > panelImage.getHeight();
	boardHeight = getHeight();
	if (panelBelow)
	    boardHeight -= panelImage.getHeight();
	// The shift applies to the whole difference, so this is the free height below the 11 brick
	// rows, in row subpixels. Example: boardHeight 208 and tileH 12 give (76 << 8) / 12 = 1621.
	gapBelowBricks = (boardHeight - BRICK_ROWS * tileH << 8) / tileH;
	if (panelBelow)
		{
	    // With the panel below, the bricks are centred and boardWidth grows to the full screen
	    // width.
	    if (boardWidth != getWidth())
		    {
		boardLeft = (getWidth() - boardWidth) / 2;
		boardWidth = getWidth();
	    }
	    hudOriginX = 0;
	    hudOriginY = boardHeight;
	}
	else
		{
	    hudOriginX = boardWidth;
	    hudOriginY = boardTop;
	}
	// The ball's half size in X subpixels. The next line converts it to Y subpixels for non-square
	// tiles.
	ballHalfWidth = 128 * (ballImage.getWidth() - 1) / tileW;
	ballHalfHeight = ballHalfWidth * tileW / tileH;
	selectPaddle(1);
	midlet.openLayout(1);
	scoreX = hudOriginX + midlet.getLayoutValue(1);
	scoreY = hudOriginY + midlet.getLayoutValue(2);
	livesX = hudOriginX + midlet.getLayoutValue(3);
	livesY = hudOriginY + midlet.getLayoutValue(4);
	levelX = hudOriginX + midlet.getLayoutValue(5);
	levelY = hudOriginY + midlet.getLayoutValue(6);
	backgroundCount = midlet.getLayoutValue(7);
	midlet.closeLayout();
	// The buffer holds the board plus the status panel on whichever side it sits.
	if (panelBelow)
	    boardBuffer = (Image.createImage
			   (boardWidth, boardHeight + (panelImage
						       .getHeight())));
	else
	    boardBuffer = (Image.createImage
			   (boardWidth + panelImage.getWidth(),
			    boardHeight));
	bufferGraphics = boardBuffer.getGraphics();

    }

    public synchronized void stopGame()
    {

	removeCommand(midlet.gameCommand);
	running = false;
	gameThread = null;
	stopThreads();

    }

    /**
     * Sets up everything at the start of a level.
     */
    void startLevel()
    {

	level++;
	// The level backgrounds repeat every backgroundCount levels. A backgroundCount of 0 makes this
	// throw ArithmeticException.
	bgImage = loadImage(48 + (level - 1) % backgroundCount, 0, 0);
	if (bgImage == null)
		{
	    try {
			bgImage = Image.createImage("/_" + (48 + (level - 1) % backgroundCount) + ".png");
	    }
	    catch (Exception exception) {
	    }
	}
	// Example: level 3 gives 24 + 3 * 2 = 30.
	ballSpeed = baseSpeed + speedStep * (level - 1);
	ballCount = 0;
	heldBallSide = 1;
	paddleMode = 0;
	modeTimer = 0;
	bonusType = 0;
	selectPaddle(1);
	// 1024 is the board's horizontal centre.
	paddleX = 1024;
	// Fill the top-left quarter, then mirror it horizontally and vertically.
	for (int i = 0; i < 6; i++)
	    {
	    for (int col = 0; col < 4; col++)
		    {
		// Generates types 1-8, or 13-20 when the level-weighted roll adds 12. Edge rows and
		// columns are then emptied at random.
		int type = GameMidlet.random(2) * 4 + 1 + GameMidlet.random(4);
		if (GameMidlet.random(level * 200) > GameMidlet.random(1000))
		    type += 12;
		if (i == 0 && GameMidlet.random(3) == 0)
		    type = 0;
		if (col == 0 && GameMidlet.random(3) == 0)
		    type = 0;
		if (i == 1 && GameMidlet.random(8) == 0)
		    type = 0;
		if (col == 1 && GameMidlet.random(8) == 0)
		    type = 0;
		bricks[col + i * BRICK_COLS] = (byte) type;
	    }
	}
	// Columns 4-7 mirror columns 3-0.
	for (int i = 0; i < 6; i++)
	    {
	    for (int col = 0; col < 4; col++)
		    {
		bricks[7 - col + BRICK_COLS * i]
		    = bricks[col + BRICK_COLS * i];
	    }
	}
	// Rows 6-10 mirror rows 4-0, so row 5 is the centre row.
	for (int i = 0; i < 5; i++)
	    {
	    for (int col = 0; col < BRICK_COLS; col++)
		    {
		bricks[col + BRICK_COLS * (10 - i)]
		    = bricks[col + BRICK_COLS * i];
	    }
	}
	// bricksLeft must be recounted after mirroring, because generation chose the empty cells at
	// random.
	bricksLeft = 0;
	for (int i = 0; i < BRICK_ROWS; i++)
	    {
	    for (int col = 0; col < BRICK_COLS; col++)
		    {
		if (bricks[col + BRICK_COLS * i] != 0)
		    bricksLeft++;
	    }
	}
	needsRedraw = true;
	redrawBoard();

    }

    /**
     * Releases the ball held on the paddle, if any, in the direction given by
     * heldBallSide, then stores newSide in heldBallSide.
     */
    void launchBall(int newSide)
    {

	if (heldBallSide != 0 && ballCount < 3)
		{
	    int base = ballCount * 4;
	    // The ball starts at the paddle edge on the side given by heldBallSide, with its Y at the
	    // paddle top.
	    ballState[base + 0] = paddleX + paddleHalfWidth * heldBallSide;
	    ballState[base + 1]
		= BRICK_ROWS * 256 + gapBelowBricks - paddleOffsetY;
	    ballState[base + 2] = 32 * heldBallSide;
	    // The initial direction is diagonal. The frame's renormalization scales it to ballSpeed.
	    ballState[base + 3] = -32 * tileW / tileH;
	    ballCount++;
	}
	// heldBallSide is replaced even when no ball was released because three were already moving.
	heldBallSide = newSide;

    }

    public void keyPressed(int keyCode)
    {

	if (gameThread != null)
		{
	    int action = getGameAction(keyCode);
	    steerDir = 0;
	    if (action == LEFT || keyCode == KEY_NUM4)
		steerDir = -1;
	    if (action == RIGHT || keyCode == KEY_NUM6)
		steerDir = 1;
	    if (action == FIRE)
		fireHeld = true;
	}
	handleKey(keyCode);

    }

    protected void keyReleased(int keyCode)
    {

	int action = getGameAction(keyCode);
	if (action == LEFT || keyCode == KEY_NUM4)
	    steerDir = 0;
	if (action == RIGHT || keyCode == KEY_NUM6)
	    steerDir = 0;
	if (action == FIRE)
	    fireHeld = false;

    }

    /**
     * Draws a number with the given count of digits at the given x, y using
     * the digits image.
     */
    void drawNumber(Graphics graphics, int x, int y, int value
		    , int digits)
    {

	// digitImage is a vertical strip of 10 glyphs.
	int digitHeight = digitImage.getHeight() / 10;
	int digitWidth = digitImage.getWidth();
	// The clip shows one glyph per position, five digits wide at most.
	graphics.setClip(x, y, digitWidth * 5, digitHeight);
	for (int d = digits - 1; d >= 0; d--)
		{
	    // Digit v is drawn from glyph row (v + 9) % 10, so 1 is the first glyph and 0 the last.
	    // The rightmost position takes the least significant digit.
	    graphics.drawImage(digitImage, x + digitWidth * d,
			       y - digitHeight * ((value + 9) % 10), 0);
	    value /= 10;
	}
	graphics.setClip(0, 0, getWidth(), getHeight());

    }

    void drawCell(int col, int row, int type)
    {

	bufferGraphics.setColor(0, 0, 0);
	bufferGraphics.fillRect(boardLeft + col * tileW, boardTop + row * tileH,
				brickImages[0].getWidth(),
				brickImages[0].getHeight());
	if (getWidth() == 101)
	    bufferGraphics
		.setClip(boardLeft + col * tileW, boardTop + row * tileH,
			 brickImages[0].getWidth() + 1,
			 brickImages[0].getHeight() + 1);
	else
	    bufferGraphics.setClip(boardLeft + col * tileW,
				   boardTop + row * tileH,
				   brickImages[0].getWidth(),
				   brickImages[0].getHeight());
	// Only the cell's part of the level background is redrawn, because the clip is limited to that
	// cell.
	int bgX = (boardBuffer.getWidth() - bgImage.getWidth()) / 2;
	if (!panelBelow)
	    bgX -= panelImage.getWidth() / 2;
	bufferGraphics.drawImage(bgImage, bgX, 0, 0);
	if (type != 0)
	    bufferGraphics.drawImage(brickImages[type - 1],
				     boardLeft + col * tileW,
				     boardTop + row * tileH, 0);
	bufferGraphics.setClip(0, 0, getWidth(), getHeight());

    }

    /**
     * Renders the entire game board to the off-screen image.  Used when a
     * level starts.
     */
    void redrawBoard()
    {

	bufferGraphics.setColor(0, 0, 0);
	bufferGraphics.fillRect(0, 0, boardBuffer.getWidth(),
				boardBuffer.getHeight());
	bufferGraphics.setColor(0);
	bufferGraphics.drawImage(bgImage,
				 ((boardBuffer.getWidth()
				   - bgImage.getWidth()) / 2),
				 0, 0);
	for (int row = 0; row < BRICK_ROWS; row++)
	    {
	    for (int col = 0; col < BRICK_COLS; col++)
		    {
		drawCell(col, row, bricks[row * BRICK_COLS + col]);
	    }
	}

    }

    public void paint(Graphics graphics)
    {

	// Before a game thread exists, paint shows the splash or the menu buffer.
	if (gameThread == null)
		{
	    paintSplash(graphics);
	}
	else
		{
	    // The status panel is redrawn into the buffer only when a value it shows has changed.
	    if (needsRedraw)
		    {
		needsRedraw = false;
		bufferGraphics.drawImage(panelImage, hudOriginX, hudOriginY, 0);
		drawNumber(bufferGraphics, levelX, levelY, level, 2);
		drawNumber(bufferGraphics, scoreX, scoreY, score, bonusMode ? 4 : 5);
		drawNumber(bufferGraphics, livesX, livesY, lives, 1);
	    }
	    graphics.drawImage(boardBuffer, 0, 0, 0);
	    if (bonusType != 0)
		    {
		int bonusLeft = boardLeft + (bonusX * tileW >> 8);
		int bonusTop = boardTop + bonusY * tileH >> 8;
		graphics.setClip(boardLeft, boardTop, boardWidth, boardHeight);
		graphics.drawImage(bonusImages[bonusType - 1], bonusLeft, bonusTop, 0);
		graphics.setClip(0, 0, getWidth(), getHeight());
	    }
	    for (int i = 0; i < ballCount * 4; i += 4)
		{
		int ballX = boardLeft + ((ballState[i + 0] - ballHalfWidth)
					 * tileW >> 8);
		int ballY = boardTop + ((ballState[i + 1] - ballHalfHeight)
					* tileH >> 8);
		graphics.drawImage(ballImage, ballX, ballY, 0);
	    }
	    int paddleLeft = boardLeft + ((paddleX - paddleHalfWidth) * tileW >> 8);
	    int paddleRight = (boardLeft
			 + ((paddleX + paddleHalfWidth) * tileW >> 8));
	    int paddleTop = (boardTop + boardHeight - (paddleOffsetY * tileH
						   >> 8));
	    graphics.drawImage(paddleImage, paddleLeft, paddleTop, 0);
	    if (heldBallSide != 0)
		    {
		// The held ball sits inside the paddle end. For side 1 its right edge lines up with the
		// paddle edge, and for side -1 its left edge does.
		int heldX = (boardLeft
			      + ((paddleX + paddleHalfWidth * heldBallSide)
				 * tileW >> 8)
			     - ballImage.getWidth() / 2
			     - ballImage.getWidth() / 2 * heldBallSide);
		int heldY = (boardTop
			     + boardHeight - (paddleOffsetY * tileH >> 8)
			     - ballImage.getHeight());
		graphics.drawImage(ballImage, heldX, heldY, 0);
	    }
	}

    }

    public void run()
    {

	// One run() serves three threads. Only gameThread runs the game loop, and the splash and menu
	// threads go to runActiveTask().
	if (Thread.currentThread() != gameThread)
		{
	    runActiveTask();
	}
	else {
	    try {
		// The loop ends when running is cleared or gameThread is replaced or nulled by stopGame().
		while (running && Thread.currentThread() == gameThread)
		    {
		    long frameStart = System.currentTimeMillis();
		    // The game freezes while the canvas is hidden, polling every 100 ms.
		    while (hidden)
			    {
			Thread.sleep(100L);
		    }
		    // The paddle velocity decays by a quarter each frame and gains maxSpeed / 3 (42)
		    // toward steerDir. It is then clamped to plus or minus maxSpeed.
		    paddleVelocity = paddleVelocity * 3 / 4;
		    paddleVelocity += steerDir * maxSpeed / 3;
		    if (paddleVelocity > maxSpeed)
			paddleVelocity = maxSpeed;
		    else if (paddleVelocity < -maxSpeed)
			paddleVelocity = -maxSpeed;
		    paddleX += paddleVelocity;
		    // Keeps the paddle inside the board, 0 to 2048 subpixels (8 columns of 256). Hitting
		    // either end stops the paddle.
		    if (paddleX > 2048 - paddleHalfWidth)
			    {
			paddleVelocity = 0;
			paddleX = 2048 - paddleHalfWidth;
		    }
		    if (paddleX < 0 + paddleHalfWidth)
			    {
			paddleVelocity = 0;
			paddleX = 0 + paddleHalfWidth;
		    }
		    // fireHeld is cleared here, so one press releases at most one held ball.
		    if (fireHeld)
			    {
			fireHeld = false;
			launchBall(0);
		    }
		    // Four movement sub-steps per frame.
		    for (int step = 0; step < 4; step++)
			    {
			for (int b = 0; b < ballCount * 4; b += 4)
				{
			    ballState[b + 0] += ballState[b + 2];
			    ballState[b + 1] += ballState[b + 3];
			    if (ballState[b + 0] - ballHalfWidth < 0)
				    {
				ballState[b + 0] = ballHalfWidth;
				ballState[b + 2] = -ballState[b + 2];
			    }
			    else if (ballState[b + 0] + ballHalfWidth
				     > 2048)
				    {
				ballState[b + 0] = 2048 - ballHalfWidth;
				ballState[b + 2] = -ballState[b + 2];
			    }
			    if (ballState[b + 1] - ballHalfHeight < 0)
				    {
				ballState[b + 1] = ballHalfHeight;
				ballState[b + 3] = -ballState[b + 3];
			    }
			    else if (ballState[b + 1] + ballHalfHeight
				     > BRICK_ROWS * 256 + gapBelowBricks)
				    {
				// The ball fell off the bottom; stopped balls are removed below.
				ballState[b + 3] = 0;
				ballState[b + 2] = 0;
			    }
			    int x = ballState[b + 0];
			    int y = ballState[b + 1];
			    int cellX = x >> 8;
			    int cellY = y >> 8;
			    int minCol = Math.max(cellX - 1, 0);
			    int minRow = Math.max(cellY - 1, 0);
			    int maxCol = Math.min(cellX + 1, 7);
			    int maxRow = Math.min(cellY + 1, 10);
			    boolean hit = false;
			    // Only the 3x3 cells around the ball's cell are tested. At most one brick is hit
			    // per sub-step, because both loops break on the first hit.
			    for (int row = minRow; row <= maxRow; row++)
				    {
				for (int col = minCol; col <= maxCol;
				     col++)
					{
				    byte brick
					= bricks[col + row * BRICK_COLS];
				    if (brick != 0
					&& (x + ballHalfWidth
					    > col << 8)
					&& (x - ballHalfWidth
					    < (col + 1) << 8)
					&& (y + ballHalfHeight
					    > row << 8)
					&& (y - ballHalfHeight
					    < (row + 1) << 8))
					    {
					needsRedraw = true;
					// Types 1-16 are destroyed by one hit. Types 17-28 lose 8, so they turn into
					// types 9-20 and take another hit.
					if (brick <= 16)
						{
					    if (bonusMode)
						score += 2;
					    else
						score += 10;
					    bricks[col + row * BRICK_COLS]
						= 0;
					    bricksLeft--;
					    if (bonusType == 0
						&& GameMidlet.random(100) <= 20)
						    {
						bonusType
						    = (GameMidlet.random(5)
						       + 1);
						// An extra-life bonus is kept only when GameMidlet.random(level + 1)
						// returns 0. Any other bonus is always kept.
						if (bonusType == 1
						    && (GameMidlet.random
							(level + 1)) != 0)
						    bonusType = 0;
						else
							{
						    // Centres the bonus image on the brick cell: the cell centre (col *
						    // 256 + 128) minus half the image width converted to subpixels.
						    bonusX = ((col << 8)
							      + 128
							      - ((bonusImages
								  [(bonusType
								    - 1)]
								  .getWidth())
								 << 7) / tileW);
						    bonusY = (((row << 8)
							       + 128
							       - ((bonusImages
								   [(bonusType
								     - 1)]
								   .getHeight())
								  << 7)
							       / tileH));
						}
					    }
					}
					else if (brick <= 28)
						{
					    // Hard bricks weaken into a normal brick type.
					    if (bonusMode)
						score++;
					    else
						score += 5;
					    bricks[col + row * 8] -= 8;
					}
					drawCell(col, row,
						 (bricks[(col + row
							  * BRICK_COLS)]));
					// dx and dy are the ball's offsets from the brick centre. Each is negated when
					// the ball moves in the positive direction, so a larger value marks the face
					// it came in through. If dx wins, the X velocity reverses; otherwise the Y
					// velocity does.
					int dx = (x - (col << 8)
						     - 128);
					int dy = (y - (row << 8)
						     - 128);
					if (ballState[b + 2] > 0)
					    dx *= -1;
					if (ballState[b + 3] > 0)
					    dy *= -1;
					if (dx > dy)
					    ballState[b + 2]
						= -ballState[b + 2];
					else
					    ballState[b + 3]
						= -ballState[b + 3];
					hit = true;
					break;
				    }
				}
				if (hit)
				    break;
			    }
			    if (ballState[b + 3] > 0)
				    {
				// A paddle hit needs the ball moving down, its bottom below the paddle top, and a
				// horizontal overlap with the paddle. The ball is then placed on the paddle
				// surface so it cannot be caught again on the next sub-step.
				if (ballState[b + 1] + ballHalfHeight
				    > BRICK_ROWS * 256 + gapBelowBricks - paddleOffsetY
				    && (ballState[b + 0] + ballHalfWidth
					> paddleX - paddleHalfWidth)
				    && (ballState[b + 0] - ballHalfWidth
					< paddleX + paddleHalfWidth))
					{
				    ballState[b + 1]
					= (BRICK_ROWS * 256 + gapBelowBricks
					   - paddleOffsetY - ballHalfHeight);
				    ballState[b + 3]
					= -ballState[b + 3];
				    // A quarter of the paddle's velocity carries over into the ball's X velocity.
				    ballState[b + 2]
					+= paddleVelocity / 4;
				    // Hits near the paddle edge deflect the ball sideways.
				    int overlap
					= (paddleHalfWidth + ballHalfWidth
					   - (Math.abs
					      (ballState[b + 0]
					       - paddleX)));
				    // When the overlap is at most edge, the hit is near the paddle's end. The ball
				    // then gets an extra sideways push of up to ballSpeed, away from the paddle
				    // centre and growing toward the very edge.
				    int edge
					= paddleOffsetY / 2 + ballHalfWidth;
				    if (overlap <= edge)
					    {
					if (ballState[b + 0] > paddleX)
					    ballState[b + 2]
						+= ((edge - overlap) * ballSpeed
						    / edge);
					else
					    ballState[b + 2]
						-= ((edge - overlap) * ballSpeed
						    / edge);
				    }
				    if (paddleMode == 3)
					    {
					// In paddle mode 3 the ball is stopped, so the compaction drops it. A held
					// ball replaces it on the side of the paddle it landed on.
					ballState[b + 3] = 0;
					ballState[b + 2] = 0;
					launchBall((ballState[b + 0]
						    > paddleX) ? 1 : -1);
				    }
				}
			    }
			}
		    }
		    // A power-up mode lasts modeTimer frames. When it runs out, the normal paddle image 1
		    // is restored.
		    if (modeTimer != 0)
			    {
			modeTimer--;
			if (modeTimer == 0)
				{
			    paddleMode = 0;
			    selectPaddle(1);
			}
		    }
		    // A bonus that has fallen past the board bottom is discarded without effect.
		    if (bonusType != 0 && bonusY > BRICK_ROWS * 256 + gapBelowBricks)
			    bonusType = 0;
		    if (bonusType != 0)
			    {
			// A bonus falls at twice the ball speed per frame.
			bonusY += ballSpeed * 2;
			if (bonusY + ((bonusImages[bonusType - 1]
				       .getHeight()) << 8) / tileH
				    > BRICK_ROWS * 256 + gapBelowBricks - paddleOffsetY
				&& bonusX + ((bonusImages[bonusType - 1]
					       .getWidth()) << 8) / tileW
					     > paddleX - paddleHalfWidth
				&& bonusX < paddleX + paddleHalfWidth)
				    {
				needsRedraw = true;
				if (bonusType == 1)
					{
				    // Lives cap at 9.
				    if (lives < 8 + 1)
					lives++;
				}
				else if (bonusType == 2)
					{
				    // Counts the held ball as well, so the balls never exceed the three slots in
				    // ballState.
				    if (ballCount
					+ (heldBallSide != 0 ? 1 : 0) < 3)
					launchBall(1);
				}
				else if (bonusType == 3)
					{
				    paddleMode = 3;
				    modeTimer = 5 * 60;
				    selectPaddle(1);
				}
				else if (bonusType == 4)
					{
				    // Modes 4 and 5 cancel each other. Catching the opposite one returns to the
				    // normal paddle but still resets the timer.
				    if (paddleMode == 5)
					    {
					paddleMode = 0;
					selectPaddle(1);
				    }
				    else
					    {
					paddleMode = 4;
					selectPaddle(0);
				    }
				    modeTimer = 5 * 60;
				}
				else if (bonusType == 5)
					{
				    if (paddleMode == 4)
					    {
					paddleMode = 0;
					selectPaddle(1);
				    }
				    else
					    {
					paddleMode = 5;
					selectPaddle(2);
				    }
				    modeTimer = 5 * 60;
				}
				bonusType = 0;
			    }
			}
		    // Drop stopped balls and renormalize the speed of the rest.
		    int write = 0;
		    // Compacts ballState in place, dropping every ball whose X and Y velocities are both
		    // zero. That is how a ball that reached the bottom, or was caught by the paddle, is
		    // removed.
		    for (int read = 0; read < ballCount * 4;
			 read += 4)
			{
			if (ballState[read + 2] != 0
			    || ballState[read + 3] != 0)
				{
			    ballState[write + 0] = ballState[read + 0];
			    ballState[write + 1] = ballState[read + 1];
			    // A ball may not travel flatter than a vertical speed of two thirds of ballSpeed.
			    // Example: with ballSpeed 24, a vertical speed of 6 is raised to 16, keeping its
			    // sign, before scaling.
			    if (Math.abs(ballState[read + 3]) * 3
				< 2 * ballSpeed)
				    {
				if (ballState[read + 3] > 0)
				    ballState[read + 3]
					= 2 * ballSpeed / 3;
				else
				    ballState[read + 3]
					= -2 * ballSpeed / 3;
			    }
			    // Scales the velocity so that |vx| + |vy| * tileH / tileW equals ballSpeed, which
			    // is a sum of absolute values with Y converted to X units. Example: with square
			    // tiles, ballSpeed 24 and velocity (30, 16), norm is 46, giving (15, 8).
			    int norm = (Math.abs(ballState[read + 2])
					 + (Math.abs(ballState[read + 3])
					    * tileH / tileW));
			    ballState[write + 2] = (ballState[read + 2]
						* ballSpeed / norm);
			    ballState[write + 3] = (ballState[read + 3]
						* ballSpeed / norm);
			    write += 4;
			}
		    }
		    ballCount = write / 4;
		    // A life is lost only when no ball is moving and none is held. lives counts spare
		    // balls, so the game ends at 0 instead of going negative.
		    if (ballCount == 0 && heldBallSide == 0)
			    {
			if (lives == 0)
				{
			    midlet.gameOver();
			    return;
			}
			lives--;
			launchBall(1);
			needsRedraw = true;
		    }
		    repaint();
		    serviceRepaints();
		    // The next level is built after the final frame of this one is shown.
		    if (bricksLeft <= 0)
			startLevel();
		    // The loop aims at one frame per 100 ms and skips the sleep when a frame runs late. So
		    // 5 * 60 frames of power-up mode last about 30 s.
		    frameStart += 100L;
		    long delay = frameStart - System.currentTimeMillis();
		    if (delay > 0L)
			    {
			try {
			    Thread.sleep(delay);
			}
			catch (Exception exception) {
			}
		    }
		}
	    }
	    catch (Exception exception) {
		exception.printStackTrace();
	    }
	    // Clearing gameThread lets a waiting startGame() start a new loop.
	    gameThread = null;
	}

    }

    public void startGame()
    {

	needsRedraw = true;
	addCommand(midlet.gameCommand);
	setCommandListener(midlet);
	try {
	    for (;;)
		{
		// A new game thread starts only after the previous loop has cleared gameThread. Until then
		// this polls every 100 ms.
		if (gameThread == null)
			{
		    running = true;
		    gameThread = new Thread(this);
		    gameThread.start();
		    break;
		}
		Thread.sleep(100L);
	    }
	}
	catch (Exception exception) {
	}

    }

}
