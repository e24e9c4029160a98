/*
 * Models animated map objects whose kind comes from a type code minus 100, which picks one row in
 * each of the two static tables. Each instance deep-copies its frame layout, then an
 * AdventureCanvas passed into each method drives it: update advances the frame and steps a
 * per-type state machine, touches tests a rectangle against the type's hit area, isVisible culls
 * and draw blits every part of the current frame. The hit tests first fill the slot filters, then
 * recompute the shared bounds array from the matching parts, then read or probe it. So bounds only
 * holds a valid box right after computeBounds.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Holds position, start position, per-type state and a private copy of its frames; the static
 * tables are shared by every instance and only read.
 */
public final class PlatformSprite
{
	/**
	 * Per areaType, the source rectangles { x, y, w, h } that draw passes to setFrame; a part in
	 * frameSequences names one of these by index, and computeBounds uses its w and h as the part's
	 * size.
	 */
	public static final short[][][] rectTable = {
			{ { 0,0,80,80 },  { 80,0,80,80}},
			{ { 0,0,48,48 }},
			{ { 0,23,8,23 }},
			{ { 0,0,14,128 }, { 0,0,48,128}},
			{ { 0,0,14,96 }, { 0,0,48,96}},
			{ { 0,0,14,96 }, { 0,0,48,96}},
			{ { 3,0,20,13 }, { 24,0,20,14},{ 45,0,20,14},{ 0,15,33,33},{ 34,16,33,33},{ 0,49,32,31},{ 33,59,32,14},{ 71,43,7,31}},
			{ { 0,0,6,24 },  { 9,0,6,24 },  { 15,0,5,48}},
			{ { 0,0,64,10 }, { 64,0,18,16}},
			{ { 0,0,22,41 }},
			{ { 0,0,64,64 }, { 64,0,32,16}},
			{ { 0,0,32,32 }},
			{ { 0,0,16,53 }},
			{ { 0,0,48,16 }},
			{ { 0,0,16,64 }, { 8,0,16,64}, { 64,0,16,38},{ 72,0,16,38}},
			{ { 0,0,16,12 }, { 16,0,16,12}, { 0,0,2,12},{ 16,0,2,12}}
	};

	// per type: frames, each a list of parts { rect index, x offset, y offset }
	public static final short[][][][] frameSequences = {
			{ // 0
					{ { 0,0,0 } },
					{ { 1,0,0 } } },
			{ // 1
					{ { 0,0,-32 } } },
			{ // 2
					{ { 0,4,0 } } },
			{ // 3
					{ { 0,0,0 } },
					{ { 1,0,0 } } },
			{ // 4
					{ { 0,0,0 } },
					{ { 1,0,0 } } },
			{ // 5
					{ { 0,0,0 } },
					{ { 1,0,0 } } },
			{ // 6
					{ { 5,0,-39},{ 6,0,-14},{ 2,7,-24} },
					{ { 4,0,-39},{ 6,0,-14},{ 1,7,-24} },
					{ { 3,0,-39},{ 6,0,-14},{ 0,7,-24} },
					{ { 4,0,-39},{ 6,0,-14},{ 1,7,-24} } },
			{ // 7
					{ { 2,5,0},{ 2,5,48},{ 0,4,0} },
					{ { 2,5,0},{ 2,5,48},{ 1,4,0} } },
			{ // 8
					{ { 0,0,0},{ 1,0,-3} } },
			{ // 9
					{ { 0,-3,0} } },
			{ // 10
					{ { 0,0,0}, {1,13,-8},{1,18,54} },
					{ { 0,0,0}, {1,23,-8},{1,9,54} },
					{ { 0,0,0}, {1,32,-4}, {1,0,50} },
					{ { 0,0,0}, {1,40,2},{1,-10,44} },
					{ { 0,0,0}, {1,45,11},{1,-13,35} },
					{ { 0,0,0}, {1,47,20},{1,-16,26} },
					{ { 0,0,0}, {1,46,30},{1,-15,16} },
					{ { 0,0,0},{1,43,39},{1,-11,7} },
					{ { 0,0,0}, {1,36,47}, {1,-5,-1} },
					{ { 0,0,0}, {1,28,52},{1,10,-6} } },
			{ // 11
					{ { 0,0,-8 } } },
			{ // 12
					{ { 0,0,-37} } },
			{ // 13
					{ { 0,0,0}, { 0,32,0} } },
			{ // 14
					{ { 0,0,0}, { 0,16,0}, { 0,32,0}, { 0,48,0}, { 0,64,0}, { 0,80,0}, { 0,96,0},
					  { 0,112,0}, { 0,128,0}, { 0,144,0}, { 0,160,0}, { 0,176,0}, { 0,192,0}, { 0,208,0} },
					{ { 1,0,0}, { 1,16,0}, { 1,32,0}, { 1,48,0}, { 1,64,0}, { 1,80,0}, { 1,96,0},
					  { 1,112,0}, { 1,128,0}, { 1,144,0}, { 1,160,0}, { 1,176,0}, { 1,192,0}, { 1,208,0} } },
			{ // 15
					{ { 2,0,0} },
					{ { 0,0,0}, {0,16,0}, {0,32,0} },
					{ { 1,0,0}, {1,16,0}, {1,32,0} } }
	};

