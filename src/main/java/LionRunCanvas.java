/*
 * Runs a sideways-scrolling runner game on a MIDP canvas: a lion sprite runs along a row of
 * recycled ground tiles and jumps while platforms, coins, diamonds, obstacles and birds scroll in
 * from the right. Each call to drawGame advances one frame. It moves the jump, runs collisions,
 * counts down the boost and blink timers, recycles tiles through updatePlatforms and shifts
 * everything with moveSprites, then drawScene composes the scene off-screen and draws it rotated
 * by 90 degrees. The shared counters frameCount, patternIndex and boostCharge tie the spawn and
 * placement methods to the power-up. The constructor must run first to load images and the stored
 * best score, and startPlay must run before the first frame. saveBestScore writes the record store
 * on each death.
 */
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Extends GameScreen, whose inherited fields such as sprite, counter, boostCharge, gameOver,
 * rising, jumping and falling hold the lion sprite and the state shared by all methods below.
 */
public final class LionRunCanvas extends GameScreen {
	private EMidlet midlet;
	/**
	 * Several of these images are frame strips that sprites slice into equal frames, for example
	 * lionImage into six running frames and the jump and fall strips into three each.
	 */
	private Image staticBackground, movingBackground, lionImage, lionJumpFrames, lionFallFrames;
	private Image lionDyingImage, platformImage, upPlatformImage, waterImage, coinImage;
	private Image diamondImage, barImage, waterSplashImage, lionPowerupImage, cactusImage;
	private Image treeImage, logImage, lowLogImage, popImage, lowObstacleImage, flashImage;
	private Image bird1Image, bird2Image, retryImage, boostImage;

	/**
	 * bgSprite1 and bgSprite2 share movingBackground and leapfrog each other to tile the scrolling
	 * backdrop.
	 */
	private Sprite staticBgSprite, bgSprite1, bgSprite2, barSprite, waterSplashSprite;
	private Sprite flashSprite, bird1Sprite, bird2Sprite, boostSprite;
	/**
	 * Sprite pools: an invisible sprite counts as free, and the spawn and place methods test this
	 * before repositioning it.
	 */
	private Sprite[] platformSprites, upPlatformSprites, coinSprites;
	private Sprite[] highObstacleSprites, lowObstacleSprites, diamondSprites;
	
	/**
	 * patternActive stays true from when a pattern index is drawn until patternRemaining runs out;
	 * patternStarted records that the pattern's obstacles, coins and platforms are already placed.
	 */
	private boolean patternActive= false;
	private boolean patternStarted= false;
	/**
	 * blinking gives 20 ticks of flicker without collisions after a power-up ends.
	 */
	private boolean blinking= false;
	private boolean jumpActive= false;
	/**
	 * powerupTextPending and powerupUsed start the power-up prompt once each time the charge
	 * reaches 80; boostBlinking flashes the boost icon while a boost is available.
	 */
	private boolean powerupTextPending= false;
	private boolean boostBlinking= false;
	private boolean powerupUsed= false;
	private boolean showHighScorePopup= false;

	private Random random;
	/**
	 * waterPlatformCount is how many wrapped ground tiles are still to become water in the current
	 * pattern; coinPattern (0 to 3) picks the low obstacle layout in spawnDiamonds; bird1Y and
	 * bird2Y are the birds' spawn heights.
	 */
	private int waterPlatformCount, coinPattern, bird1Y, bird2Y;
	/**
	 * patternIndex selects a layout family (0, 1 to 2, 3 to 4, 5 to 7, above 7); patternRemaining
	 * is a pixel budget reduced by worldSpeed on each tile wrap.
	 */
	private int patternIndex= 0, patternRemaining= 0;
	private Vector bestScoreRecords;
	private ScoreStore scoreStore;
	/**
	 * bgScrollSpeed and worldSpeed are pixels moved left per tick by the backdrop and by the
	 * world; lionRightInset feeds the lion's ground height.
	 */
	private int bgScrollSpeed, worldSpeed, lionRightInset= 0;
	/**
	 * jumpStep is the pixels moved per tick while rising or falling, jumpLimit the height above
	 * savedY where rising stops, and lionGroundY the lion's resting y on the ground.
	 */
	private int platformSpacing= 0, lionX, lionGroundY, jumpStep;
	/**
	 * deathFrames counts ticks since the run ended; platformWrapOffset is subtracted when tile 0
	 * wraps behind the last tile.
	 */
	private int jumpLimit, deathFrames, platformWrapOffset= 0;
	private int spawnGap= 0, groundSpawnY= 0, barY= 0, barX= 0;
	/**
	 * powerupFrames counts boost ticks up to 40; blinkFrames counts flicker ticks up to 20.
	 */
	private int coinStartX, coinY, powerupFrames, blinkFrames;
	private int highScorePopupFrames, powerupTextFrames, boostBlinkFrames;

	/**
	 * The scene is drawn rotated by 90 degrees, so screenHeight2 (the canvas height) is used as
	 * the scene's horizontal extent and screenWidth2 (the canvas width) as its vertical extent.
	 */
	private int screenHeight2 = getHeight();
	private int screenWidth2 = getWidth();
	/**
	 * Sizes the ground tile pool in loadImages.
	 */
	private double platformsPerScreen = 0;
	private int platformCount = 0;
	private Image backBuffer;

	
	/**
	 * Loads every image and sprite and reads the stored best score; the images must exist before
	 * startPlay touches any sprite.
	 */
	public LionRunCanvas(EMidlet midlet) {
		this.midlet = midlet;
		this.levelNumber = 1;
		this.menuIndex = 1;
		this.powerupTextFrames = 0;
		
		this.random = new Random();
		this.bestScoreRecords = new Vector();
		this.scoreStore = new ScoreStore();
		loadImages();
		
		this.backBuffer = Image.createImage(this.getHeight(), this.getWidth());
		
		if (bestScoreRecords.size() > 0) bestScoreRecords.removeAllElements();
		// saveBestScore leaves the BestScore store holding a single record, the best score as
		// decimal text, which is read back here.
		scoreStore.openStore("BestScore");
		bestScoreRecords = scoreStore.readRecords();
		scoreStore.closeStore();

		// With no stored record, bestScore keeps its inherited value; otherwise the first record
		// is parsed as an integer.
		if (bestScoreRecords.size() > 0) {
			this.bestScore = Integer.parseInt(bestScoreRecords.elementAt(0).toString());
		}
	}
	
