/*
 * Draws and drives a full-screen menu panel in three modes chosen by the set*Data methods: a card
 * browser (cardMode), a paged text list (textMode) and an option list (both flags false). Each set
 * method resets the cursor, stores the rows and loads the images it needs. paint then draws a
 * scrolling tiled background, a bevelled border, side arrows, the mode's page and the soft-key
 * captions. handleKey moves the selection, page or phase, and returns a result on confirm. Labels,
 * level badges, digits and captions are cut from image strips with setClip, so every drawImage
 * depends on the clip set just before it; images stay cached until the close key releases them.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * MenuView provides card/text/option page rendering and interaction.
 */
public final class MenuView
{
	/**
	 * Image strips loaded by loadImages and cleared by releaseImages. Several hold more than one
	 * frame and are only drawn through a clip that exposes one frame: moneyIconImage and
	 * arrowImage are split into two halves by width, and confirmImage into two halves by height.
	 */
	public Image moneyIconImage;
	/**
	 * Vertical strip of labels. One slice is getHeight() / scaleDivisor tall, and slice k is shown
	 * by clipping to the target row and drawing the strip k slices higher.
	 */
	public Image wordImage;
	/**
	 * Horizontal strip of eight badges; badge n is shown by shifting the strip left by n eighths
	 * of its width.
	 */
	public Image levelImage;
	public Image confirmImage;
	public Image selectFrameImage;
	public Image backgroundImage;
	public Image arrowImage;
	public Image menuImage;
	/**
	 * Strip of 13 equal glyph cells in the order of digitChars, loaded lazily by drawNumber rather
	 * than by loadImages.
	 */
	public Image digitFontImage;
	/**
	 * In card mode each item owns three consecutive entries: index*3 is the portrait inside the
	 * small frame, +1 the picture anchored by its bottom on the right, and +2 the picture near the
	 * bottom edge. itemCount is this length divided by three.
	 */
	public Image[] frameImages;

	/**
	 * Scratch holding the string being drawn; the scroll reset measures its length.
	 */
	public String currentText = null;
	/**
	 * Numeric rows per item. Columns 1 and 2 feed the two headline stats, columns 3 up to length-4
	 * the stat grid, column length-3 the card price shown and column 12 the value confirm returns.
	 * Text pages read only row 0, where column 11 equal to 1 enables the level badge and column 0
	 * picks it.
	 */
	public int[][] dataRows = new int[0][];
	/**
	 * Row 0 is a header and list rows start at 1, so the absolute index is cursorRow + (groupIndex
	 * - 1) * 4. In list pages column 0 is the entry text, 1 to 4 the bar numbers, 5 the scrolling
	 * description and 6 the "1" flag that enables an entry. In card pages columns 0, 2, 3 and 4 to
	 * 7 hold the name, scrolling line, caption and bar numbers.
	 */
	public String[][] textRows;

	/**
	 * Shared x and y offset of the background tiles; it is decremented on every paint and wrapped
	 * to 0 after one tile width.
	 */
	public short scrollX;
	/**
	 * Distance the scrolling line has moved in from the right edge. Text is drawn at panelWidth -
	 * textScroll, so the start value panelWidth / 2 puts its first character mid-panel.
	 */
	public short textScroll = 0;
	/**
	 * Height of the bordered panel. Clips and the soft-key captions use screenHeight instead.
	 */
	public short panelHeight;
	public short panelWidth;
	public short screenHeight;

	/**
	 * Current card, wrapped within 0..itemCount-1 by handleKey; drawTextPage forces it to 0.
	 */
	public byte selectedIndex = 0;
	public byte itemCount = 0;
	/**
	 * Page of the current mode: 0 is the detail layout and other values the bar/list layout.
	 * Option mode cycles it between 0 and maxPhase with the left and right keys; text mode sets it
	 * to 1, and those keys leave it unchanged.
	 */
	public byte phase = 0;
	public byte maxPhase = 1;
	/**
	 * Number of four-row pages of list entries, ceil((textRows.length - 1) / 4), set by
	 * setTextData and setOptionData.
	 */
	public byte pageCount;
	/**
	 * One-based current page of the list.
	 */
	public byte groupIndex = 1;
	/**
	 * One-based row within the current page, 1..4.
	 */
	public byte cursorRow = 1;

	public MenuView()
	{
	}

	/**
	 * The scroll starts at half the width so the first scrolling line begins mid-panel.
	 */
	public MenuView(int width, int height, int panelHeight)
	{
		this.panelWidth = (short)width;
		this.screenHeight = (short)height;
		this.panelHeight = (short)panelHeight;
		this.textScroll = (short)(this.panelWidth / 2);
	}

	/**
	 * Order of the glyphs in digitFontImage. A character's index here is its cell in the strip, so
	 * '/' is cell 10, '-' cell 11 and '+' cell 12.
	 */
	private char[] digitChars = new char[]
	{
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '/', '-', '+'
	};

	/**
	 * Layout tuning. rowGap is subtracted from each label slice height to step the stat rows,
	 * offsetX and offsetY shift every stat block, and rowSpacing is the gap between a label and
	 * its number.
	 */
	public byte rowGap = 5;
	public byte offsetX = -12;
	public byte rowSpacing = 10;
	public byte offsetY = 33;

	/**
	 * Value returned by confirm in card mode: column 12 of the selected card's row, so card rows
	 * need at least 13 columns.
	 */
	private int getSelectedPrice()
	{
		return dataRows[this.selectedIndex][12];
	}

	/**
	 * Converts the page-relative cursor into a textRows index. For example, groupIndex 3 and
	 * cursorRow 2 give 2 + 2 * 4 = 10; row 0 is the header, so results start at 1.
	 */
	private short getCursorIndex()
	{
		return (short)((this.cursorRow) + (this.groupIndex - 1) * 4);
	}

	/**
	 * Switches to card mode. Each card takes three images, so itemCount becomes images.length / 3
	 * (12 images give 4 cards). phase and selectedIndex are not reset here.
	 */
	public final void setCardData(Image[] images, String[][] texts, int[][] values)
	{
		this.cursorRow = 1;
		this.active = true;
		this.cardMode = true;
		this.textMode = false;
		this.frameImages = images;
		this.textRows = texts;
		this.maxPhase = 1;
		this.dataRows = values;
		this.textScroll = (short)(this.panelWidth / 2);
		this.loadImages(images.length / 3);
	}

	/**
	 * Mode flags. The set methods never leave cardMode and textMode both true, and both false
	 * means option mode, which draws through drawTextPage. mirrored swaps the caption corners in
	 * paint, and active gates handleKey.
	 */
	public boolean cardMode = true;
	public boolean mirrored = true;
	public boolean textMode = false;
	public boolean active = false;