	/**
	 * Index into frames; update advances it and wraps to 0, and some types then overwrite it from
	 * their state.
	 */
	public byte frameIndex;
	/**
	 * Set for types 0 and 9 so isVisible skips the bounds test.
	 */
	public boolean alwaysVisible;
	/**
	 * Per-type state machine value; other objects can set it through setState, and for type 10 it
	 * doubles as the part index the player is anchored to.
	 */
	public byte state;
	public short posX;
	public short posY;
	/**
	 * Index into world.sprites used for drawing.
	 */
	public byte animId;

	/**
	 * Type code minus 100; selects the row in rectTable and frameSequences and the branch in
	 * touches and update.
	 */
	public byte areaType;
	/**
	 * Start position kept for resets, and divided by 16 to compare with the tile coordinates in
	 * the linked-object checks in update.
	 */
	public short startX;
	public short startY;

	/**
	 * Added to the source rectangle's x, y, w, h in draw and to the part size in computeBounds;
	 * types 2 and 12 raise y and lower h to crop the image.
	 */
	public short[] offset = new short[4];
	/**
	 * Deep copy of this type's frameSequences entry, indexed [frame][part][rect index, x offset, y
	 * offset]; types 7 and 8 edit it in place.
	 */
	public short[][][] frames;

	/**
	 * Four corners as x,y pairs: 0-1 top-left, 2-3 top-right, 4-5 bottom-right, 6-7 bottom-left;
	 * expandBounds and scaleBounds keep the mirrored pairs equal.
	 */
	public int[] bounds = new int[8];

	/**
	 * Filter for computeBounds: a part counts if its rect index is in slotTypes, its part index is
	 * in slotIndices, or slotTypes holds the wildcard 100; -1 marks an empty slot.
	 */
	public byte[] slotTypes = new byte[5];
	public byte[] slotIndices = new byte[5];
	/**
	 * counter is a tick count for timed states, or the horizontal drift per tick for type 0 while
	 * falling; velocity is fall speed in tenths of a pixel per tick.
	 */
	public int counter;
	public int velocity;
	/**
	 * Output of computeAnchor, world x and y.
	 */
	public int[] anchor = new int[2];

	/**
	 * Type codes 100 to 115 map to areaType 0 to 15; a code below 100 prints a message, then
	 * copyFrames indexes the tables with a negative value and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public PlatformSprite(byte type, int x, int y) {
		areaType = (byte)(type-100);
		if(areaType<0) System.out.println("index is <0 ,erro!!!!!!!!!!");

		switch (areaType) 
		{
		case 0:          
			animId = 25;
			alwaysVisible = true;
			break;
		case 1:
			animId = 27;
			break;
		case 2:
			animId = 29;
			break;
		case 3:
			animId = 30;    
			break;
		case 4:
			animId = 31;  
			break;
		case 5:
			animId = 32;  
			break;
		case 6:
			animId = 33;
			break;
		case 7:
			animId = 34;
			break;
		case 8:
			animId = 35;   
			break;
		case 9:
			animId = 39;    
			alwaysVisible = true;
			break;
		case 10:
			animId = 36;    
			break;
		case 11:
			animId = 28;    
			break;
		case 12:
			animId = 40;    
			break;
		case 13:
			animId = 26;    
			break;
		case 14:
			animId = 38;    
			break;
		case 15:
			animId = 37;    
			break;
		}
		// The position is cast to short, so coordinates must fit in -32768 to 32767.
		posX = (short)x;
		posY = (short)y;

		startX=posX;
		startY=posY;

		frameIndex = 0;
		state = 0;

		// Must run after areaType is set, because it reads that table row.
		copyFrames();
	}

	/**
	 * Copies value by value so shiftFrame changes only this instance; editing frameSequences
	 * directly would move the parts of every object of the same type.
	 */
	private void copyFrames() {
		frames = new short[frameSequences[areaType].length][][];

		for(int f=0;f<frames.length;f++)
		{
			frames[f] = new short[frameSequences[areaType][f].length][];

			for( int p=0;p<frames[f].length;p++)
			{
				frames[f][p] = new short[frameSequences[areaType][f][p].length];

				for (int v=0;v<frames[f][p].length;v++)
				{
					frames[f][p][v] = frameSequences[areaType][f][p][v];

				}
			}   
		}   
	}