	/**
	 * Hands the two MIDI resources to the inherited track loaders.
	 */
	public final void initGame() {
		loadLoopingTrack("menu.mid");
		loadGameOverTrack("GameOver.mid");
	}

	
	/**
	 * Resets the run state and lays the sprites out for a new run; it must follow loadImages and
	 * come before the first drawGame tick.
	 */
	public final void startPlay() {
		this.rising = false;
		this.jumping = false;
		this.falling = false;
		this.boostActive = false;
		this.blinking = false;
		this.powerupTextPending = false;
		this.powerupUsed = false;
		this.showHighScorePopup = false;
		this.counter = 0;
		this.highScorePopupFrames = 0;
		this.boostBlinkFrames = 0;
		this.frameCount = 0;
		this.patternActive = false;
		this.patternStarted = false;

		// Normal speeds; the power-up switches these to 20 and 60, and its end sets 4 and 17.
		this.bgScrollSpeed = 4;
		this.worldSpeed = 18;
		this.first = 0;
		this.fallStarted = 0;
		this.boostCharge = 0;
		// A jump rises 20 pixels per tick until it is 100 pixels above its start, which gives five
		// rising ticks and, from the ground, five falling ticks.
		this.jumpStep = 20; 
		this.jumpLimit = 100; 
		this.platformWrapOffset = 20; 
		this.spawnGap = 15; 
		this.groundSpawnY = 150; 
		this.barX = 5; 
		this.barY = 7; 
		this.coinStartX = 200; 
		this.coinY = 175; 
		this.lionRightInset = 32; 
		this.platformSpacing = 35; 
		this.lionX= 15;

		// Restores the six-frame running strip in case the last run ended on the dying or power-up
		// image.
		this.sprite.setImage(lionImage,lionImage.getWidth() / 6, lionImage.getHeight());
		// Limits the tree obstacle's collision box to a 31 by 47 area offset (7, 5) inside its
		// frame.
		highObstacleSprites[2].defineCollisionRectangle(7, 5, 31, 47);
		this.sprite.setPosition(lionX, this.lionGroundY);
		waterSplashSprite.setVisible(false);
		// Example: a 240 pixel canvas width and a 64 pixel lion frame give lionGroundY = 240 - 32
		// - 32 = 176; savedY starts there so the first jump is measured from the ground.
		this.lionGroundY = screenWidth2 - lionRightInset - (sprite.getWidth() / 2);
		this.savedY = lionGroundY;
		this.deathFrames = 0;
		this.powerupFrames = 0;
		this.blinkFrames = 0;
		this.gameOver = false;
		this.boostBlinking = false;
		// The second background starts at the first one's right edge so the two tile without a
		// gap.
		if (this.bgSprite1 != null && this.bgSprite2 != null) {
			this.bgSprite1.setPosition(0, 0);
			this.bgSprite2.setPosition(this.bgSprite1.getX() + this.bgSprite1.getWidth(), 0);
		}

		// Initialize platforms
		for (int i = 0; i < this.platformSprites.length; i++) {
			// Resets every ground tile, including any left as water, to the ground image, 35
			// pixels apart from x = 0 with bottoms on the scene's lower edge.
			this.platformSprites[i].setImage(this.platformImage,
					this.platformImage.getWidth(), this.platformImage.getHeight());
			this.platformSprites[i].setPosition(i * this.platformSpacing, this.screenWidth2
							- this.platformSprites[i].getHeight());
		}

		// Initialize upper platforms
		for (int i = 0; i < this.upPlatformSprites.length; i++) {
			// Only the top 8 pixel rows of an upper platform take part in collisions; the
			// platforms are parked beyond the right edge and hidden.
			this.upPlatformSprites[i].defineCollisionRectangle(0, 0,
					this.upPlatformImage.getWidth(), 8);
			this.upPlatformSprites[i].setPosition(this.screenHeight2 + this.upPlatformSprites[i].getWidth(),
							this.screenWidth2);
			this.upPlatformSprites[i].setVisible(false);
		}

		// Initialize coins
		for (int i = 0; i < this.coinSprites.length; i++) {
			// Coins start as a row past the right edge at y = 175, each on a random frame from 0
			// to 2 so their spins are out of step.
			this.coinSprites[i].setImage(this.coinImage,
					this.coinImage.getWidth() / 4, this.coinImage.getHeight());
			this.coinSprites[i].setPosition(this.screenHeight2 + coinStartX 
					+ i * (this.coinSprites[0].getWidth() + 5), this.coinY);
			this.coinSprites[i].setVisible(true);
			this.coinSprites[i].setFrame(Math.abs(random.nextInt() % 3));
		}

		// Position the high obstacle sprites off-screen to the right
		for (int i = 0; i < this.highObstacleSprites.length; i++) {
			// Hidden obstacles are the ones placeObstacles may pick up.
			this.highObstacleSprites[i].setPosition(this.screenHeight2 + this.highObstacleSprites[0].getWidth(), 0);
			this.highObstacleSprites[i].setVisible(false);
		}

		for (int j = 0; j < this.lowObstacleSprites.length; j++) {
			this.lowObstacleSprites[j].setPosition(this.screenHeight2 + this.lowObstacleSprites[j].getWidth(), 0);
			this.lowObstacleSprites[j].setVisible(false);
		}

		// Diamonds stay hidden until spawnDiamonds lays out a row.
		for (int i = 0; i < this.diamondSprites.length; i++) {
			this.diamondSprites[i].setPosition(40 + i * (this.diamondSprites[0].getWidth() + 5), 80);
			this.diamondSprites[i].setVisible(false);
		}

		// Hide and reposition birds
		this.bird1Sprite.setPosition(this.screenHeight2, 0);
		// Birds wait at the right edge, hidden until frameCount reaches 25.
		this.bird2Sprite.setPosition(this.screenHeight2, 0);
		this.bird1Sprite.setVisible(false);
		this.bird2Sprite.setVisible(false);

		// Position the bar
		this.barSprite.setPosition(this.barX, this.barY);

		// Position the player character
		this.sprite.setPosition(this.lionX, this.lionGroundY);
		// The lion is placed again here because lionGroundY was recomputed after the earlier
		// setPosition call.
		this.sprite.setVisible(true);

		// Hide and reposition water splash
		this.waterSplashSprite.setPosition(this.lionX, this.lionGroundY);
		this.waterSplashSprite.setVisible(false);

		// Hide flash effect
		this.flashSprite.setPosition(this.lionX, this.lionGroundY);
		this.flashSprite.setVisible(false);

		// Hide boost sprite
		this.boostSprite.setPosition(20, 25);
		// The boost icon sits at (20, 25) and stays hidden until the charge is full.
		this.boostSprite.setVisible(false);
	}

