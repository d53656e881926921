/*
 * Draws and animates a game's main menu on a MIDP Graphics context, either after an intro sequence
 * or directly. In the intro, a center line grows, two side panels open outward, an image descends
 * between letterbox bars with spark trails and scrolling wave strokes, and a splash animation
 * plays. After that comes a menu where icons slide around a center slot and a cropped word strip
 * shows the selected entry. render must run once per frame and advances all animation state in the
 * fields, so frame rate sets animation speed. Boolean flags chain the phases: riseDone, then
 * fishPhase, splashPhase and renderMenu. handleKey moves the selection and starts the slides, and
 * images load lazily through ResourceLoader.instance.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen2 {
	/**
	 * Starfield coordinates stored as flat pairs, x at even and y at odd indices, so 50 ints hold
	 * 25 stars.
	 */
	public int[] stars;
	/**
	 * Sequence that drawWave cycles through; each value 1 to 4 picks one case of its switch.
	 */
	public byte[] wavePattern;
	public Image backgroundImage;
	public Image titleImage;
	public Image footerImage;
	public Image[] waterImages;
	public Image[] sideImages;
	public Image[] splashImages;
	public ImageLoader imageSet;
	/**
	 * Four spark trails spawned above the descending image by updateSparks and reused by clearing
	 * their active flag.
	 */
	public MoveState[] sparks;
	public Image menuImage;
	public Image wordImage;
	public Image[] slotImages;
	public Image[] iconImages;

	/**
	 * Five icon positions around the center slot: value is the current x, limit the y, initial the
	 * resting x, step the per-frame slide distance, done marks a finished slide.
	 */
	public Counter[] menuItems;
	public Image[] overlayImages;
	public Image overlayImage;
	public short screenWidth = 176;
	public short screenHeight = 220;
	/**
	 * Width in pixels of each side panel uncovered so far by drawHeader, growing 5 per frame.
	 */
	public short revealWidth;
	/**
	 * Shared by the intro's center line, as its length, and by drawWave, as stroke scroll
	 * distance; drawHeader resets it to 0 between the two uses.
	 */
	public short waveOffset;
	public short tick = 0;
	/**
	 * Together with tick, bounds the hover stage (tick/3 < 18, so 54 frames) and spark spawning
	 * (tick/2 < 18).
	 */
	public short tickLimit = 18;
	/**
	 * Top y of the descending image in drawFishRise; it only grows, so the image moves down the
	 * screen.
	 */
	public short riseY;
	public short fadeLevel = 0;
	public short frameStep = 3;
	public short waveIndex = 0;
	public short waveSpeed = 10;
	/**
	 * Frame counter reused for hold delays by drawHeader, drawSplash and the slot animation; each
	 * user resets it before or after its wait.
	 */
	public short timer = 0;
	public short imageIndex;
	public short imageDelay = 6;
	/**
	 * Each letterbox bar is 50 - slideOffset tall, so a value of 50 hides both bars.
	 */
	public short slideOffset;
	public short slideStep = 1;
	public short selectedIndex = 0;
	public short itemCount = 5;
	/**
	 * Diagonal spread of the two slot images, 0 to 6 pixels; a nonzero shiftX blocks left and
	 * right input.
	 */
	public short shiftX = 0;
	public short shiftY = 0;
	public short shiftSpeed = 3;
	public short offsetY;
	public short offsetX;
	public boolean riseDone = false;
	public boolean fishPhase = false;
	public boolean splashPhase = false;
	/**
	 * While true, the intro's center line neither draws nor grows.
	 */
	public boolean lineHidden = true;
	/**
	 * When true, render skips the intro and draws only the menu.
	 */
	public boolean idleReady = true;
	public boolean inputEnabled = true;
	public boolean renderMenu = false;
	public boolean slideActive = false;
	public boolean menuActive = false;
	public boolean movingLeft = false;
	public boolean movingRight = false;
	/**
	 * Compact mode hides the title, starfield, background and footer, and uses 8 entries, or 3
	 * with altLayout, instead of 5.
	 */
	public boolean compactLayout = false;
	public boolean animating = false;
	public boolean altLayout = false;
	/**
	 * Takes the screen size from the arguments, allocates stars and sparks, loads background and
	 * title images, then scatters the stars; a failed load prints a message and leaves the image
	 * null.
	 */
	public MenuScreen2(int w, int h){
		stars = new int[100/2];
        wavePattern = new byte[]{ 1, 2, 3, 4 };
		offsetY = 0;
		this.screenWidth = (short)w;
		this.screenHeight = (short)h;
		this.sparks = new MoveState[4];
		for (int i = 0; i < sparks.length; i++) {
			this.sparks[i] = new MoveState();
		}
		imageSet = new ImageLoader();
		if (this.backgroundImage == null) {
			try {
				this.backgroundImage = ResourceLoader.instance.loadImage("/10270001.bin");
			} catch (IOException e) {
				System.out.println("backgroundimg is null");
			}
		}
		if (this.titleImage == null) {
			try {
				this.titleImage = ResourceLoader.instance.loadImage("/la.bin");
			} catch (IOException e) {
				System.out.println("imgTital is null");
			}
		}
		initStars();
	} 

	/**
	 * In idle-ready mode this forces the intro flags to their finished state and draws only the
	 * menu with the bars hidden. Otherwise it clears to gray and runs whichever phases are
	 * flagged, then paints the bars last so they cover the phase drawing.
	 */
	public final void render(Graphics g) {
		if (idleReady) {
			menuActive = true;
			riseDone = false;
			fishPhase = false;
			splashPhase = false;
			lineHidden = true;
			renderMenu = true;
			slideActive = false;
			slideOffset = 50;
			// renderMenu was set just above, so this branch always runs here.
			if (renderMenu) {
				// Drops intro-only images so they can be garbage collected if nothing else holds
				// them.
				splashImages = null;
				sideImages = null;
				waterImages = null;
				drawScene(g);
			}
		} else {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(50, 50, 50);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(255, 255, 255);

			if (!lineHidden) {
				g.drawLine(screenWidth / 2, 0, screenWidth / 2, waveOffset);
			}
			// The line grows 4 px per frame, and once it passes screenHeight it is clamped and
			// riseDone starts the panel reveal; from 0 with height 220 this takes 56 frames.
			if (!riseDone && !lineHidden) {
				waveOffset += 4;
				if (waveOffset > screenHeight) {
					waveOffset = screenHeight;
					riseDone = true;
				}
			}
			if (riseDone) {
				drawHeader(g);
			}
			if (fishPhase) {
				sideImages = null;
				if (backgroundImage == null) {
					try {
						this.backgroundImage = ResourceLoader.instance.loadImage("/10270001.bin");
					} catch (IOException e) {
						System.out.println("backgroundimg is null");
					}
				}
				drawFishRise(g);
			}
			if (splashPhase) {
				waterImages = null;
				drawSplash(g);
			}
			if (renderMenu) {
				splashImages = null;
				drawScene(g);
			}
			// The bars retract with an accelerating step: from slideOffset 0 and slideStep 1 the
			// offset runs 1, 3, 6, 10 and so on, passes 50 on the tenth frame (55), and is set
			// back to 50 on the next.
			if (slideActive) {
				if (slideOffset <= 50) {
					slideOffset += slideStep;
					slideStep++;
				} else {
					slideActive = false;
					slideOffset = 50;
				}
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0, 0, 0);
			// Top bar, then bottom bar; both have zero height at slideOffset 50.
			g.fillRect(0, 0, screenWidth, 50 - slideOffset);
			g.fillRect(0, screenHeight - 50 + slideOffset, screenWidth,
					50 - slideOffset);
		}
	}

	/**
	 * Draws the title, word strip, five sliding icons, center slot and selected icon, and advances
	 * the icon slide and slot spread by one frame. Every position adds offsetX and offsetY.
	 */
	private void drawMenu(Graphics g) {
		if (!compactLayout) {
			g.drawImage(this.titleImage, screenWidth / 2, 40, Graphics.HCENTER |
					Graphics.TOP);
		}
		// Moves the origin of g by (30, 50) relative to its current origin for every later draw on
		// g.
		g.translate(30, 50);
		int i;
		if (this.wordImage == null) {
			try {
				this.wordImage = ResourceLoader.instance.loadImage("/mainmenu/mainword.bin");
			} catch (IOException e) {
				System.out.println("mainword is null");
			}
		}
		if (this.menuImage == null) {
			try {
				this.menuImage = ResourceLoader.instance.loadImage("/mainmenu/mainmenu.bin");
			} catch (IOException e) {
				System.out.println("mainmenuimg is null");
			}
		}
		if (this.slotImages == null) {
			this.slotImages = new Image[2];
			for (i = 0; i < this.slotImages.length; i++) {
				try {
					this.slotImages[i] = ResourceLoader.instance.loadImage("/mainmenu/menuslot" + i + ".bin");
				} catch (IOException e) {
					System.out.println("menuslotimg is null");
				}
			}
		}
		if (this.iconImages == null) {
			this.iconImages = imageSet.loadImages("/mainmenu/selectitem/icon.bin");
		}
		// Built once: x positions 32, 45, 65, 98, 119 on row 144, each step being a third of the
		// gap to the left neighbor by integer division, e.g. (45-32)/3 = 4 and (98-65)/3 = 11;
		// item 0 gets step 0.
		if (menuItems == null) {
			menuItems = new Counter[5];
			short[][] menuItemData = { { 32, 144 }, { 45, 144 }, { 65, 144 }, { 98, 144 }, { 119, 144 } };
			for (i = 0; i < 5; i++) {
				if (i != 0) {
					menuItems[i] = new Counter(menuItemData[i][0], menuItemData[i][1],
							(menuItemData[i][0] - menuItemData[i - 1][0]) / 3);
				} else {
					menuItems[i] = new Counter(menuItemData[i][0], menuItemData[i][1], 0);
				}
			}
		}

		g.drawImage(this.menuImage, 45 + offsetX, 122 + offsetY, 20);
		// Maps selectedIndex to a row of the word strip; its length must equal itemCount (5, 8 or
		// 3), and the last slot is filled with row 6 after the branch.
		byte[] arrayCrop;
		int index;
		if (!compactLayout) {
			arrayCrop = new byte[5];
			arrayCrop[0] = 9;
			arrayCrop[1] = 5;
			arrayCrop[2] = 7;
			arrayCrop[3] = 8;
			index = 4;
		}
		else if (!altLayout){
			arrayCrop = new byte[8];
			arrayCrop[0] = 1;
			arrayCrop[1] = 2;
			arrayCrop[2] = 3;
			arrayCrop[3] = 4;
			arrayCrop[4] = 5;
			arrayCrop[5] = 7;
			arrayCrop[6] = 8;
			index = 7;
		} else {
			arrayCrop = new byte[3];
			arrayCrop[0] = 2;
			arrayCrop[1] = 4;
			index = 2;
		}
		arrayCrop[index] = 6;
		// Clips to a window one tenth of the strip's height, then shifts the strip up so the
		// chosen row lands in it; non-compact selectedIndex 1 picks row 5, drawn at y = 129 +
		// offsetY - 5*h/10.
		g.setClip(61 + offsetX, 129 + offsetY, this.wordImage.getWidth(), this.wordImage.getHeight() / 10);
		g.drawImage(this.wordImage, 61 + offsetX,
				(129 + offsetY) - (arrayCrop[selectedIndex] * this.wordImage.getHeight() / 10), 20);

		g.setClip(0, 0, screenWidth, screenHeight);

		
		// Left group, items 0 to 2: the moving icon shows between x 32 and 65, the end icon at
		// rest at 32, then any slide advances.
		for (i = 0; i < 3; i++) {
			
			if (menuItems[i].value <= 65 && menuItems[i].value > 32) {
				g.drawImage(this.iconImages[(this.iconImages.length - 3)], menuItems[i].value + offsetX, menuItems[i].limit + offsetY, 20);
			}
			if (menuItems[i].value == 32 && !movingLeft) {
				g.drawImage(this.iconImages[(this.iconImages.length - 2)], menuItems[i].value + offsetX, menuItems[i].limit + offsetY, 20);
			}

			// Each item except 0 moves by its own step, or 1 when step is 0, until it reaches its
			// left neighbor's resting x, then snaps back to its own resting x and is marked done;
			// item 0 is done at once.
			if (movingLeft) {
				if (i != 0 && (!menuItems[i].done)) {
					menuItems[i].value -= menuItems[i].step;
					if (menuItems[i].step == 0) {
						menuItems[i].value--;
					}
					if (menuItems[i].value <= menuItems[i - 1].initial) {
						menuItems[i].value = menuItems[i].initial;
						menuItems[i].done = true;
					}
				} else {
					menuItems[i].done = true;
				}
			}
			// Item i moves by item i+1's step until it reaches that neighbor's resting x, then
			// snaps back; item 1 at 45 gains 6 per frame and passes 65 on the fourth frame (51,
			// 57, 63, 69).
			if (movingRight) {
				if (!menuItems[i].done) {
					menuItems[i].value += menuItems[i + 1].step;
					if (menuItems[i + 1].step == 0) {
						menuItems[i].value++;
					}
					if (menuItems[i].value >= menuItems[i + 1].initial) {
						menuItems[i].value = menuItems[i].initial;
						menuItems[i].done = true;
					}
				} else {
					menuItems[i].done = true;
				}
			}

		}
		// Right group, items 4 then 3, mirrors the left group with bounds 65 and 119; item 3
		// sliding left goes 98, 87, 76, 65 and is then done.
		for (i = 4; i >= 3; i--) {
			if (menuItems[i].value > 65 && menuItems[i].value < 119) {
				g.drawImage(this.iconImages[(this.iconImages.length - 3)], menuItems[i].value + offsetX, menuItems[i].limit + offsetY, 20);
			}
			if (menuItems[i].value == 119 && !movingRight) {
				g.drawImage(this.iconImages[(this.iconImages.length - 2)], menuItems[i].value + offsetX, menuItems[i].limit + offsetY, 20);
			}

			if (movingLeft) {
				if (!menuItems[i].done) {
					menuItems[i].value -= menuItems[i].step;
					if (menuItems[i].step == 0) {
						menuItems[i].value--;
					}
					if (menuItems[i].value <= menuItems[i - 1].initial) {
						menuItems[i].value = menuItems[i].initial;
						menuItems[i].done = true;
					}
				} else {
					menuItems[i].done = true;
				}
			}
			if (movingRight) {
				if (i != 4 && (!menuItems[i].done)) {
					menuItems[i].value += menuItems[i + 1].step;
					if (menuItems[i].step == 0) {
						menuItems[i].value++;
					}
					if (menuItems[i].value >= menuItems[i + 1].initial) {
						menuItems[i].value = menuItems[i].initial;
						menuItems[i].done = true;
					}
				} else {
					menuItems[i].done = true;
				}
			}
		}
		
		if (shiftX != 0 && !movingLeft && !movingRight) {
			g.drawImage(this.iconImages[(this.iconImages.length - 1)], 65 + offsetX, 144 + offsetY, 20);
		}
		// The selected entry's icon is drawn inside the frame at offset (13, 10) only when item 2
		// rests at the center and the slots are closed.
		if (menuItems[2].value == 65 && menuItems[2].limit == 144 && shiftX == 0 && shiftY == 0) {
			g.drawImage(this.iconImages[(this.iconImages.length - 1)], 65 + offsetX, 144 + offsetY, 20);
			if (!compactLayout) {
				g.drawImage(this.iconImages[selectedIndex], menuItems[2].value + 13 + offsetX, menuItems[2].limit + 10 + offsetY, 20);
			} else {
				// Compact layouts map selectedIndex to an icon index; as with arrayCrop, the array
				// length must match itemCount.
				byte[] array;
				if (!altLayout) {
					array = new byte[8];
					array[0] = 5;
					array[1] = 6;
					array[2] = 7;
					array[3] = 8;
					array[4] = 1;
					array[5] = 2;
					array[6] = 3;
					index = 7;
				} else {
					array = new byte[3];
					array[0] = 6;
					array[1] = 8;
					index = 2;
				}
				array[index] = 4;
				g.drawImage(this.iconImages[array[selectedIndex]], menuItems[2].value + 13 + offsetX, menuItems[2].limit + 10 + offsetY, 20);
			}
		}
		// The loop breaks at the first unfinished item, so reaching i == 4 with it done means all
		// five finished and the slide ends.
		for (i = 0; i < 5; i++) {
			if (menuItems[i].done) {
				if (i == 4) {
					movingRight = false;
					movingLeft = false;
				}
			} else {
				break;
			}
		}
		// The first half is anchored top-left (20 = TOP|LEFT) and moves up-left by the shift; the
		// second is anchored bottom-right (40 = BOTTOM|RIGHT) at the center icon's far corner and
		// moves down-right.
		g.drawImage(this.slotImages[0], (65 - shiftX) + offsetX, (144 - shiftY) + offsetY, 20);
		g.drawImage(this.slotImages[1], 65 + offsetX + shiftX + iconImages[(iconImages.length - 1)].getWidth(),
				144 + iconImages[(iconImages.length - 1)].getHeight() + shiftY + offsetY, 40);
		// Opening accelerates: from 0 at speed 3 the shifts reach 3, then 7, clamped to 6 on the
		// second frame; the timer then holds them open until it passes 10, and closing starts.
		if (animating) {
			shiftX += shiftSpeed;
			shiftY += shiftSpeed;
			if (shiftX > 6) {
				shiftX = 6;
			} else {
				shiftSpeed++;
			}
			if (shiftY > 6) {
				shiftY = 6;
			}
			if (shiftX == 6 && shiftY == 6) {
				timer++;
				if (timer > 10) {
					animating = false;
				}
			}
		} else {
			// Closing subtracts a growing speed until both shifts reach 0, then speed returns to 3
			// for the next opening.
			shiftX = (short) (shiftX > 0 ? (shiftX - shiftSpeed) : 0);
			shiftY = (short) (shiftY > 0 ? (shiftY - shiftSpeed) : 0);
			if (shiftX != 0) {
				shiftSpeed += 1;
			}
			if (shiftX == 0 && shiftY == 0) {
				shiftSpeed = 3;
			}

		}
	}

	/**
	 * The unsigned shift clears the sign bit before the modulo, so coordinates fall within
	 * ScreenConfig's size, not this screen's.
	 */
	private void initStars() {
		java.util.Random r = new java.util.Random();
		for (int i = 0; i < stars.length; i += 2) {
			stars[i] = (r.nextInt() >>> 1) % ScreenConfig.screenWidth;
			stars[i + 1] = (r.nextInt() >>> 1) % ScreenConfig.screenHeight;
		}
	}

	/**
	 * Fills the whole ScreenConfig area with a very dark blue-violet, then plots each star as a
	 * one-pixel white line.
	 */
	private void drawStars(Graphics g) {
		int color = 0x0D0024;
		g.setColor(color);
		g.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
		int len = stars.length;
		int top = 0;
		int left = 0;
		g.setColor(0x00ffffff);
		for (int i = 0; i < len; i += 2) {
			top = stars[i + 1];
			left = stars[i];
			g.drawLine(left, top, left, top);
		}

	}

	/**
	 * Full layout draws the stars, the background anchored bottom-left and the footer, and shows
	 * the menu only while input is enabled. Compact layout draws only the menu. Overlay images are
	 * released before the menu is drawn.
	 */
	private void drawScene(Graphics g) {
		if (!compactLayout) {
			if (this.backgroundImage == null) {
				try {
					this.backgroundImage = ResourceLoader.instance.loadImage("/10270001.bin");
				} catch (IOException e) {
					System.out.println("backgroundimg is null");
				}
			}
			drawStars(g);
			g.drawImage(this.backgroundImage, 0, screenHeight,
					Graphics.LEFT | Graphics.BOTTOM);
			drawFooter(g);
			if (!inputEnabled) {
				return;
			}
			if (this.overlayImages != null) {
				this.overlayImages = null;
				this.overlayImage = null;
			}
		} else {
			if (this.overlayImages != null) {
				this.overlayImages = null;
				this.overlayImage = null;
			}
		}
		drawMenu(g);
	}

	/**
	 * Loaded on first use and drawn 3 px in from the bottom-left of ScreenConfig's screen.
	 */
	private void drawFooter(Graphics g) {
		if (footerImage == null) {
			try {
				footerImage = ResourceLoader.instance.loadImage("/10290027.bin");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		g.drawImage(footerImage, 3, ScreenConfig.screenHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
	}

	/**
	 * Each splash frame is held imageDelay frames, so 3 images with delay 6 use imageIndex 0 to
	 * 17. Then 21 frames pass with no splash before the menu takes over and both counters reset.
	 * splashImages must be set.
	 */
	private void drawSplash(Graphics g) {
		if (imageIndex <= imageDelay * (splashImages.length) - 1) {
			g.drawImage(this.splashImages[imageIndex / imageDelay], screenWidth / 2,
					screenHeight - 50, Graphics.HCENTER | Graphics.VCENTER);
			imageIndex++;
		} else {
			timer++;
			if (timer > 20) {
				splashPhase = false;
				renderMenu = true;
				timer = 0;
				imageIndex = 0;
			}
		}
	}

	/**
	 * Drawn within the band between the 50 px bars. The image descends 2 px per frame with waves
	 * down to screenHeight/2 - 30 (80 for height 220). It then hovers, adding tick%2 while tick/3
	 * < tickLimit, i.e. 54 frames. Finally it drops 8 px per frame until its bottom meets the
	 * lower bar, which hands over to splashPhase. waterImages must be set.
	 */
	private void drawFishRise(Graphics g) {
		g.setClip(0, 50, screenWidth, screenHeight - 50 - 50);
		g.setColor(50, 50, 50);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(this.waterImages[0], screenWidth / 2, riseY, Graphics.HCENTER | Graphics.TOP);
		updateSparks(g, screenWidth / 2, riseY);
		if (riseY < screenHeight / 2 - 30) {
			drawWave(g, wavePattern);
			riseY += 2;
		} else {
			if (tick / 3 >= tickLimit) {
				riseY += 8;
				if (riseY > screenHeight - 50 - waterImages[0].getHeight()) {
					riseY = (short) (screenHeight - 50 - waterImages[0].getHeight());
					splashPhase = true;
					fishPhase = false;
				}
			} else {
				riseY += tick % 2;
				tick++;
				drawWave(g, wavePattern);
			}
		}
	}

	/**
	 * Brightness drops 30 per fadeLevel step. At most one spark spawns per frame, and only while
	 * tick/2 < tickLimit. The loop breaks at the first inactive spark even when it does not spawn,
	 * so spark i waits until spark i-1 is more than 5 px above baseY.
	 */
	private void updateSparks(Graphics g, int centerX, int baseY) {
		int color = 255 - fadeLevel * 30;
		g.setColor(color, color, color);

		for (int i = 0; i < sparks.length; i++) {
			if (!sparks[i].active) {
				if (!(tick / 2 >= tickLimit)) {
					if (i == 0) {
						// centerX - w/2 + (i%3)*w/2 places sparks 0, 1 and 2 at the left edge,
						// center and right edge of width w, and spark 3 back at the left edge; w
						// comes from the frame this spark's dirY selects.
						sparks[i].init(
								(centerX - waterImages[sparks[i].dirY / frameStep].getWidth() / 2) + (i % 3) * waterImages[sparks[i].dirY / frameStep].getWidth() / 2,
								baseY, 2);
					} else {
						if (baseY - sparks[i - 1].posY > 5) {
							sparks[i].init((centerX - waterImages[sparks[i].dirY / frameStep].getWidth() / 2) + (i % 3) * waterImages[sparks[i].dirY / frameStep].getWidth() / 2, baseY, 2);
						}
					}
					break;
				}
			}
		}

		// Each active spark draws frame 1 + dirY/frameStep, moves up by dirX and advances dirY.
		// Past (length-1)*frameStep - 1, dirY wraps and phase counts a cycle, so four images with
		// frameStep 3 give dirY 0 to 8 and frames 1 to 3. After more than speed cycles the spark
		// deactivates.
		for (int i = 0; i < sparks.length; i++) {
			if (sparks[i].active) {
				g.drawImage(this.waterImages[(1 + (sparks[i].dirY / frameStep))], sparks[i].posX, sparks[i].posY,
						Graphics.HCENTER | Graphics.BOTTOM);
				sparks[i].posY -= sparks[i].dirX;
				sparks[i].dirY++;
				if (sparks[i].dirY > (waterImages.length - 1) * frameStep - 1) {
					sparks[i].dirY = 0;
					sparks[i].phase++;
					if (sparks[i].phase > sparks[i].speed) {
						sparks[i].active = false;
					}
				}
			}
		}
	}

	/**
	 * Strokes scroll up by waveSpeed per frame; past screenHeight - 10 the offset restarts at 0
	 * and the next pattern entry is used, wrapping. Once tick exceeds tickLimit, speed grows by 1
	 * per frame up to 20.
	 */
	private void drawWave(Graphics g, byte[] pattern) {
		if (waveOffset > screenHeight - 10) {
			waveOffset = 0;
			waveIndex++;
			if (waveIndex > pattern.length - 1) {
				waveIndex = 0;
			}
		} else {
			waveOffset += waveSpeed;
			if (tick <= tickLimit) {
			} else {
				if (waveSpeed < 20) {
					waveSpeed++;
				}
			}
		}
		// Patterns 1 and 3 draw five vertical strokes near the left edge, patterns 2 and 4 near
		// the right edge measured from screenWidth; other values draw nothing.
		switch (pattern[waveIndex]) {
			case 1:
				g.drawLine(15, screenHeight - waveOffset, 15, screenHeight - waveOffset + 60);
				g.drawLine(25, screenHeight - waveOffset - 30, 25, screenHeight - waveOffset);
				g.drawLine(35, screenHeight - waveOffset - 10, 35, screenHeight - waveOffset - 45);
				g.drawLine(45, screenHeight - waveOffset - 50, 45, screenHeight - waveOffset - 20);
				g.drawLine(20, screenHeight - waveOffset - 60, 20, screenHeight - waveOffset - 40);
				break;
			case 2:
				g.drawLine(this.screenWidth - 25, screenHeight - waveOffset, this.screenWidth - 25,
						screenHeight - waveOffset + 60);
				g.drawLine(this.screenWidth - 35, screenHeight - waveOffset - 30, this.screenWidth - 35,
						screenHeight - waveOffset);
				g.drawLine(this.screenWidth - 15, screenHeight - waveOffset - 10, this.screenWidth - 15,
						screenHeight - waveOffset - 45);
				g.drawLine(this.screenWidth - 45, screenHeight - waveOffset - 50, this.screenWidth - 45,
						screenHeight - waveOffset - 20);
				g.drawLine(this.screenWidth - 20, screenHeight - waveOffset - 60, this.screenWidth - 20,
						screenHeight - waveOffset - 40);
				break;
			case 3:
				g.drawLine(25, screenHeight - waveOffset, 25, screenHeight - waveOffset + 60);
				g.drawLine(35, screenHeight - waveOffset - 30, 35, screenHeight - waveOffset);
				g.drawLine(15, screenHeight - waveOffset - 10, 15, screenHeight - waveOffset - 45);
				g.drawLine(45, screenHeight - waveOffset - 50, 45, screenHeight - waveOffset - 20);
				g.drawLine(20, screenHeight - waveOffset - 60, 20, screenHeight - waveOffset - 40);
				break;
			case 4:
				g.drawLine(this.screenWidth - 15, screenHeight - waveOffset, this.screenWidth - 15,
						screenHeight - waveOffset + 60);
				g.drawLine(this.screenWidth - 25, screenHeight - waveOffset - 30, this.screenWidth - 25,
						screenHeight - waveOffset);
				g.drawLine(this.screenWidth - 35, screenHeight - waveOffset - 10, this.screenWidth - 35,
						screenHeight - waveOffset - 45);
				g.drawLine(this.screenWidth - 45, screenHeight - waveOffset - 50, this.screenWidth - 45,
						screenHeight - waveOffset - 20);
				g.drawLine(this.screenWidth - 20, screenHeight - waveOffset - 60, this.screenWidth - 20,
						screenHeight - waveOffset - 40);
				break;
		}
	}

	/**
	 * Reveals two side panels outward from the center, 5 px wider per frame; the right image is
	 * positioned so its right part shows through the clip. At full width it resets waveOffset for
	 * drawWave. Once timer passes 40 it starts fishPhase and clears riseDone so this stops.
	 * sideImages must be set.
	 */
	private void drawHeader(Graphics g) {
		g.setClip(screenWidth / 2 - revealWidth - 3, 51, revealWidth, sideImages[0].getHeight());
		g.drawImage(sideImages[0], screenWidth / 2 - revealWidth - 3, 51,
				Graphics.LEFT | Graphics.TOP);
		g.setClip(screenWidth / 2 - 3, 51, revealWidth + 29, sideImages[1].getHeight());
		g.drawImage(sideImages[1], (screenWidth / 2) + revealWidth + 29 - sideImages[1].getWidth() - 3, 51,
				Graphics.LEFT | Graphics.TOP);
		revealWidth += 5;
		if (revealWidth > sideImages[0].getWidth()) {
			waveOffset = 0;
			revealWidth = (short) sideImages[0].getWidth();
			timer++;
			if (timer > 40) {
				fishPhase = true;
				lineHidden = true;
				riseDone = false;
				timer = 0;
			}
		}
	}

	/**
	 * Select keys return selectedIndex + 1 while input is enabled, and every other path returns 0.
	 * The key value is matched against both key codes and game-action constants. Left and right
	 * start the icon slide, wrap the selection and open the slots.
	 */
	public final int handleKey(int key) {
		switch (key) {
			case Canvas.KEY_NUM5:
			case Canvas.FIRE:
			case -6:
				if (inputEnabled) {
					return getSelection();
				}
				break;

			case Canvas.KEY_NUM4:
			case Canvas.LEFT:
				// Ignored while the slots are spread, input is off, an overlay exists or a slide
				// is running.
				if (shiftX != 0 || !inputEnabled || overlayImage != null || movingLeft || movingRight) {
					break;
				}
				movingRight = false;
				movingLeft = true;
				if (menuItems != null) {
					for (int i = 0; i < 5; i++) {
						menuItems[i].done = false;
					}
				}
				// Wraps around, so with itemCount 5 the selection moves from 0 to 4.
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = (short) (itemCount - 1);
				}
				if (shiftX != 0 || !inputEnabled) {
				} else {
					animating = true;
					timer = 0;
				}
				break;

			case Canvas.KEY_NUM6:
			case Canvas.RIGHT:
				if (shiftX != 0 || overlayImage != null || !inputEnabled || movingLeft || movingRight) {
					break;
				}
				movingRight = true;
				movingLeft = false;
				if (menuItems != null) {
					for (int i = 0; i < 5; i++) {
						menuItems[i].done = false;
					}
				}
				selectedIndex++;
				if (selectedIndex > itemCount - 1) {
					selectedIndex = 0;
				}

				if (shiftX != 0 || !inputEnabled) {
				} else {
					animating = true;
					timer = 0;
				}
				break;
		}
		// Runs after any key, including unmatched ones: input is re-enabled when the menu is
		// active, and otherwise render switches to menu-only mode.
		if (menuActive) {
			inputEnabled = true;
		} else {
			idleReady = true;
		}
		return 0;
	}

	private byte getSelection() {
		return (byte) (selectedIndex + 1);
	}
	
	/**
	 * Runs the two-argument constructor first, then replaces stars, wavePattern and imageSet and
	 * re-scatters the stars. Compact layouts keep the given offsets and use 8 entries, or 3 with
	 * alt; the full layout forces offsets to 0 and 5 entries. itemCount must match the lookup
	 * arrays in drawMenu.
	 */
	public MenuScreen2(int w, int h, int initialOffsetX, int initialOffsetY, boolean compact, boolean alt){
			// 标题图、水花与星空同两个参数的构造
			this(w, h);
			stars = new int[100/2];
	        wavePattern = new byte[]{ 1, 2, 3, 4 };
			this.screenWidth = (short)w;
			this.screenHeight = (short)h;
			offsetY = (short)initialOffsetY;
			offsetX = (short)initialOffsetX;
			imageSet = new ImageLoader();

			idleReady = true;
			inputEnabled = true;
			altLayout = alt;
			compactLayout = compact;
			if (compact) {
				if (!altLayout) {
					itemCount = 8;
				}
				else {
					itemCount = 3;
				}
			}
			else {
				offsetX = 0;
				offsetY = 0;
				itemCount = 5;
			}
			// Loads again only if the first constructor's attempt left the image null.
			if (this.backgroundImage == null) {
				try {
					this.backgroundImage = ResourceLoader.instance.loadImage("/10270001.bin");
				} catch (IOException e) {
					System.out.println("backgroundimg is null");
				}
			}
			initStars();
		}
}