	/**
	 * Grows the box to cover x, y, w, h: minimums go in 0 and 1, maximums in 4 and 5, then the
	 * other two corners are rebuilt from them.
	 */
	private void expandBounds(int x, int y, int w, int h) {
		if (bounds[0] > x) {
			bounds[0] = x;
		}
		if (bounds[1] > y) {
			bounds[1] = y;
		}
		if (x + w > bounds[4]) {
			bounds[4] = x + w;
		}
		if (y + h > bounds[5]) {
			bounds[5] = y + h;
		}
		bounds[2] = bounds[4];
		bounds[3] = bounds[1];
		bounds[6] = bounds[0];
		bounds[7] = bounds[5];
	}

	/**
	 * Every hit test starts here so slots left from the previous test do not select extra parts.
	 */
	private void clearSlots() {
		for (int i = 0; i < 5; i++) {
			slotTypes[i] = -1;
			slotIndices[i] = -1;
		}
	}

	/**
	 * Uses the first free slot; a sixth value is dropped without notice.
	 */
	private void addSlotType(int type) {
		for (int i = 0; i < 5; i++) {
			if (slotTypes[i] == -1) {
				slotTypes[i] = (byte)type;
				return;
			}
		}
	}

	/**
	 * Same as addSlotType, for part indices.
	 */
	private void addSlotIndex(int idx) {
		for (int i = 0; i < 5; i++) {
			if (slotIndices[i] == -1) {
				slotIndices[i] = (byte)idx;
				return;
			}
		}
	}

	// shrink bounding box to percentage
	private void scaleBounds(int ratio, int mode) {
		// Keeps ratio percent of the size, centred, cutting half the removed amount from each
		// side. Width 80 from x 0 with ratio 30 gives left 0 + 80*70/200 = 28 and width 80*30/100
		// = 24, so 28 to 52. Mode 0 scales height, 1 width, 2 both; any other mode changes
		// nothing.
		int left = 0, right = 0, top = 0, bottom = 0;
		if (mode == 0) {
			top = bounds[1] + ((bounds[7] - bounds[1]) * (100 - ratio) / 200);
			bottom = (bounds[7] - bounds[1]) * ratio / 100;
			bounds[1] = top;
			bounds[3] = top;
			bounds[5] = top + bottom;
			bounds[7] = top + bottom;
		} else if (mode == 1) {
			left = bounds[0] + ((bounds[2] - bounds[0]) * (100 - ratio) / 200);
			right = (bounds[2] - bounds[0]) * ratio / 100;
			bounds[0] = left;
			bounds[2] = left + right;
			bounds[4] = left + right;
			bounds[6] = left;
		} else if (mode == 2) {
			left = bounds[0] + ((bounds[2] - bounds[0]) * (100 - ratio) / 200);
			top = bounds[1] + ((bounds[7] - bounds[1]) * (100 - ratio) / 200);
			right = (bounds[2] - bounds[0]) * ratio / 100;
			bottom = (bounds[7] - bounds[1]) * ratio / 100;
			bounds[0] = left;
			bounds[1] = top;
			bounds[4] = left + right;
			bounds[5] = top + bottom;
			bounds[2] = bounds[4];
			bounds[3] = bounds[1];
			bounds[6] = bounds[0];
			bounds[7] = bounds[5];
		}
	}