	/**
	 * Text mode starts on phase 1 (the list) and stays there. pageCount rounds up: 10 rows give 9
	 * entries and 9 / 4 + 1 = 3 pages, while 9 rows give 8 entries and exactly 2 pages. In text
	 * mode loadImages fetches only the confirm, background, menu and label images and leaves
	 * itemCount unchanged.
	 */
	public final void setTextData(String[][] texts)
	{
		this.cursorRow = 1;
		this.active = true;
		this.textMode = true;
		this.cardMode = false;
		this.textScroll = (short)(this.panelWidth / 2);
		this.phase = 1;
		this.textRows = texts;
		this.maxPhase = 1;
		// 第 0 行是表头，每页 4 行
		if (((this.textRows.length - 1) % 4) != 0)
		{
			this.pageCount = (byte)((this.textRows.length - 1) / 4 + 1);
		}
		else
		{
			this.pageCount = (byte)((this.textRows.length - 1) / 4);
		}
		this.loadImages(1);
	}

	/**
	 * Option mode uses the same paging as text mode but also stores dataRows and frameImages for
	 * its detail page. loadImages(1) sets itemCount to 1, so the card wrap in handleKey keeps
	 * selectedIndex at 0. phase is not reset, so the view opens on the page it was last on.
	 */
	public final void setOptionData(Image[] images, String[][] texts, int[][] values)
	{
		this.cursorRow = 1;
		this.active = true;
		this.cardMode = false;
		this.textMode = false;
		this.frameImages = images;
		this.textScroll = (short)(this.panelWidth / 2);
		this.dataRows = values;
		this.textRows = texts;
		this.maxPhase = 1;
		if (((this.textRows.length - 1) % 4) != 0)
		{
			this.pageCount = (byte)((this.textRows.length - 1) / 4 + 1);
		}
		else
		{
			this.pageCount = (byte)((this.textRows.length - 1) / 4);
		}
		this.loadImages(1);
	}

	/**
	 * Each image is fetched only while its field is null, so repeated set calls reuse the cached
	 * images until releaseImages clears them. A failed load is only logged and leaves the field
	 * null. itemTotal is stored only outside text mode.
	 */
	private void loadImages(int itemTotal)
	{
		if (this.textMode)
		{
			if (this.confirmImage == null)
			{
				try
				{
					this.confirmImage = ResourceLoader.instance.loadImage("/img/base/confirm.bin");
				}
				catch (IOException error)
				{
					error.printStackTrace();
				}
			}
			if (this.backgroundImage == null)
			{
				try
				{
					this.backgroundImage = ResourceLoader.instance.loadImage("/img/base/background.bin");
				}
				catch (IOException error)
				{
					error.printStackTrace();
				}
			}
			if (this.menuImage == null)
			{
				try
				{
					this.menuImage = ResourceLoader.instance.loadImage("/img/base/menu.bin");
				}
				catch (IOException error)
				{
					error.printStackTrace();
				}
			}
			if (this.wordImage == null)
			{
				try
				{
					this.wordImage = ResourceLoader.instance.loadImage("/img/base/word.bin");
				}
				catch (IOException error)
				{
					error.printStackTrace();
				}
			}

		}
		else
		{
			this.itemCount = (byte)itemTotal;
			//菜单
			if (this.menuImage == null)
			{
				try
				{
					this.menuImage = ResourceLoader.instance.loadImage("/img/base/menu.bin");
				}
				catch (IOException ignored)
				{
					System.out.println("menu is null");
				}
			}
			//圆圈
			if (this.selectFrameImage == null)
			{
				try
				{
					this.selectFrameImage = ResourceLoader.instance.loadImage("/img/base/circle.bin");
				}
				catch (IOException ignored)
				{
					System.out.println("selectframe is null");
				}
			}
			// 菜单 三角形
			if (this.arrowImage == null)
			{
				try
				{
					this.arrowImage = ResourceLoader.instance.loadImage("/img/base/arrow.bin");
				}
				catch (IOException ignored)
				{
					System.out.println("arrow is null");
				}
			}
			//菜单 金币
			if (this.moneyIconImage == null)
			{
				try
				{
					this.moneyIconImage = ResourceLoader.instance.loadImage("/img/base/moneyicon.bin");
				}
				catch (IOException ignored)
				{
					System.out.println("moneyicon is null");
				}
			}
			if (this.wordImage == null)
			{
				try
				{
					this.wordImage = ResourceLoader.instance.loadImage("/img/base/word.bin");
				}
				catch (IOException ignored)
				{
					System.out.println("wordimg is null");
				}
			}
			//ok
			if (this.confirmImage == null)
			{
				try
				{
					this.confirmImage = ResourceLoader.instance.loadImage("/img/base/confirm.bin");
				}
				catch (IOException ignored)
				{
					System.out.println("confirmimg is null");
				}
			}
			if (this.backgroundImage == null)
			{
				try
				{
					this.backgroundImage = ResourceLoader.instance.loadImage("/img/base/background.bin");
				}
				catch (IOException ignored)
				{
					System.out.println("backgroundimg is null");
				}
			}
			if (this.levelImage == null)
			{
				try
				{
					this.levelImage = ResourceLoader.instance.loadImage("/img/base/lv.bin");
				}
				catch (IOException ignored)
				{
					System.out.println("cardlvimg is null");
				}
			}
		}
	}

	/**
	 * Draws a four-pixel bevel (black, white, grey, black from outside in) around the given
	 * rectangle, then stamps menuImage at the four corners. The Sprite transform codes flip it: 2
	 * mirrors it for the top right, 1 flips it vertically for the bottom left and 3 rotates it 180
	 * degrees for the bottom right. The right and bottom corners sit 6 pixels in from the edge
	 * whatever the image size.
	 */
	private void drawFrame(Graphics g, int x, int y, int width, int height)
	{
		// The clip is reset first because earlier drawing leaves it on a single image slice.
		g.setClip(0, 0, this.panelWidth, this.screenHeight);
		g.setColor(0, 0, 0);
		g.drawLine(x, y, x + width - 1, y);
		g.setColor(255, 255, 255);
		g.drawLine(x, y + 1, x + width - 1, y + 1);
		g.setColor(99, 99, 99);
		g.drawLine(x, y + 2, x + width - 1, y + 2);
		g.setColor(0, 0, 0);
		g.drawLine(x, y + 3, x + width - 1, y + 3);
		g.setColor(0, 0, 0);
		g.drawLine(x, y + height - 4, x + width - 2, y + height - 4);
		g.setColor(255, 255, 255);
		g.drawLine(x, y + height - 3, x + width - 2, y + height - 3);
		g.setColor(99, 99, 99);
		g.drawLine(x, y + height - 2, x + width - 2, y + height - 2);
		g.setColor(0, 0, 0);
		g.drawLine(x, y + height - 1, x + width - 2, y + height - 1);
		g.setColor(0, 0, 0);
		g.drawLine(x, y, x, y + height - 1);
		g.setColor(255, 255, 255);
		g.drawLine(x + 1, y, x + 1, y + height - 1);
		g.setColor(99, 99, 99);
		g.drawLine(x + 2, y, x + 2, y + height - 1);
		g.setColor(0, 0, 0);
		g.drawLine(x + 3, y, x + 3, y + height - 1);
		g.setColor(0, 0, 0);
		g.drawLine(x + width - 4, y, x + width - 4, y + height - 1);
		g.setColor(255, 255, 255);
		g.drawLine(x + width - 3, y, x + width - 3, y + height - 1);
		g.setColor(99, 99, 99);
		g.drawLine(x + width - 2, y, x + width - 2, y + height - 1);
		g.setColor(0, 0, 0);
		g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);