	/**
	 * Loads each image resource and builds the sprites and pools; an exception at any step is
	 * caught and printed, so the images and sprites after the failing one are left unassigned.
	 */
	private void loadImages() {
		try {
			staticBackground = Image.createImage("/bg_static.png");
			movingBackground = Image.createImage("/bg_move.png");
			lionImage = Image.createImage("/lon001.png");
			platformImage = Image.createImage("/platform.png");
			waterImage = Image.createImage("/water.png");
			waterSplashImage = Image.createImage("/water_anim.png");
			coinImage = Image.createImage("/coin.png");
			popImage = Image.createImage("/pop.png");
			diamondImage = Image.createImage("/diamond.png");
			barImage = Image.createImage("/bar1.png");
			flashImage = Image.createImage("/flash.png");

			lowObstacleImage = Image.createImage("/as.png");
			treeImage = Image.createImage("/tree.png");
			logImage = Image.createImage("/log.png");
			lowLogImage = Image.createImage("/log.png");
			cactusImage = Image.createImage("/cactus.png");

			upPlatformImage = Image.createImage("/up_platform.png");
			lionJumpFrames = Image.createImage("/01.png");
			lionFallFrames = Image.createImage("/02.png");
			lionDyingImage = Image.createImage("/lion_dying.png");

			lionPowerupImage = Image.createImage("/lion_powerup.png");
			bird1Image = Image.createImage("/bird1.png");
			bird2Image = Image.createImage("/bird2.png");

			staticBgSprite = new Sprite(staticBackground);
			bgSprite1 = new Sprite(movingBackground);
			bgSprite2 = new Sprite(movingBackground);

			barSprite = new Sprite(barImage);
			retryImage = Image.createImage("/retry.png");
			boostImage = Image.createImage("/boost.png");

			// The flash strip has three frames side by side; the splash image is a 2 by 2 grid
			// giving four frames.
			flashSprite = new Sprite(flashImage, flashImage.getWidth() / 3,
					flashImage.getHeight());
			waterSplashSprite = new Sprite(waterSplashImage,
					waterSplashImage.getWidth() / 2,
					waterSplashImage.getHeight() / 2);

			sprite = new Sprite(lionImage, lionImage.getWidth() / 6,
					lionImage.getHeight());
			// Only the 70 by 55 area at (42, 11) of each lion frame can collide.
			sprite.defineCollisionRectangle(42, 11, 70, 55);

			// The integer division happens before the conversion to double: a 320 pixel scene
			// width and a 40 pixel tile give 320 / 37 = 8, so 11 tiles, three more than fit,
			// leaving spares to recycle off-screen.
			platformsPerScreen = screenHeight2 / (platformImage.getWidth() - 3);
			platformCount = (int) (Math.floor(platformsPerScreen) + 3);
			platformSprites = new Sprite[platformCount];
			// Pool sizes: three upper platforms, fifteen coins and ten diamonds.
			upPlatformSprites = new Sprite[3];
			coinSprites = new Sprite[15];
			diamondSprites = new Sprite[10];

			int i;
			for (i = 0; i < platformSprites.length; i++) {
				platformSprites[i] = new Sprite(platformImage);
			}

			for (i = 0; i < upPlatformSprites.length; i++) {
				upPlatformSprites[i] = new Sprite(upPlatformImage);
				upPlatformSprites[i].defineCollisionRectangle(0, 0, upPlatformImage.getWidth(), 8);
				upPlatformSprites[i].setPosition(screenHeight2 + upPlatformSprites[i].getWidth(), screenWidth2);
				upPlatformSprites[i].setVisible(false);
			}

			for (i = 0; i < coinSprites.length; i++) {
				coinSprites[i] = new Sprite(coinImage, coinImage.getWidth() / 4, coinImage.getHeight());
			}

			for (i = 0; i < diamondSprites.length; i++) {
				diamondSprites[i] = new Sprite(diamondImage, diamondImage.getWidth() / 4, diamondImage.getHeight());
			}

			bird1Sprite = new Sprite(bird1Image, bird1Image.getWidth() / 4, bird1Image.getHeight());
			bird2Sprite = new Sprite(bird2Image, bird2Image.getWidth() / 4, bird2Image.getHeight());
			boostSprite = new Sprite(boostImage);

			// Index order matters: 0 is the two-frame cactus, 1 the log and 2 the tree, and
			// startPlay, moveSprites and spawnDiamonds refer to them by index.
			this.highObstacleSprites = new Sprite[3];
			this.highObstacleSprites[0] = new Sprite(this.cactusImage, this.cactusImage.getWidth() / 2, this.cactusImage.getHeight());
			this.highObstacleSprites[1] = new Sprite(this.logImage);
			this.highObstacleSprites[2] = new Sprite(this.treeImage);

			// Two low obstacles, whose images spawnDiamonds swaps per layout.
			this.lowObstacleSprites = new Sprite[2];
			this.lowObstacleSprites[0] = new Sprite(this.lowLogImage);
			this.lowObstacleSprites[1] = new Sprite(this.lowObstacleImage);
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("image not found");
			return;
		}
	}

	
	/**
	 * Handles one tick of contacts in order: upper platforms, coins, diamonds, obstacles, then
	 * ground and water tiles.
	 */
	private void checkCollisions() {
		for (int i = 0; i < upPlatformSprites.length; i++) {
			// The tests are pixel-level; Sprite.collidesWith reports no collision with a hidden
			// sprite, so parked platforms and collected pickups are ignored.
			if (sprite.collidesWith(upPlatformSprites[i], true)) {
				rising = false;
				jumping = false;
				
				// Snaps the lion onto the platform top, sunk 4 pixels so it still overlaps the
				// platform on the next tick and the landing holds.
				sprite.setPosition(sprite.getX(), upPlatformSprites[i].getY() - sprite.getHeight() + 4);
				sprite.setImage(lionImage, lionImage.getWidth() / 6, lionImage.getHeight());
			} else if ((!rising) && (jumping)) {
				// Once rising has stopped, a jump with no platform contact switches to the falling
				// strip; this runs once per platform not touched, so it can repeat within one
				// call.
				sprite.setImage(lionFallFrames, lionFallFrames.getWidth() / 3, lionFallFrames.getHeight());

				falling = true;
				System.out.println("moveDown"+falling);
			}
		}

		for (int i = 0; i < coinSprites.length; i++) {
			if ((sprite != null) && (coinSprites[i] != null) 
					&& (sprite.collidesWith(coinSprites[i], true))) {
				
				// Centres the flash vertically on the pickup, 10 pixels to its left.
				flashSprite.setPosition(coinSprites[i].getX() - 10,
						coinSprites[i].getY() - flashSprite.getHeight() / 2);
				flashSprite.setVisible(true);
				// Hiding the coin stops it counting again, because hidden sprites never collide.
				coinSprites[i].setVisible(false);
				// boostCharge is also the width in pixels of the yellow fill in drawScene; it
				// grows by one per pickup while it is no more than the bar width minus 14.
				if (boostCharge <= barSprite.getWidth() - 14)
					boostCharge++;
			}
		}

		for (int i = 0; i < diamondSprites.length; i++) {
			if ((sprite != null) && (diamondSprites[i] != null) 
					&& (sprite.collidesWith(diamondSprites[i], true))) {
				
				flashSprite.setPosition(diamondSprites[i].getX() - 10,
						diamondSprites[i].getY() - flashImage.getHeight() / 2);
				flashSprite.setVisible(true);
				diamondSprites[i].setVisible(false);
				if (boostCharge <= barSprite.getWidth() - 14)
					boostCharge++;
			}
		}

		if (!gameOver) {
			for (int i = 0; i < highObstacleSprites.length; i++) {
				if ((sprite != null) && (highObstacleSprites[i] != null) 
						&& (sprite.collidesWith(highObstacleSprites[i], true))) {
					
					// An obstacle hit ends the run: the lion shows dying frame 3 beside the
					// obstacle, the best score is saved and the music switches to the game-over
					// track.
					sprite.setImage(lionDyingImage, lionDyingImage.getWidth() / 4,
							lionDyingImage.getHeight());
					sprite.setFrame(3);
					// Sets the lion's x to the obstacle's x minus the obstacle's height, and lines
					// the lion's bottom up with the obstacle's bottom.
					sprite.setPosition(highObstacleSprites[i].getX() - highObstacleSprites[i].getHeight(),
									highObstacleSprites[i].getY() + highObstacleSprites[i].getHeight() - sprite.getHeight());

					gameOver = true;
					saveBestScore();
					stopLoopMusic();
					first = 0;
					if (first == 0) {
						playGameOverMusic();
						first = 1;
					}
					
					System.out.println("obstacle collides"+i);
				}
			}

			for (int j = 0; j < lowObstacleSprites.length; j++) {
				if ((sprite != null) && (lowObstacleSprites[j] != null) 
						&& (sprite.collidesWith(lowObstacleSprites[j], true))) {
					
					sprite.setImage(lionDyingImage, lionDyingImage.getWidth() / 4, lionDyingImage.getHeight());
					sprite.setFrame(3);
					sprite.setPosition(lowObstacleSprites[j].getX() - lowObstacleSprites[j].getHeight(),
							lowObstacleSprites[j].getY() + lowObstacleSprites[j].getHeight() - sprite.getHeight());
					
					gameOver = true;
					saveBestScore();
					stopLoopMusic();
					first = 0;
					if (first == 0) {
						playGameOverMusic();
						first = 1;
					}
					
					System.out.println("obstacle collides"+j);
				}
			}
		}

		// Ground and water tiles share one pool and are told apart only by frame height, so
		// platformImage and waterImage must differ in height for water to be detected.
		for (int k = 0; k < platformSprites.length; k++) {
			if ((sprite != null) && (platformSprites[k] != null) 
					&& (platformSprites[k].getHeight() == platformImage.getHeight()) 
					&& (platformSprites[k].collidesWith(sprite, true))) {
				
				// Touching ground ends the jump and snaps the lion back to its running spot.
				falling = false;
				jumping = false;
				sprite.setPosition(lionX, lionGroundY);
				System.out.println("platform coliides"+k);

			} else if ((sprite != null) && (platformSprites[k] != null) 
					&& (platformSprites[k].getHeight() == waterImage.getHeight()) 
					&& (platformSprites[k].collidesWith(sprite, false))) {
				
				// Water uses a bounding-box test (pixel level false). The splash sits on top of
				// the water tile 7 pixels right of the lion, and the lion is hidden.
				waterSplashSprite.setPosition(lionX + 7,
						platformSprites[k].getY() - waterSplashSprite.getHeight());
				
				sprite.setVisible(false);
				waterSplashSprite.setVisible(true);
				gameOver = true;
				saveBestScore();
				stopLoopMusic();
				first = 0;
				if (first == 0) {
					playGameOverMusic();
					first = 1;
				}
				System.out.println("water coliides"+k);
			}
		}
	}

	
	/**
	 * Advances one frame while the run lasts and then draws. After death it only draws the frozen
	 * scene and, from the tenth frame on, the game-over panel over it.
	 */
	public final void drawGame(Graphics g) {
		if (!gameOver) {
			// The flash hides after showing frame 2; nextFrame still runs that tick and wraps it
			// to frame 0, ready for the next pickup.
			if (flashSprite.isVisible()) {
				if (flashSprite.getFrame() == 2) {
					flashSprite.setVisible(false);
				}
				flashSprite.nextFrame();
			}

			// The splash likewise plays its four frames and hides after frame 3.
			if (waterSplashSprite.isVisible()) {
				if (waterSplashSprite.getFrame() == 3) {
					waterSplashSprite.setVisible(false);
				}
				waterSplashSprite.nextFrame();
			}

			// Jump mechanics
			counter++;
			// Example from savedY 176: y goes 156, 136, 116, 96, 76, and at 76 the test 76 > 76
			// fails, so rising stops after five steps; y > 6 keeps the lion off the top edge.
			if (rising && !falling && sprite.getY() > savedY - jumpLimit
					&& sprite.getY() > 6) {
				
				sprite.setImage(lionJumpFrames,
						lionJumpFrames.getWidth() / 3, lionJumpFrames.getHeight());
				sprite.move(0, -jumpStep);
				System.out.println("Upp frame"+sprite.getFrame());
				if (sprite.getFrame() != 2) {
					sprite.nextFrame();
				}
			} else {
				rising = false;
				falling = true;
			}

			if (falling && (sprite.getY() < lionGroundY)) {
				System.out.println("isfly"+false);
				// fallStarted makes the fall strip start at frame 0 once per jump; handleKey
				// resets it.
				if (fallStarted == 0) {
					sprite.setImage(lionFallFrames,
							lionFallFrames.getWidth() / 3, lionFallFrames.getHeight());
					sprite.setFrame(0);
					fallStarted = 1;
				}
				System.out.println("downn frame"+sprite.getFrame());
				// The fall animation stops on its last frame, 2, until landing.
				if (sprite.getFrame() != 2) {
					sprite.nextFrame();
				}
				sprite.move(0, jumpStep);
			} else if (sprite.getY() >= lionGroundY) {
				falling = false;
				jumping = false;
				jumpActive = false;
				// Restores the running strip after a jump; the strips are told apart by height.
				if (sprite.getHeight() != lionImage.getHeight()) {
					sprite.setImage(lionImage, lionImage.getWidth() / 6,
							lionImage.getHeight());
				}
			}

			// Collisions
			if (!boostActive && !blinking) {
				// During a boost and the blinking after it no collisions run, so the lion can
				// neither die, collect pickups nor land on platforms.
				checkCollisions();
			}

			// Handle lion blinking state
			if (blinking) {
				// Twenty ticks of flicker: the lion is visible on odd counts and hidden on even
				// ones, then forced visible.
				blinkFrames++;
				if (blinkFrames % 2 == 0) {
					sprite.setVisible(false);
				} else {
					sprite.setVisible(true);
				}
				System.out.println("blinkTime ="+blinkFrames);
				if (blinkFrames == 20) {
					blinking = false;
					blinkFrames = 0;
					sprite.setVisible(true);
				}
			}

			// A bestScore of 0 means no record yet, so no popup appears. The flag is set again
			// each tick past the record, but highScorePopupFrames is reset only in startPlay, so
			// the popup blinks once per run.
			if (counter > bestScore && bestScore != 0) {
				showHighScorePopup = true;
				System.out.println("bestScore "+bestScore+" score "+counter+" highScorePopupBool"+ showHighScorePopup);
			}

			// frameCount rises only between patterns and is read here before updatePlatforms
			// increments it, so each gap between patterns spawns birds at 25 and, at 30, a diamond
			// row with a new low obstacle layout.
			if (frameCount == 30) {
				coinPattern = Math.abs(random.nextInt() % 4);
				System.out.println("coinRand="+coinPattern);
				spawnDiamonds();
				System.out.println("hi"+frameCount);
			}
			if (frameCount == 25) {
				// This reduces to nextInt(31) + width - 100, so 140 to 170 on a 240 pixel wide
				// canvas; bird2Y is nextInt(21) + width - 130, so 110 to 130.
				bird1Y = Math.abs(random.nextInt(getWidth() - 70 - getWidth() + 100 + 1) + getWidth() - 100);
				bird2Y = Math.abs(random.nextInt(getWidth() - 110 - getWidth() + 130 + 1) + getWidth() - 130);
				System.out.println("birdRand1"+bird1Y);
				System.out.println("birdRand2"+bird2Y);
				bird1Sprite.setVisible(true);
				bird2Sprite.setVisible(true);
				bird1Sprite.setPosition(screenHeight2, bird1Y);
				bird2Sprite.setPosition(screenHeight2, bird2Y);
			}

			// A boost needs boostCharge at exactly 80 and boostActive set by key 6. For 40 ticks
			// the lion uses the power-up strip, scores 4 per tick and the world moves 60 pixels
			// per tick; then normal values return, the charge empties and 20 blinking ticks
			// follow.
			if (boostCharge == 80 && boostActive) {
				boostSprite.setVisible(false);
				boostBlinking = false;
				boostBlinkFrames = 0;
				System.out.println("inside if block"+boostActive);
				if (powerupFrames < 40) {
					powerupFrames++;
					counter += 3;
					sprite.setImage(lionPowerupImage, lionPowerupImage.getWidth() / 2, lionPowerupImage.getHeight());
					bgScrollSpeed = 20;
					worldSpeed = 60;
					// platformWrapOffset follows worldSpeed so wrapped tiles still meet without a
					// gap.
					platformWrapOffset = 60;
					System.out.println("inside if block power uptime"+powerupFrames);

				} else if (powerupFrames == 40) {
					blinking = true;
					boostActive = false;
					sprite.setImage(lionImage, lionImage.getWidth() / 6, lionImage.getHeight());
					bgScrollSpeed = 4;
					worldSpeed = 17;
					platformWrapOffset = 20;
					boostCharge = 0;
					powerupUsed = false;
					powerupFrames = 0;
					System.out.println("inside if block power uptime"+powerupFrames);

				}
			}

			// Scroll the world and the background
			updatePlatforms();
			// Tiles wrap before moveSprites, so obstacles and coins placed on a wrap are shifted
			// by the same tick's movement.
			moveSprites();
			// A copy that has fully left the left edge jumps to the other copy's right edge before
			// both move.
			if (bgSprite1.getX() < -bgSprite1.getWidth()) {
				bgSprite1.setPosition(bgSprite2.getX() + bgSprite2.getWidth(), 0);
			}
			if (bgSprite2.getX() < -bgSprite2.getWidth()) {
				bgSprite2.setPosition(bgSprite1.getX() + bgSprite1.getWidth(), 0);
			}
			bgSprite1.move(-bgScrollSpeed, 0);
			bgSprite2.move(-bgScrollSpeed, 0);
		}

		drawScene(g);

		// From the tenth frame after death, both tracks are stopped and the panel is redrawn on
		// every call.
		if (gameOver) {
			deathFrames++;
			if (deathFrames >= 10) {
				stopLoopMusic();
				stopGameOverMusic();

				// Uses the same rotated composition as drawScene: drawn into a getHeight() by
				// getWidth() image, then rotated 90 degrees onto the canvas.
				Image deathImage = Image.createImage(getHeight(), getWidth());
				Graphics deathGraphics = deathImage.getGraphics();

				deathGraphics.drawImage(staticBackground, getHeight() / 2, getWidth() / 2, Graphics.HCENTER | Graphics.VCENTER);
				deathGraphics.drawImage(popImage,getHeight() / 2,popImage.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
				deathGraphics.setColor(0xFFFF00);
				deathGraphics.drawString(""+texts[16], getHeight() / 2, getWidth() / 2 + 5, Graphics.BASELINE | Graphics.HCENTER);
				deathGraphics.drawString(""+texts[14]+":"+counter, getHeight() / 2, getWidth() / 2 + 35, Graphics.BASELINE | Graphics.HCENTER);
				deathGraphics.drawString(""+texts[3]+":"+bestScore, getHeight() / 2, getWidth() / 2 + 55, Graphics.BASELINE | Graphics.HCENTER);
				// The retry and home icons sit on either side of the centre, 13 pixels from it,
				// with their bottoms 18 pixels above the lower edge.
				deathGraphics.drawImage(retryImage, getHeight() / 2 - 13, 
						getWidth() - 18, Graphics.BOTTOM | Graphics.RIGHT);
				deathGraphics.drawImage(homeIcon, getHeight() / 2 + 13, getWidth() - 18, Graphics.BOTTOM | Graphics.LEFT);
				g.drawRegion(deathImage, 0, 0, getHeight(), getWidth(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);

				// Requests another paint so the panel stays up while no frame logic runs.
				repaint();
			}
		}
	}

	
	/**
	 * Builds a new off-screen image on each call and paints back to front: backgrounds, boost bar,
	 * tiles, pickups, obstacles, birds, flash, lion, splash, prompts, score, boost icon and pause
	 * button.
	 */
	private void drawScene(Graphics g) {
		// The scene is drawn with width and height swapped and rotated onto the canvas
		Image backgroundImage = Image.createImage(getHeight(), getWidth());
		Graphics bufferGraphics = backgroundImage.getGraphics();
		
		staticBgSprite.paint(bufferGraphics);
		bgSprite1.paint(bufferGraphics);
		bgSprite2.paint(bufferGraphics);
		
		barSprite.paint(bufferGraphics);
		bufferGraphics.setColor(0xFFFF00);
		// The fill starts 6 pixels inside the bar, is 5 pixels tall and is boostCharge pixels
		// wide.
		bufferGraphics.fillRect(barX + 6, barY + 6, boostCharge, 5);
		
		int i;
		for (i = 0; i < platformSprites.length; i++) {
			platformSprites[i].paint(bufferGraphics);
		}

		for (i = 0; i < upPlatformSprites.length; i++) {
			upPlatformSprites[i].paint(bufferGraphics);
		}

		for (i = 0; i < coinSprites.length; i++) {
			coinSprites[i].paint(bufferGraphics);
		}

		for (i = 0; i < diamondSprites.length; i++) {
			diamondSprites[i].paint(bufferGraphics);
		}

		for (i = 0; i < highObstacleSprites.length; i++) {
			highObstacleSprites[i].paint(bufferGraphics);
		}

		for (i = 0; i < lowObstacleSprites.length; i++) {
			lowObstacleSprites[i].paint(bufferGraphics);
		}

		bird1Sprite.paint(bufferGraphics);
		bird2Sprite.paint(bufferGraphics);
		flashSprite.paint(bufferGraphics);
		sprite.paint(bufferGraphics);
		waterSplashSprite.paint(bufferGraphics);
		
		// The first tick at a full charge arms the prompt once until the power-up ends and clears
		// powerupUsed.
		if ((boostCharge == 80) && (!powerupUsed)) {
			powerupTextPending = true;
			powerupUsed = true;
		}
		if (boostCharge == 80) {
			boostBlinking = true;
		}
		// While a boost is available the icon is hidden on every fourth tick.
		if (boostBlinking && !boostActive) {
			boostBlinkFrames++;
			if (boostBlinkFrames % 4 == 0) {
				boostSprite.setVisible(false);
			} else {
				boostSprite.setVisible(true);
			}
		}

		// The prompt texts[17] is drawn for up to 50 ticks and skipped on every sixth tick to
		// blink.
		if ((powerupTextPending) && (boostCharge == 80) && (!boostActive)
				&& (powerupTextFrames < 50)) {
			
			powerupTextFrames++;
			if (powerupTextFrames % 6 == 0) {
				System.out.println("do nothing");
			} else {
				drawScrollableText(bufferGraphics, texts[17], font,
						getHeight() / 2, getWidth() / 2 - 30, 30, 0xFFFF, Graphics.TOP | Graphics.HCENTER);
			}
			if (powerupTextFrames == 50) {
				powerupTextPending = false;
			}
		}

		bufferGraphics.setColor(0xFFFF00);
		
		// The score label texts[14] and counter are drawn centred 20 pixels right of the scene's
		// middle, 5 pixels from the top.
		bufferGraphics.drawString(""+texts[14]+":"+this.counter, screenHeight2 / 2 + 20,5, Graphics.TOP | Graphics.HCENTER);
		if (showHighScorePopup ) {
			highScorePopupFrames++;
			if (highScorePopupFrames < 20) {
				if (highScorePopupFrames % 4 == 0) {
					System.out.println("do nothing");
				} else {
					bufferGraphics.drawString(""+texts[3], getHeight() / 2, getWidth() / 2 - 20, Graphics.BASELINE | Graphics.HCENTER);
				}
			} else if (highScorePopupFrames == 20) {
				showHighScorePopup = false;
			}
		}

		boostSprite.paint(bufferGraphics);
		bufferGraphics.drawImage(pauseButtonImage, getHeight() - 3, 2, Graphics.TOP | Graphics.RIGHT);
		// Rotates the composed scene by 90 degrees onto the canvas.
		g.drawRegion(backgroundImage, 0, 0, getHeight(), getWidth(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	
	/**
	 * Shifts the pooled sprites left by worldSpeed and steps their animations; a sprite past the
	 * left edge is hidden, which returns it to its pool.
	 */
	private void moveSprites() {
		int i;
		for (i = 0; i < upPlatformSprites.length; i++) {
			upPlatformSprites[i].move(-worldSpeed, 0);
			if (upPlatformSprites[i].getX() < -upPlatformSprites[i].getWidth()) {
				upPlatformSprites[i].setVisible(false);
			}
		}

		for (i = 0; i < coinSprites.length; i++) {
			if (coinSprites[i].getX() < -coinSprites[i].getWidth()) {
				coinSprites[i].setVisible(false);
			}
			coinSprites[i].move(-worldSpeed, 0);
			// Only sprites showing the coin strip spin, since placeCoins may reskin coin sprites
			// as diamonds; heights tell the two apart.
			if (coinSprites[i].getHeight() == coinImage.getHeight()) {
				coinSprites[i].nextFrame();
			}
		}

		for (i = 0; i < diamondSprites.length; i++) {
			if (diamondSprites[i].getX() < -diamondSprites[i].getWidth()) {
				diamondSprites[i].setVisible(false);
			}
			diamondSprites[i].move(-worldSpeed, 0);
		}

		for (i = 0; i < highObstacleSprites.length; i++) {
			if (highObstacleSprites[i].getX() < -highObstacleSprites[i].getWidth()) {
				highObstacleSprites[i].setVisible(false);
			}
			highObstacleSprites[i].move(-worldSpeed, 0);
			// Holds the cactus on frame 0.
			highObstacleSprites[0].setFrame(0);
		}

		for (i = 0; i < lowObstacleSprites.length; i++) {
			if (lowObstacleSprites[i].getX() < -lowObstacleSprites[i].getWidth()) {
				lowObstacleSprites[i].setVisible(false);
			}
			lowObstacleSprites[i].move(-worldSpeed, 0);
		}

		bird1Sprite.nextFrame();
		if (bird1Sprite.getX() < -bird1Sprite.getWidth()) {
			bird1Sprite.setVisible(false);
		}
		// Birds move at their own speed, regardless of worldSpeed: 10 and 8 pixels left and 5 up
		// per tick.
		bird1Sprite.move(-10, -5);

		bird2Sprite.nextFrame();
		if (bird2Sprite.getX() < -bird2Sprite.getWidth()) {
			bird2Sprite.setVisible(false);
		}
		bird2Sprite.move(-8, -5);
		// The run animation advances only while the running strip is shown.
		if (sprite.getHeight() == lionImage.getHeight()) {
			sprite.nextFrame();
		}
	}

	/**
	 * Recycles ground tiles that leave the left edge and drives the pattern cycle: 50 ticks
	 * without a pattern, then a random pattern that places platforms, coins and obstacles and
	 * turns some tiles into water.
	 */
	private void updatePlatforms() {
		if (!patternActive) {
			if (frameCount < 50) {
				frameCount++;
			} else if (frameCount == 50) {
				// Math.abs of the remainder gives 0 to platformCount - 1, for example 0 to 10 with
				// 11 tiles; the same number is both patternIndex and the count of water tiles.
				this.waterPlatformCount = Math.abs(this.random.nextInt()% this.platformCount);
				patternIndex = this.waterPlatformCount;
				System.out.println("rand= "+waterPlatformCount);
				frameCount = 0;
				patternActive = true;
			}
		}

		for (int i = 0; i < platformSprites.length; i++) {
			platformSprites[i].move(-worldSpeed, 0);
			if (platformSprites[i].getX() < -platformSprites[i].getWidth()) {
				// Placement happens once per pattern, on its first tile wrap.
				if ((patternActive) && (!patternStarted)) {
					// Example: patternIndex 2 with 40 pixel tiles gives 80; this wrap and the
					// later ones subtract worldSpeed 18 (62, 44, 26, 8, -10), and the sixth wrap
					// ends the pattern. Index 0 gives 0, which ends the pattern on its first wrap.
					patternRemaining = patternIndex;
					patternRemaining *= platformSprites[0].getWidth();
					patternStarted = true;
					placeObstacles();
					placeCoins();

					// Upper platforms by family: none for 0, spawnLowPlatforms for 1 to 2, a
					// single platform at groundSpawnY for 3 to 4, spawnMidPlatforms for 5 to 7 and
					// spawnHighPlatforms above 7.
					if ((patternIndex >= 3) 
							&& (patternIndex <= 4)
							&& (this.upPlatformSprites[0] != null)
							&& (!this.upPlatformSprites[0].isVisible())) {
						this.upPlatformSprites[0].setPosition(screenWidth2 
								+ this.upPlatformImage.getWidth() + spawnGap, groundSpawnY);
						this.upPlatformSprites[0].setVisible(true);
					}
					if ((patternIndex >= 5) && (patternIndex <= 7)) {
						spawnMidPlatforms();
					}
					if (patternIndex > 7) {
						spawnHighPlatforms();
					}
					if ((patternIndex > 0) && (patternIndex < 3)) {
						spawnLowPlatforms();
					}
				}

				if (patternActive) {
					if (patternRemaining > 0) {
						patternRemaining -= worldSpeed;
					} else {
						patternActive = false;
						patternStarted = false;
					}
				}

				// A wrapped tile is reset to ground and placed at its predecessor's right edge.
				// Tile 0 follows the last tile, which has not moved yet this tick, so
				// platformWrapOffset, kept close to worldSpeed, closes that gap.
				platformSprites[i].setImage(platformImage, 
						platformImage.getWidth(), platformImage.getHeight());
				if (i == 0) {
					platformSprites[i].setPosition(
							platformSprites[-1 + platformSprites.length].getX()
							+ platformSprites[-1 + platformSprites.length].getWidth() - platformWrapOffset, screenWidth2 - platformImage.getHeight());
				} else {
					platformSprites[i].setPosition(platformSprites[i - 1].getX()
							+ platformSprites[i - 1].getWidth(), screenWidth2 - platformImage.getHeight());
				}

				// While the pattern lasts, the first waterPlatformCount wrapped tiles become
				// water, placed so their bottoms stay on the scene's lower edge.
				if ((waterPlatformCount > 0)
						&& (patternActive)) {
					platformSprites[i].setImage(waterImage, waterImage.getWidth(), waterImage.getHeight());
					if (i == 0) {
						platformSprites[i].setPosition(platformSprites[-1 + platformSprites.length].getX()
								+ platformSprites[-1 + platformSprites.length].getWidth()
								- platformWrapOffset, screenWidth2 - waterImage.getHeight());
					} else {
						platformSprites[i].setPosition(platformSprites[i - 1].getX()
								+ platformSprites[i - 1].getWidth(), screenWidth2 - waterImage.getHeight());
					}
					waterPlatformCount--;
				}
			}
		}
	}

	
	/**
	 * Places up to three hidden upper platforms for patterns above 7: one at y = 75 and two one
	 * piece-height lower, a platform width to its left and right, all beyond the right edge.
	 * Platforms are used in index order, so one still on screen means fewer are placed.
	 */
	private void spawnHighPlatforms() {
		int gridColumns = 3;
		int pieceH = upPlatformSprites[0].getHeight() + (platformImage.getHeight() * 2);
		int pieceW = upPlatformSprites[0].getWidth();
		int baseX = screenWidth2 + upPlatformImage.getWidth() + (platformImage.getWidth() * 4) + spawnGap;
		int ground = 75;
		int[] targetX = new int[]{0, 0, 0};
		int[] targetY = new int[]{0, 0, 0};
		int[] offsetX = new int[]{baseX, baseX - pieceW, baseX + pieceW};
		int[] offsetY = new int[]{ground, pieceH + ground, pieceH + ground};
		
		for (int j = 0; j < targetX.length; j++) {
			targetX[j] = offsetX[j];
			targetY[j] = offsetY[j];
		}

		int spawnedCount = 0;
		for (int s = 0; s < upPlatformSprites.length; s++) {
			if ((upPlatformSprites[s] != null) && (!upPlatformSprites[s].isVisible()) && (spawnedCount < gridColumns)) {
				upPlatformSprites[s].setPosition(targetX[spawnedCount], targetY[spawnedCount]);
				upPlatformSprites[s].setVisible(true);
				spawnedCount++;
			}
		}
	}

	
	/**
	 * Places up to two hidden upper platforms at groundSpawnY beyond the right edge, the second a
	 * platform width plus two tile widths further on.
	 */
	private void spawnMidPlatforms() {
		int platW = upPlatformSprites[0].getWidth();
		int startX = screenWidth2 + upPlatformImage.getWidth() + platformImage.getWidth();
		int startY = groundSpawnY;
		int[] xa = new int[]{0, 0};
		int[] ya = new int[]{0, 0};
		int[] xb = new int[]{startX, startX + platW + platformImage.getWidth() * 2};
		int[] yb = new int[]{startY, startY};
		
		for (int j = 0; j < xa.length; j++) {
			xa[j] = xb[j];
			ya[j] = yb[j];
		}

		int count = 0;
		for (int s = 0; s < upPlatformSprites.length; s++) {
			if ((upPlatformSprites[s] != null) && (!upPlatformSprites[s].isVisible()) && (count < 2)) {
				upPlatformSprites[s].setPosition(xa[count], ya[count]);
				upPlatformSprites[s].setVisible(true);
				count++;
			}
		}
	}

	
	/**
	 * Like spawnMidPlatforms, but the second platform is raised by half the sum of the upper
	 * platform and tile heights.
	 */
	private void spawnLowPlatforms() {
		int totalHeight = upPlatformSprites[0].getHeight() + platformImage.getHeight();
		int plank = upPlatformSprites[0].getWidth();
		int originX = screenWidth2 + upPlatformImage.getWidth() + platformImage.getWidth();
		int originY = groundSpawnY;
		int[] ox = new int[]{0, 0};
		int[] oy = new int[]{0, 0};
		int[] cx = new int[]{originX, originX + plank + platformImage.getWidth() * 2};
		int[] cy = new int[]{originY, originY - totalHeight / 2};
		
		for (int j = 0; j < ox.length; j++) {
			ox[j] = cx[j];
			oy[j] = cy[j];
		}
		
		int spawned = 0;
		for (int s = 0; s < upPlatformSprites.length; s++) {
			if ((upPlatformSprites[s] != null) && (!upPlatformSprites[s].isVisible()) && (spawned < 2)) {
				upPlatformSprites[s].setPosition(ox[spawned], oy[spawned]);
				upPlatformSprites[s].setVisible(true);
				spawned++;
			}
		}
	}

	
	/**
	 * Lays ten diamonds at y = 120, starting two diamond widths past the right edge and 5 pixels
	 * apart, and positions both low obstacles from coinPattern. The obstacles are made visible
	 * only while the tree is hidden, though their positions are set either way.
	 */
	private void spawnDiamonds() {
		int i;
		for (i = 0; i < diamondSprites.length; i++) {
			int x = screenHeight2 + diamondSprites[0].getWidth() * 2
					+ i * (diamondSprites[0].getWidth() + 5);

			int y = 120;
			diamondSprites[i].setPosition(x, y);
			diamondSprites[i].setFrame(Math.abs(random.nextInt() % 4));
			diamondSprites[i].setVisible(true);
		}

		// The images are reset first because layouts 1 to 3 swap them.
		lowObstacleSprites[0].setImage(lowLogImage, lowLogImage.getWidth(),
				lowLogImage.getHeight());

		lowObstacleSprites[1].setImage(lowObstacleImage,
				lowObstacleImage.getWidth(), lowObstacleImage.getHeight());

		if (!highObstacleSprites[2].isVisible()) {
			lowObstacleSprites[0].setVisible(true);
			lowObstacleSprites[1].setVisible(true);
		}

		// Log layouts sit 20 pixels below the lion's ground y, and the other layouts sit 10 pixels
		// higher.
		int baseY = lionGroundY + 20;

		// The obstacles' x is 4 and 13 diamond widths past the right edge, or 4 and 15 in layout
		// 3.
		if (coinPattern == 0) {
			lowObstacleSprites[0].setPosition(screenHeight2 + 4
					* diamondSprites[0].getWidth(), baseY);

			lowObstacleSprites[1].setPosition(screenHeight2 + 13
					* diamondSprites[0].getWidth(), 125);

		} else if (coinPattern == 1) {
			lowObstacleSprites[0].setImage(lowObstacleImage,
					lowObstacleImage.getWidth(), lowObstacleImage.getHeight());

			lowObstacleSprites[0].setPosition(screenHeight2 + 4
					* diamondSprites[0].getWidth(), baseY - 10);

			lowObstacleSprites[1].setPosition(screenHeight2 + 13
					* diamondSprites[0].getWidth(), 115);

		} else if (coinPattern == 2) {
			lowObstacleSprites[0].setImage(lowObstacleImage,
					lowObstacleImage.getWidth(), lowObstacleImage.getHeight());

			lowObstacleSprites[0].setPosition(screenHeight2 + 4
					* diamondSprites[0].getWidth(), baseY - 10);

			lowObstacleSprites[1].setPosition(screenHeight2 + 13
					* diamondSprites[0].getWidth(), 125);

		} else if (coinPattern == 3) {
			lowObstacleSprites[1].setImage(lowLogImage,
					lowLogImage.getWidth(), lowLogImage.getHeight());

			lowObstacleSprites[0].setPosition(screenHeight2 + 4
					* diamondSprites[0].getWidth(), baseY);

			lowObstacleSprites[1].setPosition(screenHeight2 + 15
					* diamondSprites[0].getWidth(), baseY);
		}
	}

	
	/**
	 * Lays out up to fifteen pickups for the current pattern family, around where the spawn
	 * methods put platforms. All sprites are first reset to the coin strip; diamonds then replace
	 * the first four for indices above 7 and all fifteen for indices 0 to 2.
	 */
	private void placeCoins() {
		int i;
		for (i = 0; i < coinSprites.length; i++) {
			coinSprites[i].setImage(coinImage,
					coinImage.getWidth() / 4,
					coinImage.getHeight());
		}
		// Coins are spaced one coin frame width plus 2 pixels apart; later branches widen this to
		// plus 5 or plus 7.
		int stepX = (coinImage.getWidth() / 4) + 2;
		int coinHeight = coinImage.getHeight();
		
		int[] ox = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		int[] oy = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		int[] cx = new int[ox.length];
		int[] cy = new int[oy.length];
		
		// shiftY, two upper platform heights, moves later coins lower (larger y); th is the drop
		// from the top row to the lower platforms for indices above 7.
		int shiftY = 2 * upPlatformImage.getHeight();
		int plw = upPlatformSprites[0].getWidth() + 2 * platformImage.getWidth();
		int doubleUpWidth = 2 * upPlatformImage.getWidth();
		int pw = upPlatformSprites[0].getWidth();
		int th = upPlatformSprites[0].getHeight() + 2 * platformImage.getHeight();
		
		// For 3 to 4: eight coins at the platform's height, then seven coins 17 to 23 steps along
		// and shiftY lower.
		if ((patternIndex >= 3) && (patternIndex <= 4)) {
			int groX = screenWidth2 + upPlatformImage.getWidth() + spawnGap;
			int groY = groundSpawnY - coinHeight;
			
			int[] ax = new int[]{groX, groX + stepX, groX + 2 * stepX, groX + 3 * stepX,
					groX + 4 * stepX, groX + 5 * stepX, groX + 6 * stepX,
					groX + 7 * stepX, groX + 17 * stepX, groX + 18 * stepX,
					groX + 19 * stepX, groX + 20 * stepX, groX + 21 * stepX,
					groX + 22 * stepX, groX + 23 * stepX};
			
			int[] ay = new int[]{groY, groY, groY, groY, groY, groY, groY,
					groY, groY + shiftY, groY + shiftY, groY + shiftY,
					groY + shiftY, groY + shiftY, groY + shiftY, groY + shiftY};
			
			for (int j = 0; j < ax.length; j++) {
				cx[j] = ax[j];
				cy[j] = ay[j];
			}
			
		} else if ((patternIndex >= 5) && (patternIndex <= 7)) {
			int groX = screenWidth2 + upPlatformImage.getWidth()
					+ platformImage.getWidth() - 5;
			
			int groY = groundSpawnY - coinHeight;
			int[] ax = new int[]{groX, groX + stepX, groX + 2 * stepX, groX + 3 * stepX, groX + 4 * stepX, groX + plw,
					groX + plw + stepX, groX + plw
							+ stepX * 2, groX + plw + stepX * 3,
					groX + plw + stepX * 4, groX + pw + plw + stepX * 3,
					groX + pw + plw + stepX * 4, groX + pw + plw + stepX * 5,
					groX + pw + plw + stepX * 6, groX + pw + plw + stepX * 7};
			
			int[] ay = new int[]{groY, groY, groY, groY, groY, groY, groY,
					groY, groY, groY, groY + shiftY, groY + shiftY,
					groY + shiftY, groY + shiftY, groY + shiftY};
			
			for (int j = 0; j < ax.length; j++) {
				cx[j] = ax[j];
				cy[j] = ay[j];
			}
			
		} else if (patternIndex > 7) {
			// Only the first four slots, the top row above the high platform, become diamonds.
			for (i = 0; i < 4; i++) {
				coinSprites[i].setImage(diamondImage,
						diamondImage.getWidth() / 4,
						diamondImage.getHeight());
				coinSprites[i].setFrame(Math.abs(random.nextInt() % 4));
			}
			int groX= screenWidth2 + upPlatformImage.getWidth() + (platformImage.getWidth() * 4) + spawnGap;
			int groY = 75 - coinSprites[0].getHeight();
			int[] ax = new int[]{groX + 2 * stepX, groX + stepX * 3 + 10,
					groX + stepX * 4 + 20,
					groX + stepX * 5 + 30, groX
							- upPlatformSprites[0].getWidth(),
					groX - upPlatformSprites[0].getWidth()
							+ stepX, groX
							- upPlatformSprites[0].getWidth()
							+ stepX * 2, groX
							- upPlatformSprites[0].getWidth()
							+ stepX * 3,
					groX + upPlatformSprites[0].getWidth()
							+ stepX * 5, groX + upPlatformSprites[0].getWidth()
							+ stepX * 6, groX + upPlatformSprites[0].getWidth()
							+ stepX * 7, groX + upPlatformSprites[0].getWidth()
							+ stepX * 8, groX + doubleUpWidth + pw, groX + doubleUpWidth
							+ pw + stepX, groX + doubleUpWidth + pw + stepX * 2};
			
			int[] ay = new int[]{groY, groY, groY, groY, groY + th, groY + th,
					groY + th, groY + th, groY + th, groY + th, groY + th,
					groY + th, groY + th + shiftY, groY + th + shiftY,
					groY + th + shiftY};
			
			for (int j = 0; j < ax.length; j++) {
				cx[j] = ax[j];
				cy[j] = ay[j];
			}
		} else if ((patternIndex > 0) && (patternIndex < 3)) {
			for (i = 0; i < coinSprites.length; i++) {
				coinSprites[i].setImage(diamondImage, diamondImage.getWidth() / 4, diamondImage.getHeight());
				coinSprites[i].setFrame(Math.abs(random.nextInt() % 4));
			}
			// Wider spacing here, and the second group is two coin heights above the first.
			stepX = (coinImage.getWidth() / 4) + 5;
			coinHeight = coinImage.getHeight();
			
			int groX = screenWidth2 + upPlatformImage.getWidth() + spawnGap;
			int groY = groundSpawnY - 10;
			int[] ax = new int[]{groX, groX + stepX, groX + 2 * stepX, groX + 3 * stepX,
					groX + 4 * stepX, groX + 5 * stepX, groX + 6 * stepX,
					groX + 11 * stepX, groX + 12 * stepX, groX + 13 * stepX,
					groX + 14 * stepX, groX + 15 * stepX, groX + 16 * stepX,
					groX + 17 * stepX, groX + 18 * stepX};

			int[] ay = new int[]{groY - coinHeight, groY - coinHeight, groY - coinHeight, groY - coinHeight,
					groY - coinHeight, groY - coinHeight, groY - coinHeight,
					groY - 3 * coinHeight, groY - 3 * coinHeight,
					groY - 3 * coinHeight, groY - 3 * coinHeight,
					groY - 3 * coinHeight, groY - 3 * coinHeight,
					groY - 3 * coinHeight, groY - 3 * coinHeight};
			
			for (int j = 0; j < ax.length; j++) {
				cx[j] = ax[j];
				cy[j] = ay[j];
			}
		} else if (patternIndex == 0) {
			for (i = 0; i < coinSprites.length; i++) {
				coinSprites[i].setImage(diamondImage,
						diamondImage.getWidth() / 4, diamondImage.getHeight());

				coinSprites[i].setFrame(Math.abs(random.nextInt() % 4));
			}
			stepX = (coinImage.getWidth() / 4) + 7;
			coinHeight = coinImage.getHeight();
			int grX = screenWidth2 + upPlatformImage.getWidth() + spawnGap;
			int grY = groundSpawnY - 10;
			int[] ax = new int[]{grX, grX + stepX, grX + 2 * stepX, grX + 3 * stepX, 
					grX + 4 * stepX, grX + 5 * stepX, grX + 6 * stepX,
					grX + 7 * stepX, grX + 8 * stepX, grX + 9 * stepX,
					grX + 10 * stepX, grX + 11 * stepX, grX + 12 * stepX,
					grX + 13 * stepX, grX + 14 * stepX};
			
			int[] ay = new int[]{grY, grY, grY, grY, grY, grY, grY, grY, grY, grY,
					grY, grY, grY, grY, grY};

			for (int j = 0; j < ax.length; j++) {
				cx[j] = ax[j];
				cy[j] = ay[j];
			}
		}

		// Positions are handed out in order to hidden coin sprites only, so a coin still on screen
		// keeps its place and the last positions of the layout go unused.
		int coinPlacedCount = 0;
		for (i = 0; i < coinSprites.length; i++) {
			if ((coinSprites[i] != null)
					&& (!coinSprites[i].isVisible()) && (coinPlacedCount < 15)) {
				coinSprites[i].setVisible(true);
				coinSprites[i].setPosition(cx[coinPlacedCount], cy[coinPlacedCount]);
				coinPlacedCount++;
			}
		}
	}

	
	/**
	 * Chooses three positions for the current pattern family and hands them to hidden high
	 * obstacles in index order. If one obstacle is still on screen, the next hidden one takes its
	 * position, so the cactus, log and tree have no fixed positions.
	 */
	private void placeObstacles() {
		int cactusWidth = highObstacleSprites[0].getWidth();
		int logWidth = highObstacleSprites[1].getWidth();
		int treeWidth = highObstacleSprites[2].getWidth();
		
		// The cactus height includes a 3 pixel margin in these offsets.
		int cactusHeight = highObstacleSprites[0].getHeight() + 3;
		int logHeight = highObstacleSprites[1].getHeight();
		int treeHeight = highObstacleSprites[2].getHeight();
		
		// The coin frame width, cw, is the unit for obstacle offsets.
		int cw = coinImage.getWidth() / 4;
		int plw = upPlatformSprites[0].getWidth() + 2 * platformImage.getWidth();

		int[] ox = new int[]{0, 0, 0};
		int[] oy = new int[]{0, 0, 0};
		
		int[] cx = new int[ox.length];
		int[] cy = new int[oy.length];

		if ((patternIndex >= 3) && (patternIndex <= 4)) {
			int groX = screenWidth2 + upPlatformImage.getWidth() + spawnGap;
			int groY = groundSpawnY - upPlatformImage.getHeight();
			
			int[] ax = new int[]{groX + cw * 14, groX + cw * 9, groX + cw * 35};
			int[] ay = new int[]{groY + treeHeight + cw + 10, groY, groY + cactusHeight + cw + 7};
			for (int j = 0; j < ax.length; j++) {
				cx[j] = ax[j];
				cy[j] = ay[j];
			}
			
		} else if ((patternIndex >= 5) && (patternIndex <= 7)) {
			int groX = screenWidth2 + upPlatformImage.getWidth() + platformImage.getWidth();
			int groY = groundSpawnY - upPlatformImage.getHeight();
			int[] ax = new int[]{groX + cw * 8, groX + plw + cw * 8, groX
					+ upPlatformSprites[0].getWidth() + cw * 37};
			
			int[] ay = new int[]{groY + 3, groY, groY + treeHeight + 7};
			for (int j = 0; j < ax.length; j++) {
				cx[j] = ax[j];
				cy[j] = ay[j];
			}
		} else if (patternIndex > 7) {
			int groX = screenWidth2 + upPlatformImage.getWidth() + (platformImage.getWidth() * 4) + spawnGap;
			int[] ax = new int[]{groX + upPlatformSprites[0].getWidth() * 2
					+ cw * 4, groX + cw * 11, groX - cw * 4};
			
			int[] ay = new int[]{75 + cw * 8 - 4, 75 + cw * 3 + 3, 75 + cw * 2 + 5};
			for (int j = 0; j < ax.length; j++) {
				cx[j] = ax[j];
				cy[j] = ay[j];
			}
		} else if ((patternIndex > 0) && (patternIndex < 3)) {
			int groX = screenWidth2 + upPlatformImage.getWidth() + platformImage.getWidth() + spawnGap;
			int groY = groundSpawnY - upPlatformImage.getHeight();
			int[] ax = new int[]{groX + cw * 23, groX + cw * 8, groX + cw * 45};
			
			int[] ay = new int[]{groY - cactusHeight / 2 - 5, groY, groY + cactusHeight + cw + 7};
			for (int j = 0; j < ax.length; j++) {
				cx[j] = ax[j];
				cy[j] = ay[j];
			}
		} else if (patternIndex == 0) {
			int groX = screenWidth2 + upPlatformImage.getWidth() + platformImage.getWidth() + spawnGap;
			int groY = groundSpawnY - upPlatformImage.getHeight();
			
			int[] ax = new int[]{groX - cw * 2, groX + cw * 12, groX + cw * 34};
			
			int[] ay = new int[]{groY + treeHeight + cw + 10, groY + treeHeight + cw + 10, groY + cactusHeight + cw + 10};
			for (int j = 0; j < ax.length; j++) {
				cx[j] = ax[j];
				cy[j] = ay[j];
			}
		}

		// Uses the same handout as placeCoins: only hidden obstacles move, and unused positions
		// are skipped.
		int hs = 0;
		for (int j = 0; j < highObstacleSprites.length; j++) {
			if ((highObstacleSprites[j] != null) 
					&& (!highObstacleSprites[j].isVisible()) 
					&& (hs < 3)) {
				
				highObstacleSprites[j].setVisible(true);
				highObstacleSprites[j].setPosition(cx[hs], cy[hs]);
				hs++;
			}
		}
	}

	
	/**
	 * Raises bestScore to counter if the run beat it, then rewrites the store. When the store
	 * holds records, the whole BestScore record store is deleted, then reopened, and one record
	 * with the decimal digits of bestScore is added. This runs on each death, even when the record
	 * stands.
	 */
	private void saveBestScore() {
		if (this.bestScore < this.counter) {
			this.bestScore = this.counter;
		}

		scoreStore.openStore("BestScore");
		bestScoreRecords = scoreStore.readRecords();
		scoreStore.closeStore();

		if (bestScoreRecords.size() > 0) {
			String recordName = "BestScore";
			// listRecordStores returns null when the suite has no stores; a failed deletion is
			// printed and the write goes ahead.
			if (RecordStore.listRecordStores() != null) {
				try {
					RecordStore.deleteRecordStore(recordName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			bestScoreRecords.removeAllElements();
		}

		scoreStore.openStore("BestScore");
		String scoreText = String.valueOf(this.bestScore);
		byte[] scoreBytes = scoreText.getBytes();
		try {
			scoreStore.recordStore.addRecord(scoreBytes, 0, scoreBytes.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		scoreStore.closeStore();
	}

	
	/**
	 * Starts a Timer running a CounterTickTask every 100 ms after an initial delay of dirty ms,
	 * only when no timer exists, so repeated calls do not stack timers.
	 */
	public final void resumeGame() {
		if (this.timer == null) {
			this.timer = new Timer();
			this.timerTask = new CounterTickTask(this);
			this.timer.schedule(this.timerTask, this.dirty, 100L);
		}
	}

	/**
	 * A cancelled Timer cannot be scheduled again, so it is dropped and resumeGame builds a new
	 * one.
	 */
	public final void pauseGame() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
	}

	
	public final void handleKey(int keyCode) {
		int gameAction = this.getGameAction(keyCode);

		if (!gameOver) {
			// Only the FIRE game action starts a jump, and not from the number 5 key, mid-jump or
			// during a boost; any other key falls into this branch, where key 6 starts a boost
			// when the charge is exactly 80.
			if (gameAction != Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || this.jumping
					|| this.boostActive) {
				if ((keyCode == Canvas.KEY_NUM6) && (!boostActive)
						&& (boostCharge == 80)) {
					System.out.println("6 pressed");
					boostActive = true;
				}
			} else {
				// Start a jump
				this.fallStarted = 0;
				// savedY is the current height, so jumpLimit is measured from where the jump
				// starts, for example from an upper platform.
				this.savedY = sprite.getY();

				sprite.setFrame(0);
				this.rising = true;
				this.jumping = true;
				this.falling = false;
				this.first= 0;
			}
		}
	}

	public final void onKeyRepeated(int keyCode) {
	}

	public final void onKeyReleased(int keyCode) {
	}

	
	/**
	 * Stops both tracks and asks the midlet to shut down, passing false to destroyApp.
	 */
	public final void afterSave() {
		this.stopLoopMusic();
		this.stopGameOverMusic();
		try {
			midlet.destroyApp(false);
		} catch (Exception ex) {	
			System.out.println("errrorrrrrr");
			ex.printStackTrace();
		}
		// Runs even when destroyApp throws, because that exception is caught and printed.
		midlet.notifyDestroyed();
	}
}