	// bounding box in world space of the frame's parts selected by the slots
	private void computeBounds(int frame) {
		// Sentinels let the first included part set every edge; if no part matches, the box keeps
		// these extreme values.
		bounds[0] = Integer.MAX_VALUE;
		bounds[1] = Integer.MAX_VALUE;
		bounds[2] = Integer.MIN_VALUE;
		bounds[3] = Integer.MAX_VALUE;
		bounds[4] = Integer.MIN_VALUE;
		bounds[5] = Integer.MIN_VALUE;
		bounds[6] = Integer.MAX_VALUE;
		bounds[7] = Integer.MIN_VALUE;

		// An out-of-range frame prints and returns, leaving the sentinels in bounds.
		if (frame>this.frames.length-1){

			System.out.println("construct CArea erro!");
			return;
		}

		int partCount = this.frames[frame].length;

		for (int part = 0; part < partCount; part++) 
		{    
			short[] p = this.frames[frame][part];
			boolean included = false;
			for (int s = 0; s < 5; s++)
			{
				// Empty slots hold -1, which matches neither a part index nor a rect index, so
				// only filled slots select parts.
				if ((part==slotIndices[s])|| (p[0]==slotTypes[s] )||(slotTypes[s]==100))
				{
					included = true;
					break;
				}
			}
			// Type 8, frame 0, slotType 1: part { 1, 0, -3 } uses rect 64,0,18,16, so the box runs
			// from (posX, posY - 3) to (posX + 18, posY + 13).
			if (included) 
				expandBounds(posX + p[1], posY + p[2], rectTable[areaType][p[0]][2] + offset[2], rectTable[areaType][p[0]][3] + offset[3]);
		}
	}

	// probes one edge of the bounds against solid tiles
	public final boolean checkHit(int direction, int dx, int dy, AdventureCanvas world, boolean forPlayer) {
		// Samples one edge every 4 pixels, shifted by dx and dy, and returns true at the first
		// solid point; the far end is exclusive, so a 24-pixel edge gives 6 probes at 0, 4 ... 20.
		// Directions 0 and 1 sample columns at bounds[2] or bounds[0], 2 and 3 rows at bounds[5]
		// or bounds[1]; any other direction returns false. Bounds must be computed first.
		switch (direction) {
		case 0:
			// right
			for (int y = bounds[3]; y < bounds[5]; y += 4) {
				if (world.isSolidAt(bounds[2] + dx, y + dy, forPlayer)) {
					return true;
				}
			}
			break;
		case 1:                        // left
			for (int y = bounds[1]; y < bounds[7]; y += 4) 
			{
				if (world.isSolidAt(bounds[0] + dx, y + dy, forPlayer)) 
				{
					return true;
				}
			}
			break;
		case 2:                        // down
			for (int lineX = bounds[0]; lineX < bounds[2]; lineX += 4) 
			{
				if (world.isSolidAt(lineX + dx, bounds[5] + dy, forPlayer)) {
					return true;
				}
			}
			break;
		case 3:                        // up
			for (int lineX = bounds[0]; lineX < bounds[2]; lineX += 4) {
				if (world.isSolidAt(lineX + dx, bounds[1] + dy, forPlayer)) {
					return true;
				}
			}
			break;
		}
		return false;
	}

	// view cull
	public final boolean isVisible(AdventureCanvas world) {
		// Culls using all parts (wildcard 100); adding world.mapX and mapY turns world positions
		// into screen positions, as draw does.
		if (alwaysVisible) {
			return true;
		}
		clearSlots();
		addSlotType(100);
		computeBounds(frameIndex);
		// Hidden only when the box lies wholly right of or below the screen, or wholly left of or
		// above it; partial overlap counts as visible.
		if (bounds[0] + world.mapX > AdventureCanvas.screenWidth || 
				bounds[1] + world.mapY > AdventureCanvas.screenHeight) {
			return false;
		}
		if (bounds[4] + world.mapX < 0 || 
				bounds[5] + world.mapY < 0) {
			return false;
		}
		return true;
	}