		g.drawImage(this.menuImage, x, y, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(this.menuImage, 0, 0, this.menuImage.getWidth(), this.menuImage.getHeight(), 2, x + width - 6, y, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(this.menuImage, 0, 0, this.menuImage.getWidth(), this.menuImage.getHeight(), 1, x, y + height - 6, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(this.menuImage, 0, 0, this.menuImage.getWidth(), this.menuImage.getHeight(), 3, x + width - 6, y + height - 6, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Same bevel and corner pattern as drawFrame but around the whole panel, with the right and
	 * bottom corners placed by the corner image's own width and height.
	 */
	private void drawBorder(Graphics g)
	{
		g.setClip(0, 0, this.panelWidth, this.screenHeight);
		g.setColor(0, 0, 0);
		g.drawLine(0, 0, this.panelWidth - 1, 0);
		g.setColor(255, 255, 255);
		g.drawLine(0, 1, this.panelWidth - 1, 1);
		g.setColor(99, 99, 99);
		g.drawLine(0, 2, this.panelWidth - 1, 2);
		g.setColor(0, 0, 0);
		g.drawLine(0, 3, this.panelWidth - 1, 3);
		g.setColor(0, 0, 0);
		g.drawLine(0, this.panelHeight - 4, this.panelWidth - 1, this.panelHeight - 4);
		g.setColor(255, 255, 255);
		g.drawLine(0, this.panelHeight - 3, this.panelWidth - 1, this.panelHeight - 3);
		g.setColor(99, 99, 99);
		g.drawLine(0, this.panelHeight - 2, this.panelWidth - 3, this.panelHeight - 2);
		g.setColor(0, 0, 0);
		g.drawLine(0, this.panelHeight - 1, this.panelWidth - 1, this.panelHeight - 1);
		g.setColor(0, 0, 0);
		g.drawLine(0, 0, 0, this.panelHeight - 1);
		g.setColor(255, 255, 255);
		g.drawLine(1, 0, 1, this.panelHeight - 1);
		g.setColor(99, 99, 99);
		g.drawLine(2, 0, 2, this.panelHeight - 1);
		g.setColor(0, 0, 0);
		g.drawLine(3, 0, 3, this.panelHeight - 1);
		g.setColor(0, 0, 0);
		g.drawLine(this.panelWidth - 4, 0, this.panelWidth - 4, this.panelHeight - 1);
		g.setColor(255, 255, 255);
		g.drawLine(this.panelWidth - 3, 0, this.panelWidth - 3, this.panelHeight - 1);
		g.setColor(99, 99, 99);
		g.drawLine(this.panelWidth - 2, 0, this.panelWidth - 2, this.panelHeight - 1);
		g.setColor(0, 0, 0);
		g.drawLine(this.panelWidth - 1, 0, this.panelWidth - 1, this.panelHeight - 1);

		g.drawImage(this.menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(this.menuImage, 0, 0, this.menuImage.getWidth(), this.menuImage.getHeight(), 2, this.panelWidth - this.menuImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(this.menuImage, 0, 0, this.menuImage.getWidth(), this.menuImage.getHeight(), 1, 0, this.panelHeight - this.menuImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		g.drawRegion(this.menuImage, 0, 0, this.menuImage.getWidth(), this.menuImage.getHeight(), 3, this.panelWidth - this.menuImage.getWidth(), this.panelHeight - this.menuImage.getHeight(), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the paging arrows, and in card detail also the selection ring. Each arrow is drawn
	 * through a clip half the strip wide, so the left half of the strip shows at the left edge and
	 * the right half at the right edge. Text mode draws nothing here.
	 */
	private void drawMoneyPanel(Graphics g)
	{
		if (this.textMode)
		{
			return;
		}
		if (this.cardMode)
		{
			if (this.phase == 0)
			{
				// The ring is anchored by its bottom-left corner 5 pixels above the panel bottom,
				// and both arrows sit beside it.
				g.drawImage(this.selectFrameImage, this.arrowImage.getWidth() / 2 + 1, this.panelHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
				g.setClip(0, this.panelHeight - 11 - this.selectFrameImage.getHeight() / 2, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight());
				g.drawImage(this.arrowImage, 0, this.panelHeight - 11 - this.selectFrameImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
				g.setClip(10 + this.selectFrameImage.getWidth(), this.panelHeight - 12 - this.selectFrameImage.getHeight() / 2, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight());
				g.drawImage(this.arrowImage, 10 - this.arrowImage.getWidth() / 2 + this.selectFrameImage.getWidth(), this.panelHeight - 12 - this.selectFrameImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				// Arrows sit 50 pixels above the vertical middle on card pages and 80 pixels above
				// it on option pages, both raised further by half the ring height.
				g.setClip(0, this.panelHeight / 2 - this.selectFrameImage.getHeight() / 2 - 50, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight());
				g.drawImage(this.arrowImage, 0, this.panelHeight / 2 - this.selectFrameImage.getHeight() / 2 - 50, Graphics.TOP | Graphics.LEFT);
				g.setClip(this.panelWidth - this.arrowImage.getWidth() / 2, this.panelHeight / 2 - this.selectFrameImage.getHeight() / 2 - 50, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight());
				g.drawImage(this.arrowImage, this.panelWidth - 2 * this.arrowImage.getWidth() / 2, this.panelHeight / 2 - this.selectFrameImage.getHeight() / 2 - 50, Graphics.TOP | Graphics.LEFT);
			}
		}
		else
		{
			g.setClip(0, this.panelHeight / 2 - this.selectFrameImage.getHeight() / 2 - 80, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight());
			g.drawImage(this.arrowImage, 0, this.panelHeight / 2 - this.selectFrameImage.getHeight() / 2 - 80, Graphics.TOP | Graphics.LEFT);
			g.setClip(this.panelWidth - this.arrowImage.getWidth() / 2, this.panelHeight / 2 - this.selectFrameImage.getHeight() / 2 - 80, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight());
			g.drawImage(this.arrowImage, this.panelWidth - 2 * this.arrowImage.getWidth() / 2, this.panelHeight / 2 - this.selectFrameImage.getHeight() / 2 - 80, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * width is the right edge, not a length: the bar spans w = width - x - 1, clamped at 0, so x 5
	 * and width 235 give w 229. It draws a thin two-line bevel with ticks 5 pixels in from each
	 * end, corner pieces flipped as in drawFrame, and two end dots whose green channel is 255 -
	 * flashLevel.
	 */
	private void drawLabelBox(Graphics g, int x, int y, int width)
	{
		g.setClip(0, 0, this.panelWidth, this.screenHeight);
		int w = width - x - 1;
		if (w < 0)
		{
			w = 0;
		}
		g.setColor(0, 0, 0);
		g.drawLine(x, y, x, y + 1);
		g.setColor(255, 255, 255);
		g.drawLine(x, y, x + w, y);
		g.setColor(99, 99, 99);
		g.drawLine(x + 2, y + 1, x + w, y + 1);
		g.setColor(0, 0, 0);
		g.drawLine(x + 5, y, x + 5, y + 1);
		g.setColor(106, 106, 106);
		g.drawLine(x + w, y, x + w, y + 1);
		g.setColor(0, 0, 0);
		g.drawLine(x + w - 5, y, x + w - 5, y + 1);

		g.drawImage(this.menuImage, x - 3, y + 1, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(this.menuImage, 0, 0, this.menuImage.getWidth(), this.menuImage.getHeight(), 2, x + w - 3, y + 1, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(this.menuImage, 0, 0, this.menuImage.getWidth(), this.menuImage.getHeight(), 1, x - 3, y - 5, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(this.menuImage, 0, 0, this.menuImage.getWidth(), this.menuImage.getHeight(), 3, x + w - 3, y - 5, Graphics.TOP | Graphics.LEFT);

		g.setColor(0, 255 - this.flashLevel, 36);
		g.drawLine(x + 1, y + 1, x + 1, y + 1);
		g.setColor(0, 255 - this.flashLevel, 36);
		g.drawLine(x + w - 1, y + 1, x + w - 1, y + 1);
	}

	/**
	 * Draws text and option pages. selectedIndex is forced to 0 first, so the detail layout always
	 * reads frameImages[0..1], textRows[0] and dataRows[0]. Phase 0 is that detail view, with
	 * textRows[0][2] scrolling along the bottom. Any other phase shows four numbers from columns 1
	 * to 4 of textRows[cursorRow], the current page of up to four list rows, and column 5 of the
	 * selected row scrolling below.
	 */
	private void drawTextPage(Graphics g)
	{
		g.setClip(0, 0, this.panelWidth, this.screenHeight);
		this.selectedIndex = 0;
		// Each value picks which label slice the matching drawBarRow column shows.
		byte[] barHeights = new byte[]
		{
			5, 10, 7, 11
		};
		if (this.phase == 0)
		{
			g.drawImage(this.frameImages[1], this.panelWidth - 5 - this.frameImages[1].getWidth(), 85, Graphics.BOTTOM | Graphics.LEFT);
			// Name from textRows[0][0]; the second picture is anchored by its bottom at y 85 near
			// the right edge.
			this.currentText = this.textRows[this.selectedIndex][0];
			g.setColor(255, 255, 255);
			g.drawString(this.currentText, 54, 3, Graphics.TOP | Graphics.LEFT);
			g.setClip(8, 5, this.frameImages[0].getWidth(), this.frameImages[0].getHeight());
			g.drawImage(this.frameImages[0], 8, 5, Graphics.TOP | Graphics.LEFT);
			this.drawFrame(g, 7, 4, 33, 33);
			// The level badge appears only when column 11 of row 0 is 1, and column 0 chooses
			// which of the eight badges the clip exposes.
			if (this.dataRows[0][11] == 1 && !this.cardMode)
			{
				g.setClip(54, 20 + this.wordImage.getHeight() / this.scaleDivisor, this.wordImage.getWidth(), this.wordImage.getHeight() / this.scaleDivisor);
				g.drawImage(this.wordImage, 54, 20 + this.wordImage.getHeight() / this.scaleDivisor, Graphics.TOP | Graphics.LEFT);
				g.setClip(79, 20 + this.wordImage.getHeight() / this.scaleDivisor, this.wordImage.getWidth(), this.wordImage.getHeight() / this.scaleDivisor);
				g.drawImage(this.wordImage, 79, 20, Graphics.TOP | Graphics.LEFT);
				g.setClip(this.panelWidth / 2 - 20, 25 + this.wordImage.getHeight() / this.scaleDivisor, this.levelImage.getWidth() / 8, this.levelImage.getHeight());
				g.drawImage(this.levelImage, this.panelWidth / 2 - 20 - this.dataRows[0][0] * this.levelImage.getWidth() / 8, 25 + this.wordImage.getHeight() / this.scaleDivisor, Graphics.TOP | Graphics.LEFT);
			}
			// Headline labels: clip to the row, then draw the strip one slice higher here (slice
			// 1) and two slices higher below (slice 2), with dataRows columns 1 and 2 beside them.
			g.setClip(20 + this.offsetX, 20 + this.offsetY, this.wordImage.getWidth(), this.wordImage.getHeight() / this.scaleDivisor);
			g.drawImage(this.wordImage, 20 + this.offsetX, 20 + this.offsetY - this.wordImage.getHeight() / this.scaleDivisor, Graphics.TOP | Graphics.LEFT);
			this.drawNumber(g, 20 + this.offsetX + 2 + this.wordImage.getWidth() + 2, 21 + this.offsetY, String.valueOf(this.dataRows[0][1]));
			g.setClip(20 + this.offsetX, 20 + this.offsetY + this.rowGap + this.wordImage.getHeight() / this.scaleDivisor, this.wordImage.getWidth(), this.wordImage.getHeight() / this.scaleDivisor);
			g.drawImage(this.wordImage, 20 + this.offsetX, 20 + this.offsetY + this.rowGap + this.wordImage.getHeight() / this.scaleDivisor - (byte)2 * this.wordImage.getHeight() / this.scaleDivisor, Graphics.TOP | Graphics.LEFT);
			this.drawNumber(g, 20 + this.offsetX + 2 + this.wordImage.getWidth() + 2, 21 + this.rowGap + this.offsetY + this.wordImage.getHeight() / this.scaleDivisor, String.valueOf(this.dataRows[0][2]));
			// The right column's x uses the digit strip's glyph width, which is available only
			// because drawNumber above has already loaded it. Odd columns go left and the next
			// even column goes right on the same line, since odd i uses i + 1 and even i uses i:
			// columns 3 and 4 both land at 80 + offsetY + 4 * (sliceHeight - rowGap). Column i
			// shows label slice i, and the last three columns are left out.
			for (int i = 3; i < this.dataRows[0].length - 3; ++i)
			{
				if (i % 2 != 0)
				{
					g.setClip(20 + this.offsetX, 80 + this.offsetY + (i + 1) * (this.wordImage.getHeight() / this.scaleDivisor - this.rowGap), this.wordImage.getWidth(), this.wordImage.getHeight() / this.scaleDivisor);
					g.drawImage(this.wordImage, 20 + this.offsetX, 80 + this.offsetY + (i + 1) * (this.wordImage.getHeight() / this.scaleDivisor - this.rowGap) - i * this.wordImage.getHeight() / this.scaleDivisor, Graphics.TOP | Graphics.LEFT);
					this.drawNumber(g, 20 + this.offsetX + this.wordImage.getWidth() + this.rowSpacing, 81 + this.offsetY + (i + 1) * (this.wordImage.getHeight() / this.scaleDivisor - this.rowGap), String.valueOf(this.dataRows[this.selectedIndex][i]));
				}
				else
				{
					g.setClip(this.panelWidth / 2 + this.digitFontImage.getWidth() / this.digitChars.length + this.offsetX, 80 + this.offsetY + i * (this.wordImage.getHeight() / this.scaleDivisor - this.rowGap), this.wordImage.getWidth(), this.wordImage.getHeight() / this.scaleDivisor);
					g.drawImage(this.wordImage, this.panelWidth / 2 + this.digitFontImage.getWidth() / this.digitChars.length + this.offsetX, 80 + this.offsetY + i * (this.wordImage.getHeight() / this.scaleDivisor - this.rowGap) - i * this.wordImage.getHeight() / this.scaleDivisor, Graphics.TOP | Graphics.LEFT);
					this.drawNumber(g, this.panelWidth / 2 + this.offsetX + this.rowSpacing + this.digitFontImage.getWidth() / this.digitChars.length + this.wordImage.getWidth(), 81 + this.offsetY + i * (this.wordImage.getHeight() / this.scaleDivisor - this.rowGap), String.valueOf(this.dataRows[this.selectedIndex][i]));
				}
			}
			this.currentText = this.textRows[0][2];
			g.setClip(8, this.panelHeight - 35, this.panelWidth - 20, Font.getDefaultFont().getHeight());
			g.setColor(255, 255, 255);
			g.drawString(this.currentText, this.panelWidth - this.textScroll, this.panelHeight - 35, Graphics.TOP | Graphics.LEFT);
			// Advances the scroll one pixel per paint, using a CJK glyph's width as each
			// character's width. It restarts at 0 once it passes the text width plus the panel
			// width. For example, a 10-character line with 12-pixel glyphs on a 240-pixel panel
			// restarts after 360, when the line has reached x = -121, fully off the left.
			this.textScroll = this.textScroll > Font.getDefaultFont().charWidth('我') * this.currentText.length() + this.panelWidth ? 0 : (short)(this.textScroll + 1);
		}
		else
		{
			int y = 0;
			// Four equal cells; the separators sit on the three inner quarter boundaries.
			int cellWidth = this.panelWidth / 4;
			this.drawBarRow(g, 25 + this.offsetX, 126 + this.offsetY + 0, barHeights, (short)-7);
			g.setClip(0, 0, this.panelWidth, this.screenHeight);
			drawSeparator(g, cellWidth, 150, 78);
			drawSeparator(g, cellWidth * 2, 150, 78);
			drawSeparator(g, cellWidth * 3, 150, 78);
			this.drawNumber(g, 20, 146 + this.offsetY + this.wordImage.getHeight() / this.scaleDivisor, String.valueOf(this.textRows[this.cursorRow][1]));
			this.drawNumber(g, 20 + cellWidth, 146 + this.offsetY + this.wordImage.getHeight() / this.scaleDivisor, String.valueOf(this.textRows[this.cursorRow][2]));
			this.drawNumber(g, 20 + cellWidth * 2, 146 + this.offsetY + this.wordImage.getHeight() / this.scaleDivisor, String.valueOf(this.textRows[this.cursorRow][3]));
			this.drawNumber(g, 25 + cellWidth * 3, 146 + this.offsetY + this.wordImage.getHeight() / this.scaleDivisor, String.valueOf(this.textRows[this.cursorRow][4]));
			// The clip is limited to four font lines, so only one page of the list can show.
			g.setClip(20 + this.offsetX, y + this.offsetY - 25, this.panelWidth, Font.getDefaultFont().getHeight() * 4);
			for (int i = (this.groupIndex - 1) * 4 + 1; i < this.textRows.length; ++i)
			{
				this.currentText = this.textRows[i][0];
				// Column 6 equal to "1" marks a selectable row, which is the same flag confirm
				// checks in handleKey.
				if ("1".equals(this.textRows[i][6]))
				{
					g.setColor(255, 255, 255);
				}
				else
				{
					g.setColor(128, 128, 128);
				}
				if (i < this.groupIndex * 4)
				{
					g.drawString(this.currentText, this.panelWidth / 2 + this.offsetX, y + this.offsetY - 25 + Font.getDefaultFont().getHeight() * (i % 4 - 1), Graphics.TOP | Graphics.HCENTER);
				}
				if (i == this.groupIndex * 4)
				{
					g.drawString(this.currentText, this.panelWidth / 2 + this.offsetX, y + this.offsetY - 25 + Font.getDefaultFont().getHeight() * 3, Graphics.TOP | Graphics.HCENTER);
				}
			}
			// Description of the selected row, found by the same absolute index as getCursorIndex.
			this.currentText = this.textRows[this.cursorRow + (this.groupIndex - 1) * 4][5];
			g.setClip(8, 200 + this.offsetY, this.panelWidth - 20, Font.getDefaultFont().getHeight());
			g.setColor(255, 255, 255);
			g.drawString(this.currentText, this.panelWidth - this.textScroll, 200 + this.offsetY, Graphics.TOP | Graphics.LEFT);
			this.textScroll = this.textScroll > Font.getDefaultFont().charWidth('我') * this.currentText.length() + this.panelWidth ? 0 : (short)(this.textScroll + 1);
		}
	}

	/**
	 * Draws the card at selectedIndex from its three images. The portrait, frame and the two
	 * headline stats from dataRows columns 1 and 2 appear in every phase. Phase 0 adds the name,
	 * the second and third pictures, the price with the coin icon and the stat grid. Phase 1 shows
	 * a bar of four numbers from textRows columns 4 to 7 under a caption from column 3, and in
	 * card mode scrolls column 2 along the bottom.
	 */
	private void drawCardPage(Graphics g)
	{
		g.setClip(0, 0, this.panelWidth, this.screenHeight);
		if (this.phase == 0)
		{
			this.currentText = this.textRows[this.selectedIndex][0];
			g.setColor(255, 255, 255);
			g.drawString(this.currentText, 54, 20, Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.frameImages[this.selectedIndex * 3 + 1], this.panelWidth - 5 - this.frameImages[this.selectedIndex * 3 + 1].getWidth(), 78, Graphics.BOTTOM | Graphics.LEFT);
		}
		g.drawImage(this.frameImages[this.selectedIndex * 3], 8, 5, Graphics.TOP | Graphics.LEFT);
		this.drawFrame(g, 7, 4, 33, 33);
		if (this.cardMode && this.phase == 0)
		{
			g.drawImage(this.frameImages[this.selectedIndex * 3 + 2], 13, this.panelHeight - this.frameImages[this.selectedIndex * 3 + 2].getHeight() - 10, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(20 + this.offsetX, 10 + this.offsetY, this.wordImage.getWidth(), this.wordImage.getHeight() / this.scaleDivisor);
		g.drawImage(this.wordImage, 20 + this.offsetX, 10 + this.offsetY - this.wordImage.getHeight() / this.scaleDivisor, Graphics.TOP | Graphics.LEFT);
		this.drawNumber(g, 20 + this.offsetX + this.wordImage.getWidth() + 2, 11 + this.offsetY, String.valueOf(this.dataRows[this.selectedIndex][1]));
		g.setClip(20 + this.offsetX, 10 + this.offsetY + this.rowGap + this.wordImage.getHeight() / this.scaleDivisor, this.wordImage.getWidth(), this.wordImage.getHeight() / this.scaleDivisor);
		g.drawImage(this.wordImage, 20 + this.offsetX, 10 + this.offsetY + this.rowGap + this.wordImage.getHeight() / this.scaleDivisor - (byte)2 * this.wordImage.getHeight() / this.scaleDivisor, Graphics.TOP | Graphics.LEFT);
		this.drawNumber(g, 20 + this.offsetX + this.wordImage.getWidth() + 2, 11 + this.rowGap + this.offsetY + this.wordImage.getHeight() / this.scaleDivisor, String.valueOf(this.dataRows[this.selectedIndex][2]));
		if (this.cardMode && this.phase == 0)
		{
			g.setClip(this.panelWidth / 2 + 15 - this.wordImage.getWidth(), this.panelHeight - 22, this.wordImage.getWidth(), this.wordImage.getHeight() / this.scaleDivisor);
			g.drawImage(this.wordImage, this.panelWidth / 2 + 15 - this.wordImage.getWidth(), this.panelHeight - 22 - 11 * this.wordImage.getHeight() / this.scaleDivisor, Graphics.TOP | Graphics.LEFT);
			// Coin icon: the clip is half its width at panelWidth / 2 + 15, and the strip is drawn
			// half a width to the left, which exposes its right half.
			g.setClip(this.panelWidth / 2 + 15, this.panelHeight - 20, this.moneyIconImage.getWidth() / 2, this.moneyIconImage.getHeight());
			g.drawImage(this.moneyIconImage, this.panelWidth / 2 + 15 - this.moneyIconImage.getWidth() / 2, this.panelHeight - 20, Graphics.TOP | Graphics.LEFT);
			// The price comes from the third-last column, the first column the stat loop leaves
			// out.
			this.drawNumber(g, this.panelWidth / 2 + 30, this.panelHeight - 20, String.valueOf(this.dataRows[this.selectedIndex][this.dataRows[this.selectedIndex].length - 3]));
		}
		byte[] barHeights = new byte[]
		{
			5, 10, 7, 11
		};
		if (this.phase == 0)
		{
			// Same two-column stat grid as drawTextPage; the drawNumber calls above have already
			// loaded the digit strip this loop measures.
			for (int i = 3; i < this.dataRows[this.selectedIndex].length - 3; ++i)
			{
				if (i % 2 != 0)
				{
					g.setClip(20 + this.offsetX, 80 + this.offsetY + (i + 1) * (this.wordImage.getHeight() / this.scaleDivisor - this.rowGap), this.wordImage.getWidth(), this.wordImage.getHeight() / this.scaleDivisor);
					g.drawImage(this.wordImage, 20 + this.offsetX, 80 + this.offsetY + (i + 1) * (this.wordImage.getHeight() / this.scaleDivisor - this.rowGap) - i * this.wordImage.getHeight() / this.scaleDivisor, Graphics.TOP | Graphics.LEFT);
					this.drawNumber(g, 20 + this.offsetX + this.rowSpacing + this.wordImage.getWidth(), 81 + this.offsetY + (i + 1) * (this.wordImage.getHeight() / this.scaleDivisor - this.rowGap), String.valueOf(this.dataRows[this.selectedIndex][i]));
				}
				else
				{
					g.setClip(this.panelWidth / 2 + this.digitFontImage.getWidth() / this.digitChars.length + this.offsetX, 80 + this.offsetY + i * (this.wordImage.getHeight() / this.scaleDivisor - this.rowGap), this.wordImage.getWidth(), this.wordImage.getHeight() / this.scaleDivisor);
					g.drawImage(this.wordImage, this.panelWidth / 2 + this.digitFontImage.getWidth() / this.digitChars.length + this.offsetX, 80 + this.offsetY + i * (this.wordImage.getHeight() / this.scaleDivisor - this.rowGap) - i * this.wordImage.getHeight() / this.scaleDivisor, Graphics.TOP | Graphics.LEFT);
					this.drawNumber(g, this.panelWidth / 2 + this.offsetX + this.rowSpacing + this.digitFontImage.getWidth() / this.digitChars.length + this.wordImage.getWidth(), 81 + this.offsetY + i * (this.wordImage.getHeight() / this.scaleDivisor - this.rowGap), String.valueOf(this.dataRows[this.selectedIndex][i]));
				}
			}
		}
		else if (this.phase == 1)
		{
			// One bar row in card mode and two otherwise; the second row sits 50 pixels lower and
			// its caption four label slices lower.
			int rows = this.cardMode ? 1 : 2;
			g.setClip(0, 0, this.panelWidth, this.screenHeight);
			// Thirds of the panel; the third separator falls on the right edge.
			int cellWidth = this.panelWidth / 3;
			drawSeparator(g, cellWidth, 93, 33);
			drawSeparator(g, cellWidth * 2, 93, 33);
			drawSeparator(g, cellWidth * 3, 93, 33);
			for (int row = 0; row < rows; ++row)
			{
				this.drawBarRow(g, 25 + this.offsetX, 62 + this.offsetY + row * 50, barHeights, (short)10);
				this.currentText = this.textRows[this.selectedIndex][3];
				g.setClip(20 + this.offsetX, 45 + this.offsetY + this.wordImage.getHeight() / this.scaleDivisor * 4 * row, Font.getDefaultFont().charWidth('我') * this.currentText.length(), Font.getDefaultFont().getHeight());
				g.setColor(255, 255, 255);
				g.drawString(this.currentText, 20 + this.offsetX, 45 + this.offsetY + this.wordImage.getHeight() / this.scaleDivisor * 4 * row, Graphics.TOP | Graphics.LEFT);
				this.drawNumber(g, 23 + this.offsetX, 66 + row * 50 + this.offsetY + this.wordImage.getHeight() / this.scaleDivisor, String.valueOf(this.textRows[this.selectedIndex][4]));
				this.drawNumber(g, 26 + this.offsetX + 2 * this.wordImage.getWidth() - 10, 66 + row * 50 + this.offsetY + this.wordImage.getHeight() / this.scaleDivisor, String.valueOf(this.textRows[this.selectedIndex][5]));
				this.drawNumber(g, 28 + this.offsetX + 3 * this.wordImage.getWidth(), 66 + row * 50 + this.offsetY + this.wordImage.getHeight() / this.scaleDivisor, String.valueOf(this.textRows[this.selectedIndex][6]));
				this.drawNumber(g, 26 + this.offsetX + 4 * this.wordImage.getWidth() + 30, 66 + row * 50 + this.offsetY + this.wordImage.getHeight() / this.scaleDivisor, String.valueOf(this.textRows[this.selectedIndex][7]));
			}
			if (this.cardMode)
			{
				this.currentText = this.textRows[this.selectedIndex][2];
				g.setClip(8, this.panelHeight - 35, this.panelWidth - 20, Font.getDefaultFont().getHeight());
				g.setColor(255, 255, 255);
				g.drawString(this.currentText, this.panelWidth - this.textScroll, this.panelHeight - 35, Graphics.TOP | Graphics.LEFT);
				this.textScroll = this.textScroll > Font.getDefaultFont().charWidth('我') * this.currentText.length() + this.panelWidth ? 0 : (short)(this.textScroll + 1);
			}
		}
	}

	/**
	 * Draws four label slices in a row, with column j at startX + j * (2 * labelWidth - colMargin)
	 * showing slice barHeights[j]. A negative colMargin widens the gaps and a positive one narrows
	 * them: startX 13, label width 30 and colMargin 10 put column 1 at 13 + 60 - 10 = 63. Both
	 * branches give the same position for j = 0.
	 */
	private void drawBarRow(Graphics g, int startX, int baseY, byte[] barHeights, short colMargin)
	{
		for (int j = 0; j < barHeights.length; ++j)
		{
			if (j != 0)
			{
				g.setClip(startX + j * 2 * this.wordImage.getWidth() - j * colMargin, baseY, this.wordImage.getWidth(), this.wordImage.getHeight() / this.scaleDivisor);
				g.drawImage(this.wordImage, startX + j * 2 * this.wordImage.getWidth() - j * colMargin, baseY - this.wordImage.getHeight() / this.scaleDivisor * barHeights[j], Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.setClip(startX + j * 2 * this.wordImage.getWidth(), baseY, this.wordImage.getWidth(), this.wordImage.getHeight() / this.scaleDivisor);
				g.drawImage(this.wordImage, startX + j * 2 * this.wordImage.getWidth(), baseY - this.wordImage.getHeight() / this.scaleDivisor * barHeights[j], Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Vertical groove four pixels wide ending at x: black at x - 3, then white, grey, and black at
	 * x, each running height + 1 pixels down from y.
	 */
	private static void drawSeparator(Graphics g, int x, int y, int height)
	{
		g.setColor(0, 0, 0);
		g.drawLine(x - 3, y, x - 3, y + height);
		g.drawLine(x, y, x, y + height);
		g.setColor(255, 255, 255);
		g.drawLine(x - 2, y, x - 2, y + height);
		g.setColor(99, 99, 99);
		g.drawLine(x - 1, y, x - 1, y + height);
	}

	/**
	 * Draws text with the 13-cell glyph strip. For each character it finds the matching cell j in
	 * digitChars, clips to one cell at x + i * cellWidth, and shifts the strip left by j cells.
	 * Characters missing from the table draw nothing but still take their cell, because position
	 * comes from i; in "12/5" the '/' (cell 10) fills the third slot.
	 */
	public final void drawNumber(Graphics g, int x, int y, String text)
	{
		if (this.digitFontImage == null)
		{
			try
			{
				// Loaded on first use; a failed load is ignored and leaves the field null.
				this.digitFontImage = ResourceLoader.instance.loadImage("/img/lchars.bin");
			}
			catch (IOException ignored)
			{
			}
		}
		for (int i = 0; i < text.length(); ++i)
		{
			for (int j = 0; j < this.digitChars.length; ++j)
			{
				if (text.charAt(i) == this.digitChars[j])
				{
					g.setClip(x + i * this.digitFontImage.getWidth() / 13, y, this.digitFontImage.getWidth() / 13, this.digitFontImage.getHeight());
					g.drawImage(this.digitFontImage, x + i * this.digitFontImage.getWidth() / 13 - j * this.digitFontImage.getWidth() / 13, y, Graphics.TOP | Graphics.LEFT);
					break;
				}
			}
		}
	}

	/**
	 * Subtracted from the green channel of the label-box end dots; this class never changes it.
	 */
	public short flashLevel = 0;

	/**
	 * Moves the tile grid one pixel up and left per paint, since scrollX offsets both x and y, and
	 * wraps it after one tile width. Three extra rows and columns beyond the screen size keep the
	 * edges covered while the grid is shifted.
	 */
	private void drawScrollingBackground(Graphics g)
	{
		this.scrollX--;
		if (this.scrollX <= -this.backgroundImage.getWidth())
		{
			this.scrollX = 0;
		}
		for (int row = 0; row <= this.screenHeight / this.backgroundImage.getHeight() + 3; ++row)
		{
			for (int col = 0; col <= this.panelWidth / this.backgroundImage.getWidth() + 3; ++col)
			{
				g.drawImage(this.backgroundImage, this.scrollX + col * this.backgroundImage.getWidth(), this.scrollX + row * this.backgroundImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Draw order matters: the background first, then the cursor highlight, then the border, arrows
	 * and page on top. The highlight appears only on list pages (phase not 0, not card mode). Its
	 * top uses the same offsetY - 25 plus one font height per line as the list rows in
	 * drawTextPage, so the two layouts must change together.
	 */
	public final void paint(Graphics g)
	{
		g.setClip(0, 0, this.panelWidth, this.screenHeight);
		this.drawScrollingBackground(g);
		if (this.phase != 0 && !this.cardMode)
		{
			g.setColor(0, 200, 0);
			g.setClip(0, this.offsetY - 25 + Font.getDefaultFont().getHeight() * (this.cursorRow - 1), this.panelWidth, Font.getDefaultFont().getHeight());
			g.fillRect(0, this.offsetY - 25 + Font.getDefaultFont().getHeight() * (this.cursorRow - 1), this.panelWidth, 20);
		}
		this.drawBorder(g);
		this.drawMoneyPanel(g);
		if (this.cardMode)
		{
			this.drawCardPage(g);
		}
		else
		{
			this.drawTextPage(g);
		}
		if (this.phase == 0)
		{
			// The detail view gets one label box, card list pages three and option list pages two;
			// the box at 228 is always added.
			this.drawLabelBox(g, 5, 130, 235);
		}
		else if (this.cardMode)
		{
			this.drawLabelBox(g, 5, 175, 235);
			this.drawLabelBox(g, 5, 193, 235);
			this.drawLabelBox(g, 5, 210, 235);
		}
		else
		{
			this.drawLabelBox(g, 5, 150, 235);
			this.drawLabelBox(g, 5, 180, 235);
		}
		this.drawLabelBox(g, 5, 228, 235);
		// confirmImage holds two captions stacked vertically. Clipping to half its height and
		// drawing at the clip top shows the upper caption, while drawing half a height higher
		// shows the lower one. The lower caption is always drawn, at the right when mirrored and
		// at the left otherwise; the upper caption goes in the opposite corner only in card and
		// text modes.
		if (this.mirrored)
		{
			if (this.cardMode || this.textMode)
			{
				g.setClip(0, this.screenHeight - this.confirmImage.getHeight() / 2, this.confirmImage.getWidth(), this.confirmImage.getHeight() / 2);
				g.drawImage(this.confirmImage, 0, this.screenHeight - this.confirmImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(this.panelWidth - this.confirmImage.getWidth(), this.screenHeight - this.confirmImage.getHeight() / 2, this.confirmImage.getWidth(), this.confirmImage.getHeight() / 2);
			g.drawImage(this.confirmImage, this.panelWidth - this.confirmImage.getWidth(), this.screenHeight - this.confirmImage.getHeight() / 2 - this.confirmImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			if (this.cardMode || this.textMode)
			{
				g.setClip(this.panelWidth - this.confirmImage.getWidth(), this.screenHeight - this.confirmImage.getHeight() / 2, this.confirmImage.getWidth(), this.confirmImage.getHeight() / 2);
				g.drawImage(this.confirmImage, this.panelWidth - this.confirmImage.getWidth(), this.screenHeight - this.confirmImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(0, this.screenHeight - this.confirmImage.getHeight() / 2, this.confirmImage.getWidth(), this.confirmImage.getHeight() / 2);
			g.drawImage(this.confirmImage, 0, this.screenHeight - this.confirmImage.getHeight() / 2 - this.confirmImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Returns -2 when the view is inactive and when a key only changes state or is ignored.
	 * Confirm returns column 12 of the card row in card mode, the absolute row index in text mode,
	 * and -2 in option mode. The numeric keys pair with the Canvas game actions: 1/50 up, 6/56
	 * down, 2/52 left, 5/54 right, 8/53 fire.
	 */
	public final int handleKey(int keyCode)
	{
		if (this.active)
		{
			switch (keyCode)
			{
				// close the menu and release its images
				case -7:
					// Close leaves active true but drops every image, so a set method must load
					// them again before the next paint.
					this.phase = 0;
					this.selectedIndex = 0;
					this.releaseImages();
					break;
				// confirm the current selection
				case -6:
				case 8:
				case 53:
				{
					if (this.cardMode)
					{
						this.phase = 0;
						return this.getSelectedPrice();
					}
					// Only rows whose column 6 is "1" can be chosen. Choosing one deactivates the
					// view, so handleKey ignores keys until a set method runs again.
					if (this.textMode && "1".equals(this.textRows[this.cursorRow + (this.groupIndex - 1) * 4][6]))
					{
						this.phase = 0;
						this.selectedIndex = 0;
						this.active = false;
						return this.getCursorIndex();
					}
					break;
				}
				// previous item or page
				case 2:
				case 52:
					// Resets the scroll so the new item's line starts mid-panel.
					this.textScroll = (short)(this.panelWidth / 2);
					if (this.cardMode)
					{
						--this.selectedIndex;
					}
					else
					{
						// Changing page or item returns the list to its first page. Text mode
						// keeps phase fixed, while option mode steps it and wraps it between 0 and
						// maxPhase.
						this.groupIndex = 1;
						if (!this.textMode)
						{
							--this.phase;
						}
						if (this.phase < 0)
						{
							this.phase = this.maxPhase;
						}
					}
					// Wraps to the last card. In the other modes selectedIndex stays 0, so this
					// check never fires there.
					if (this.selectedIndex < 0)
					{
						this.selectedIndex = (byte)(this.itemCount - 1);
					}
					break;
				// next item or page
				case 5:
				case 54:
					this.textScroll = (short)(this.panelWidth / 2);
					if (this.cardMode)
					{
						++this.selectedIndex;
					}
					else
					{
						this.groupIndex = 1;
						if (!this.textMode)
						{
							++this.phase;
						}
						if (this.phase > this.maxPhase)
						{
							this.phase = 0;
						}
					}
					// With 4 cards, pressing right on card 3 returns to card 0.
					if (this.selectedIndex > this.itemCount - 1)
					{
						this.selectedIndex = 0;
					}
					break;
				// move the cursor row down
				case 6:
				case 56:
					// Three cases. A single page wraps after its last entry, and a page before the
					// last wraps after row 4 into the next page. The last page holds
					// (textRows.length - 2) % 4 + 1 entries and then wraps to page 1 row 1: with
					// 10 rows (9 entries, 3 pages) the last page holds 8 % 4 + 1 = 1 entry.
					++this.cursorRow;
					if (this.textRows.length - 1 <= 4)
					{
						if (this.cursorRow > this.textRows.length - 1)
						{
							this.cursorRow = 1;
						}
					}
					else if (this.groupIndex < this.pageCount)
					{
						if (this.cursorRow > 4)
						{
							this.cursorRow = 1;
							++this.groupIndex;
						}
					}
					else if (this.cursorRow > (this.textRows.length - 2) % 4 + 1)
					{
						this.cursorRow = 1;
						this.groupIndex = 1;
					}
					break;
				// move the cursor row up
				case 1:
				case 50:
					// With one page the cursor wraps to the last entry. With several pages, page 1
					// row 1 jumps to the last entry of the last page, and any other page's row 1
					// goes to row 4 of the page before.
					--this.cursorRow;
					if (this.cursorRow < 1)
					{
						if (this.textRows.length - 1 <= 4)
						{
							this.cursorRow = (byte)(this.textRows.length - 1);
						}
						else if (this.groupIndex < this.pageCount)
						{
							// 前一页是满的；从第一页往上回到最后一页
							this.cursorRow = (byte)(this.groupIndex > 1 ? 4 : (this.textRows.length - 2) % 4 + 1);
							--this.groupIndex;
							if (this.groupIndex < 1)
							{
								this.groupIndex = this.pageCount;
							}
						}
						else if (this.groupIndex == this.pageCount)
						{
							if (this.textRows.length - 1 != 1)
							{
								this.cursorRow = 4;
								--this.groupIndex;
							}
						}
					}
					break;
				default:
					break;
			}
		}
		return -2;
	}

	/**
	 * Drops every image reference, including frameImages, then requests garbage collection. The
	 * digit strip returns on the next drawNumber; the rest return only through loadImages.
	 */
	private void releaseImages()
	{
		this.menuImage = null;
		this.selectFrameImage = null;
		this.arrowImage = null;
		this.digitFontImage = null;
		this.moneyIconImage = null;
		this.wordImage = null;
		this.confirmImage = null;
		this.backgroundImage = null;
		this.frameImages = null;
		this.levelImage = null;
		System.gc();
	}

	/**
	 * Number of equal slices wordImage is cut into by height; every label clip uses getHeight() /
	 * scaleDivisor as one slice.
	 */
	public byte scaleDivisor = 14;
}
