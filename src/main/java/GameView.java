/*
 * Runs a two-sided turn animation screen: the constructor stores the supplied tables and HUD
 * images, load() builds the animations and resets the round, and then each frame the caller runs
 * update() to advance a state machine and paint() to draw it. The state goes from 0 (idle, or
 * digit-sequence input when modes[0] is 4), to 1 (the acting side's animation, then a curtain
 * sweep), to 3 (the result, with a shake or slide, rising score text and draining HUD bars).
 * leftSide picks which side acts, and a left round can hand over to a right round by calling
 * startRound() again. keyPressed() only records a digit, which update() consumes on its next
 * state-0 frame.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameView
{
	/**
	 * modes[0] and modes[1] switch behaviour per side: 4 enables the digit sequence, 3 (modes[1])
	 * adds bonusView and swaps in bars 4 and 5, 1 slides instead of shakes, 2 (modes[1]) allows
	 * the hand-over to the right side, and each value also picks a 16-pixel row of the overlay
	 * strip.
	 */
	private int[]     modes, values, maxValues, maxCounts;
	/**
	 * Each row is a stat, with column 0 the starting value used for the initial bars and columns 1
	 * or 2 the values the bars drain toward; column 2 is used when the sequence was completed.
	 */
	private int[][]   currentLeft, currentRight;
	private Image[]   frames;
	/**
	 * Ids and variants build resource paths: "/id.bin" for an image and "/id-variant.bin" for
	 * animation data, with "/-1.bin" chosen when a variant is negative.
	 */
	private int[]     fileIds, variants, subVariants, extraIds, extraVariants;
	private Image[]   panelImages;
	private int[]     panelIds;
	private String[]  labels;
	private int       variant;
	private Image[][] tiles;
	private Image[]   pieceImages;
	private int[]     pieceIds;
	private int[][]   sequence;    /* {tileIndex, x, y} */
	private Image[]   gaugeImages; /* [border, fill] */
	private int       gaugeMax;
	private Image[]   overlayImages;
	private int[]     anchors;

	private boolean showText, finished, showCursor;
	private Animation    leftView, rightView, activeView, nextView, finalView, bonusView;
	private byte         state;
	private Image[]      background;
	private short[]      scrollOffsets;
	private int[]        flashColors;
	private Image[]      curtains;
	private short        curtainX;
	private byte         stage, frameCount;
	private Animation    cursorView;
	private DialogBox    menu;
	private boolean      leftSide;
	private Image[] hudImages;
	private byte    hudOffset;
	private byte[]  barWidths;
	private String[] barTexts;
	private Image   overlay;
	/**
	 * Positive values index frameDelays, so a tile animates for frameDelays.length - 1 frames
	 * before becoming -1.
	 */
	private byte[] tileStates; /* 0=pending, 1..8=animating, -1=done */
	private byte slideX, slideY;
	private int    screenHeight;

	/**
	 * A character's index here equals its glyph column in the number font strips, so "/" is the
	 * eleventh glyph.
	 */
	private static char[] glyphChars=new char[]{'0','1','2','3','4','5','6','7','8','9','/'};

	/**
	 * Animation frame sets per slot; update() swaps them into leftView and rightView with
	 * setFrames as the round advances.
	 */
	private short [][][][][] leftAnims, rightAnims;

	/**
	 * -1 means no pending digit; update() resets it to -1 after each comparison.
	 */
	private int pressedKey;
	private Image[] numberFont;
	private short textX;
	private short textY;
	private byte textOffset;

	/**
	 * Indexed by phase - 30, so the score text rises for the table's length of frames and is
	 * hidden once phase passes it.
	 */
	private byte[] scoreSteps = new byte[]{1,3,5,8,11,15,19,24,29,35,41};
	private byte phase;
	private boolean vibrate;
	private byte shake;
	/**
	 * Indexed by phase - 1 during the first entries of a reaction; the last entry is 0, so the
	 * shaking view comes back to rest.
	 */
	private byte[] shakeTable = new byte[]{2,-3,3,-4,4,-5,4,-4,3,-3,2,0};
	/**
	 * Rises by 10 per frame to 120 in state 3 before the stage count starts, and only its positive
	 * part shifts rightView and bonusView horizontally.
	 */
	private byte bonusTime = -120;
	private byte bonusOffset;
	private byte sequenceIndex;
	/**
	 * Starts at gaugeMax and drops by 50 on each input frame, so a gaugeMax of 1000 allows 20
	 * frames of sequence input.
	 */
	private int energy;
	private byte[] pieceCounters;
	/**
	 * Maps a tile's animation step to an overlayImages index; a step reaching this length ends the
	 * tile's animation.
	 */
	public byte[] frameDelays = new byte[]{0,0,0,1,1,1,2,2,2};
	/**
	 * These counters are drawn as text in the top-left corner by paint(); only freeMemory is
	 * written here.
	 */
	public long freeMemory;
	public long peakMemory;
	public long gcCount;

	/**
	 * Keeps the given arrays as they are, sets the per-round defaults and loads the HUD images; an
	 * IOException leaves the remaining hudImages slots and overlay null.
	 */
	public GameView(int[] modes, int[] values, int[] maxValues, int[] maxCounts,
	                 int[][] currentLeft, int[][] currentRight,
	                 Image[] frames, int[] fileIds, int[] variants, int[] subVariants,
	                 int[] extraIds, int[] extraVariants,
	                 Image[] panelImages, int[] panelIds, String[] labels,
	                 int variant, Image[][] tiles, Image[] pieceImages, int[] pieceIds,
	                 int[][] sequence, Image[] gaugeImages, int gaugeMax,
	                 Image[] overlayImages, int[] anchors)
	{
		this.frameCount = 0;
		this.leftSide = true;
		this.screenHeight = 220;
		this.pressedKey = -1;
		this.modes = modes; this.values = values;
		this.maxValues = maxValues; this.maxCounts = maxCounts;
		this.currentLeft = currentLeft; this.currentRight = currentRight;
		this.frames = frames; this.fileIds = fileIds;
		this.variants = variants; this.subVariants = subVariants;
		this.extraIds = extraIds; this.extraVariants = extraVariants;
		this.panelImages = panelImages; this.panelIds = panelIds; this.labels = labels;
		this.variant = variant; this.tiles = tiles;
		this.pieceImages = pieceImages; this.pieceIds = pieceIds;
		this.sequence = sequence;
		this.gaugeImages = gaugeImages; this.gaugeMax = gaugeMax;
		this.overlayImages = overlayImages; this.anchors = anchors;
		this.energy = this.gaugeMax;

		flashColors = new int[6];
		// Ramps six channel values evenly, 255*i/5 giving 0, 51, 102, 153, 204 and 255, which
		// drawBackground then cycles.
		for(byte i=0;i<flashColors.length;i++){flashColors[i] = (255*i)/(flashColors.length-1);}

		// Sequence state exists only in mode 4; every read of tileStates and pieceCounters sits
		// behind a modes[0]==4 test.
		if(this.modes[0]==4)
		{
			tileStates    = new byte[this.sequence.length];
			pieceCounters = new byte[this.sequence.length];
		}

		hudImages = new Image[6];
		try
		{
			hudImages[0] = ResourceLoader.instance.loadImage("/interface/hp1.bin");
			hudImages[1] = ResourceLoader.instance.loadImage("/interface/hp2.bin");
			hudImages[2] = ResourceLoader.instance.loadImage("/interface/number1.bin");
			hudImages[3] = ResourceLoader.instance.loadImage("/interface/hp3.bin");
			/* mirrored copies of the gauge bars for the left side */
			hudImages[4] = Image.createImage(hudImages[1],0,0,hudImages[1].getWidth(),hudImages[1].getHeight(),Sprite.TRANS_MIRROR);
			hudImages[5] = Image.createImage(hudImages[3],0,0,hudImages[3].getWidth(),hudImages[3].getHeight(),Sprite.TRANS_MIRROR);
			overlay      = ResourceLoader.instance.loadImage("/interface/z.bin");
		}catch(IOException e){}
		hudOffset = 0;

		// The menu occupies the bottom 40 pixels, which is why the play area is clipped to
		// screenHeight-40.
		menu = new DialogBox(this.panelImages,this.panelIds,this.labels,
		                      0, this.screenHeight-40,false);

		textX = 119;
		textY = (short)(this.screenHeight-72);
		panelY = (short)(this.screenHeight-52);

		// Bars are scaled to 70 pixels, so 30 of a maximum 60 gives 35; maxValues and maxCounts
		// must be nonzero. Even slots come from currentLeft rows 0, 1 and 3, and odd slots from
		// currentRight rows 0, 1 and 2.
		barWidths = new byte[6];
		barWidths[0] = (byte)((this.currentLeft[0][0]*70)/this.maxValues[0]);
		barWidths[1] = (byte)((this.currentRight[0][0]*70)/this.maxCounts[0]);
		barWidths[2] = (byte)((this.currentLeft[1][0]*70)/this.maxValues[1]);
		barWidths[3] = (byte)((this.currentRight[1][0]*70)/this.maxCounts[1]);
		barWidths[4] = (byte)((this.currentLeft[3][0]*70)/this.maxValues[2]);
		barWidths[5] = (byte)((this.currentRight[2][0]*70)/this.maxCounts[2]);

		// Texts contain only digits and "/" because drawText can render nothing else.
		barTexts = new String[6];
		barTexts[0] = this.currentLeft[0][0]+"/"+this.maxValues[0];
		barTexts[1] = this.currentRight[0][0]+"/"+this.maxCounts[0];
		barTexts[2] = this.currentLeft[1][0]+"/"+this.maxValues[1];
		barTexts[3] = this.currentRight[1][0]+"/"+this.maxCounts[1];
		barTexts[4] = this.currentLeft[3][0]+"/"+this.maxValues[2];
		barTexts[5] = this.currentRight[2][0]+"/"+this.maxCounts[2];
	}
	/**
	 * Baseline y shared by every side animation and by the cursor.
	 */
	private short panelY;

	/**
	 * Drops the references so they can be collected; paint(), update() and load() must not be
	 * called afterwards, since they read these fields.
	 */
	public final void release()
	{
		this.modes = null;
		this.values = null;
		this.maxValues = null; this.maxCounts = null;
		this.currentLeft = null; this.currentRight = null;
		this.frames = null; this.fileIds = null;
		this.variants = null; this.subVariants = null;
		this.extraIds = null; this.extraVariants = null;
		this.panelImages = null; this.panelIds = null; this.labels = null;
		this.variant = 0; this.tiles = null;
		this.pieceImages = null; this.pieceIds = null;
		this.sequence = null; this.gaugeImages = null; this.gaugeMax = 0;
		this.numberFont = null;
		this.leftView = null; this.rightView = null; this.activeView = null;
		this.bonusView = null;
		this.background = null; this.curtains = null;
		this.cursorView = null;
		this.menu = null;
		this.hudImages = null; this.overlay = null;
	}

	public final void load()
	{
		// Scroll offsets and curtains are built only on the first load, so a later load keeps the
		// current scroll position.
		if(background==null)
		{
			scrollOffsets = new short[2];
			// nextInt()%11 lies in -10..10, so after *16 and abs the offset is a multiple of 16
			// from 0 to 160.
			scrollOffsets[0] = (short)Math.abs((new Random().nextInt()%11)*16);
			scrollOffsets[1] = (short)Math.abs((new Random().nextInt()%11)*16);
			background = frames;
			try
			{
				curtains = new Image[2];
				curtains[0] = ResourceLoader.instance.loadImage("/interface/black.bin");
				curtains[1] = Image.createImage(curtains[0],0,0,curtains[0].getWidth(),curtains[0].getHeight(),Sprite.TRANS_MIRROR);
			}catch(IOException e){}
		}
		// Slot 0 is what leftView starts with, slot 1 is swapped in at state-0 frame 40, and slot
		// 2 at state-3 stage 20; slots 3 and 4 replace 1 and 2 once the sequence is completed.
		leftAnims=new short[5][][][][];
		leftAnims[0] = Animation.instance.load("/"+fileIds[0]+"-0.bin");
		leftAnims[1] = Animation.instance.load("/"+fileIds[0]+"-"+variants[1]+".bin");
		leftAnims[2] = Animation.instance.load(variants[2]<0?"/-1.bin":"/"+fileIds[0]+"-"+variants[2]+".bin");
		leftAnims[3] = Animation.instance.load(variants[5]<0?"/-1.bin":"/"+fileIds[0]+"-"+variants[5]+".bin");
		leftAnims[4] = Animation.instance.load(variants[6]<0?"/-1.bin":"/"+fileIds[0]+"-"+variants[6]+".bin");

		// Slot 0 is what rightView starts with, slot 1 is used at frame 40 and slot 2 at stage 20.
		rightAnims = new short[3][][][][];
		rightAnims[0] = Animation.instance.load("/"+fileIds[1]+"-0.bin");
		rightAnims[1] = Animation.instance.load(subVariants[3]==-1?"/-1.bin":"/"+fileIds[1]+"-"+subVariants[3]+".bin");
		rightAnims[2] = Animation.instance.load(subVariants[4]<0?"/-1.bin":"/"+fileIds[1]+"-"+subVariants[4]+".bin");

		// activeView, nextView and finalView are optional: nextView becomes activeView at the
		// hand-over to the right side, and finalView fills a null activeView after a completed
		// sequence.
		if(extraIds[0]>=0)
		{
			try{short anims[][][][][] = new short[1][][][][];
				anims[0] = Animation.instance.load("/"+extraIds[0]+"-"+extraVariants[0]+".bin");
				activeView = new Animation(ResourceLoader.instance.loadImage("/"+extraIds[0]+".bin"),anims[0],
				                         0,0,0);}
			catch(IOException e){e.printStackTrace();}
		}
		if(extraIds[1]>=0)
		{
			try{short anims2[][][][][] = new short[1][][][][];
				anims2[0] = Animation.instance.load("/"+extraIds[1]+"-"+extraVariants[1]+".bin");
				nextView = new Animation(ResourceLoader.instance.loadImage("/"+extraIds[1]+".bin"),anims2[0],
				                         0,0,1);}
			catch(IOException e){e.printStackTrace();}
		}
		if(extraIds[2]>=0)
		{
			try{short anims3[][][][][] = new short[1][][][][];
				anims3[0] = Animation.instance.load("/"+extraIds[2]+"-"+extraVariants[2]+".bin");
				finalView = new Animation(ResourceLoader.instance.loadImage("/"+extraIds[2]+".bin"),anims3[0],
				                         0,0,0);}
			catch(IOException e){e.printStackTrace();}
		}
		// cursorView is created under the same zero-stat conditions that later set showCursor, so
		// it is non-null whenever showCursor is true.
		if(this.currentLeft[0][1]==0 || this.currentLeft[1][1]==0 || this.currentLeft[2][0]==0)
		{
			short anims4[][][][][] = new short[1][][][][];
			anims4[0] = Animation.instance.load("/0-0.bin");
			try{cursorView = new Animation(ResourceLoader.instance.loadImage("/0.bin"),anims4[0],
				                         0,0,0);}
			catch(IOException e){e.printStackTrace();}
		}
		try{leftView = new Animation(ResourceLoader.instance.loadImage("/"+fileIds[0]+".bin"),leftAnims[0],0,0,0);}
		catch(IOException e){e.printStackTrace();}
		try{rightView = new Animation(ResourceLoader.instance.loadImage("/"+fileIds[1]+".bin"),rightAnims[0],0,0,1);}
		catch(IOException e){e.printStackTrace();}
		// bonusView exists only when modes[1] is 3, and each use of it checks the same condition.
		if(this.modes[1]==3)
		{
			short anims1[][][][][] = new short[1][][][][];
			anims1[0] = Animation.instance.load("/"+fileIds[2]+"-"+variant+".bin");
			try{bonusView = new Animation(ResourceLoader.instance.loadImage("/"+fileIds[2]+".bin"),anims1[0],0,0,1);}
			catch(IOException e){e.printStackTrace();}
		}
		// startRound() calls setAnimation on both views, so leftView and rightView must have
		// loaded.
		this.startRound();

		freeMemory = Runtime.getRuntime().freeMemory();
	}

	/**
	 * Resets the per-round counters and puts the curtain at the acting side's edge (0 for left,
	 * 176 for right); sequenceIndex, bonusTime, slideX and slideY carry over.
	 */
	private void startRound()
	{
		this.curtainX = this.leftSide ? (short)0 : (short)176;
		this.frameCount = 0;
		this.stage = 0;
		this.phase=0;
		this.shake=0;
		this.finished = false;
		this.showText = false;
		leftView.setAnimation(0);
		rightView.setAnimation(0);
		state=0;
	}

	/**
	 * True only once every digit has been entered; false when there is no sequence at all.
	 */
	public final boolean isSequenceComplete()
	{
		if(sequence==null){return false;}
		if(sequenceIndex==sequence.length){return true;}
		return false;
	}

	/**
	 * Draws the background, then the side views for the current state, then the HUD, the menu, the
	 * sequence overlay and the counters; curtains are drawn after the views so they cover them.
	 */
	public final void paint(Graphics g)
	{
		this.drawBackground(g);
		switch(state)
		{
			default:
				break;
			case 0:
				if(leftSide)
				{
					leftView.draw(g, -20,panelY,anchors[0]);
				}
				else
				{
					rightView.draw(g, 195, panelY,anchors[1]);
				}
				break;
			case 1:
				if(leftSide)
				{
					leftView.draw(g,-20,panelY,anchors[0]);
					this.drawLeftCurtain(g);
				}
				else
				{
					rightView.draw(g,195,panelY,anchors[1]);
					this.drawRightCurtain(g);
				}
				break;
			case 3:
				if(leftSide)
				{
					// The receiving view is hidden once phase goes negative unless it is back on
					// animation 0, and it is also hidden while the cursor is shown and has
					// finished playing.
					if(phase>=0 || rightView.animIndex==0)
					{
						if(showCursor && !cursorView.playing)
						{

						}
						else
						{
							// As bonusTime rises from 0 to 120, rightView moves from x 195 to 315
							// while bonusView moves from 315 to 195, so the two swap places.
							rightView.draw(g, 195+shake+slideX+(bonusTime>0?bonusTime:(byte)0),
							                panelY+slideY+bonusOffset,anchors[1]);
						}
						if(this.modes[1]==3)
						{
							bonusView.draw(g, 195+shake-(bonusTime>0?bonusTime:(byte)0)+120,
							                panelY,anchors[1]);
						}
					}
					// Draws leftView when the relevant variant is positive and activeView
					// otherwise; the completed-sequence case reads variants[6] instead of
					// variants[2].
					Animation tt = (modes[0]==4&&sequenceIndex==sequence.length)?(variants[6]>0?leftView:activeView):(variants[2]>0?leftView:activeView);
					tt.draw(g, 15, panelY,anchors[1]);

					if(showText)
					{
						this.drawText(g,textX,textY-textOffset,String.valueOf((modes[0]==4&&sequenceIndex==sequence.length)?values[2]:values[1]),(byte)0,(byte)2);
					}

					if(showCursor)
					{
						cursorView.draw(g,15+15,panelY,anchors[1]);
					}
					// Shows one 64x16 window of the overlay strip; the image is shifted up
					// 16*modes[1] pixels, so a value of 3 shows the fourth row.
					g.setClip(176-64,screenHeight-40-16,64,16);
					g.drawImage(overlay,176-64,screenHeight-40-16-16*(modes[1]),0);

					this.drawRightCurtain(g);
				}
				else
				{
					if((phase>=0 || leftView.animIndex==0) && !(showCursor && !cursorView.playing))
					{leftView.draw(g, (-20)+shake+slideX,panelY+slideY,anchors[0]);}
					(subVariants[4]>0?rightView:activeView).draw(g, 176-16, panelY,anchors[0]);

					if(showText)
					{
						this.drawText(g,textX,textY-textOffset,String.valueOf(values[0]),(byte)0,(byte)2);
					}

					if(showCursor)
					{
						cursorView.draw(g,0-32,panelY,anchors[0]);
					}
					g.setClip(0,screenHeight-40-16,64,16);
					g.drawImage(overlay,0,screenHeight-40-16-16*(modes[0]),0);

					this.drawLeftCurtain(g);
				}
				break;
		}
		this.paintHud(g,0,5);
		menu.paint(g,176,screenHeight);
		// The sequence overlay stays visible during input, and after completion while the tile
		// ripple runs, as long as energy is above zero.
		if(modes[0]==4 && ((sequenceIndex<sequence.length&&energy>0)||(tileStates[0]!=0&&energy>0)))this.drawSequence(g);

		g.drawString(String.valueOf(freeMemory),0,0,0);
		g.drawString(String.valueOf(peakMemory),0,20,0);
		g.drawString(String.valueOf(gcCount),0,40,0);
	}

	/**
	 * Clips to the play area between the HUD and the menu; during sequence input it paints
	 * animated colour bands, and otherwise it paints two scrolling image layers.
	 */
	private void drawBackground(Graphics graphics)
	{
		short[] scrollOffsets;
		int index;
		short value;
		graphics.setClip(0,0,176,screenHeight - 40);
		if(modes[0]==4&&sequenceIndex<sequence.length&&sequenceIndex>=0&&leftSide&&energy>0)
		{
			if(leftSide)
			{
				// Moves both layers 16 pixels per frame during input, on top of the step that
				// update() also applies.
				this.scrollOffsets[0] += 16;
				this.scrollOffsets[1] += 16;
				if(this.scrollOffsets[0] >= 176)
				{
					this.scrollOffsets[0] = 0;
				}
				if(this.scrollOffsets[1] >= 176)
				{
					scrollOffsets = this.scrollOffsets;
					index = 1;
					value = 0;
					scrollOffsets[index] = value;
				}
			}
			else
			{
				this.scrollOffsets[0] -= 16;
				this.scrollOffsets[1] -= 16;
				if(this.scrollOffsets[0] <= 0)
				{
					this.scrollOffsets[0] = 176;
				}
				if(this.scrollOffsets[1] <= 0)
				{
					scrollOffsets = this.scrollOffsets;
					index = 1;
					value = 176;
					scrollOffsets[index] = value;
				}
			}
			// Each value climbs by 17 and jumps to -255 at exactly 255; the start values are
			// multiples of 51 (3*17), so each one hits 255 exactly, and 255 becomes -238, whose
			// absolute value falls again.
			for(byte b=0;b<6;b++)
			{
				if(flashColors[b]==255)
				{
					flashColors[b]=-255;
				}
				flashColors[b]+=17;
			}
			// Red and green take the absolute value while blue stays at 255, so each band pulses
			// between blue and white; the band heights mirror around the 30-pixel middle band.
			graphics.setColor((flashColors[0]>0?flashColors[0]:-flashColors[0]),(flashColors[0]>0?flashColors[0]:-flashColors[0]),255);
			graphics.fillRect(0,40,176,15);
			graphics.setColor((flashColors[1]>0?flashColors[1]:-flashColors[1]),(flashColors[1]>0?flashColors[1]:-flashColors[1]),255);
			graphics.fillRect(0,40+15,176,11);
			graphics.setColor((flashColors[2]>0?flashColors[2]:-flashColors[2]),(flashColors[2]>0?flashColors[2]:-flashColors[2]),255);
			graphics.fillRect(0,40+15+11,176,10);
			graphics.setColor((flashColors[3]>0?flashColors[3]:-flashColors[3]),(flashColors[3]>0?flashColors[3]:-flashColors[3]),255);
			graphics.fillRect(0,40+15+11+10,176,9);
			graphics.setColor((flashColors[4]>0?flashColors[4]:-flashColors[4]),(flashColors[4]>0?flashColors[4]:-flashColors[4]),255);
			graphics.fillRect(0,40+15+11+10+9,176,9);
			graphics.setColor((flashColors[5]>0?flashColors[5]:-flashColors[5]),(flashColors[5]>0?flashColors[5]:-flashColors[5]),255);
			graphics.fillRect(0,40+15+11+10+9+9,176,30);

			graphics.setColor((flashColors[4]>0?flashColors[4]:-flashColors[4]),(flashColors[4]>0?flashColors[4]:-flashColors[4]),255);
			graphics.fillRect(0,40+15+11+10+9+9+30,176,9);
			graphics.setColor((flashColors[3]>0?flashColors[3]:-flashColors[3]),(flashColors[3]>0?flashColors[3]:-flashColors[3]),255);
			graphics.fillRect(0,40+15+11+10+9+9+30+9,176,9);
			graphics.setColor((flashColors[2]>0?flashColors[2]:-flashColors[2]),(flashColors[2]>0?flashColors[2]:-flashColors[2]),255);
			graphics.fillRect(0,40+15+11+10+9+9+30+9+9,176,10);
			graphics.setColor((flashColors[1]>0?flashColors[1]:-flashColors[1]),(flashColors[1]>0?flashColors[1]:-flashColors[1]),255);
			graphics.fillRect(0,40+15+11+10+9+9+30+9+9+10,176,11);
			graphics.setColor((flashColors[0]>0?flashColors[0]:-flashColors[0]),(flashColors[0]>0?flashColors[0]:-flashColors[0]),255);
			graphics.fillRect(0,40+15+11+10+9+9+30+9+9+10+11,176,30);
		}
		else
		{
			if(leftSide)
			{
				this.scrollOffsets[0]+=1;
				this.scrollOffsets[1]+=3;
				if(this.scrollOffsets[0] >= 176)
				{
					this.scrollOffsets[0] = 0;
				}
				if(this.scrollOffsets[1] >= 176)
				{
					scrollOffsets = this.scrollOffsets;
					index = 1;
					value = 0;
					scrollOffsets[index] = value;
				}
			}
			else
			{
				this.scrollOffsets[0] -= 1;
				this.scrollOffsets[1] -= 3;
				if(this.scrollOffsets[0] <= 0)
				{
					this.scrollOffsets[0] = 176;
				}
				if(this.scrollOffsets[1] <= 0)
				{
					scrollOffsets = this.scrollOffsets;
					index = 1;
					value = 176;
					scrollOffsets[index] = value;
				}
			}
			// Pair 0/1 or 2/3 is chosen by side, and state 3 swaps the pair; each layer is drawn
			// at -offset and 176-offset so the two copies tile across the wrap.
			graphics.drawImage(background[(state==3?(!leftSide?0:2):(leftSide?0:2))],-this.scrollOffsets[0], 40, 0);
			graphics.drawImage(background[(state==3?(!leftSide?0:2):(leftSide?0:2))], 176 - this.scrollOffsets[0], 40, 0);
			// Anchor 36 is Graphics.BOTTOM|LEFT, so the lower layer sits on the menu's top edge.
			graphics.drawImage(background[(state==3?(!leftSide?1:3):(leftSide?1:3))], -this.scrollOffsets[1], screenHeight - 40, 36);
			graphics.drawImage(background[(state==3?(!leftSide?1:3):(leftSide?1:3))], 176 - this.scrollOffsets[1], screenHeight - 40, 36);
		}
	}

	/**
	 * Anchor 24 is TOP|RIGHT, so the curtain's right edge is at curtainX; the black fill stops 32
	 * pixels short of curtainX and leaves that strip to the image.
	 */
	private void drawLeftCurtain(Graphics g)
	{
		g.setClip(0,0,176,screenHeight-40);
		g.drawImage(curtains[0],curtainX,40,24);
		if(curtainX>32)
		{
			g.setColor(0);
			g.fillRect(0,0,curtainX-32,screenHeight-40);
		}
	}
	/**
	 * Mirror of drawLeftCurtain: the curtain's left edge is at curtainX, and black fills from
	 * curtainX+32 to the right edge.
	 */
	private void drawRightCurtain(Graphics g)
	{
		g.setClip(0,0,176,screenHeight-40);
		g.drawImage(curtains[1],curtainX,40,0);
		if(curtainX<144)
		{
			g.setColor(0);
			g.fillRect(curtainX+32,0,144-curtainX,screenHeight-40);
		}
	}

	/* Advances one frame; returns true once the round's closing transition is done. */
	public final boolean update()
	{
		short[] scrollOffsets;
		int index;
		short value;
		// The layers scroll 1 and 3 pixels per frame here as well, adding to drawBackground's step
		// on frames that are also painted.
		if(leftSide)
		{
			this.scrollOffsets[0] += 1;
			this.scrollOffsets[1] += 3;
			if(this.scrollOffsets[0] == 176)
			{
				this.scrollOffsets[0] = 0;
			}
			if(this.scrollOffsets[1] == 176)
			{
				scrollOffsets = this.scrollOffsets;
				index = 1;
				value = 0;
				scrollOffsets[index] = value;
			}
		}
		else
		{
			this.scrollOffsets[0] -= 1;
			this.scrollOffsets[1] -= 3;
			if(this.scrollOffsets[0] <= 0)
			{
				this.scrollOffsets[0] = 176;
			}
			if(this.scrollOffsets[1] <= 0)
			{
				scrollOffsets = this.scrollOffsets;
				index = 1;
				value = 176;
				scrollOffsets[index] = value;
			}
		}
		switch(this.state)
		{
			case 0:
				// In sequence mode the 40-frame timer waits until the sequence is done or energy
				// runs out.
				if(modes[0]!=4 || sequenceIndex>=sequence.length || energy<=0) frameCount += 1;
				if(leftSide)
				{
					if(modes[0]==4&&sequenceIndex<sequence.length&&energy>0)
					{
						if(pressedKey>=0)
						{
							// A correct digit advances the index, and the last one starts the tile
							// ripple by setting tileStates[0] to 1; a wrong digit restarts the
							// sequence from 0.
							if(pressedKey==sequence[sequenceIndex][0]){sequenceIndex++;
							if(modes[0]==4&&sequenceIndex==sequence.length)tileStates[0]++;}
							else sequenceIndex=0;
							pressedKey=-1;
						}
						energy-=50;
						if(energy<=0 && sequenceIndex<sequence.length && sequenceIndex!=sequence[sequenceIndex][0])sequenceIndex=-1;
					}
					else
					{
						if(modes[0]==4&&sequenceIndex==sequence.length)
						{
							// Walks from the last tile down to tile 1, starting a tile once its
							// predecessor is active and ending it at frameDelays.length; going
							// backwards keeps a tile that starts this frame from also starting its
							// successor, so [1,0,0] becomes [2,1,0] and then [3,2,1].
							for(byte t=(byte)tileStates.length;(t=(byte)(t-1))>0;)
							{
								if(tileStates[t-1]>0||tileStates[t]>0){tileStates[t]++;if(tileStates[t]>=frameDelays.length)tileStates[t]=-1;}
							}
							if(tileStates[0]>=0) tileStates[0]++;
							if(tileStates[0] >= frameDelays.length) tileStates[0]=-1;
						}
						if(modes[0]==4&&sequenceIndex==sequence.length)
						{
							if(extraIds[2]>=0&&activeView==null)activeView=finalView;
							// Menu page 1 follows a completed sequence and page 2 a failed one.
							menu.setPage(1);
						}
						else if (modes[0]==4)
						{
							menu.setPage(2);
						}
						// The bar drains 3 pixels per frame and is clamped to its target, so a
						// width of 60 with target 50 goes 57, 54, 51, then 50; the text switches
						// only on arrival.
						byte rightEnd = (byte)((this.currentRight[0][1]*70)/this.maxCounts[0]);
						if(barWidths[1] > rightEnd)
						{
							barWidths[1] -= 3;
						}
						if(barWidths[1] <= rightEnd)
						{
							barTexts[1] = this.currentRight[0][1]+"/"+this.maxCounts[0];
							barWidths[1] = rightEnd;
						}
					}
					leftView.update();
					if(!leftView.playing){leftView.setAnimation(0);}
				}
				else
				{
					byte rightEnd = (byte)((this.currentRight[1][1]*70)/this.maxCounts[1]);
					if(barWidths[3] > rightEnd)
					{
						barWidths[3] -= 3;
					}
					if(barWidths[3] <= rightEnd)
					{
						barTexts[3] = this.currentRight[1][1]+"/"+this.maxCounts[1];
						barWidths[3] = rightEnd;
					}
					rightView.update();
					if(!rightView.playing){rightView.setAnimation(0);}
				}
				// At frame 40 the left side also zeroes energy, which ends input and hides the
				// gauge, and both sides switch to their slot-1 animation.
				if(this.frameCount == 40)
				{
					frameCount = 0;
					if(leftSide)
					{
						energy=0;
						leftView.setFrames(modes[0]==4&&sequenceIndex==sequence.length?leftAnims[3]:leftAnims[1]);
						leftView.setAnimation(0);
					}
					else
					{
						if(modes[1]==2){menu.setPage(5);}
						rightView.setFrames(rightAnims[1]);
						rightView.setAnimation(0);
					}
					state = 1;
				}
				break;
			// Waits for the acting animation's last frame, then sweeps the curtain 16 pixels per
			// frame: the left side goes from 0 to 208 in 13 frames, and the right side from 176 to
			// -32.
			case 1:
				if(leftSide)
				{
					if(leftView.isLastFrame()){stage=1;}
					else {leftView.update();}
				}
				else
				{
					if(rightView.isLastFrame()){stage=1;}
					else {rightView.update();}
				}
				if(stage==1)
				{
					if(leftSide)
					{
						curtainX+=16;
						// The equality tests rely on curtainX staying on the 16-pixel grid set by
						// startRound.
						if(curtainX==176+32)
						{
							stage=0;
							curtainX=-32;
							state=3;
							leftView.playing=false;
						}
					}
					else
					{
						curtainX-=16;
						if(curtainX==-32)
						{
							stage=0;
							curtainX=176+32;
							state=3;
							rightView.playing=false;
						}
					}
				}
				break;
			case 3:
				// Stages count frames once the curtain has passed the screen edge; the left side
				// in bonus mode first waits for bonusTime to reach 120, which takes 24 frames from
				// -120. At stage 20 the result animation starts.
				if(stage<=20)
				{
					if(leftSide)
					{
						curtainX+=16;
						if(curtainX>=176 && ((modes[1]==3&&bonusTime>=120) || modes[1]!=3))
						{
							if(stage==20)
							{
								if((modes[0]==4&&sequenceIndex==sequence.length)?variants[6]<0:variants[2]<0)
								{activeView.setAnimation(0);}
								else
								{
									leftView.setFrames((modes[0]==4&&sequenceIndex==sequence.length)?leftAnims[4]:leftAnims[2]);
									leftView.setAnimation(0);
								}
							}
							stage+=1;
						}
						else
						{
							if(modes[1]==3&&bonusTime<120)
							{
								bonusTime+=10;
								if(bonusTime>0)bonusOffset=-15;
							}
						}
					}
					else
					{
						curtainX-=16;
						if(curtainX<=0)
						{
							if(stage==20)
							{
								if(subVariants[4]<0)
								{activeView.setAnimation(0);}
								else
								{
									rightView.setFrames(rightAnims[2]);
									rightView.setAnimation(0);
								}
							}
							stage+=1;
						}
					}
				}
				else if(leftSide)
				{
					// The result animation's event sets the menu page (4 when the target stat is
					// zero, else 3), flags the reaction and vibrates for 500 ms when
					// MenuScreen.toggles[1] is 0 and the receiving side is not in slide mode.
					if((modes[0]==4&&sequenceIndex==sequence.length)?variants[6]<0:variants[2]<0)
					{
						activeView.update();
						if(activeView.hasEvent())
						{
							if(phase==0)
							{menu.setPage((modes[0]==4&&sequenceIndex==sequence.length)?(currentLeft[2][0]==0?4:3):(currentLeft[1][1]==0?4:3));}
							vibrate = true;
							if(MenuScreen.toggles[1] == 0 && modes[1] != 1) GameMIDlet.display.vibrate(500);
						}
					}
					else
					{
						leftView.update();
						if(leftView.hasEvent())
						{
							if(phase == 0)menu.setPage(currentLeft[1][1]==0?4:3);
							vibrate = true;
							if(MenuScreen.toggles[1] == 0 && modes[1] != 1) GameMIDlet.display.vibrate(500);
						}
					}
				}
				else
				{
					if(subVariants[4]<0)
					{
						activeView.update();
						if(activeView.hasEvent())
						{
							if(phase==0)
							{menu.setPage(currentLeft[0][1]==0?4:6);}
							vibrate = true;
							if(MenuScreen.toggles[1] == 0 && modes[0] != 1) GameMIDlet.display.vibrate(500);
						}
					}
					else
					{
						rightView.update();
						if(rightView.hasEvent())
						{
							if(phase == 0 && currentLeft[0][1]==0)menu.setPage(6);
							vibrate = true;
							if(MenuScreen.toggles[1] == 0 && modes[0] != 1) GameMIDlet.display.vibrate(500);
						}
					}
				}

				// The idle side loops its animation; on the right side's turn leftView is also
				// reset to its slot-0 frames every frame.
				if (leftSide)
				{
					rightView.update();
					if(!rightView.playing){rightView.setAnimation(0);}
					if(modes[1]==3)
					{
						bonusView.update();
						if(!bonusView.playing){bonusView.setAnimation(0);}
					}
				}
				else
				{
					leftView.setFrames(leftAnims[0]);
					leftView.update();
					if(!leftView.playing){leftView.setAnimation(0);}
				}

				// An event starts the reaction timer when it is idle (phase 0) or already past 10,
				// so a later event restarts it.
				if ((vibrate) && ((phase > 10) || (phase == 0))) {
					vibrate = false;
					phase = 1;
				
				}

				// Phase timeline: shake or slide from 1, score text from 30, cursor at 50, slide
				// back from 51, and at 65 phase becomes -1 to end the round.
				if (phase > 0) {
					if (phase < 40){
						if (leftSide){
							if(modes[1]==1){
								// slideY starts at 0, so this runs once, giving a single 10-pixel
								// diagonal step out, and the matching block from phase 51 steps
								// back once.
								if(slideY>=0){
									slideY-=10;
									slideX+=10;
								}
							}else{
								if (phase <= shakeTable.length) shake = shakeTable[phase-1];
							}
						}else {
							if (modes[0] == 1) {
								if (slideY >= 0) {
									slideY -= 10;
									slideX -= 10;
								}
							}else{
								if (phase <= shakeTable.length) shake = shakeTable[phase-1];
							}
						}	
					}
					phase++;
					// Phase is held at 50 until the cursor's animation 2 stops playing.
					if ((phase == 50) && (showCursor)) cursorView.setAnimation(2);
					if ((phase == 50+1) && (showCursor) && (cursorView.playing)){
						cursorView.update();
						phase = 50;
					}
					if (phase >= 50+1){
						if(leftSide){
							if(modes[1]==1){
								if(slideY<0){
									slideY+=10;
									slideX-=10;
								}
							}
						}else {
							if (modes[0] == 1) {
								if (slideY < 0) {
									slideY += 10;
									slideX += 10;
								}
							}
						}
					}
					if(phase==50+15)phase=-1;
				}
				if (phase < 0){

					// The left side hands over when modes[1] is 2 and the target stat is still
					// above zero; otherwise the curtain moves off, and finished stays true until
					// startRound runs again.
					if((leftSide)&&(modes[1]==2)&&
					    ((modes[0]==4&&sequenceIndex==sequence.length)?
							   					currentLeft[2][0]>0:
							   					currentLeft[1][1]>0)) {
						leftSide = false;
						textX=56;
						textOffset=0;
						activeView=nextView;
						startRound();
					}
					else
					{
						if(!leftSide)
						{
							if((curtainX+=16)==176) finished = true;
						}
						else
						{
							if((curtainX-=16)==-48) finished = true;
						}
					}

				}

				// The score text rises for the length of scoreSteps; in bonus mode bonusTime then
				// falls back by 10 per frame to 0, which clears bonusOffset.
				if (phase >= 30)
				{
					if (!leftSide) {
						if (modes[0] != 1) {
							showText = true;
							if (this.currentLeft[0][1] == 0) showCursor = true;
							if (phase - 30 < scoreSteps.length) {
								textOffset = scoreSteps[phase - 30];
							} else {
								showText = false;
							}
						}
					}else {
						if (modes[1] != 1) {
							showText = true;
							if ((modes[0] == 4 && sequenceIndex == sequence.length) ? (this.currentLeft[2][0] == 0) : (this.currentLeft[1][1] == 0))
								showCursor = true;
							if (phase - 30 < scoreSteps.length) {
								textOffset = scoreSteps[phase - 30];
							} else {
								showText = false;
								if ((modes[1] == 3) && (bonusTime > 0)) {
									bonusTime -= 10;
									if (bonusTime == 0) {
										bonusOffset = 0;
									}
								}
							}
						}
					}
				}

				// While the score text has been shown, the receiving side's bar drains 3 pixels
				// per frame to its target; its text is set at once, unlike in state 0.
				if (textOffset != 0){
					byte end;
					if (leftSide){
						if (modes[1] != 3){
							end = (byte)((((modes[0]==4&&sequenceIndex==sequence.length)?this.currentLeft[2][0]:this.currentLeft[1][1])*70)/maxValues[1]);
							this.barTexts[2]=(modes[0]==4&&sequenceIndex==sequence.length?this.currentLeft[2][0]:this.currentLeft[1][1])+"/"+this.maxValues[1];
							if(barWidths[2] > end) barWidths[2] -= 3;
							if (barWidths[2] <= end) {
								barWidths[2] = end;
							}else {
								break;
							}
						}else {
							end = (byte)(((modes[0]==4&&sequenceIndex==sequence.length?this.currentLeft[3][2]:this.currentLeft[3][1])*70)/maxValues[2]);
							this.barTexts[4]=(modes[0]==4&&sequenceIndex==sequence.length?this.currentLeft[3][2]:this.currentLeft[3][1])+"/"+this.maxValues[2];
							if (barWidths[4] > end) barWidths[4] -= 3; 
							if (barWidths[4] <= end){
								barWidths[4] = end;
							}else {
								break;
							}
						}
					} else {
						if (modes[1] != 3){
							end = (byte)((this.currentLeft[0][1]*70)/maxValues[0]);
							this.barTexts[0]=this.currentLeft[0][1]+"/"+this.maxValues[0];
							if (barWidths[0] > end) barWidths[0] -= 3;
							if (barWidths[0] <= end){
								barWidths[0] = end;
							}else {
								break;
							}
						}else {
							end = (byte)((this.currentLeft[3][1]*70)/maxValues[2]);
							this.barTexts[4]=this.currentLeft[3][1]+"/"+this.maxValues[2];
							if (barWidths[4] > end) barWidths[4] -= 3;
							if (barWidths[4] <= end){
								barWidths[4] = end;
							}else {
								break;
							}
						}
					}
				}

				break;
		}
		return finished;
	}

	/**
	 * Key codes 48 to 57 are the characters '0' to '9', as MIDP's KEY_NUM0 to KEY_NUM9, and map to
	 * digits 0 to 9; any other key maps to -1. Only the last press before an update is kept.
	 */
	public final void keyPressed(int i)
	{
		pressedKey = i==48?0:i==49?1:i==50?2:i==51?3:i==52?4:i==53?5:i==54?6:i==55?7:i==56?8:i==57?9:-1;
	}

	/**
	 * Draws digits from the font strips, loaded on first use: 8x17 glyphs for id 0 and 5x6 for id
	 * 1.
	 */
	private void drawText(Graphics g,int x,int y,String str,int id,int anchor)
	{
		if(numberFont==null)
		{
			numberFont = new Image[2];
			try
			{
				numberFont[0]=ResourceLoader.instance.loadImage("/interface/number.bin");
				numberFont[1]=ResourceLoader.instance.loadImage("/interface/number1.bin");
			}
			catch(IOException e){e.printStackTrace();}
		}
		// Anchor 0 is left-aligned, 1 is right-aligned, and any other value is centred; "12/30" in
		// font 1 right-aligned starts 25 pixels left of x.
		int glyphX = (byte)(anchor==0?0:anchor==1?-str.length()*(id==0?8:5):-(str.length()*(id==0?8:5))/2);
		for(int i=0;i<str.length();i++)
		{
			char ch = str.charAt(i);
			int val = -1;
			for(int n=0;n<glyphChars.length;n++)
			{
				if(ch==glyphChars[n]){val=n;}
			}
			if(val!=-1)
			{
				// Each glyph gets its own clip window, and the strip is shifted left by val glyph
				// widths, so "3" in font 0 is drawn 24 pixels left; characters not in glyphChars
				// are skipped with no advance, and the last clip stays set.
				g.setClip(x+glyphX,y,id==0?8:5,id==0?17:6);
				g.drawImage(numberFont[id],(x+glyphX)-val*(id==0?8:5), y,0);
				glyphX += (id==0?8:5);
			}
		}
	}

	/**
	 * Done tiles (-1) draw nothing, animating tiles draw their overlay frame, and entered tiles
	 * draw a cycling piece image behind the tile's second image; the next tile to press shows its
	 * first image.
	 */
	private void drawSequence(Graphics cg)
    {
	    cg.setClip(0,0,176,screenHeight);
	    for(byte i=0;i<sequence.length;i++)
	    {
		    if(tileStates[i]>0) cg.drawImage(overlayImages[frameDelays[tileStates[i]]],sequence[i][1], sequence[i][2], 36);
		    else if(tileStates[i]==0)
		    {
			    if(i<sequenceIndex)
			    {
				    cg.drawImage(pieceImages[pieceIds[pieceCounters[i]]],sequence[i][1]-4, sequence[i][2], 36);
					// The piece frame advances once per paint and wraps at pieceIds.length.
					pieceCounters[i]++;
					if(pieceCounters[i]==pieceIds.length)pieceCounters[i]=0;
				    cg.drawImage(tiles[sequence[i][0]][1],sequence[i][1], sequence[i][2], 36);
			    }
				if(i==sequenceIndex)cg.drawImage(tiles[sequence[i][0]][0],sequence[i][1], sequence[i][2], 36);
		    }

	    }

	    cg.drawImage(gaugeImages[0],36,screenHeight-50,0);
	    // The fill is clipped to energy*100/gaugeMax pixels, so half of gaugeMax shows 50 pixels.
	    cg.setClip(38,screenHeight-50,(energy*100)/gaugeMax,10);
	    cg.drawImage(gaugeImages[1],38,screenHeight-50+2,0);
    }

	/**
	 * Paints the top 40-pixel HUD; the right-hand bars grow rightward from x+102, and the mirrored
	 * left-hand bars grow leftward from x+74 because their clip starts at 74 minus the width.
	 */
	private void paintHud(Graphics g,int x,int y)
    {
	    g.setClip(0,0,176,40);
	    g.setColor(0);
	    g.fillRect(0,0,176,40);

	    g.drawImage(menu.buttonImages[0],0,0,0);
	    g.drawImage(menu.buttonImages[1],0,34,0);

	    g.drawImage(hudImages[0],x,y+hudOffset+1,0);
	    g.setClip(x,y,176,40);
	    // Bonus mode shows bars 4 and 5 on the right instead of 2 and 3.
	    if (modes[1]==3){
		    g.setClip(x+102,y+7+hudOffset,barWidths[4],7);
		    g.drawImage(hudImages[1],x+102,y+7,0);
		    g.setClip(x+102,y+21+hudOffset,barWidths[5],7);
		    g.drawImage(hudImages[3],x+102,y+21,0);
		    this.drawText(g,x+105,y+1,barTexts[4],(byte)1,(byte)0);
		    this.drawText(g,x+105,y+15,barTexts[5],(byte)1,(byte)0);
	    }else {
		    g.setClip(x+102,y+7+hudOffset,barWidths[2],7);
		    g.drawImage(hudImages[1],x+102,y+7,0);
		    g.setClip(x+102,y+21+hudOffset,barWidths[3],7);
		    g.drawImage(hudImages[3],x+102,y+21,0);
		    this.drawText(g,x+105,y+1,barTexts[2],(byte)1,(byte)0);
		    this.drawText(g,x+105,y+15,barTexts[3],(byte)1,(byte)0);
	    }

	    g.setClip(x+74-barWidths[0],y+7+hudOffset,barWidths[0],7);
	    g.drawImage(hudImages[4],x+1,y+7,0);
	    g.setClip(x+74-barWidths[1],y+21+hudOffset,barWidths[1],7);
	    g.drawImage(hudImages[5],x+1,y+21,0);
	    this.drawText(g,x+72,y+1,barTexts[0],(byte)1,(byte)1);
	    this.drawText(g,x+72,y+15,barTexts[1],(byte)1,(byte)1);
    }
}