	// type-specific hit 
	public final boolean touches(AdventureCanvas world, int targetX, int targetY, int limitX, int limitY, boolean forPlayer) {
		// Each type picks the parts for its hit area and computes bounds; with forPlayer it may
		// apply an effect and return early. Every case then falls to the plain overlap test at the
		// end. Types 6, 11 and 13, and type 12 outside states 0 and 1, pass all four values as 0
		// to that test.
		int extentX = 0, extentY = 0, width = 0, height = 0;
		switch (areaType) {
		case 0:
		case 14:
			clearSlots();
			addSlotType(0);            
			computeBounds(frameIndex);
			extentX = bounds[0];        // left edge
			extentY = bounds[1];        // top edge
			width = bounds[2] - bounds[0]; // width
			height = bounds[7]  - bounds[1]; // height
			if (forPlayer) {
				// The player test raises the target by 6 pixels; loseLife gets 1000 here, 10 for
				// types 2, 7 and 9, and 10000 for type 15.
				if (AdventureCanvas.rectsOverlap(extentX, extentY, width, height, targetX,targetY - 6, limitX, limitY)) 
				{
					world.loseLife(1000);
					return true;
				}
			}
			break;
		case 1:
			clearSlots();
			addSlotType(0);
			computeBounds(frameIndex);
			extentX = bounds[0];
			extentY = bounds[1];
			width = bounds[2] - bounds[0];
			height = bounds[7] - bounds[1];
			break;
		case 2:
			clearSlots();
			addSlotType(0);
			computeBounds(frameIndex);
			extentX = bounds[0];
			// The top is lifted 8 pixels but the height is unchanged, so the whole area sits 8
			// pixels higher.
			extentY = bounds[1] - 8;
			width = bounds[2] - bounds[0];
			height = bounds[7] - bounds[1];
			if (forPlayer) {
				if (AdventureCanvas.rectsOverlap(extentX, extentY, width, height, targetX, targetY - 6, limitX, limitY)) {
					world.loseLife(10);
					return true;
				}
			}
			break;
		case 3:
			clearSlots();
			addSlotType(0);
			computeBounds(frameIndex);
			extentX = bounds[0];        // left edge (world space)
			extentY = bounds[1];        // top edge
			width = bounds[2]  - bounds[0]; // width
			height = bounds[7]  - bounds[1]; // height
			if (forPlayer) {
				if (AdventureCanvas.rectsOverlap(extentX, extentY, width, height, targetX, targetY, limitX, limitY)) {            
					// Overlap returns true with or without the key; only with hasKey 1 is it
					// consumed and state set to 1, which update turns into frame 1.
					if (world.hasKey == 1) {
						state = 1;
						world.hasKey = 0;
						System.out.println("acdoor1exe");
					}
					return true;
				}
			}
			break;
		case 4:
		case 5:
			clearSlots();
			addSlotType(0);
			computeBounds(frameIndex);
			extentX = bounds[0];        // left
			extentY = bounds[1];
			width = bounds[2]  - bounds[0];
			height = bounds[7] - bounds[1];
			break;
		case 7:
			clearSlots();
			// Rects 0 and 1 select only part 2, the one update moves; the two rect-2 parts are
			// left out.
			addSlotType(1);
			addSlotType(0);
			computeBounds(frameIndex);
			extentX = bounds[0];
			extentY = bounds[1];
			width = bounds[2] - bounds[0];
			height = bounds[7] - bounds[1];
			if (forPlayer) {
				if (AdventureCanvas.rectsOverlap(extentX, extentY, width, height,targetX, targetY, limitX, limitY)) {
					world.loseLife(10);
					return true;
				}
			}
			break;
		case 8 :
			clearSlots();
			addSlotType(1);
			computeBounds(frameIndex);
			extentX = bounds[0];
			extentY = bounds[1];
			width = bounds[2] - bounds[0];
			height = bounds[7] - bounds[1];
			if (forPlayer) 
			{
				// Fires once: state 1 makes update slide part 1, and state never returns to 0 in
				// this file, so later overlaps reach only the generic test.
				if (state == 0 && AdventureCanvas.rectsOverlap(extentX, extentY, width, height,targetX, 	targetY - 6, limitX, limitY)) 
				{
					state = 1;
					return true;
				}
			}

			break;
		case 9:
			clearSlots();
			addSlotType(0);
			computeBounds(frameIndex);
			extentX = bounds[0];
			extentY = bounds[1];
			width = bounds[2] - bounds[0];
			height = bounds[7] - bounds[1];
			if (forPlayer) {
				if (AdventureCanvas.rectsOverlap(extentX, extentY, width, height, targetX, targetY, limitX, limitY)) {
					world.loseLife(10);
					return true;
				}
			}
			break;
		case 10:
			clearSlots();
			// Selects by part index because parts 1 and 2 of every type 10 frame share rect 1; the
			// touched part is stored as state 1 or 2, which update uses as the anchor part.
			addSlotIndex(1);
			computeBounds(frameIndex);

			extentX = bounds[0];
			extentY = bounds[1];
			width = bounds[2] - bounds[0];
			height = bounds[7] - bounds[1];

			if (forPlayer) {
				if (AdventureCanvas.rectsOverlap(extentX, extentY, width, height, targetX, targetY, limitX, limitY)) {
					state = 1;
					return true;
				}
				// second part of the frame
				clearSlots();
				addSlotIndex(2);
				computeBounds(frameIndex);
				extentX = bounds[0];
				extentY = bounds[1];
				width = bounds[2] - bounds[0];
				height = bounds[7] - bounds[1];
				if (AdventureCanvas.rectsOverlap(extentX, extentY, width, height, targetX, targetY, limitX, limitY)) {
					state = 2;
					return true;
				}
			}
			break;
		case 12:
			if (state == 0 || state == 1) {
				clearSlots();
				addSlotType(0);
				computeBounds(frameIndex);
				extentX = bounds[0];
				extentY = bounds[1];
				width = bounds[2] - bounds[0];
				height = bounds[7] - bounds[1];
			}
			break;
		case 15:
			clearSlots();
			// Rects 0 and 1 appear only in frames 1 and 2; frame 0's single part uses rect 2 and
			// is never selected here.
			addSlotType(0);
			addSlotType(1);
			computeBounds(frameIndex);
			extentX = bounds[0];
			extentY = bounds[1];
			width = bounds[2]- bounds[0];
			height = bounds[7] - bounds[1];

			if (forPlayer) {
				if (AdventureCanvas.rectsOverlap(extentX, extentY, width, height, targetX, targetY, limitX, limitY)) 
				{
					world.loseLife( 10000);
					return true;
				}
			} 
			break;
		}
		if (AdventureCanvas.rectsOverlap(extentX, extentY, width, height, targetX,targetY, limitX, limitY)) {

			return true;
		}
		return false;
	}

