/*
 * Keeps a rectangular tactical map as a flat row-major grid of tile codes and draws it in two
 * ways: a scrolled tile view with a blinking cursor, and a scaled whole-map overview with a frame,
 * page arrows and blinking marker groups. In the map phases a key sets a cursor pixel target and a
 * layer offset target. Each update call then moves the cursor and the tile layer towards those
 * targets by stepSize pixels, and further keys are ignored until both arrive. Negative grid codes
 * mark animated cells whose shown tile cycles through a code sequence on a timer. Packed per-cell
 * words, tile stat rows, a path traced back over a score field and diamond-shaped rings of cells
 * serve the battle logic, and the current phase is read from ScreenConfig.phase.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileBoard {
   /**
    * Map height in cells; with colCount it fixes the row-major layout of grid and scores, where
    * cell (r, c) sits at r * colCount + c.
    */
   public int rowCount;
   public int colCount;
   /**
    * Static, so every board shares the size taken from the first tile image of the most recently
    * constructed board.
    */
   public static int tileWidth;
   public static int tileHeight;
   /**
    * Two-level table read by getLevelValue, indexed by the tens and units digits of a cell's kind.
    */
   public byte[][] cellIndex;
   public byte[][] relations;
   // Per cell: high byte is the kind, bits 6-7 a flag, bits 0-5 an index.
   public short[][] cellData;
   /**
    * One row per tile code, indexed by code minus one; the getTileStat methods read columns 3 to
    * 8.
    */
   public short[][] tileStats;
   /**
    * Row i is the frame sequence for animated cells stored as -(i + 1) in grid. Its entries are
    * 1-based tile codes, and element 0 doubles as the fixed code used by the overview, the stat
    * lookups and the info panel.
    */
   public byte[][] spawnCodes;
   /**
    * First map row and column drawn at the top-left of the tile view.
    */
   public int scrollRow;
   public int scrollCol;
   private int originY;
   private int originX;
   /**
    * Pixel shift of the whole tile layer; advanceMove walks it to targetY and targetX one stepSize
    * per frame to animate scrolling.
    */
   public int offsetY;
   public int offsetX;
   private int targetY;
   private int targetX;
   /**
    * Cells findPath may step on, indexed [row][col] and assigned from outside this class.
    */
   public boolean[][] openCells;
   private int visibleRows;
   private int visibleCols;
   /**
    * Row-major per-cell scores read by findPath; nothing in this class allocates it, so it must be
    * assigned before setScore or findPath is used.
    */
   public int[] scores;
   /**
    * Pixels moved per frame by both the cursor glide and the layer scroll.
    */
   private byte stepSize;
   private byte framesPerStep;
   /**
    * triggerIds[i] holds the negative grid code -(i + 1), triggerValues[i] the tile code currently
    * shown for it, and triggerCounters[i] the next position in spawnCodes[i].
    */
   private byte[] triggerIds;
   private byte[] triggerValues;
   private byte[] triggerCounters;
   /**
    * Number of update calls between animation frame advances, counted in triggerTick.
    */
   private byte triggerInterval;
   private short triggerTick;
   private Image[] tileImages;
   private Image[] baseImages;
   private int screenW;
   private int screenH;
   /**
    * Off-screen image of the full map at overview scale, built lazily by renderBoard; null forces
    * a rebuild.
    */
   private Image boardImage;
   private Image[] cursorImages;
   /**
    * Blink counter shared by every cursor state in drawCursor.
    */
   private byte frameIndex;
   /**
    * Current cursor pixel position; stepMove moves it towards pixelTargetX and pixelTargetY.
    */
   private int cursorX;
   private int cursorY;
   public int selectedCol;
   public int selectedRow;
   /**
    * moving is nonzero while the cursor glides and scrolling while the layer shifts; handleKey
    * ignores map keys while either is set.
    */
   public byte moving;
   public byte scrolling;
   private Image iconA;
   private Image iconB;
   private Image digitImages;
   private Image arrowImage;
   private Image arrowAltImage;
   public Image[] borderImages;
   private Image[] arrowImages;
   /**
    * Top-left pixel where the overview image is drawn; moveCursor shifts it by cellSize for each
    * pan step.
    */
   private short boardX;
   private short boardY;
   /**
    * Frame counter for the overview marker blink, compared with animInterval and with twice that
    * value.
    */
   private byte frameTick;
   /**
    * Groups of flat (row, col) byte pairs drawn as overview markers; a group whose first byte is
    * -1 is skipped, and group g is drawn with sprite g.
    */
   private byte[][] pendingUpdates;
   private Graphics bufferGraphics;
   private Image[] cursorSprites;
   private byte animInterval;
   /**
    * Number of cell rows and columns the overview shows at once.
    */
   private byte viewRows;
   private byte viewCols;
   /**
    * How far the overview is panned down and right, in cells; each runs from 0 to the map size
    * minus the view size.
    */
   private byte pageRow;
   private byte pageCol;
   /**
    * Inset of the overview frame from the screen edge, 4 pixels outside the board.
    */
   private byte clipLeft;
   private byte clipTop;
   /**
    * Flat row-major tile codes copied from the constructor's array; positive values are 1-based
    * tile codes and negative values name animated cells.
    */
   private byte[] grid;
   /**
    * Direction of the last move: 1 up, 2 down, 3 left, 4 right; it stays 0 until the first key,
    * which leaves stepMove and advanceMove idle.
    */
   private byte moveDir;
   private int pixelTargetX;
   private int pixelTargetY;
   /**
    * Width in pixels of one overview cell, taken from the first base image.
    */
   private byte cellSize;
   /**
    * Scratch buffer for findPath, sized by initPath; unused slots hold -1.
    */
   private int[][] path;
   /**
    * Last result of getRingCells, returned without copying.
    */
   private byte[][] ringCells;

   /**
    * Leaves grid, images and sizes unset, so only the full constructor yields a board that can be
    * drawn or queried.
    */
   public TileBoard() {
      this.scrollRow = this.scrollCol = 0;
   }

   public TileBoard(Image[] tiles, Image[] baseTiles, Image[] cursorFrames, Image[] borders, Image[] arrows, Image cursorSheet, Image[] panelImages, int screenWidth, int screenHeight, int rows, int cols, byte[] cells, short[][] stats, byte[][] spawns, int interval, int cursorDelay, int blinkDelay, int viewRowCount, int viewColCount, byte[][] levelMap, byte[][] relations, int firstCol) {
      this.scrollCol = firstCol;
      this.relations = relations;
      this.cellIndex = levelMap;
      this.viewRows = (byte)viewRowCount;
      this.viewCols = (byte)viewColCount;
      this.stepSize = 8;
      this.framesPerStep = (byte)cursorDelay;
      this.animInterval = (byte)blinkDelay;
      this.tileImages = tiles;
      this.screenW = screenWidth;
      this.screenH = screenHeight;
      tileWidth = tiles[0].getWidth();
      tileHeight = tiles[0].getHeight();
      // For screens at least one tile tall this equals screenHeight / tileHeight; for example, a
      // height of 208 with 16-pixel tiles gives 192 / 16 + 1 = 13 rows.
      this.visibleRows = (screenHeight - tileHeight) / tileHeight + 1;
      // Two columns more than fit, so the layer still covers the right edge when offsetX shifts it
      // left.
      this.visibleCols = screenWidth / tileWidth + 2;
      this.cursorImages = cursorFrames;
      this.borderImages = borders;
      this.arrowImages = arrows;
      // Cuts the sheet into four equal frames side by side; drawUpdates draws group g with frame
      // g, so at most four groups can be drawn.
      this.cursorSprites = splitImage(cursorSheet, 1, 4);
      // Panel images are optional, but drawInfoPanel draws all five of them, so it needs them.
      if (panelImages != null) {
         this.arrowImage = panelImages[0];
         this.arrowAltImage = panelImages[1];
         this.digitImages = panelImages[2];
         this.iconA = panelImages[3];
         this.iconB = panelImages[4];
      }

      this.initGrid(rows, cols, cells);
      this.tileStats = stats;
      // Without spawn codes no trigger tables exist and update skips animation, so drawTiles then
      // needs every grid code to be positive.
      if (spawns != null) {
         // Five slots are made whatever spawnCodes.length is; setTrigger finds no slot for spawn
         // rows beyond 4.
         this.initTriggers(5);
         this.spawnCodes = spawns;
         this.triggerInterval = (byte)interval;
         this.initTriggerValues();
      }

      this.baseImages = baseTiles;
      this.triggerTick = 0;
   }

   /**
    * Direction keys change the selected cell and set up a cursor glide and a layer scroll. Each
    * axis has three bands: near the top or left the cursor moves over a fixed layer, in the middle
    * the cursor mostly stays put while the map scrolls one cell, and near the far edge the cursor
    * moves again over the last scroll position.
    */
   public final void handleKey(int key) {
      switch (ScreenConfig.phase) {
         case BattleBoard.PHASE_MAP:
         case BattleBoard.PHASE_MOVE:
            // Keys are dropped until both the previous glide and the previous scroll have
            // finished, so moves never overlap.
            if (this.moving != 0 || this.scrolling != 0) {
               return;
            }

            // Codes 1, 2, 5 and 6 equal the MIDP Canvas game actions UP, LEFT, RIGHT and DOWN, and
            // 50, 52, 54 and 56 equal the keypad digits 2, 4, 6 and 8.
            switch (key) {
               case 1:
               case 50:
                  // Set even on the top row; the next update's stepMove finds the cursor already
                  // at its target and clears it again.
                  this.moving = 1;
                  if (this.selectedRow > 0) {
                     --this.selectedRow;
                     if (this.selectedRow < 7) {
                        this.offsetY = 0;
                        // At row 6 updateScroll scrolls up one more row and targets 0, so the
                        // layer glides from -24 to 0 in three steps of 8.
                        if (this.selectedRow == 6) {
                           this.offsetY = -24;
                        }

                        // The cursor glides to the row's own pixel position; for example, row 3
                        // targets 3 * tileHeight.
                        this.pixelTargetY = this.selectedRow * tileHeight;
                     } else if (this.selectedRow < this.rowCount - 7) {
                        this.offsetY = -24;
                        this.pixelTargetY = 136;
                        this.cursorY = 136;
                     } else {
                        this.pixelTargetY = (this.selectedRow - (this.rowCount - this.visibleRows + 1)) * tileHeight + 8;
                     }
                  }

                  this.moveDir = 1;
                  this.updateScroll();
                  return;
               case 2:
               case 52:
                  this.moving = 1;
                  if (this.selectedCol > 0) {
                     --this.selectedCol;
                     // Left band: no scroll, and the cursor moves to selectedCol * tileWidth.
                     if (this.selectedCol < 4) {
                        this.offsetX = 0;
                        this.pixelTargetX = this.selectedCol * tileWidth;
                     } else if (this.selectedCol == 4) {
                        this.offsetX = -24;
                     } else if (this.selectedCol <= this.colCount - 7) {
                        this.offsetX = -48;
                     } else {
                        this.pixelTargetX = (this.selectedCol - (this.colCount - this.visibleCols + 2)) * tileWidth;
                     }
                  }

                  this.moveDir = 3;
                  this.updateScroll();
                  return;
               case 3:
               case 4:
               case 7:
               case 8:
               default:
                  return;
               case 5:
               case 54:
                  this.moving = 1;
                  if (this.selectedCol < this.colCount - 1) {
                     ++this.selectedCol;
                     if (this.selectedCol < 5) {
                        this.offsetX = 0;
                        this.pixelTargetX = this.selectedCol * tileWidth;
                     } else if (this.selectedCol <= this.colCount - 7) {
                        this.offsetX = 0;
                     } else {
                        this.pixelTargetX = (this.selectedCol - (this.colCount - this.visibleCols + 2)) * tileWidth;
                     }
                  }

                  this.moveDir = 4;
                  this.updateScroll();
                  return;
               case 6:
               case 56:
                  this.moving = 1;
                  if (this.selectedRow < this.rowCount - 1) {
                     ++this.selectedRow;
                     if (this.selectedRow < 7) {
                        this.offsetY = 0;
                        this.pixelTargetY = this.selectedRow * tileHeight;
                     } else if (this.selectedRow < this.rowCount - 7) {
                        this.offsetY = 16;
                        this.pixelTargetY = 136;
                        this.cursorY = 136;
                     } else {
                        // Row rowCount - 7 is the last row that scrolls, so it gets the same
                        // starting offset of 16 as the middle band; lower rows leave the layer
                        // where it is.
                        if (this.selectedRow == this.rowCount - 7) {
                           this.offsetY = 16;
                        }

                        this.pixelTargetY = (this.selectedRow - (this.rowCount - this.visibleRows + 1)) * tileHeight + 8;
                     }
                  }

                  this.moveDir = 2;
                  this.updateScroll();
                  return;
            }
         // Reached only in the overview phase, since every map-phase key path returns first.
         case BattleBoard.PHASE_OVERVIEW:
            switch (key) {
               // Key -7 recentres the board, returns to the top-left page and drops the cached
               // image, so the next renderBoard rebuilds it.
               case -7:
                  this.boardX = (short)((this.screenW - this.cellSize * this.viewCols) / 2);
                  this.boardY = (short)((this.screenH - this.cellSize * this.viewRows) / 2);
                  this.pageCol = this.pageRow = 0;
                  this.boardImage = null;
                  return;
               default:
                  this.moveCursor(key);
            }
         default:
            return;
      }
   }

   /**
    * Pans the overview one cell per key, keeping pageRow and pageCol between 0 and the map size
    * minus the view size, while the image moves the opposite way by cellSize. For example, with
    * colCount 12 and viewCols 8, pageCol runs from 0 to 4.
    */
   private void moveCursor(int key) {
      switch (key) {
         case 1:
         case 50:
            if (this.pageRow <= 0) {
               return;
            }

            --this.pageRow;
            this.boardY += this.cellSize;
            return;
         case 2:
         case 52:
            if (this.pageCol <= 0) {
               return;
            }

            --this.pageCol;
            this.boardX += this.cellSize;
            return;
         case 3:
         case 4:
         case 7:
         case 8:
         default:
            break;
         case 5:
         case 54:
            if (this.pageCol >= this.colCount - this.viewCols) {
               return;
            }

            ++this.pageCol;
            this.boardX -= this.cellSize;
            return;
         case 6:
         case 56:
            if (this.pageRow >= this.rowCount - this.viewRows) {
               return;
            }

            ++this.pageRow;
            this.boardY -= this.cellSize;
      }

   }

   /**
    * One frame of motion: in the listed phases the cursor glide and the layer scroll each take a
    * step, then the animation timer ticks.
    */
   public final void update() {
      switch (ScreenConfig.phase) {
         case BattleBoard.PHASE_MAP:
         case BattleBoard.PHASE_MOVE:
         case BattleBoard.PHASE_TARGET:
         case 49:
            this.stepMove(this.moveDir);
            this.advanceMove();
            if (this.triggerIds != null) {
               // The tick is compared after it is incremented, so frames advance once every
               // triggerInterval calls; an interval of 10 ticks on calls 10, 20 and 30.
               ++this.triggerTick;
               if (this.triggerTick == this.triggerInterval) {
                  // Advance every animated cell to its next frame code.
                  for(int i = 0; i < this.spawnCodes.length; ++i) {
                     // The first tick writes element 0 again, because initTriggerValues already
                     // showed it; with the sequence {3, 4, 5} the shown codes run 3, 3, 4, 5, 3,
                     // 4.
                     this.setTrigger(-(i + 1), this.spawnCodes[i][this.triggerCounters[i]]);
                     ++this.triggerCounters[i];
                     if (this.triggerCounters[i] >= this.spawnCodes[i].length) {
                        this.triggerCounters[i] = 0;
                     }
                  }

                  this.triggerTick = 0;
               }
            }
         default:
      }
   }

   /**
    * Allocates one slot more than length, room for length steps plus the end cell; findPath needs
    * this called first and never grows the buffer.
    */
   public final void initPath(int length) {
      length += 1;
      this.path = new int[length][2];

      for(int i = 0; i < length; ++i) {
         this.path[i][0] = -1;
         this.path[i][1] = -1;
      }

   }

   /**
    * The shift keeps the sign, so a high byte of 128 or more comes back negative, while
    * getTileKind returns the same byte as a value from 0 to 255.
    */
   public final int getTileId(int row, int col) {
      return this.cellData[row][col] >> 8;
   }

   /**
    * Clears the high byte and then ORs id into it, leaving flag and index untouched; bits of id
    * above the eighth are lost in the short cast.
    */
   public final void setTileId(int row, int col, int id) {
      this.cellData[row][col] &= 255;
      short[] cells = this.cellData[row];
      cells[col] = (short)(cells[col] | id << 8);
   }

   /**
    * For the word 0x0345, bits 6-7 of 0x45 give flag 1, bits 0-5 give index 5, and getTileKind
    * gives 3.
    */
   public final int getTileFlag(int row, int col) {
      return (this.cellData[row][col] & 192) >> 6;
   }

   public final int getTileIndex(int row, int col) {
      return this.cellData[row][col] & 63;
   }

   /**
    * Keeps the high byte and clears the low byte before ORing, so flag must fit 0 to 3 and index 0
    * to 63, or they spill into the neighbouring fields.
    */
   public final void setTileFlagIndex(int row, int col, int flag, int index) {
      this.cellData[row][col] &= '\uff00';
      short[] cells = this.cellData[row];
      cells[col] = (short)(cells[col] | flag << 6);
      cells = this.cellData[row];
      cells[col] = (short)(cells[col] | index);
   }

   public final int getTileKind(int row, int col) {
      return (this.cellData[row][col] & '\uff00') >> 8;
   }

   public final void setTileRaw(int row, int col, short value) {
      this.cellData[row][col] = value;
   }

   /**
    * Copies cells, so later setGridCell changes don't reach the caller's array; cells must hold at
    * least rows * cols codes in row-major order.
    */
   private void initGrid(int rows, int cols, byte[] cells) {
      this.grid = new byte[cells.length];
      System.arraycopy(cells, 0, this.grid, 0, cells.length);
      this.rowCount = rows;
      this.colCount = cols;
   }

   /**
    * With a non-null argument it lays out the overview and paints every cell into a fresh
    * map-sized image; with null it repaints only the cells in pendingUpdates, which erases the
    * markers drawn by drawUpdates. The argument only chooses the mode; the pictures always come
    * from baseImages.
    */
   private void buildBoard(Image[] images) {
      if (images != null) {
         this.cellSize = (byte)this.baseImages[0].getWidth();
         // Centres the viewed window; for example, screenW 176, cellSize 8 and viewCols 16 give
         // boardX = (176 - 128) / 2 = 24.
         this.boardX = (short)((this.screenW - this.cellSize * this.viewCols) / 2);
         this.boardY = (short)((this.screenH - this.cellSize * this.viewRows) / 2);
         this.clipLeft = (byte)(this.boardX - 4);
         this.clipTop = (byte)(this.boardY - 4);
         this.pageCol = this.pageRow = 0;
         // The image covers the whole map, not just the view, so panning only moves where it is
         // drawn.
         this.boardImage = Image.createImage(this.colCount * this.cellSize, this.rowCount * this.cellSize);
         this.bufferGraphics = this.boardImage.getGraphics();

         for(int row = 0; row < this.rowCount; ++row) {
            for(int col = 0; col < this.colCount; ++col) {
               int tile;
               // Animated cells are drawn with their first sequence code, since the overview does
               // not follow the frame timer.
               if ((tile = this.getGridCell(row, col)) < 0) {
                  tile = this.spawnCodes[-tile - 1][0];
               }

               // Codes are 1-based, hence the pre-decrement; anchor 20 is TOP | LEFT.
               this.bufferGraphics.drawImage(this.baseImages[--tile], col * this.cellSize, row * this.cellSize, 20);
            }
         }
      } else {
         // Redraw only the cells listed in the pending updates.
         for(int group = 0; group < this.pendingUpdates.length; ++group) {
            if (this.pendingUpdates[group][0] != -1) {
               for(int i = 0; i < this.pendingUpdates[group].length; ++i) {
                  byte row = this.pendingUpdates[group][i];
                  // The inner index advances twice per pass, reading a row and then a column.
                  byte col = this.pendingUpdates[group][++i];
                  int tile;
                  if ((tile = this.getGridCell(row, col)) < 0) {
                     tile = this.spawnCodes[-tile - 1][0];
                  }

                  this.bufferGraphics.drawImage(this.baseImages[--tile], col * this.cellSize, row * this.cellSize, 20);
               }
            }
         }
      }

   }

   /**
    * Keeps the given array as it is; null stops the overview blink.
    */
   public final void setUpdates(byte[][] updates) {
      this.pendingUpdates = updates;
   }

   /**
    * Stamps sprite g on every cell of group g in the board image. The x argument reads the column
    * at i + 1 before the y argument's i++ moves past the row, so together with the loop's ++ each
    * pass consumes one pair.
    */
   private void drawUpdates() {
      for(int group = 0; group < this.pendingUpdates.length; ++group) {
         if (this.pendingUpdates[group][0] != -1) {
            for(int i = 0; i < this.pendingUpdates[group].length; ++i) {
               this.bufferGraphics.drawImage(this.cursorSprites[group], this.pendingUpdates[group][i + 1] * this.cellSize, this.pendingUpdates[group][i++] * this.cellSize, 20);
            }
         }
      }

   }

   /**
    * Draws one overview frame: background, the board image at its pan position, blinking markers,
    * a tiled frame, and arrows for directions that can still be panned. Markers are stamped when
    * frameTick reaches animInterval and erased at twice that value, after the image is drawn. An
    * interval of 5 therefore shows them on five frames out of every ten.
    */
   public final void renderBoard(Graphics graphics) {
      graphics.setClip(this.clipLeft, this.clipTop, this.screenW - this.clipLeft * 2, this.screenH - this.clipTop * 2);
      graphics.setColor(3355443);
      graphics.fillRect(this.clipLeft + 4, this.clipTop + 4, this.screenW - this.clipLeft * 2, this.screenH - this.clipTop * 2);
      // Built on first use, and again after handleKey drops the image.
      if (this.boardImage == null) {
         this.buildBoard(this.baseImages);
      }

      graphics.drawImage(this.boardImage, this.boardX, this.boardY, 20);
      ++this.frameTick;
      if (this.pendingUpdates != null) {
         // frameTick is a byte, so the reset at animInterval * 2 is only reached when that product
         // is at most 127.
         if (this.frameTick == this.animInterval) {
            this.drawUpdates();
         } else if (this.frameTick == this.animInterval * 2) {
            this.frameTick = 0;
            this.buildBoard(null);
         }
      }

      // Edge pieces are laid every 10 pixels along the top and bottom, and in the next loop along
      // the sides.
      for(int i = 0; i < this.viewCols + 1; ++i) {
         graphics.drawImage(this.borderImages[5], i * 10 + this.clipLeft, this.clipTop, 20);
         graphics.drawImage(this.borderImages[5], i * 10 + this.clipLeft, this.screenH - this.clipTop, 36);
      }

      for(int i = 0; i < this.viewRows + 1; ++i) {
         graphics.drawImage(this.borderImages[4], this.clipLeft, i * 10 + this.clipTop, 20);
         graphics.drawImage(this.borderImages[4], this.screenW - this.clipLeft, i * 10 + this.clipTop, 24);
      }

      // Anchors 20, 24, 36 and 40 are TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT, so each
      // corner piece sits inside its own corner of the frame.
      graphics.drawImage(this.borderImages[0], this.clipLeft, this.clipTop, 20);
      graphics.drawImage(this.borderImages[1], this.screenW - this.clipLeft, this.clipTop, 24);
      graphics.drawImage(this.borderImages[2], this.clipLeft, this.screenH - this.clipTop, 36);
      graphics.drawImage(this.borderImages[3], this.screenW - this.clipLeft, this.screenH - this.clipTop, 40);
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int centerX = this.screenW / 2;
      int centerY = this.screenH / 2;
      // Each arrow appears only while moveCursor could still pan that way, using the same bounds;
      // anchors 6, 10, 17 and 33 centre it on the edge it marks.
      if (this.pageCol > 0) {
         graphics.drawImage(this.arrowImages[0], this.clipLeft, centerY, 6);
      }

      if (this.pageCol < this.colCount - this.viewCols) {
         graphics.drawImage(this.arrowImages[1], clipWidth + this.clipLeft, centerY, 10);
      }

      if (this.pageRow > 0) {
         graphics.drawImage(this.arrowImages[2], centerX, this.clipTop, 17);
      }

      if (this.pageRow < this.rowCount - this.viewRows) {
         graphics.drawImage(this.arrowImages[3], centerX, this.clipTop + clipHeight, 33);
      }

   }

   public static int manhattanDistance(int row1, int col1, int row2, int col2) {
      return Math.abs(row1 - row2) + Math.abs(col1 - col2);
   }

   public final void setScore(int row, int col, int score) {
      this.scores[row * this.colCount + col] = score;
   }

   private int getScore(int row, int col) {
      return this.scores[row * this.colCount + col];
   }

   /**
    * Returns the raw code, which is negative for animated cells; row and col are not
    * range-checked.
    */
   public final int getGridCell(int row, int col) {
      return this.grid[row * this.colCount + col];
   }

   /**
    * Resolves the cell to a 0-based tile row: a negative code -(k + 1) uses spawnCodes[k][0] - 1
    * and a positive code c uses c - 1. For example, code 4 reads tileStats[3][3]. The other
    * getTileStat methods repeat this lookup for columns 4 to 8.
    */
   public final short getTileStat3(int row, int col) {
      int tile;
      if ((tile = this.getGridCell(row, col)) < 0) {
         tile = this.spawnCodes[-(tile + 1)][0] - 1;
      } else {
         --tile;
      }

      return this.tileStats[tile][3];
   }

   public final short getTileStat4(int row, int col) {
      int tile;
      if ((tile = this.getGridCell(row, col)) < 0) {
         tile = this.spawnCodes[-(tile + 1)][0] - 1;
      } else {
         --tile;
      }

      return this.tileStats[tile][4];
   }

   public final short getTileStat5(int row, int col) {
      int tile;
      if ((tile = this.getGridCell(row, col)) < 0) {
         tile = this.spawnCodes[-(tile + 1)][0] - 1;
      } else {
         --tile;
      }

      return this.tileStats[tile][5];
   }

   public final short getTileStat6(int row, int col) {
      int tile;
      if ((tile = this.getGridCell(row, col)) < 0) {
         tile = this.spawnCodes[-(tile + 1)][0] - 1;
      } else {
         --tile;
      }

      return this.tileStats[tile][6];
   }

   public final short getTileStat7(int row, int col) {
      int tile;
      if ((tile = this.getGridCell(row, col)) < 0) {
         tile = this.spawnCodes[-(tile + 1)][0] - 1;
      } else {
         --tile;
      }

      return this.tileStats[tile][7];
   }

   public final short getTileStat8(int row, int col) {
      int tile;
      if ((tile = this.getGridCell(row, col)) < 0) {
         tile = this.spawnCodes[-(tile + 1)][0] - 1;
      } else {
         --tile;
      }

      return this.tileStats[tile][8];
   }

   /**
    * Splits the kind into its tens and units digits, so kind 23 reads cellIndex[2][3]; kind 60
    * returns -1 without touching the table.
    */
   public final int getLevelValue(int row, int col) {
      int kind = this.getTileKind(row, col);
      int tens = kind / 10;
      int units = kind % 10;
      return kind == 60 ? -1 : this.cellIndex[tens][units];
   }

   public final int getRelation(int row, int col) {
      return this.relations[row][col];
   }

   /**
    * Cuts the sheet row-major into equal parts by integer division, so leftover pixels at the
    * right and bottom are dropped; a 42-pixel-wide sheet split into 4 columns yields 10-pixel
    * parts. Transform 0 copies each region unrotated.
    */
   private static Image[] splitImage(Image sheet, int rows, int cols) {
      Image[] parts = new Image[rows * cols];
      int partWidth = sheet.getWidth() / cols;
      int partHeight = sheet.getHeight() / rows;

      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < cols; ++col) {
            parts[row * cols + col] = Image.createImage(sheet, col * partWidth, row * partHeight, partWidth, partHeight, 0);
         }
      }

      return parts;
   }

   /**
    * Gives slot i the id -(i + 1), matching the negative grid codes; values stay 0 until
    * initTriggerValues seeds them.
    */
   private void initTriggers(int count) {
      this.triggerIds = new byte[count];

      for(int i = 0; i < count; ++i) {
         this.triggerIds[i] = (byte)(-(i + 1));
      }

      this.triggerValues = new byte[count];
   }

   /**
    * Linear search by id; an id with no slot leaves every value unchanged.
    */
   private void setTrigger(int id, int value) {
      for(int i = 0; i < this.triggerIds.length; ++i) {
         if (this.triggerIds[i] == id) {
            this.triggerValues[i] = (byte)value;
         }
      }

   }

   /**
    * Seeds each animated id with its sequence's first code before any tick; the counters start at
    * 0.
    */
   private void initTriggerValues() {
      for(int i = 0; i < this.spawnCodes.length; ++i) {
         this.setTrigger(-(i + 1), this.spawnCodes[i][0]);
      }

      this.triggerCounters = new byte[this.spawnCodes.length];
   }

   /**
    * Draws visibleRows by visibleCols tiles from scrollRow and scrollCol, shifted by offsetX and
    * offsetY; animated cells show their current trigger value, unlike in buildBoard. Rows past the
    * map end stop the loop, but columns are not checked, so scrollCol + visibleCols must not
    * exceed colCount.
    */
   public final void drawTiles(Graphics graphics) {
      for(int screenRow = 0; screenRow < this.visibleRows; ++screenRow) {
         int row;
         if ((row = screenRow + this.scrollRow) >= this.rowCount) {
            break;
         }

         for(int screenCol = 0; screenCol < this.visibleCols; ++screenCol) {
            int tile;
            if ((tile = this.getGridCell(row, screenCol + this.scrollCol)) < 0) {
               for(int i = 0; i < this.triggerIds.length; ++i) {
                  if (tile == this.triggerIds[i]) {
                     tile = this.triggerValues[i];
                  }
               }
            }

            --tile;
            graphics.drawImage(this.tileImages[tile], this.offsetX + screenCol * tileWidth, this.offsetY + screenRow * tileHeight, 20);
         }
      }

      // Leaves the clip at the map's full pixel size for whatever is drawn next.
      graphics.setClip(0, 0, this.colCount * tileWidth, this.rowCount * tileHeight);
   }

   /**
    * Steps the layer offset by stepSize towards its target in the current direction and keeps
    * scrolling set while it moves; once the offset reaches or passes the target, scrolling is
    * cleared. With no direction yet, scrolling is left unchanged.
    */
   private void advanceMove() {
      switch (this.moveDir) {
         case 1:
            if (this.offsetY < this.targetY) {
               this.scrolling = 1;
               this.offsetY += this.stepSize;
               return;
            }
            break;
         case 2:
            if (this.offsetY > this.targetY) {
               this.scrolling = 1;
               this.offsetY -= this.stepSize;
               return;
            }
            break;
         case 3:
            if (this.offsetX < this.targetX) {
               this.scrolling = 1;
               this.offsetX += this.stepSize;
               return;
            }
            break;
         case 4:
            if (this.offsetX > this.targetX) {
               this.scrolling = 1;
               this.offsetX -= this.stepSize;
               return;
            }
            break;
         default:
            return;
      }

      this.scrolling = 0;
   }

   // Walks back from the end cell towards the start, each step taking the open neighbour with the highest score.
   public final int[][] findPath(int startRow, int startCol, int endRow, int endCol) {
      // Needs initPath first. bestScore is never reset, so each chosen cell must score strictly
      // higher than the one before it, which means scores must rise towards the start. Cells fill
      // path from its last slot backwards, so after the -1 gaps are dropped the result runs from
      // start to end. With scores 3, 2, 1 on (0,0), (0,1), (0,2), start (0,0) and end (0,2), the
      // walk picks (0,1) and then (0,0), and returns (0,0), (0,1), (0,2).
      for(int i = 0; i < this.path.length; ++i) {
         this.path[i][0] = -1;
         this.path[i][1] = -1;
      }

      int[] rowSteps = new int[]{-1, 0, 1, 0};
      int[] colSteps = new int[]{0, -1, 0, 1};
      int bestScore = 0;
      int slot = this.path.length - 1;
      int curRow = endRow;
      int curCol = endCol;
      // If the end cell is not open, the result is null.
      if (this.openCells[endRow][endCol]) {
         this.path[slot][0] = curRow;
         this.path[slot--][1] = curCol;

         // The loop ends when the last chosen cell is the start; endRow and endCol double as the
         // current cell.
         while(startRow != endRow || startCol != endCol) {
            for(int dir = 0; dir < 4; ++dir) {
               int nextRow = curRow + rowSteps[dir];
               int nextCol = curCol + colSteps[dir];
               if (nextRow >= 0 && nextCol >= 0 && nextRow < this.rowCount && nextCol < this.colCount && this.openCells[nextRow][nextCol]) {
                  int score;
                  if ((score = this.getScore(nextRow, nextCol)) > bestScore) {
                     bestScore = score;
                     this.path[slot][0] = nextRow;
                     this.path[slot][1] = nextCol;
                  }
               }

               curRow = endRow;
               curCol = endCol;
            }

            endRow = this.path[slot][0];
            endCol = this.path[slot--][1];
            curRow = endRow;
            curCol = endCol;
         }

         int count = 0;

         for(int i = 0; i < this.path.length; ++i) {
            if (this.path[i][0] != -1) {
               ++count;
            }
         }

         int[][] result = new int[count][2];
         int next = 0;

         for(int i = 0; i < this.path.length; ++i) {
            if (this.path[i][0] != -1) {
               result[next][0] = this.path[i][0];
               result[next++][1] = this.path[i][1];
            }
         }

         return result;
      } else {
         return null;
      }
   }

   // Cells whose distance from the centre lies between the inner and outer radius.
   public final byte[][] getRingCells(int centerRow, int centerCol, int outerRadius, int innerRadius) {
      // A diamond of radius r holds r * (4 + (r - 1) * 2) = 2r(r + 1) cells besides its centre, so
      // the difference counts the ring; outer 2 and inner 1 give 12 - 4 = 8 cells.
      int count = outerRadius * (4 + (outerRadius - 1) * 2) - innerRadius * (4 + (innerRadius - 1) * 2);
      this.ringCells = new byte[count][2];
      // Walks the diamond column by column from its left tip, going down each column; cells within
      // the inner radius are written and then overwritten by stepping i back. For outer 1 and
      // inner 0 the order is left, up, down, right of the centre. Coordinates are not clipped to
      // the board and may be negative.
      int colOffset = -outerRadius;
      int rowOffset = 0;

      for(int i = 0; i < count; ++i) {
         this.ringCells[i][0] = (byte)(centerRow + rowOffset);
         this.ringCells[i][1] = (byte)(centerCol + colOffset);
         if (Math.abs(colOffset) + Math.abs(rowOffset) <= innerRadius) {
            --i;
            // At the diamond's lower edge the walk moves to the next column and restarts at its
            // top, where rowOffset = |colOffset| - outerRadius.
            if (Math.abs(colOffset) + Math.abs(rowOffset) == outerRadius && rowOffset >= 0) {
               ++colOffset;
               rowOffset = Math.abs(colOffset) - outerRadius;
            } else {
               ++rowOffset;
            }
         } else if (Math.abs(colOffset) + Math.abs(rowOffset) == outerRadius && rowOffset >= 0) {
            ++colOffset;
            rowOffset = Math.abs(colOffset) - outerRadius;
         } else {
            ++rowOffset;
         }
      }

      return this.ringCells;
   }

   /**
    * Jumps straight to a cell with no glide, setting scroll, offsets, targets and cursor to their
    * final values. Rows below 7 show the map top, rows past rowCount - 7 show the bottom with the
    * layer at -16, and other rows scroll so that the cursor sits at y 136; row 10 gives scrollRow
    * 4. Columns use the same three bands, bounded by 5 and colCount - 7.
    */
   public final void selectCell(int row, int col) {
      this.selectedRow = row;
      this.selectedCol = col;
      if (this.selectedRow < 7) {
         this.offsetY = this.targetY = this.scrollRow = 0;
         this.pixelTargetY = this.selectedRow * tileHeight;
      } else {
         if (this.selectedRow > this.rowCount - 7) {
            this.scrollRow = this.rowCount - this.visibleRows;
            this.offsetY = -16;
            this.pixelTargetY = (this.selectedRow - (this.rowCount - this.visibleRows + 1)) * tileHeight + 8;
         } else {
            this.scrollRow = this.selectedRow - 6;
            this.offsetY = -8;
            this.pixelTargetY = 136;
         }

         this.targetY = this.offsetY;
      }

      this.cursorY = this.pixelTargetY;
      if (this.selectedCol < 5) {
         this.scrollCol = 0;
         this.pixelTargetX = this.selectedCol * tileWidth;
         this.cursorX = this.pixelTargetX;
         this.offsetX = 0;
      } else {
         if (this.selectedCol > this.colCount - 7) {
            this.offsetX = -48;
            this.scrollCol = this.colCount - this.visibleCols;
            this.pixelTargetX = (this.selectedCol - (this.colCount - this.visibleCols + 2)) * tileWidth;
         } else {
            this.offsetX = -24;
            this.scrollCol = this.selectedCol - 5;
            this.pixelTargetX = 96;
         }

         this.cursorX = this.pixelTargetX;
      }

      this.targetX = this.offsetX;
   }

   /**
    * Runs after a key: inside the middle band it shifts scrollRow or scrollCol by one, then picks
    * the layer target for the new selection. Later checks override earlier ones, so near the
    * bottom -16 wins over -8; targets are 0, -8 or -16 vertically and 0, -24 or -48 horizontally.
    */
   private void updateScroll() {
      switch (this.moveDir) {
         case 1:
            if (this.selectedRow > 5 && this.selectedRow < this.rowCount - 7) {
               --this.scrollRow;
            }

            // At row 0 no check matches, so targetY keeps its previous value.
            if (this.selectedRow > 0) {
               this.targetY = 0;
            }

            if (this.selectedRow > 6) {
               this.targetY = -8;
            }

            if (this.selectedRow >= this.rowCount - 7) {
               this.targetY = -16;
            }
            break;
         case 2:
            if (this.selectedRow > 6 && this.selectedRow < this.rowCount - 6) {
               ++this.scrollRow;
            }

            if (this.selectedRow >= 0) {
               this.targetY = 0;
            }

            if (this.selectedRow >= 7) {
               this.targetY = -8;
            }

            if (this.selectedRow > this.rowCount - 7) {
               this.targetY = -16;
            }
            break;
         case 3:
            if (this.selectedCol > 4 && this.selectedCol < this.colCount - 7) {
               --this.scrollCol;
            }

            if (this.selectedCol > 0) {
               this.targetX = 0;
            }

            if (this.selectedCol > 4) {
               this.targetX = -24;
            }

            // Outside the right band the target of 0 or -24 stands.
            if (this.selectedCol <= this.colCount - 7) {
               return;
            }

            this.targetX = -48;
            break;
         case 4:
            if (this.selectedCol > 5 && this.selectedCol < this.colCount - 6) {
               ++this.scrollCol;
            }

            if (this.selectedCol >= 0) {
               this.targetX = 0;
            }

            if (this.selectedCol > 4) {
               this.targetX = -24;
            }

            if (this.selectedCol >= this.colCount - 6) {
               this.targetX = -48;
            }
      }

   }

   /**
    * Alternates the state's two frames every framesPerStep calls using frameIndex; with
    * framesPerStep 4, the first image shows on five calls out of nine and the second on four. The
    * enemy state draws one fixed frame, and other states draw nothing. Frames are placed one pixel
    * up and left of the cursor.
    */
   public final void drawCursor(Graphics graphics, int state) {
      switch (state) {
         case 2:
         case BattleBoard.PHASE_MAP:
         case BattleBoard.PHASE_MOVE:
            if (this.frameIndex < this.framesPerStep) {
               ++this.frameIndex;
               graphics.drawImage(this.cursorImages[0], this.cursorX - 1, this.cursorY - 1, 20);
               return;
            }

            if (this.frameIndex < this.framesPerStep * 2) {
               ++this.frameIndex;
               graphics.drawImage(this.cursorImages[1], this.cursorX - 1, this.cursorY - 1, 20);
               return;
            }

            this.frameIndex = 0;
            graphics.drawImage(this.cursorImages[0], this.cursorX - 1, this.cursorY - 1, 20);
            return;
         case BattleBoard.PHASE_ENEMY:
            graphics.drawImage(this.cursorImages[4], this.cursorX - 1, this.cursorY - 1, 20);
            return;
         case BattleBoard.PHASE_TARGET:
            if (this.frameIndex < this.framesPerStep) {
               ++this.frameIndex;
               graphics.drawImage(this.cursorImages[2], this.cursorX - 1, this.cursorY - 1, 20);
               return;
            }

            if (this.frameIndex < this.framesPerStep * 2) {
               ++this.frameIndex;
               graphics.drawImage(this.cursorImages[3], this.cursorX - 1, this.cursorY - 1, 20);
               return;
            }

            this.frameIndex = 0;
            graphics.drawImage(this.cursorImages[2], this.cursorX - 1, this.cursorY - 1, 20);
      }

   }

   /**
    * Moves the cursor stepSize pixels towards its target along the direction's axis and clears
    * moving once it is at or past the target; it returns false only for a direction outside 1 to
    * 4, and update ignores the result.
    */
   private boolean stepMove(int direction) {
      switch (direction) {
         case 1:
            if (this.cursorY > this.pixelTargetY) {
               this.cursorY -= this.stepSize;
            } else {
               this.moving = 0;
            }

            return true;
         case 2:
            if (this.cursorY < this.pixelTargetY) {
               this.cursorY += this.stepSize;
            } else {
               this.moving = 0;
            }

            return true;
         case 3:
            if (this.cursorX > this.pixelTargetX) {
               this.cursorX -= this.stepSize;
            } else {
               this.moving = 0;
            }

            return true;
         case 4:
            if (this.cursorX < this.pixelTargetX) {
               this.cursorX += this.stepSize;
            } else {
               this.moving = 0;
            }

            return true;
         default:
            return false;
      }
   }

   /**
    * The value is cast to a byte, so codes must fit -128 to 127.
    */
   public final void setGridCell(int row, int col, int value) {
      this.grid[row * this.colCount + col] = (byte)value;
   }

   /**
    * Fills a 65 by 24 box in the bottom-right corner with the selected cell's tile picture and
    * stats 3 and 4, each with an icon and an arrow chosen by its sign. Animated cells show their
    * first code, and the panel images from the constructor are required.
    */
   public final void drawInfoPanel(Graphics graphics) {
      graphics.setColor(3355443);
      graphics.fillRect(this.screenW - 65, this.screenH - 25, 65, 24);
      int tile;
      if ((tile = this.getGridCell(this.selectedRow, this.selectedCol)) < 0) {
         tile = this.spawnCodes[-(tile + 1)][0];
      }

      graphics.drawImage(this.tileImages[--tile], this.screenW - 24, this.screenH - 25, 20);
      short firstStat = this.getTileStat3(this.selectedRow, this.selectedCol);
      drawNumber(graphics, this.digitImages, firstStat, this.screenW - 33, this.screenH - 23, 20);
      graphics.drawImage(this.iconA, this.screenW - 57, this.screenH - 24, 20);
      graphics.drawImage(firstStat < 0 ? this.arrowAltImage : this.arrowImage, this.screenW - 45, this.screenH - 23, 20);
      short secondStat = this.getTileStat4(this.selectedRow, this.selectedCol);
      drawNumber(graphics, this.digitImages, secondStat, this.screenW - 33, this.screenH - 11, 20);
      graphics.drawImage(this.iconB, this.screenW - 57, this.screenH - 12, 20);
      graphics.drawImage(secondStat < 0 ? this.arrowAltImage : this.arrowImage, this.screenW - 45, this.screenH - 11, 20);
   }

   // Draws the digits right to left from a strip of ten glyphs.
   private static void drawNumber(Graphics graphics, Image digits, int value, int x, int y, int anchor) {
      // Each digit gets a one-glyph clip window that moves left by digitWidth per digit, and the
      // strip is drawn shifted left by digit * digitWidth so only that glyph falls inside. For 47
      // with glyph width w, the 7 is clipped at x with the strip at x - 7w, then the 4 at x - w
      // with the strip at x - 5w.
      int digitWidth = digits.getWidth() / 10;
      int digitHeight = digits.getHeight();
      int position = 0;
      // a negative stat shows its size; the arrow beside it shows the sign
      value = Math.abs(value);
      if (value != 0) {
         while(value > 0) {
            int digit = value % 10;
            value /= 10;
            graphics.setClip(x - position * digitWidth, y, digitWidth, digitHeight);
            graphics.drawImage(digits, x - position * digitWidth - digit * digitWidth, y, anchor);
            ++position;
         }
      } else {
         // Zero gives the loop no digits, so glyph 0 at the left end of the strip is drawn alone.
         graphics.setClip(x, y, digitWidth, digitHeight);
         graphics.drawImage(digits, x, y, 20);
      }

      // The caller's clip is not restored; the full screen size from ScreenConfig is set instead.
      graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
   }
}
