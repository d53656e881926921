/*
 * Draws a frame-by-frame intro and then a carousel main menu onto a MIDP Graphics. render is
 * called once per frame and handleKey receives key events. Outside the restart path, each render
 * call clears to gray and then runs, in a fixed order, whichever phases their flags enable: a
 * growing centre line, two images sliding apart, a falling tear with rising drops and streaks,
 * wave frames, the robot scene with beams, opening letterbox bars, robots and a light sequence,
 * and then the menu. Each phase sets the next phase's flag itself and nulls the images of finished
 * phases, so the order of checks in render matters. The timer field is shared and reset by several
 * phases.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {

   /**
    * Horizontal shift added to every light frame drawn by renderBigRobot.
    */
   public byte    drawOffset   = 30;
   /**
    * The i-th pair positions lightImages[i] relative to drawOffset + 7 + basePos[0].
    */
   public short[][]   frameOffsets = { { 0, -2 }, { 60, -2 },
                               { 111, 0 }, { 111, 36 },
                               { 149, 38 }, { 104, 63 },
                               { 57, 63 }, { 57, 40 },
                               { -7, 38 }, { -7, 0 } };
   /**
    * Position of lightImages[10] at each step drawIndex / frameSpan, so that image moves along
    * these points while the others build up.
    */
   public short[][]   altOffsets   = { { 54, -8 }, { 114, -8 },
                               { 106, 30 }, { 149, 30 },
                               { 142, 57 }, { 98, 57 },
                               { 51, 57 }, { 56, 32 },
                               { -13, 32 }, { -4, -8 } };
   /**
    * Only basePos[0] is read, as the common origin of the light frames.
    */
   public short[][]   basePos      = { { 6, 3 }, { 6, 2 }, { -3, -5 },
                               { -3, -3 } };
   /* 闪电的类型 */ public byte[]    waveTypes    = { 1, 2, 3, 4 };
   /**
    * Used by two phases: first as the length of the growing centre line, later as the rise of the
    * streaks in renderBolt; renderGodIntro zeroes it in between.
    */
   public short   scrollY      = 0;
   /**
    * How far each god image has slid out from the centre, growing by 5 per frame up to the width
    * of godImages[0].
    */
   public short   barWidth     = 0;
   public short   tearY        = 0;
   /**
    * Frames spent in the tear's slow phase, compared with tearLimit three ways: tearFrame / 2 >=
    * tearLimit stops drop spawning, tearFrame > tearLimit speeds up the streaks, and tearFrame / 3
    * >= tearLimit (54 with 18) ends the phase.
    */
   public short   tearFrame    = 0;
   public short   tearLimit    = 18;
   /* 图像集合 */ public Image[] godImages;
   /**
    * Index 0 is the tear; indices 1 to 3 are the drop frames used by renderDrops.
    */
   public Image[] tearImages;
   public Image[] waveImages;
   public Image   backgroundImage;
   /**
    * [0] is drawn by the cyan beam and [1] by the red beam.
    */
   public Image[] robotImages;
   /**
    * [2] is the rising centre figure; [1] and [0] are the left and right sliding figures.
    */
   public Image[] bigRobotImages;
   public Image[] lightImages;
   public Image   anyKeyImage;
   public Image   mainMenuImage;
   /**
    * Two halves of the menu frame, pushed diagonally apart by slideX and slideY.
    */
   public Image[] menuSlotImages;
   /**
    * The last three entries serve as the moving-slot icon, the end-slot icon and the centre frame;
    * lower entries are item icons.
    */
   public Image[] iconImages;
   /**
    * A vertical strip of ten equal caption rows, shown one row at a time through a clip.
    */
   public Image   mainWordImage;
   public Image   titleImage;

   /**
    * Set when the centre line reaches the bottom; it keeps renderGodIntro running until the tear
    * takes over.
    */
   public boolean       scrollDone   = false;
   public boolean       tearActive   = false;
   public boolean       waveActive   = false;
   /**
    * Stops the centre line from growing or being drawn.
    */
   public boolean       introFinished= false;
   /**
    * Set by handleKey when a key is pressed before the title shows; nothing in this class clears
    * it, so render takes the shortcut branch on every later call.
    */
   public boolean       restartPending=false;
   /**
    * Set by any key once the title is visible; it swaps the robots for the menu.
    */
   public boolean       menuActive   = false;
   public boolean       sceneReady   = false;
   /**
    * True while the red beam runs; false once it ends, so the cyan beam runs.
    */
   public boolean       robotsApproaching = true;
   public boolean       curtainClosing = false; 

   /* 水珠粒子 */ public MoveState[]  drops;
   /**
    * Darkens the drop and streak colour by 30 per level; 0 gives white.
    */
   public short        fadeLevel   = 0;
   /**
    * Ticks each drop frame is held.
    */
   public short        frameDivisor= 3;
   /* 闪电动画 */ public short        waveIndex  = 0;
   /**
    * Pixels the streaks rise per frame; raised by one per frame up to 20 once tearFrame exceeds
    * tearLimit.
    */
   public short        scrollSpeed = 10;
   /**
    * Shared frame counter used for the god hold (past 40), the wave hold (past 20), the
    * robot-scene waits (past 10 and past 20) and the menu spread hold. renderRobotScene advances
    * it whenever it is 10 or less, including while the menu shows.
    */
   public short        timer        = 0;
   /**
    * Ticks into the wave animation; waveProgress / wavePeriod picks the image.
    */
   public short        waveProgress;
   public short        wavePeriod  = 6;

   /**
    * Set when the curtain has fully opened; it switches the robot scene from beams to the sliding
    * figures.
    */
   public boolean      robotsActive      = false;
   /**
    * Enables the light sequence; set when the centre figure first reaches full height.
    */
   public boolean        bigRobotDrawing   = false;
   /**
    * Set when the light sequence completes; it shows the title and prompt and makes the next key
    * open the menu.
    */
   public boolean        titleVisible      = false;
   /**
    * A left-key carousel shift in progress: slots move toward lower x. slidingDown is the
    * right-key mirror.
    */
   public boolean        slidingUp         = false;
   public boolean        slidingDown       = false;
   /**
    * Skips the robot scene and selects the eight-item orders; with smallMenu as well, the
    * three-item orders.
    */
   public boolean        compactMenu       = false;
   public boolean        moveAnimating     = false;
   public boolean        smallMenu         = false;
   /**
    * Counts frames between one-pixel steps of the centre figure's bob, so it moves once every
    * three frames.
    */
   public int moveCount;
   /**
    * How much the 50-pixel letterbox bars have shrunk: 0 gives full bars, 50 none.
    */
   public short  curtainSize=0;

   /**
    * Added to curtainSize each frame and itself raised by one each frame.
    */
   public short        curtainSpeed    = 1;
   /**
    * During the beams these hold the beam ends and the band closing (robotY 0 to 5). Afterwards
    * they hold the two figures' x positions, their height term, and how far the centre figure has
    * risen from the bottom.
    */
   public short        robotRightX, robotLeftX, robotY, bigRobotLift;
   /**
    * robotArrived switches the centre figure from rising to bobbing; bigRobotFlipping false sinks
    * it toward 154, true raises it back to 161.
    */
   public boolean robotArrived=false, bigRobotFlipping=false;

   /**
    * Ticks into the light sequence; drawIndex / frameSpan is the index of the newest light image
    * shown.
    */
   public short        drawIndex        = 0;
   public short        frameSpan        = 1;
   /**
    * Wraps within 0 to itemCount - 1 and indexes the caption and icon order arrays.
    */
   public short        selectedIndex    = 0;  // 菜单高亮
   /**
    * Must not exceed the length of whichever order array is in use.
    */
   public short        itemCount        = 5;
   /**
    * How far the two frame halves are pushed apart, 0 to 6; handleKey ignores moves until slideX
    * is back at 0.
    */
   public short        slideX           = 0;
   public short        slideY           = 0;
   public short        slideSpeed       = 3;
   /**
    * Five carousel positions created on the first menu draw; value is drawn as x and limit as y.
    */
   public Counter[]    slots;

   /**
    * Shift applied to every menu element; offsetX does the same horizontally.
    */
   public short        offsetY          = 0; 
   public short        offsetX;
   /* 屏幕宽高 */ public short        screenW = 176, screenH = 220;
   public SceneState   sceneState;

   /**
    * Stores the screen size, creates the four drop slots, loads the intro images and the
    * background. A failed load only prints a message and leaves that image null.
    */
   public GameScene(int w, int h) {
    short[][] basePairs = { { 66, 44 }, { 68, 44 },
                            { 62, 39 }, { 61, 38 } };
   	screenW = (short)w;
    screenH = (short)h;
    drops   = new MoveState[4];
    for (int i = 0; i < drops.length; i++) {
    	 drops[i] = new MoveState();
    }
    loadImages();
    sceneState = new SceneState();
    if (backgroundImage == null) {
       try {
          backgroundImage = ResourceLoader.instance.loadImage("/10270001.bin");
       } catch (IOException e) { 
    	  System.out.println("backgroundimg is null");
       }
    }
   }

   /**
    * Each group loads only while its array is null, so a file that fails leaves a null element
    * that is not retried.
    */
   private void loadImages() {
      int i;
      if (waveImages == null) {
         waveImages = new Image[4];
         for (i = 0; i < waveImages.length; ++i) {
            try {
               waveImages[i] = ResourceLoader.instance.loadImage("/img/wave" + i + ".bin");
            } catch (IOException e) {
            	System.out.println("waveimg is null");
            }
         }
      }

      if (godImages == null) {
         godImages = new Image[2];
         for (i = 0; i < godImages.length; ++i) {
            try {
               godImages[i] = ResourceLoader.instance.loadImage("/img/god" + i + ".bin");
            } catch (IOException e) {
            	System.out.println("godimg is null");
            }
         }
      }

      if (tearImages == null) {
         tearImages = new Image[4];
         for (i = 0; i < tearImages.length; ++i) {
            try {
               tearImages[i] = ResourceLoader.instance.loadImage("/img/tear" + i + ".bin");
            } catch (IOException e) {
            	System.out.println("tearimg is null");
            }
         }
      }

   }

   /**
    * Draws one frame and, as a side effect, advances every active animation by one step.
    */
   public final void render(Graphics g) {
      // Shortcut to the end of the robot scene. Because the flag stays set, this branch pins the
      // robots at their resting places on every call and skips the gray clear and the letterbox
      // bars.
      if (restartPending) {
         // 跳过开场动画，直接进入机器人场景
         robotLeftX = 3;
         robotRightX = 79;
         robotY = 108;
         robotArrived = true;
         robotsActive = true;
         bigRobotDrawing = true;
         titleVisible = true;
         scrollDone = false;
         tearActive = false;
         waveActive = false;
         introFinished = true;
         sceneReady = true;
         curtainClosing = false;
         curtainSize = 50;
         if (sceneReady) {
            // The intro images are not drawn again on this path.
            waveImages = null;
            godImages = null;
            tearImages = null;
            renderRobotScene(g);
            return;
         }
      } else {
         // Resets the clip, since renderGodIntro and renderTear leave narrower clips behind.
         g.setClip(0, 0, screenW, screenH);
         g.setColor(50, 50, 50);
         g.fillRect(0, 0, screenW, screenH);
         g.setColor(255, 255, 255);
         if (!introFinished) {
            g.drawLine(screenW / 2, 0, screenW / 2, scrollY);
         }

         // The line grows 4 px per frame; with screenH 220, the 56th frame gives 224, which is
         // clamped to 220 and hands over to renderGodIntro.
         if (!scrollDone && !introFinished) {
            scrollY += 4;
            if (scrollY > screenH) {
               scrollY = screenH;
               scrollDone = true;
            }
         }

         if (scrollDone) {
            renderGodIntro(g);
         }

         // renderGodIntro has already run this frame when it sets tearActive, and scrollDone is
         // now false, so godImages can be released without being drawn again.
         if (tearActive) {
            godImages = null;
            if (backgroundImage == null) {
               try {
                  backgroundImage = ResourceLoader.instance.loadImage("/10270001.bin");
               } catch (IOException e) {
              	 System.out.println("backgroundimg is null");
               }
            }

            renderTear(g);
         }

         // renderTear clears tearActive in the same call that sets waveActive, so tearImages is no
         // longer needed.
         if (waveActive) {
            tearImages = null;
            renderWave(g);
         }

         // renderWave sets sceneReady as it clears waveActive.
         if (sceneReady) {
            waveImages = null;
            renderRobotScene(g);
         }

         //闭幕动画
         if (curtainClosing) {
            if (curtainSize > 50) {
               curtainClosing = false;
               curtainSize = 50;
               robotsActive = true;
               robotRightX = -50;
               robotLeftX = screenW;
               robotY = (short) (screenH / 2);
            } else {
               curtainSize += curtainSpeed;
               curtainSpeed++;
            }
         }

         g.setClip(0, 0, screenW, screenH);
         g.setColor(0, 0, 0);
         // Top and bottom bars are 50 - curtainSize high, so they have zero height at 50.
         g.fillRect(0, 0, screenW, 50 - curtainSize);
         g.fillRect(0, screenH - 50 + curtainSize, screenW, 50 - curtainSize);
      }
   }

   /**
    * Draws the menu carousel and advances the slot shift and the frame spread by one step per
    * call.
    */
   private void renderMainMenu(Graphics g) {
      if (mainWordImage == null) {
         try {
            mainWordImage = ResourceLoader.instance.loadImage("/mainmenu/mainword.bin");
         } catch (IOException e2) {
        	 System.out.println("mainword is null");
         }
      }

      if (mainMenuImage == null) {
         try {
            mainMenuImage = ResourceLoader.instance.loadImage("/mainmenu/mainmenu.bin");
         } catch (IOException e2) {
        	 System.out.println("mainmenuimg is null");
         }
      }

      int i;
      if (menuSlotImages == null) {
         menuSlotImages = new Image[2];
         for (i = 0; i < menuSlotImages.length; ++i) {
            try {
               menuSlotImages[i] = ResourceLoader.instance.loadImage("/mainmenu/menuslot" + i + ".bin");
            } catch (IOException e) {
           	   System.out.println("menuslotimg is null");
            }
         }
      }

      if (iconImages == null) {
         iconImages = new ImageLoader().loadImages("/mainmenu/selectitem/icon.bin");
      }

      if (slots == null) {
         slots = new Counter[5];
         // Each slot's step is a third of the gap to the previous slot: slot 1 gets 13 / 3 = 4,
         // slot 2 gets 6, slot 3 gets 33 / 3 = 11, slot 4 gets 7, and slot 0 gets 0.
         short[][] data = { { 32, 144 }, { 45, 144 }, { 65, 144 }, { 98, 144 }, { 119, 144 } };

         for (i = 0; i < slots.length; ++i) {
            slots[i] = (i != 0) ? new Counter(data[i][0], data[i][1], (data[i][0] - data[i - 1][0]) / 3)
                  : new Counter(data[i][0], data[i][1], 0);
         }
      }

      g.drawImage(mainMenuImage, 45 + offsetX, 122 + offsetY, 20);
      byte[] items;
      if (!compactMenu) {
         items = new byte[] { 9, 5, 7, 8, 6 };
      } else if (!smallMenu) {
         items = new byte[] { 1, 2, 3, 4, 5, 7, 8, 6 };
      } else {
         items = new byte[] { 2, 4, 6 };
      }

      // Clips to one tenth of the strip and raises the strip by that many rows; for entry 9 it is
      // drawn 9 * height / 10 higher, so its last row shows.
      g.setClip(61 + offsetX, 129 + offsetY, mainWordImage.getWidth(),
            mainWordImage.getHeight() / 10);
      g.drawImage(mainWordImage, 61 + offsetX, 129 + offsetY - items[selectedIndex] * mainWordImage.getHeight() / 10, 20);
      g.setClip(0, 0, screenW, screenH);

      int k;
      // Slots 0 to 2: between 32 and 65 a slot shows the moving icon; resting at 32 it shows the
      // end icon unless a left shift runs.
      for (k = 0; k < 3; ++k) {
         if (slots[k].value <= 65 && slots[k].value > 32) {
            g.drawImage(iconImages[iconImages.length - 3], slots[k].value + offsetX, slots[k].limit + offsetY, 20);
         }

         if (slots[k].value == 32 && !slidingUp) {
            g.drawImage(iconImages[iconImages.length - 2], slots[k].value + offsetX, slots[k].limit + offsetY, 20);
         }

         // Each slot from 1 up moves left by its own step (1 px if the step is 0) until it reaches
         // the previous slot's rest x, then snaps back. For example, slot 2 goes 65, 59, 53, 47,
         // 41 and returns to 65.
         if (slidingUp) {
            if (k != 0 && !slots[k].done) {
               slots[k].value -= slots[k].step; 
               if (slots[k].step == 0) {
                  slots[k].value--;
               }

               if (slots[k].value <= slots[k - 1].initial) {
                  slots[k].value = slots[k].initial;
                  slots[k].done = true;
               }
            } else {
               slots[k].done = true;
            }
         }

         // Each slot moves right by the next slot's step until it reaches the next slot's rest x,
         // then snaps back; for example, slot 0 goes 32, 36, 40, 44, 48 and returns to 32.
         if (slidingDown) {
            if (!slots[k].done) {
               slots[k].value += slots[k + 1].step; 
               if (slots[k + 1].step == 0) {
                  slots[k].value++;
               }

               if (slots[k].value >= slots[k + 1].initial) {
                  slots[k].value = slots[k].initial;
                  slots[k].done = true;
               }
            } else {
               slots[k].done = true;
            }
         }
      }

      // Slots 4 and 3 mirror the left side; on a right shift slot 4 is done at once.
      for (k = 4; k >= 3; --k) {
         if (slots[k].value > 65 && slots[k].value < 119) {
            g.drawImage(iconImages[iconImages.length - 3], slots[k].value + offsetX, slots[k].limit + offsetY, 20);
         }

         if (slots[k].value == 119 && !slidingDown) {
            g.drawImage(iconImages[iconImages.length - 2], slots[k].value + offsetX, slots[k].limit + offsetY, 20);
         }

         if (slidingUp) {
            if (!slots[k].done) {
               slots[k].value -= slots[k].step; 
               if (slots[k].step == 0) {
                  slots[k].value--;
               }

               if (slots[k].value <= slots[k - 1].initial) {
                  slots[k].value = slots[k].initial; 
                  slots[k].done = true;
               }
            } else {
               slots[k].done = true;
            }
         }

         if (slidingDown) {
            if (k != 4 && !slots[k].done) {
               slots[k].value += slots[k + 1].step; 
               if (slots[k].step == 0) {
                  slots[k].value++;
               }

               if (slots[k].value >= slots[k + 1].initial) {
                  slots[k].value = slots[k].initial;
                  slots[k].done = true;
               }
            } else {
               slots[k].done = true;
            }
         }
      }

      if (slideX != 0 && !slidingUp && !slidingDown) {
         g.drawImage(iconImages[iconImages.length - 1], 65 + offsetX, 144 + offsetY, 20);
      }

      // When slot 2 rests at 65,144 with no spread, the selected item's icon is drawn inside the
      // centre frame.
      if (slots[2].value == 65 && slots[2].limit == 144 && slideX == 0 && slideY == 0) {
         g.drawImage(iconImages[iconImages.length - 1], 65 + offsetX, 144 + offsetY, 20);
         if (!compactMenu) {
            g.drawImage(iconImages[selectedIndex], slots[2].value + 13 + offsetX, slots[2].limit + 10 + offsetY, 20);
         } else {
            if (!smallMenu) {
               // The icon order differs from the caption order for the larger menus.
               items = new byte[] { 5, 6, 7, 8, 1, 2, 3, 4 };
            } else {
               items = new byte[] { 6, 8, 4 };
            }

            g.drawImage(iconImages[items[selectedIndex]], slots[2].value + 13 + offsetX, slots[2].limit + 10 + offsetY, 20);
         }
      }

      // Both shift flags clear only when all five slots are done; the first unfinished slot ends
      // the check.
      for (k = 0; k < 5; ++k) {
         if (!slots[k].done) {
            break;
         }

         if (k == 4) {
            slidingUp = false;
            slidingDown = false;
         }
      }

      // Half 0 is anchored top-left and pushed up-left; half 1 is anchored bottom-right at the
      // centre frame's far corner and pushed down-right.
      g.drawImage(menuSlotImages[0], 65 - slideX + offsetX, 144 - slideY + offsetY, 20);
      g.drawImage(menuSlotImages[1], 65 + offsetX + slideX +  iconImages[iconImages.length - 1].getWidth(), 144 + iconImages[iconImages.length - 1].getHeight() + slideY + offsetY, 40);
      // Starting with speed 3, slideX goes 3, then 7 clamped to 6 (speed is now 4), and holds
      // there while timer climbs past 10.
      if (moveAnimating) {
         slideX += slideSpeed;
         slideY += slideSpeed;
         if (slideX > 6) {
            slideX = 6;
         } else {
            slideSpeed++;
         }

         if (slideY > 6) {
            slideY = 6;
         }

         if (slideX == 6 && slideY == 6) {
            timer++;
            if (timer > 10) {
               moveAnimating = false;
            }
         }
      } else {
         // Closing at speed 4: 6 becomes 2, then 2 - 5 = -3, then 0 on the next call, after which
         // slideSpeed returns to 3.
         slideX = (short)((slideX > 0) ? slideX - slideSpeed : 0);
         slideY = (short)((slideY > 0) ? slideY - slideSpeed : 0);
         if (slideX != 0) {
            slideSpeed++;
         }

         if (slideX == 0 && slideY == 0) {
            slideSpeed = 3;
         }
      }

   }

   /**
    * After a delay it runs the red then the cyan beam, then slides in the figures and raises the
    * centre one, then shows the menu; with compactMenu it shows only the menu.
    */
   private void renderRobotScene(Graphics g) {
      if (!compactMenu) {
         if (backgroundImage == null) {
            try {
               backgroundImage = ResourceLoader.instance.loadImage("/10270001.bin");
            } catch (IOException e) {
            	 System.out.println("backgroundimg is null");
            }
         }

         short robotx;
         int j;
         // Loaded only before the menu; handleKey allows menu moves only after anyKeyImage has
         // been released again below.
         if (!menuActive) {
            if (robotImages == null) {
               robotImages = new Image[2];
               for (j = 0; j < robotImages.length; ++j) {
                  try {
                     robotImages[j] = ResourceLoader.instance.loadImage("/img/robot" + j + ".bin");
                  } catch (IOException e) {
                 	 System.out.println("robotimg is null");
                  }
               }
            }

            if (bigRobotImages == null) {
               bigRobotImages = new Image[3];
               for (j = 0; j < bigRobotImages.length; ++j) {
                  try {
                     bigRobotImages[j] = ResourceLoader.instance.loadImage("/img/bigr" + j + ".bin");
                  } catch (IOException e) {
                 	System.out.println("bigrobotimg is null");
                  }
               }
            }

            if (anyKeyImage == null) {
               try {
                  anyKeyImage = ResourceLoader.instance.loadImage("/img/anykey.bin");
               } catch (IOException e1) {
              	 System.out.println("anykey is null");
               }
            }
         }

         if (lightImages == null) {
            lightImages = new ImageLoader().loadImages("/electric/light.bin");
         }

         g.drawImage(backgroundImage, 0, screenH, 36);
         if (timer > 10) {
            if (!robotsActive && !menuActive) {
               if (robotsApproaching) {
                  renderRedBeam(g);
               } else {
                  renderCyanBeam(g);
               }
            }
         } else {
            timer++;
         }

         // Once the left figure reaches x 3, the centre figure waits until timer passes 20.
         if (robotsActive && !menuActive) {
            byte movesp = 1;
            robotx = 3;
            if (robotLeftX == robotx) {
               if (timer > 20) {
                  // After arrival, the figure bobs one pixel every third frame between 161 and
                  // 154.
                  if (robotArrived) {
                     if (!bigRobotFlipping) {
                        if (moveCount > 1) {
                           bigRobotLift--;
                           moveCount = 0;
                        } else {
                           moveCount++;
                        }

                        if (bigRobotLift < 155) {
                           bigRobotFlipping = true;
                        }
                     } else {
                        if (moveCount > 1) {
                           bigRobotLift++;
                           moveCount = 0;
                        } else {
                           moveCount++;
                        }

                        if (bigRobotLift > 161) {
                           bigRobotFlipping = false;
                        }
                     }
                  }

                  // The first rise climbs 3 px per frame from 0, or from 150 after a key, up to
                  // 161, which also starts the light sequence.
                  if (bigRobotLift >= 161) {
                     bigRobotLift = 161;
                     robotArrived = true;
                     bigRobotDrawing = true;
                  } else if (!robotArrived) {
                     bigRobotLift += movesp * 3;
                  }
               } else {
                  timer++;
               }
            }

            g.drawImage(bigRobotImages[2], screenW / 2 + 5, screenH - bigRobotLift, 17);
            g.drawImage(bigRobotImages[1], robotLeftX + 30, screenH - robotY - 10 + 40, 20);
            g.drawImage(bigRobotImages[0], robotRightX + 30, screenH - robotY + 40, 20);
            if (titleVisible) {
               if (titleImage == null) {
                  try {
                     titleImage = ResourceLoader.instance.loadImage("la.bin");
                  } catch (IOException e) {
                     e.printStackTrace();
                  }
               }

               g.drawImage(titleImage, screenW / 2, 15, 17);
               g.drawImage(anyKeyImage, screenW / 2 + 5, screenH - 2, 33);
            }

            // The right figure goes -50, -30, ... 70, 90, then 87, 84, 81, and 78 is clamped to 79
            // with robotY lowered by one (not below 100). The left figure goes from screenW down
            // by 20, then up by 3 to 3.
            j = movesp * 20;
            if (robotLeftX <= robotx) {
               if (robotLeftX < robotx) {
                  robotLeftX = (short) (robotLeftX + 3);
                  if (robotLeftX > robotx) {
                     robotLeftX = robotx;
                  }
               }
            } else {
               robotLeftX = (short)(robotLeftX - j);
            }

            if (robotRightX >= 79) {
               if (robotRightX > 79) {
                  robotRightX = (short) (robotRightX - 3);
                  if (robotRightX < 79) {
                     robotRightX = 79;
                     robotY--;
                     if (robotY < 100) {
                        robotY = 100;
                     }
                  }
               }
            } else {
               robotRightX = (short)(robotRightX + j);
            }
         } else if (menuActive) {
            // Runs once, guarded by the null check.
            if (bigRobotImages != null) {
               bigRobotImages = null;
               robotImages = null;
               anyKeyImage = null;
            }

            renderMainMenu(g);
         }
            
         // Also runs under the menu, but after its last step renderBigRobot draws nothing.
         if (bigRobotDrawing) {
            renderBigRobot(g);
         }
      } else {
         // compactMenu shows the menu with no robot scene at all.
         if (bigRobotImages != null) {
            bigRobotImages = null;
            robotImages = null;
            anyKeyImage = null;
         }

         renderMainMenu(g);
      }

   }

   /**
    * With frameSpan 1, step n draws images 0 to n at frameOffsets and image 10 at altOffsets[n].
    * Once drawIndex reaches frameSpan * (lightImages.length - 1) - 1 it stops drawing, holds there
    * and shows the title; with 11 images, steps 0 to 8 draw.
    */
   private void renderBigRobot(Graphics g) {
      if (bigRobotDrawing) {
         if (drawIndex < frameSpan * (lightImages.length - 1) - 1) {
            for (int i = 0; i <= drawIndex / frameSpan; ++i) {
            	g.drawImage(lightImages[i], drawOffset + 7 + basePos[0][0] + frameOffsets[i][0], 7 + basePos[0][1] + frameOffsets[i][1] - 0, 20);
            	g.drawImage(lightImages[10], drawOffset + 7 + basePos[0][0] + altOffsets[drawIndex / frameSpan][0], 7 + basePos[0][1] + altOffsets[drawIndex / frameSpan][1] - 0, 20);
            }
         }

         drawIndex++;
         if (drawIndex > frameSpan * (lightImages.length - 1) - 1) {
            drawIndex = (short) (frameSpan * (lightImages.length - 1) - 1);
            titleVisible = true;
         }
      }

   }

   /**
    * Right-to-left pass starting with both ends at screenW: robotLeftX falls 35 per frame to -10,
    * then robotY closes the band over five frames, then robotRightX falls 15 per frame to -10,
    * which starts the curtain.
    */
   private void renderCyanBeam(Graphics g) {
      g.setColor(88, 248, 248);
      g.drawLine(robotLeftX, screenH / 2 - 1, robotRightX, screenH / 2 - 1);
      // Each robotY step lifts the lower line one pixel, from 6 px below the upper line to 1 px,
      // while the fill height 5 - robotY shrinks to 0.
      g.drawLine(robotLeftX, screenH / 2 + 5 - robotY, robotRightX, screenH / 2 + 5 - robotY);
      g.drawImage(robotImages[0], robotLeftX, screenH / 2 - 1, 24);
      g.setColor(184, 248, 248);
      g.fillRect(robotLeftX, screenH / 2, robotRightX, 5 - robotY);
      robotLeftX -= 35;

      if (robotLeftX <= -10) {
         robotLeftX = -10;
         if (robotY < 5) {
            robotY++;
         } else {
            robotRightX -= 15;
            if (robotRightX <= -10) {
               robotRightX = -10;
               robotY = 0;
               curtainClosing = true;
            }
         }
      }

   }

   /**
    * Left-to-right pass from 0: robotRightX goes 35, 70 ... 175, then 210 clamped to 176; robotY
    * closes the band; then robotLeftX grows 15 per frame past screenW and the cyan beam takes
    * over.
    */
   private void renderRedBeam(Graphics g) {
      g.setColor(155, 74, 74);
      g.drawLine(robotLeftX, screenH / 2 - 1, robotRightX, screenH / 2 - 1);
      g.drawLine(robotLeftX, screenH / 2 + 5 - robotY, robotRightX, screenH / 2 + 5 - robotY);
      g.drawImage(robotImages[1], robotRightX, screenH / 2 - 1, 20);
      g.setColor(202, 130, 130);
      g.fillRect(robotLeftX, screenH / 2, robotRightX, 5 - robotY);
      robotRightX += 35;
      if (robotRightX > screenW) {
         robotRightX = screenW;
         if (robotY < 5) {
            robotY++;
         } else {
            robotLeftX += 15;
            if (robotLeftX > screenW) {
               robotLeftX = screenW;
               robotY = 0;
               robotsApproaching = false;
            }
         }
      }

   }

   /**
    * Shows each image for wavePeriod frames (4 × 6 = 24), then, drawing nothing, waits until timer
    * passes 20 and hands over to the robot scene.
    */
   private void renderWave(Graphics g) {
      if (waveProgress <= wavePeriod * waveImages.length - 1) {
         g.drawImage(waveImages[waveProgress / wavePeriod], screenW / 2, screenH - 50, 3);
         waveProgress++;
      } else {
         timer++;
         if (timer <= 20) {
            return;
         }

         waveActive = false;
         sceneReady = true;
         timer = 0;
         waveProgress = 0;
      }

   }

   /**
    * The tear falls 2 px per frame until it reaches screenH / 2 - 30 (80 for 220). It then drifts
    * while tearFrame counts to 54, then falls 8 px per frame until it rests on the lower bar.
    */
   private void renderTear(Graphics g) {
      int tearlimit = screenH - 50;
      // This clip also bounds the drops and streaks drawn after it.
      g.setClip(0, 50, screenW, tearlimit - 50);
      g.setColor(50, 50, 50);
      g.fillRect(0, 0, screenW, screenH);
      g.drawImage(tearImages[0], screenW / 2, tearY, 17);
      renderDrops(g, screenW / 2, tearY);
      if (tearY < screenH / 2 - 30) {
         renderBolt(g, waveTypes);
         tearY += 2;
      } else {
         // The last fall skips renderBolt, so streaks stop here.
         if (tearFrame / 3 >= tearLimit) {
            tearY += 8;
            if (tearY > tearlimit - tearImages[0].getHeight()) {
               tearY = (short) (tearlimit - tearImages[0].getHeight());
               waveActive = true;
               tearActive = false;
            }

            return;
         }

         // Moves one pixel only on odd counts.
         tearY += tearFrame % 2;
         tearFrame++;
         renderBolt(g, waveTypes);
      }

   }

   /**
    * Spawns at most one drop per call, then draws and moves each active one; the colour set here
    * also colours renderBolt's lines.
    */
   private void renderDrops(Graphics g, int dropsX, int dropsY) {
      g.setColor(255 - fadeLevel * 30, 255 - fadeLevel * 30, 255 - fadeLevel * 30);
      int i;
      for (i = 0; i < drops.length; i++) {
          // Only the first inactive slot is considered; spawning stops at tearFrame 36 with
          // tearLimit 18.
          if (!drops[i].active) { // 放置时机处理
              if (tearFrame / 2 >= tearLimit)
                  break;

              // Drop 0 spawns at once; later drops wait until the tear is more than 5 px below the
              // previous drop. Drops 0 and 3 start half a frame width left of centre, 1 at centre,
              // 2 half a width right.
              if (i == 0) {
                  drops[i].init(dropsX - tearImages[drops[i].dirY / frameDivisor].getWidth() / 2 + i % 3 * tearImages[drops[i].dirY / frameDivisor].getWidth() / 2,dropsY, 2);
              } else if (dropsY - drops[i - 1].posY > 5) {
                  drops[i].init(dropsX - tearImages[drops[i].dirY / frameDivisor].getWidth() / 2 + i % 3 * tearImages[drops[i].dirY / frameDivisor].getWidth() / 2,dropsY, 2);
              }
              break;
          }
      }

      for (i = 0; i < drops.length; i++) {
          if (drops[i].active) { // 渲染
              // A drop rises dirX per frame and steps through frames 1 to 3 (dirY 0 to 8); each
              // full cycle adds a phase, and once phase passes speed its slot is freed.
              g.drawImage(tearImages[1 + drops[i].dirY / frameDivisor], drops[i].posX,drops[i].posY, 33);
              drops[i].posY -= drops[i].dirX;
              drops[i].dirY++;
              if (drops[i].dirY > frameDivisor * (tearImages.length - 1) - 1) {
                  drops[i].dirY = 0;
                  drops[i].phase++;
                  if (drops[i].phase > drops[i].speed) {
                      drops[i].active = false;
                  }
              } 

          }
      }

   }

   /**
    * Streaks rise by scrollSpeed per frame; past screenH - 10 they restart at 0 with the next
    * layout in boltlist, wrapping after the last.
    */
   private void renderBolt(Graphics g, byte[] boltlist) {
      if (scrollY > screenH - 10) {
         scrollY = 0;
         waveIndex++;
         if (waveIndex > boltlist.length - 1) {
            waveIndex = 0;
         }
      } else {
         scrollY += scrollSpeed;
         if (tearFrame > tearLimit && scrollSpeed < 20) {
            scrollSpeed++;
         }
      }

      // Layouts 3 and 4 reuse the streak heights at shuffled x positions; any other value draws
      // nothing.
      switch (boltlist[waveIndex]) {
      case 1: // Left
         g.drawLine(15, screenH - scrollY, 15, screenH - scrollY + 60);
         g.drawLine(25, screenH - scrollY - 30, 25, screenH - scrollY);
         g.drawLine(35, screenH - scrollY - 10, 35, screenH - scrollY - 45);
         g.drawLine(45, screenH - scrollY - 50, 45, screenH - scrollY - 20);
         g.drawLine(20, screenH - scrollY - 60, 20, screenH - scrollY - 40);
         break;

      case 2: // Right
         g.drawLine(screenW - 25, screenH - scrollY, screenW - 25, screenH - scrollY + 60);
         g.drawLine(screenW - 35, screenH - scrollY - 30, screenW - 35, screenH - scrollY);
         g.drawLine(screenW - 15, screenH - scrollY - 10, screenW - 15, screenH - scrollY - 45);
         g.drawLine(screenW - 45, screenH - scrollY - 50, screenW - 45, screenH - scrollY - 20);
         g.drawLine(screenW - 20, screenH - scrollY - 60, screenW - 20, screenH - scrollY - 40);
         break;

      case 3:
         g.drawLine(25, screenH - scrollY, 25, screenH - scrollY + 60);
         g.drawLine(35, screenH - scrollY - 30, 35, screenH - scrollY);
         g.drawLine(15, screenH - scrollY - 10, 15, screenH - scrollY - 45);
         g.drawLine(45, screenH - scrollY - 50, 45, screenH - scrollY - 20);
         g.drawLine(20, screenH - scrollY - 60, 20, screenH - scrollY - 40);
         break;

      case 4:
         g.drawLine(screenW - 15, screenH - scrollY, screenW - 15, screenH - scrollY + 60);
         g.drawLine(screenW - 25, screenH - scrollY - 30, screenW - 25, screenH - scrollY);
         g.drawLine(screenW - 35, screenH - scrollY - 10, screenW - 35, screenH - scrollY - 45);
         g.drawLine(screenW - 45, screenH - scrollY - 50, screenW - 45, screenH - scrollY - 20);
         g.drawLine(screenW - 20, screenH - scrollY - 60, screenW - 20, screenH - scrollY - 40);
      }
   }

   // GOD begin
   private void renderGodIntro(Graphics g) {
      // Each image is clipped to the part it has uncovered: the left one's clip ends 3 px left of
      // centre and the right one's clip starts there.
      g.setClip(screenW / 2 - barWidth - 3, screenH - 170, barWidth, godImages[0].getHeight());
      g.drawImage(godImages[0], screenW / 2 - barWidth - 3, screenH - 170, 20);
      g.setClip(screenW / 2 - 3, screenH - 170, barWidth + 29, godImages[1].getHeight());
      g.drawImage(godImages[1], screenW / 2 + barWidth + 29 - godImages[1].getWidth() - 3, screenH - 170, 20);
      barWidth += 5;
      // Holds until timer passes 40, keeping scrollY at 0, which hides the centre line and readies
      // it for renderBolt.
      if (barWidth > godImages[0].getWidth()) {
         scrollY = 0;
         barWidth = (short) godImages[0].getWidth();
         timer++;
         if (timer > 40) {
            tearActive = true;
            introFinished = true;
            scrollDone = false;
            timer = 0;
         }
      }

   }

   // KEY begin

   public final int handleKey(int keyCode) {
      // Select keys return the menu choice while the menu is active; every other path returns 0
      // after the title check below.
      switch (keyCode) {
      case -6:
      case Canvas.FIRE:
      case Canvas.KEY_NUM5:
         if (menuActive) {
            return getSelection();
         }
         break;
      case Canvas.LEFT:
      case Canvas.KEY_NUM4:
         // Accepted only with the menu up, the robot images released, the halves closed and no
         // shift running; the selection wraps from 0 to itemCount - 1.
         if (slideX == 0 && menuActive && anyKeyImage == null && !slidingUp && !slidingDown) {
            slidingDown = false;
            slidingUp = true;
            if (slots != null) {
               for (int i = 0; i < 5; ++i) {
                  slots[i].done = false;
               }
            }

            selectedIndex--;
            if (selectedIndex < 0) {
               selectedIndex = (short) (itemCount - 1);
            }

            if (slideX == 0 && menuActive) {
               moveAnimating = true;
               timer = 0;
            }      
         }
         break;
      case Canvas.RIGHT:
      case Canvas.KEY_NUM6:
         if (slideX == 0) {
            if (anyKeyImage == null && menuActive && !slidingUp && !slidingDown) {
               slidingDown = true;
               slidingUp = false;

               if (slots != null) {
                  for (int i = 0; i < 5; ++i) {
                     slots[i].done = false;
                  }
               }

               selectedIndex++;
               if (selectedIndex > itemCount - 1) {
                  selectedIndex = 0;
               }

               if (slideX == 0 && menuActive) {
                  moveAnimating = true;
                  timer = 0;
               }
            }
         }
         break;
      default:
         break;
      }
      // Before the title, any key requests the shortcut with the centre figure starting at 150;
      // after it, any key opens the menu.
      if (titleVisible) {
         menuActive = true;
      } else {
         restartPending = true;
         bigRobotLift = 150;
      }
      return 0;
   }

   /**
    * Adding one keeps 0 free as handleKey's no-choice result.
    */
   private byte getSelection() {
      return (byte) (selectedIndex + 1);
   }
}