	// per-frame update
	public final void update(AdventureCanvas world) {
		// The frame advances before the state step, so types that pin frameIndex (3 to 5 and 15)
		// override the wrapped value in the same tick.
		frameIndex++;
		if (frameIndex > frames.length - 1) {
			frameIndex = 0;
		}

		switch (areaType) {
		case 0:    
			switch (state) {
			case 0:
				clearSlots();
				addSlotType(100);
				computeBounds(frameIndex);
				// Narrows the box to its middle 30 percent so the ground probe samples only under
				// the centre; a width of 80 becomes 24.
				scaleBounds(30, 1);
				// First tick: velocity 15 moves 1 pixel; the cap of 140 limits the step to 14
				// pixels.
				velocity += 15;
				int movement = velocity / 10;
				if (velocity > 140) {
					velocity = 140;
				}
				if (!checkHit(2, counter, movement, world, true)) {
					posY += movement;
					posX += counter;
				} else {
					// Lands with the top 80 pixels above the contact point, the height of type 0's
					// rects, and switches to state 1.
					posY = (short)(world.contactY - 80);

					state = 1;

					// On levels 1 and 3, landing in a tile column below the given one sends the
					// object back to its start with motion cleared.
					switch(world.level)
					{
					case 1:
						if(posX/16<33)
						{
							state = 0;
							posX =startX;
							posY =  startY;
							velocity = 0;
							counter = 0;
						}
						break;
					case 3:
						if(posX/16<17)
						{
							state = 0;
							posX =  startX;
							posY =  startY;
							velocity = 0;
							counter = 0;
						}
						break;
					}
				}
				break;
			case 1:
				clearSlots();
				addSlotType(100);
				computeBounds(frameIndex);
				// Probes 8 pixels left and 2 up without the player flag; if clear, steps left 8.
				if (!checkHit(1, -8,-2, world, false))
				{
					// Terrain type 2 under the point 40 right and 80 down also steps down 8;
					// otherwise posY snaps to the 16-pixel grid, so 99 becomes (103/16)*16 = 96.
					if(world.getTerrainType(posX + 40,posY + 80)==2)
					{
						posX -= 8;
						posY += 8;
					}
					else
					{
						posX -= 8;
						posY = (short)(((posY + 4) / 16) * 16);
					}
				}

				// With nothing solid 8 pixels below, it starts a new fall drifting 4 pixels left
				// per tick.
				if (!checkHit(2, 0, 8, world, false)) 
				{
					counter=-4;
					state = 0;
					velocity = 0;
				}
				break;
			}
			break;
		case 1:
			switch (state) {
			case 0:
				break;
			case 1:
				clearSlots();
				addSlotType(100);
				computeBounds(frameIndex);
				// State 1 lasts one tick: no ground 8 below starts the fall, otherwise it rests in
				// state 0.
				if (!checkHit(2, 0, 8, world, false)) 
				{
					state = 2;
					velocity = 0;
				}
				else
				{    
					state = 0;
				}
				break;
			case 2:
				velocity += 15;
				int dy = velocity / 10;
				if (velocity > 140) {
					velocity=140;
				}
				if (!checkHit(2, 0, dy, world, true)) 
				{
					posY += dy;
				} else {
					posY = (short)(world.contactY - world.tileHeight);
					state = 0;

					// These start tiles set state 1 on the object findMapObject returns for the
					// given tile; 59,33 and 19,26 are the start tiles type 11 checks below, so the
					// links can chain.
					if(world.level == 1&&startX/16 == 55&&startY/16 == 28)
					{
						PlatformSprite target = world.findMapObject(59,33);
						setState(target,1);

					}
					if(world.level == 2&&startX/16== 16&&startY/16 == 19)
					{
						PlatformSprite target = world.findMapObject(19,26);
						setState(target,1);
					}

				}
				break;
			}
			break;
		case 2:
			switch (state) 
			{
			case 0:
				// Cycle: wait 21 ticks, crop 1 pixel per tick until offset[1] reaches 23 and the
				// 23-pixel rect has height 0, wait 21 ticks, then undo until offset[3] is 0.
				// touches uses offset[3] in the part height, so the hit area shrinks with the
				// image.
				counter ++;
				if(counter >20)
				{
					counter = 0;
					state = 1;
				}
				break;
			case 1:
				offset[1]++;
				offset[3]--;
				if(offset[1] >=23)
				{
					state = 2;
				}
				break;  
			case 2:
				counter ++;
				if(counter >20)
				{
					counter = 0;
					state = 3;
				}
				break;
			case 3:
				offset[1]--;
				offset[3]++;
				if(offset[3] >=0)
				{
					state = 0;
				}
				break;  
			}
			break;
		case 3:
		case 4:
		case 5:
			switch (state) {
			case 0:
				// State picks frame 0 or 1 directly, overriding the advance above.
				frameIndex = 0;
				break;
			case 1:
				frameIndex = 1;
				break;
			}
			break;
		case 7:
			switch (state) {
			case 0:
				// Frame 0's part 2 y stands for both frames because they shift together; it moves
				// 2 pixels per tick between 0 and 72, 36 ticks each way.
				if(frames[0][2][2] <72)
				{
					shiftFrame(0, 2, 0, 2);
					shiftFrame(1, 2, 0, 2);
				}
				else
				{
					state = 1;
				}
				break;
			case 1:
				if(frames[0][2][2] >0)
				{
					shiftFrame(0, 2, 0, -2);
					shiftFrame(1, 2, 0, -2);
				}
				else
				{
					state = 0;
				}
				break;
			}

			break;
		case 8:
			switch (state) {
			case 0:
				break;
			case 1:
				// Type 8 has one frame, so frameIndex is 0 here; part 1 slides right 5 per tick
				// and passes 40 after 9 ticks at 45, then stops and fires its linked objects.
				shiftFrame(frameIndex, 1, 5, 0);
				if(frames[frameIndex][1][1] >40)
				{
					state = 2;

					if(world.level==1&&startX/16 == 64&&startY/16 == 7)
					{
						PlatformSprite target = world.findMapObject(71,27);
						setState(target,1);
					}
					if(world.level==2&&startX/16 == 34&&startY/16 == 48)
					{
						PlatformSprite target = world.findMapObject(69,42);
						setState(target,1);
					}
					if(world.level==2&&startX/16 == 83&&startY/16 == 10)
					{
						PlatformSprite target = world.findMapObject(69,4);
						setState(target,1);
					}
					if(world.level==5&&startX/16 == 1&&startY/16 == 4)
					{
						PlatformSprite target = world.findMapObject(45,16);
						setState(target,1);
					}
				}
				break; 
			}
			break;
		case 9:
			switch (state) {
			case 0:
				counter ++;
				if(counter >20)
				{
					state = 1;
					counter = 0;
					velocity = 0;
				}
				break;
			case 1:
				// Speed grows 12 tenths per tick up to 150, 15 pixels per tick; once the bottom
				// edge meets solid ground at the new position, it returns to the start.
				velocity += 12;
				if (velocity > 150) {
					velocity=150;
				} 
				int movement = velocity / 10;
				posY += movement;

				clearSlots();
				addSlotType(100);
				computeBounds(frameIndex);
				if (checkHit(2, 0, 0, world, false)) 
				{
					state = 0;
					posX = startX;
					posY =  startY;
				}
				break;
			}
			break;
		case 10:
			// Leaving the rope cancels the anchor state.
			if(!world.onRope)
			{
				state =0;
			}

			switch (state) {
			case 0:
				break;
			case 1:
				// State flips between 1 and 2 each time the 10-frame cycle wraps to 0; that part's
				// world position plus ropeOffsetX and ropeOffsetY becomes the player's position.
				if(frameIndex==0)
					state = 2;

				computeAnchor(state,frameIndex);

				world.playerX = (short)(world.ropeOffsetX + anchor[0]);
				world.playerY = (short)(world.ropeOffsetY + anchor[1]);

				break;
			case 2:
				if(frameIndex==0)
					state = 1;
				computeAnchor(state,frameIndex);

				world.playerX =  (short)(world.ropeOffsetX + anchor[0]);
				world.playerY = (short)( world.ropeOffsetY + anchor[1]);
				break;
			}
			break;
		case 11:
			switch (state) 
			{
			case 0:
				break;
			case 1:
				// Moves down 8 once and returns to state 0, so each setState to 1 gives one step.
				translate(0, 8);
				state = 0;

				if(world.level==1&&startX/16 == 59&&startY/16 == 33)
				{
					PlatformSprite target = world.findMapObject(59,9);
					setState(target,1);

				}
				if(world.level==2&&startX/16== 19&&startY/16 == 26)
				{
					PlatformSprite target = world.findMapObject(26,25);
					setState(target,1);
				}
				break;          
			}
			break;
		case 12:
			switch (state) 
			{
			case 0:
				break; 
			case 1:
				offset[1]++;
				offset[3]--;
				// Rect height 53 plus offset[3] drops below 5 after 49 ticks, then state 2 ends
				// the crop.
				if (rectTable[areaType][0][3]+offset[3] < 5) 
				{
					state = 2;
				}
				break;
			default:
				break; 
			}
			break;
		case 13:
			switch (state) 
			{
			case 0:
				break;
			case 1:
				//do nothing
				break;
			}
			break;
		case 14:
			break;
		case 15:
			switch (state) 
			{
			case 0:
				counter++;
				// State 0 holds frame 0 for 31 ticks, then state 1 alternates frames 1 and 2
				// (counter 0 gives 1, counter 1 gives 2) for 21 ticks.
				frameIndex = 0;
				if (counter > 30) {

					state = 1;
					counter = 0;
				}
				break;
			case 1:
				frameIndex = (byte)(1 + (counter % 2));
				counter++;
				if (counter > 20) {
					state = 0;
					counter = 0;

				}
				break;
			}
			break;
		}
	}

	/**
	 * Sets target's state. A null target is only reported.
	 */
	private static void setState(PlatformSprite target,int state) {
		if(target==null)
		{
			System.out.println("ActiveItem exe null");
			return;
		}
		target.state = (byte)state;
	}

	// moves the position
	public final void translate(int addX, int addY) {
		posX += addX;
		posY += addY;
	}

	/**
	 * frameShift is added to the part's x and addShift to its y, in this instance's copy only.
	 */
	private void shiftFrame(int frameIndex, int partIndex, int frameShift, int addShift) {
		frames[frameIndex][partIndex][1] += frameShift;
		frames[frameIndex][partIndex][2] += addShift;
	}

	// world position of a part in a frame
	public final void computeAnchor(int partIndex, int frameIndex) {

		// Reads frames, which types 7 and 8 edit, and needs a valid part index; type 10 passes its
		// state, 1 or 2.
		anchor[0] = frames[frameIndex][partIndex][1] + posX;
		anchor[1] = frames[frameIndex][partIndex][2]+ posY;
	}

	// draws every part of the current frame
	public final void draw(Graphics g, AdventureCanvas world) {
		// Offsets change all four source values, so a positive offset[1] with a negative offset[3]
		// shows a lower, shorter slice; the screen position adds the part offset and mapX and
		// mapY.
		int count = frames[frameIndex].length;

		for(int i=0;i<count;i++)
		{
			world.sprites[animId].setFrame(  	
					rectTable[areaType][frames[frameIndex][i][0]][0]+offset[0], 
					rectTable[areaType][frames[frameIndex][i][0]][1]+offset[1], 
					rectTable[areaType][frames[frameIndex][i][0]][2]+offset[2], 
					rectTable[areaType][frames[frameIndex][i][0]][3]+offset[3]);

			world.sprites[animId].draw(g, 
					posX+frames[frameIndex][i][1]+world.mapX, 	
					posY+frames[frameIndex][i][2]+world.mapY); 
		}
	}
}
