/*
 * Draws animated entities on screen and keeps their animation state, picking a drawing path from
 * the entity's index. Indices below 500 are single pictures. 500–1499 are monster frames built
 * from the tile1/frame1/motion1 tables, and 1500–2499 (and -1) are paperdolls assembled part by
 * part through the equipment tables. 3001–19999 are NPC sheet images, and the remaining indices
 * use a FrameSet that loadEntityData puts into objectCache. loadTables and loadSecondaryTables
 * must fill the static tables before drawing or measuring; setState picks a concrete state and
 * advanceFrame steps frameIndex each tick. Each draw path measures what it drew and calls shift,
 * and with MemoryProfile.castShadows on it also builds a translucent silhouette through a 128x128
 * offscreen buffer.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 绘制动画，如果是怪物那就是贴图，如果是玩家那就是拼图
 */
public final class EntitySprite extends Sprite implements Goal{
	/**
	 * Indexed [state][clamped direction]; each entry is a row number in motionData. Loaded from
	 * /sort.dat by loadTables.
	 */
	public static byte[][] actionSortTable;
	/**
	 * Flat table with 15 entries per monster, read at monster*15 + state*3 + clamped direction;
	 * each entry is a row in motion1Data.
	 */
	public static short[] monsterSortTable;
	/**
	 * For each part, three shorts per tile at tile*3: source position (high byte x, low byte y),
	 * size (high byte width, low byte height) and pivot (high byte x, low byte y).
	 */
	private static short[][] tileData;
	/**
	 * One byte per part. partImageId turns it into an image sheet id, and drawPartsWithTiles
	 * blends only parts whose value is 2.
	 */
	private static byte[] spellTypes;
	/**
	 * Each frame is a list of short pairs: a cell (part from bit 4 up, flip in bit 3, rotation in
	 * bits 0–2) and an offset (signed high byte dx, signed low byte dy). A part below 0 is
	 * skipped.
	 */
	private static short[][] frameData;
	/**
	 * Each row lists frameData indices, one per animation frame, and frameIndex selects within the
	 * row.
	 */
	public static short[][] motionData;
	/**
	 * Indexed [category][equip value][slot] to give a tile index into tileData; -1 means the part
	 * is not drawn for that equipment.
	 */
	private static byte[][][] equipTable;
	/**
	 * Two bytes per part: the equipment category at part*2 and the slot at part*2+1, both used to
	 * index equipTable.
	 */
	private static byte[] egTable;
	/**
	 * For each tile, [0] is the source position (high byte x, low byte y) and [1] the size (high
	 * byte width, low byte height).
	 */
	private static short[][] tile1Data;
	/**
	 * frame1Data[frameId] is a start offset and frame1Data[frameId + 1] the next one; records of
	 * two shorts begin at start + 10000. For example, entries 40 and 46 give three records at
	 * 10040, 10042 and 10044.
	 */
	private static short[] frame1Data;

	/**
	 * Rows of frame1Data frame ids, chosen through monsterSortTable and stepped by frameIndex.
	 */
	public static short[][] motion1Data;
	/**
	 * Tables use clampDirection, so directions 2 and up share column 2. Paperdolls are mirrored
	 * for odd directions; monster frames and FrameSets are mirrored for 0 and odd directions.
	 */
	public byte direction; //动作方向
	/**
	 * Row index into actionSortTable for paperdolls, and the state term (state*3) in the 15-entry
	 * monster and FrameSet sort tables.
	 */
	public byte state; // 动作
	/**
	 * Position within the current motion row. setState resets it only when entering an action
	 * state, and the advance methods wrap it at the row's end.
	 */
	public byte frameIndex;
	/**
	 * When false, render type 0 draws only targeted entities.
	 */
	private static boolean alwaysDraw = true;
	/**
	 * State that paperdolls and FrameSets return to when an action ends. setSpriteTable sets it to
	 * 0 for 1500–1999 and 4 for 2000–2499.
	 */
	public byte idleState;
	/**
	 * Read by setState to redirect action and idle states to their dying variants.
	 */
	public  boolean isDying;
	/**
	 * When positive, setState reads LevelStates.actionStates at level - 5 and level + 1 and
	 * skillStates at level - 5.
	 */
	public byte level = 5;
	public String name;
	public String text;
	public byte questMark;
	/**
	 * Vertical extent used to place NPC images and their silhouettes; loadEntityData overwrites it
	 * with the measured FrameSet height.
	 */
	public short spriteHeight = 40;
	/**
	 * Width used the same way; half of it centres NPC images on the foot point.
	 */
	public short spriteWidth = 40;
	/**
	 * Foot point recorded by setPlacement; stays -1 until that is called.
	 */
	public int anchorX = -1;
	public int anchorY = -1;

	/**
	 * Instance with no entity, used by static helpers to call drawPartsWithTiles and drawFrame,
	 * which never read entity. Those calls also run shift, so they move this instance's position
	 * and offsets.
	 */
	public static EntitySprite placeholder = new EntitySprite(null);
	/**
	 * Loaded on first use by drawEntity for index 3012 and kept for later draws.
	 */
	private static Image qqnpcImage;
	/**
	 * Seven-byte paperdoll appearance rows, read by category from egTable. Byte 1 also drives the
	 * equipment remap and the fashion index (byte1 - 40) % 10, and byte 6 enables blending.
	 * setSpriteTable stores these rows themselves as appearance, and drawIcon writes into row 0,
	 * so any change is seen by every user of a row.
	 */
	public static final byte[][] animParamTable = {{12, 0, 1, 0, 0, 0, 1}, {3, 0, 3, 0, 0, 0, 1},
			{0, 0, 1, 0, 0, 0, 1},
			{1, 21, 1, 25, 0, 0, 1}, {12, 19, 2, 13, 4, 0, 2}, {5, 28, 4, 0, 0, 0, 1},
			{12, 0, 1, 0, 0, 0, 3},
			{12, 0, 0, 9, 5, 0, 4},
			{12, 21, 2, 13, 4, 0, 5},
			{12, 14, 1, 25, 4, 0, 3},
			{12, 24, 4, 0, 0, 0, 5},
			{12, 12, 2, 0, 0, 0, 6},
			{12, 2, 0, 0, 0, 0, 7},
			{3, 28, 3, 61, 0, 0, 1},
			{12, 30, 1, 53, 0, 0, 1},
			{12, 0, 2, 57, 0, 0, 8},
			{12, 0, 0, 0, 0, 0, 9},
			{12, 14, 4, 41, 0, 0, 1},
			{12, 3, 4, 17, 0, 0, 1},
			{12, 0, 1, 69, 0, 0, 10},
			{12, 0, 0, 0, 0, 0, 11}, {12, 1, 1, 4, 9, 0, 12}, {12, 1, 1, 21, 13, 0, 13},
			{12, 0, 0, 49, 0, 0, 14}, {12, 8, 2, 0, 0, 0, 5}, {12, 13, 3, 0, 0, 0, 5},
			{12, 10, 2, 25, 0, 0, 5}, {12, 3, 3, 13, 0, 0, 5}, {12, 15, 2, 49, 0, 0, 15},
			{12, 16, 3, 49, 0, 0, 16}, {12, 1, 2, 57, 5, 0, 15}, {12, 2, 3, 57, 5, 0, 16},
			{12, 0, 0, 21, 13, 0, 17}, {12, 19, 1, 33, 5, 0, 3}, {12, 15, 1, 17, 5, 0, 3},
			{12, 0, 0, 49, 0, 0, 10}, {12, 5, 0, 25, 0, 0, 18}, {12, 4, 0, 4, 4, 0, 18},
			{12, 0, 3, 49, 0, 0, 19}, {12, 0, 5, 0, 0, 0, 20}, {3, 0, 3, 0, 0, 0, 20},
			{12, 10, 5, 9, 0, 0, 20}, {3, 3, 3, 41, 0, 0, 20}, {12, 15, 5, 49, 0, 0, 21},
			{3, 16, 3, 57, 0, 0, 22}, {12, 1, 5, 49, 5, 0, 21}, {3, 2, 5, 57, 5, 0, 22},
			{12, 0, 4, 17, 9, 0, 23}, {12, 0, 1, 4, 0, 0, 24}, {12, 19, 1, 4, 0, 0, 25},
			{12, 0, 0, 4, 5, 0, 26}, {12, 0, 2, 33, 0, 0, 27}, {12, 0, 2, 41, 0, 0, 27},
			{12, 22, 0, 49, 0, 0, 28}, {12, 5, 0, 41, 9, 0, 25}, {12, 4, 0, 9, 13, 0, 25},
			{12, 0, 0, 13, 4, 0, 29}, {12, 0, 2, 21, 4, 0, 30}, {12, 7, 1, 65, 0, 0, 31},
			{12, 0, 0, 4, 4, 0, 32}, {12, 25, 1, 65, 4, 0, 33}, {12, 16, 0, 13, 5, 0, 34},
			{12, 19, 0, 17, 9, 0, 35}, {0, 19, 1, 4, 0, 0, 1}, {0, 14, 4, 4, 0, 0, 1},
			{0, 3, 4, 13, 0, 0, 1}, {0, 16, 3, 4, 0, 0, 2}, {0, 20, 0, 5, 5, 0, 36},
			{0, 4, 1, 17, 13, 0, 36}, {0, 18, 3, 25, 5, 0, 37},
			{12, 10, 0, 41, 4, 0, 38}, {12, 0, 2, 0, 0, 0, 32}, {12, 14, 1, 13, 5, 0, 38},
			{12, 17, 1, 33, 9, 0, 38}, {2, 16, 1, 5, 5, 0, 38}, {2, 18, 1, 25, 9, 0, 38},
			{12, 19, 1, 49, 0, 0, 39}, {12, 17, 3, 9, 9, 0, 40},
			{12, 18, 3, 21, 5, 0, 41}, {12, 27, 5, 0, 0, 0, 42}, {12, 6, 2, 0, 0, 0, 43},
			{12, 0, 2, 33, 0, 0, 44}, {12, 24, 1, 0, 0, 0, 45}, {12, 23, 5, 0, 0, 0, 46},
			{2, 2, 1, 0, 0, 0, 1}, {12, 7, 0, 21, 9, 0, 47}, {12, 7, 0, 5, 13, 0, 48},
			{12, 0, 0, 4, 13, 0, 49}, {12, 0, 0, 9, 9, 0, 50}, {12, 0, 0, 21, 4, 0, 51},
			{12, 0, 0, 4, 5, 0, 52}, {12, 0, 0, 13, 13, 0, 49}, {12, 0, 0, 33, 9, 0, 50},
			{12, 0, 0, 41, 4, 0, 51}, {12, 0, 0, 49, 5, 0, 52}, {12, 27, 0, 65, 13, 0, 53},
			{12, 0, 5, 0, 0, 0, 54}, {12, 0, 0, 0, 0, 0, 55}, {12, 0, 1, 0, 0, 0, 8},
			{12, 0, 4, 0, 0, 0, 24}, {12, 0, 3, 0, 0, 0, 56}, {12, 0, 0, 0, 0, 0, 18},
			{12, 0, 0, 0, 0, 0, 57}, {12, 0, 2, 0, 0, 0, 4}, {12, 0, 5, 0, 0, 0, 38},
			{2, 21, 5, 25, 0, 0, 38}, {13, 7, 1, 0, 0, 0, 58}, {14, 20, 5, 25, 9, 0, 42},
			{2, 9, 4, 21, 13, 0, 59}, {0, 1, 0, 4, 0, 0, 60}, {1, 1, 3, 5, 0, 0, 61},
			{3, 12, 1, 9, 0, 0, 42}, {4, 4, 2, 13, 0, 0, 59}, {5, 23, 4, 17, 0, 0, 60},
			{15, 5, 5, 25, 0, 0, 61}, {16, 24, 0, 41, 0, 0, 42}, {14, 23, 4, 0, 0, 0, 38},
			{14, 28, 2, 0, 0, 0, 38}, {12, 21, 5, 0, 0, 0, 0}, {17, 10, 1, 0, 0, 0, 0},
			{3, 0, 4, 0, 0, 0, 0}, {12, 11, 0, 49, 0, 0, 0}, {4, 27, 2, 57, 13, 0, 0},
			{5, 13, 0, 33, 0, 0, 0}, {13, 24, 3, 65, 5, 0, 0}, {12, 2, 5, 0, 0, 0, 1},
			{14, 15, 0, 0, 0, 0, 0}, {12, 22, 5, 0, 0, 0, 0}};

	/**
	 * Entity being drawn; null only for placeholder.
	 */
	private GameObject entity;
	// index = (flipped ? 4 : 0) + rotation
	private static int[] flipFlags = {0, ImageRenderer.TRANS_ROT_1, ImageRenderer.TRANS_ROT_2,
			ImageRenderer.TRANS_ROT_3, ImageRenderer.TRANS_MIRROR, ImageRenderer.TRANS_MIRROR_ROT_1,
			ImageRenderer.TRANS_MIRROR_ROT_2, ImageRenderer.TRANS_MIRROR_ROT_3};
	/**
	 * drawTransparentBuffer reads pixels back from canvasImage while the parts are drawn through
	 * offscreenGraphics, so both must refer to the same image for the silhouette to match.
	 */
	public static Image canvasImage = null;

	/**
	 * canvasImage, pixelBuffer and offscreenGraphics start out null. They must be set to a 128x128
	 * buffer before anything is drawn while MemoryProfile.castShadows is on.
	 */
	public static int[] pixelBuffer = null;

	public static Graphics offscreenGraphics = null;

	/**
	 * Distance from the top-left position (posX, posY) to the foot point; getPosX and getPosY add
	 * these back, and shift rewrites them from the measured box.
	 */
	public int offsetX, offsetY;
	/**
	 * Effect index passed to Effects.addEffectBetween by activate.
	 */
	public int impactEffect = -1;


	/**
	 * FrameSets keyed by entity index. When get returns null, drawEntity draws nothing for that
	 * index and advanceEffectFrame leaves frameIndex unchanged.
	 */
	static LruCache objectCache = new LruCache(3);

	/**
	 * Registers with the current world; entity may be null, as for placeholder.
	 */
	public EntitySprite(GameObject entity){
		super(WorldView.currentWorld, (byte) 100);
		this.entity = entity;
	}

	/**
	 * Puts the foot point at (worldX, worldY), half the width in from the left and 5 pixels above
	 * the bottom edge. For a 32x48 sprite at (100, 200): offsets 16 and 43, position (84, 157),
	 * anchor (100, 200).
	 */
	public final void setPlacement(int worldX, int worldY, int pixelW,  int pixelH) {
		this.offsetX = pixelW >> 1;
		this.offsetY = pixelH - 5;
		this.setPosition(worldX - this.offsetX, worldY - this.offsetY);
		this.width = pixelW;
		this.height = pixelH;
		this.anchorX = getPosX();
		this.anchorY = getPosY();
	}
	/**
	 * Moves the top-left corner to the measured box while keeping the foot point fixed, because
	 * posX + offsetX does not change. For offsetX 16 and minX -20: delta 4, offsetX becomes 20 and
	 * posX drops by 4.
	 */
	private  void shift(int minX, int minY, int pixelW, int pixelH) {
		int deltaX = -minX - offsetX;
		int deltaY = -minY - offsetY;
		this.offsetX = -minX;
		this.offsetY = -minY;
		this.posX -= deltaX;
		this.posY -= deltaY;
		this.width = pixelW;
		this.height = pixelH;
	}

	/**
	 * Screen x of the foot point: viewTileX << 4 scales tiles by 16, and viewPixelX % 16 - 16 adds
	 * a sub-tile scroll of -16..-1 for non-negative scroll values.
	 */
	public final int getScreenX() {
		return posX + (world.viewTileX << 4) + (world.viewPixelX % 16 - 16) + offsetX;
	}

	/**
	 * getScreenY, from Sprite, gives the top; adding offsetY gives the foot row on screen.
	 */
	public final int getBottomY() {
		return getScreenY() + offsetY;
	}

	public final int getPosX() {
		return posX + offsetX;
	}

	public final int getPosY() {
		return posY + offsetY;
	}

	/**
	 * Draws one entity: it culls by the foot point, draws an optional target marker, then picks a
	 * drawing path from renderType and the entity's index.
	 */
	public final void drawSprite(Graphics g, byte renderType, boolean hostile,
			boolean targeted) {
	    int screenX = getScreenX();
        int screenY = getBottomY();
        // Only the foot point is tested, so a sprite whose foot is just off screen is skipped even
        // if part of it would be visible.
        if (screenX < 0 || screenX > BaseCanvas.screenWidth || screenY < 0 || screenY > BaseCanvas.screenHeight) {
            return;
        }
	    if(targeted){
	        // The marker sits 26 pixels above the top, and |frameCounter % 6 - 3| makes it bob
	        // through 3, 2, 1, 0, 1, 2 pixels. Anchor 3 is HCENTER | VCENTER.
	        int markerY = getScreenY() - 26;
	        ImageManager manager = ImageManager.getInstance();
	        if(!hostile) {
	            // Picture 0 of OTHER_IMAGE marks a non-hostile target.
	            g.drawImage(manager.getImage(ImageManager.OTHER_IMAGE, 0, 0), screenX,
	                    markerY + Math.abs(GameCanvas.frameCounter % 6 - 3), 3);
	        } else {
	            // Picture 1 marks a hostile one.
	            g.drawImage(manager.getImage(ImageManager.OTHER_IMAGE, 1, 0), screenX,
	                    markerY + Math.abs(GameCanvas.frameCounter % 6 - 3), 3);
	        }
	    }
	    switch (renderType) {
            case 0:
                // Type 0 draws only when alwaysDraw is set or the unit is targeted; it then falls
                // through to the paperdoll case.
                if(!alwaysDraw&&!targeted){
                    return;
                }
                // fall through
            case 5:
            case 11:
                // Index -1 is a paperdoll drawn from entity.appearance; any other index goes to
                // drawEntity.
                if (entity.index == -1) {
                    if (!MemoryProfile.castShadows) {
                        // Picture 263 goes under the feet only when castShadows is off; with it
                        // on, drawPartsWithTiles draws the silhouette instead.
                        GameCanvas.pictureRenderer.drawSprite(g, 263, screenX - 11, screenY - 6, 0, 0);
                    }
                    // Odd directions are mirrored for paperdolls.
                    drawPartsWithTiles(g, frameData[motionData[actionSortTable[state][clampDirection(direction)]][frameIndex]],
                            entity.appearance, screenX, screenY, direction > 0 && (direction & 6) != direction);
                    return;
                } else {
                    break;
                }
            // Types 2, 4 and 10 always go to drawEntity; any type not listed draws nothing.
            case 2:
            case 4:
            case 10:
                break;
            default:
                return;
        }
        drawEntity(g);
        return;
    }

    private void drawEntity(Graphics g) {
        // Picture 263 is drawn under the feet for indices outside 2500–3000 when castShadows is
        // off.
        if (!MemoryProfile.castShadows && (entity.index < 2500 || entity.index >= 3001)) {
            GameCanvas.pictureRenderer.drawSprite(g, 263, getScreenX() - 11, getBottomY() - 6, 0, 0);
        }
        short cellIndex = this.entity.index;
        // Below 500 the index is itself a picture number, topped by pictures 264 and 265 at
        // offsets from GameResources.randomNonNegative, so those two jitter on every draw.
        if (this.entity.index < 500) {
            GameCanvas.pictureRenderer.drawSprite(g, this.entity.index, getScreenX() - 8, getBottomY() - 8, 0, 0);
            GameCanvas.pictureRenderer.drawSprite(g, 264, getScreenX() - 8 + GameResources.randomNonNegative(10), getBottomY() - 10 + GameResources.randomNonNegative(5), 0, 0);
            GameCanvas.pictureRenderer.drawSprite(g, 265, getScreenX() - 8 + GameResources.randomNonNegative(10), getBottomY() - 12 + GameResources.randomNonNegative(5), 0, 0);
            return;
        }
        // 500–999 and 1000–1499 map to the same monster number: 503 and 1003 both give 3.
        if (this.entity.index >= 500 && this.entity.index < 1500) {
            short spriteIndex;
            if (cellIndex >= 1000) {
                spriteIndex = (short) (cellIndex - 1000);
            } else {
                spriteIndex = (short) (cellIndex - 500);
            }
            // Monster 3 in state 1 facing 2 reads monsterSortTable[45 + 3 + 2] = entry 50, then
            // the frame at frameIndex in that motion1Data row.
            drawFrame(g, motion1Data[monsterSortTable[spriteIndex * 15 + state * 3 + clampDirection(direction)]][frameIndex],
                    getScreenX(), getBottomY(), direction == 0 || (direction & 6) != direction);
            return;
        }
        if (cellIndex >= 1500 && cellIndex < 2500) {
            // Paperdolls here are drawn like drawPartsWithTiles but without blending, and with the
            // part 3 tile substitution below.
            short[] frame = frameData[motionData[actionSortTable[state][clampDirection(direction)]][frameIndex]];
            byte[] equipData = this.entity.appearance;
            int x = getScreenX();
            int y = getBottomY();
            boolean mirror = direction > 0 && (direction & 6) != direction;
            if (MemoryProfile.castShadows) {
                drawParts(g, frame, tileData, equipData, x, y, mirror);
            }
            int minX = 1000;
            int minY = 1000;
            int maxX = -1000;
            int maxY = -1000;
            int length = frame.length;
            for (int j = 0; j < length; j += 2) {
                int part;
                if ((part = frame[j] >> 4) >= 0) {
                    // egTable gives each part its equipment category and slot; the category
                    // selects the appearance byte.
                    byte slot = egTable[(part << 1) + 1];
                    byte category = egTable[part << 1];
                    byte equipVal = equipData[category];
                    // Category 1 values above 32 are remapped through appearance byte 1: 45 gives
                    // 31, and 57 gives 31 + 17 / 10 = 32.
                    if (category == 1 && equipVal > 32) {
                        equipVal = (byte) (31 + (equipData[1] - 40) / 10);
                    }
                    byte tile;
                    // A -1 tile hides the part; such parts also leave the bounding box unchanged.
                    if ((tile = equipTable[category][equipVal][slot]) != -1) {
                        short cell = frame[j];
                        // Bit 3 of the cell is the flip, bits 0–2 the rotation, and the bits from
                        // 4 up the part.
                        boolean flip = (cell & 0xf) >> 3 == 1;
                        byte rotation = (byte) (cell & 7);
                        short size = tileData[part][tile * 3 + 1];
                        byte tileW = (byte) (size >> 8);
                        byte tileH = (byte) size;
                        short pivot = tileData[part][tile * 3 + 2];
                        byte pivotX = (byte) (pivot >> 8);
                        byte pivotY = (byte) pivot;
                        short offset = frame[j + 1];
                        byte dx = (byte) (offset >> 8);
                        byte dy = (byte) offset;
                        // part 3 with tile 3 is drawn from tile 0 of part 2, unflipped
                        if (part == 3 && tile == 3) {
                            part = 2;
                            tile = 0;
                            flip = false;
                            rotation = 0;
                        }
                        int originX = pivotX;
                        int originY = pivotY;
                        byte rotW = tileW;
                        byte rotH = tileH;
                        // Rotations 1 and 3 turn the tile a quarter, so its box swaps width and
                        // height.
                        if (rotation == 1 || rotation == 3) {
                            rotW = tileH;
                            rotH = tileW;
                        }
                        // Mirroring toggles the flip, negates dx and reverses the turn: (4 - 1) %
                        // 4 = 3, so rotation 1 becomes 3 and 3 becomes 1, while 0 and 2 stay.
                        if (mirror) {
                            flip = mirror ^ flip;
                            dx = (byte) -dx;
                            rotation = (byte) ((4 - rotation) % 4);
                        }
                        // origin is where the tile's pivot ends up after the turn and flip, so
                        // (dx, dy) places the pivot. For a 10x6 tile with pivot (2, 4) at rotation
                        // 1, unflipped: rotW 6, originX = 6 - 4 = 2, originY = 2.
                        switch (rotation) {
                            case 0:
                                if (flip) {
                                    originX = rotW - pivotX;
                                }
                                break;
                            case 1:
                                originX = rotW - pivotY;
                                if (flip) {
                                    originY = rotH - pivotX;
                                } else {
                                    originY = pivotX;
                                }
                                break;
                            case 2:
                                originY = rotH - pivotY;
                                if (!flip) {
                                    originX = rotW - pivotX;
                                } else {
                                    originX = pivotX;
                                }
                                break;
                            case 3:
                                originX = pivotY;
                                if (!flip) {
                                    originY = rotH - pivotX;
                                } else {
                                    originY = pivotX;
                                }
                                break;
                            default:
                                break;
                        }
                        short source = tileData[part][tile * 3];
                        int srcX;
                        // The high byte is sign-extended by >> 8; adding 256 restores 0..255. A
                        // source short of 0x9010 gives -112, then 144.
                        if ((srcX = source >> 8) < 0) {
                            srcX += 256;
                        }
                        // Anchor 20 is TOP | LEFT, so the tile's top-left lands at foot + (dx, dy)
                        // - origin.
                        ImageRenderer.drawRegion(g,
                                ImageManager.getInstance().getImageRegion(partImageId(part, tile, (equipData[1] - 40) % 10), 0, srcX,
                                        source & 0xff, tileW, tileH, 0), 0, 0, tileW,
                                tileH, flipFlags[(flip ? 4 : 0) + rotation],
                                x + (dx - originX), y + (dy - originY), 20);
                        // The box is kept relative to the foot point and uses the tile's stored
                        // width and height.
                        int left = dx - originX;
                        if (minX > left) {
                            minX = left;
                        }
                        if (maxX < left + tileW) {
                            maxX = left + tileW;
                        }
                        int top = dy - originY;
                        if (minY > top) {
                            minY = top;
                        }
                        if (maxY < top + tileH) {
                            maxY = top + tileH;
                        }
                    }
                }
            }
            // If no part was drawn, the box keeps its start values and shift gets a minimum of
            // 1000 and a size of -2000.
            shift(minX, minY, maxX - minX, maxY - minY);
            return;
        }
        // NPC indices draw from the NPC sheet at index - 3001.
        if (this.entity.index >= 3001 && this.entity.index < 20000) {
            if (MemoryProfile.castShadows) {
                int x = getScreenX();
                int y = getBottomY();
                // Same key colour as drawParts' 0xFF00FF fill, so untouched buffer pixels count as
                // empty.
                offscreenGraphics.setColor(16711935);
                offscreenGraphics.fillRect(0, 0, 128, 128);
                // The NPC image is placed with its bottom centre at the buffer's (64,80). Here
                // spriteWidth supplies the horizontal half-extent and spriteHeight the vertical
                // extent, and maxY 0 ends the silhouette at the foot.
                int minX = -(spriteWidth >> 1);
                int minY = -spriteHeight;
                int maxX = spriteWidth >> 1;
                ImageManager.getInstance().drawIcon(offscreenGraphics, ImageManager.NPC_IMAGE, this.entity.index - 3001,
                        64 - (spriteWidth >> 1), 80 - spriteHeight,
                        direction == 3 ? GameResources.TRANS_MIRROR : 0, 0, 20);
                // maxY 0 ends the silhouette at the foot.
                drawTransparentBuffer(g, x, y, minX, maxX, minY, 0);
            }

            // Index 3012 replaces the sheet image with its own picture, anchored at 33 (BOTTOM |
            // HCENTER) on the foot point.
            if (this.entity.index == 3012) {
                if (qqnpcImage == null) {
                    qqnpcImage = GameResources.loadImage("/qqnpc.png");
                }
                g.drawImage(qqnpcImage, getScreenX(), getBottomY(), 33);
                return;
            }

            // The image's bottom ends 5 pixels below the foot, and direction 3 mirrors it.
            ImageManager.getInstance().drawIcon(g, ImageManager.NPC_IMAGE, this.entity.index - 3001,
                    getScreenX() - (this.spriteWidth >> 1), getBottomY() - this.spriteHeight + 5,
                    this.direction == 3 ? GameResources.TRANS_MIRROR : 0, 0, 20);
            return;
        }
        FrameSet frameSet;
        // The remaining indices draw only when their FrameSet is cached.
        if ((frameSet = (FrameSet) objectCache.get(cellIndex)) != null) {
            // Each look has its own sort table of 15 entries: five states by three directions.
            short frameId = frameSet.motions[frameSet.sortTable[state * 3 + clampDirection(direction)]][frameIndex];
            int x = getScreenX();
            int y = getBottomY();
            // 1 means mirrored: direction 0 or odd.
            int mirror = direction != 0 && (direction & 6) == direction ? 0 : 1;
            int minX = 1000;
            int minY = 1000;
            int maxX = -1000;
            int maxY = -1000;
            // FrameSet records are three shorts (cell, dx, dy) from frames[frameId] + 10000;
            // entries 30 and 39 give three records at 10030, 10033 and 10036.
            int count = (frameSet.frames[frameId + 1] - frameSet.frames[frameId]) / 3;
            for (int k = 0; k < count; k++) {
                int record = frameSet.frames[frameId] + 10000 + k * 3;
                short tile;
                // The tile is the cell's bits from 6 up; a -1 tile is skipped and the loop goes
                // on.
                if ((tile = (short) (frameSet.frames[record] >> 6)) != -1) {
                    int flip = (frameSet.frames[record] & 0x3f) >> 3 == 1 ? 1 : 0;
                    byte rotation = (byte) (frameSet.frames[record] & 7);
                    // Size packs width in the high byte and height in the low byte, each corrected
                    // to 0..255 below.
                    short tileW = (byte) (frameSet.tiles[tile][1] >> 8);
                    short tileH = (byte) frameSet.tiles[tile][1];
                    short dx = frameSet.frames[record + 1];
                    short dy = frameSet.frames[record + 2];
                    if (tileW < 0) {
                        tileW += 256;
                    }
                    if (tileH < 0) {
                        tileH += 256;
                    }
                    // FrameSet tiles have no pivot, so the corner is the part of the turned box
                    // that (dx, dy) names: the top-left for unflipped rotation 0.
                    short cornerX = 0;
                    short cornerY = 0;
                    short rotW = tileW;
                    short rotH = tileH;
                    if (rotation == 1 || rotation == 3) {
                        rotW = tileH;
                        rotH = tileW;
                    }
                    if (mirror != 0) {
                        flip = mirror ^ flip;
                        dx = (byte) -dx;
                        rotation = (byte) ((4 - rotation) % 4);
                    }
                    switch (rotation) {
                        case 0:
                            if (flip != 0) {
                                cornerX = rotW;
                            }
                            break;
                        case 1:
                            cornerX = rotW;
                            if (flip != 0) {
                                cornerY = rotH;
                            }
                            break;
                        case 2:
                            cornerY = rotH;
                            if (flip == 0) {
                                cornerX = rotW;
                            }
                            break;
                        case 3:
                            if (flip == 0) {
                                cornerY = rotH;
                            }
                            break;
                        default:
                            break;
                    }
                    int srcX;
                    if ((srcX = frameSet.tiles[tile][0] >> 8 & 0xff) < 0) {
                        srcX += 256;
                    }
                    int srcY;
                    if ((srcY = frameSet.tiles[tile][0] & 0xff) < 0) {
                        srcY += 256;
                    }
                    Image image;
                    // When the region is null nothing is drawn, but the tile still counts toward
                    // the box.
                    if ((image = ImageManager.getInstance().getImageRegion(this.entity.index, 0, srcX, srcY, tileW, tileH, 0)) != null) {
                        ImageRenderer.drawRegion(g, image, 0, 0, tileW, tileH, flipFlags[(flip != 0 ? 4 : 0) + rotation],
                                x + (dx - cornerX), y + (dy - cornerY), 20);
                    }
                    int left = dx - cornerX;
                    if (minX > left) {
                        minX = left;
                    }
                    if (maxX < left + tileW) {
                        maxX = left + tileW;
                    }
                    int top = dy - cornerY;
                    if (minY > top) {
                        minY = top;
                    }
                    if (maxY < top + tileH) {
                        maxY = top + tileH;
                    }
                }
            }
            // The measured box repositions the sprite around its unchanged foot point.
            shift(minX, minY, maxX - minX, maxY - minY);
        }
    }

    /**
     * Draws a monster frame in two passes: a silhouette pass into the offscreen buffer when
     * castShadows is on, then the real pass. A -1 tile ends both: the first leaves the shadow
     * block without drawing the silhouette, and the second returns before shift.
     */
    private void drawFrame(Graphics g, short frameId, int x, int y, boolean mirror) {
        shadow: {
            if (MemoryProfile.castShadows) {
                offscreenGraphics.setColor(16711935);
                offscreenGraphics.fillRect(0, 0, 128, 128);
                int minX = 1000;
                int minY = 1000;
                int maxX = -1000;
                int maxY = -1000;
                // Subtraction binds before >>, so this is (next - start) / 2 records.
                int count = frame1Data[frameId + 1] - frame1Data[frameId] >> 1;
                for (int k = 0; k < count; k++) {
                    int record = frame1Data[frameId] + 10000 + (k << 1);
                    short tile;
                    if ((tile = (short) (frame1Data[record] >> 6)) == -1) {
                        break shadow;
                    }
                    boolean flip = (frame1Data[record] & 0x3f) >> 3 == 1;
                    byte rotation = (byte) (frame1Data[record] & 7);
                    byte tileW = (byte) (tile1Data[tile][1] >> 8);
                    byte tileH = (byte) tile1Data[tile][1];
                    // The second short packs a signed dx in the high byte and dy in the low byte.
                    byte dx = (byte) (frame1Data[record + 1] >> 8);
                    byte dy = (byte) frame1Data[record + 1];
                    byte cornerX = 0;
                    byte cornerY = 0;
                    byte rotW = tileW;
                    byte rotH = tileH;
                    if (rotation == 1 || rotation == 3) {
                        rotW = tileH;
                        rotH = tileW;
                    }
                    if (mirror) {
                        flip = mirror ^ flip;
                        dx = (byte) -dx;
                        rotation = (byte) ((4 - rotation) % 4);
                    }
                    switch (rotation) {
                        case 0:
                            if (flip) {
                                cornerX = rotW;
                            }
                            break;
                        case 1:
                            cornerX = rotW;
                            if (flip) {
                                cornerY = rotH;
                            }
                            break;
                        case 2:
                            cornerY = rotH;
                            if (!flip) {
                                cornerX = rotW;
                            }
                            break;
                        case 3:
                            if (!flip) {
                                cornerY = rotH;
                            }
                            break;
                        default:
                            break;
                    }
                    int srcX;
                    if ((srcX = tile1Data[tile][0] >> 8) < 0) {
                        srcX += 256;
                    }
                    Image image = ImageManager.getInstance().getImageRegion(
                            ImageManager.M0_IMAGE, 0, srcX, tile1Data[tile][0] & 0xff, tileW, tileH, 0);
                    // Buffer point (64, 80) stands for the foot, matching startX = minX + 64 and
                    // startY = minY + 80 in drawTransparentBuffer.
                    offscreenGraphics.drawRegion(image, 0, 0, tileW, tileH,
                            flipFlags[(flip ? 4 : 0) + rotation], 64 + (dx - cornerX),
                            80 + (dy - cornerY), 20);
                    int left = dx - cornerX;
                    if (minX > left) {
                        minX = left;
                    }
                    if (maxX < left + tileW) {
                        maxX = left + tileW;
                    }
                    int top = dy - cornerY;
                    if (minY > top) {
                        minY = top;
                    }
                    if (maxY < top + tileH) {
                        maxY = top + tileH;
                    }
                }
                drawTransparentBuffer(g, x, y, minX, maxX, minY, maxY);
            }
        }
        // Second pass: the same geometry drawn to the screen at (x, y).
        int minX = 1000;
        int minY = 1000;
        int maxX = -1000;
        int maxY = -1000;
        int count = frame1Data[frameId + 1] - frame1Data[frameId] >> 1;
        for (int k = 0; k < count; k++) {
            int record = frame1Data[frameId] + 10000 + (k << 1);
            short tile;
            if ((tile = (short) (frame1Data[record] >> 6)) == -1) {
                return;
            }
            boolean flip = (frame1Data[record] & 0x3f) >> 3 == 1;
            byte rotation = (byte) (frame1Data[record] & 7);
            byte tileW = (byte) (tile1Data[tile][1] >> 8);
            byte tileH = (byte) tile1Data[tile][1];
            byte dx = (byte) (frame1Data[record + 1] >> 8);
            byte dy = (byte) frame1Data[record + 1];
            byte cornerX = 0;
            byte cornerY = 0;
            byte rotW = tileW;
            byte rotH = tileH;
            if (rotation == 1 || rotation == 3) {
                rotW = tileH;
                rotH = tileW;
            }
            if (mirror) {
                flip = mirror ^ flip;
                dx = (byte) -dx;
                rotation = (byte) ((4 - rotation) % 4);
            }
            switch (rotation) {
                case 0:
                    if (flip) {
                        cornerX = rotW;
                    }
                    break;
                case 1:
                    cornerX = rotW;
                    if (flip) {
                        cornerY = rotH;
                    }
                    break;
                case 2:
                    cornerY = rotH;
                    if (!flip) {
                        cornerX = rotW;
                    }
                    break;
                case 3:
                    if (!flip) {
                        cornerY = rotH;
                    }
                    break;
                default:
                    break;
            }
            ImageRenderer.drawRegion(g,
                    ImageManager.getInstance().getImageRegion(ImageManager.M0_IMAGE, 0, tile1Data[tile][0] >> 8 & 0xff,
                            tile1Data[tile][0] & 0xff, tileW, tileH, 0), 0, 0, tileW, tileH,
                    flipFlags[(flip ? 4 : 0) + rotation], x + (dx - cornerX), y + (dy - cornerY), 20);
            int left = dx - cornerX;
            if (minX > left) {
                minX = left;
            }
            if (maxX < left + tileW) {
                maxX = left + tileW;
            }
            int top = dy - cornerY;
            if (minY > top) {
                minY = top;
            }
            if (maxY < top + tileH) {
                maxY = top + tileH;
            }
        }
        // Reached only when every record had a tile.
        shift(minX, minY, maxX - minX, maxY - minY);
    }

	/**
	 * Silhouette pass for paperdolls: the same geometry as drawPartsWithTiles, drawn without
	 * blending into the buffer around (64, 80), then turned into a translucent shape by
	 * drawTransparentBuffer.
	 */
	private void drawParts(Graphics g, short[] frame, short[][] tiles, byte[] defData,
			int x, int y, boolean mirror) {
		offscreenGraphics.setColor(0xFF00FF);
		offscreenGraphics.fillRect(0, 0, 128, 128);
		int minX = 1000, minY = 1000, maxX = -1000, maxY = -1000;
		int length = frame.length;
		for (int j = 0; j < length; j += 2) {
			int part;
			if ((part = frame[j] >> 4) >= 0) {
				byte slot = egTable[(part << 1) + 1];
				byte category = egTable[part << 1];
				byte equipVal = defData[category];
				if (category == 1 && equipVal > 32) {
					equipVal = (byte) (31 + (defData[1] - 40) / 10);
				}
				byte tile = 0;
				// If the lookup throws, tile stays 0 and that part is drawn with tile 0.
				try {
					tile = equipTable[category][equipVal][slot];
				} catch (Exception e) {
					System.out.println("ihh");
				}
				if (tile != -1) {
					short cell = frame[j];
					boolean flip = (cell & 0xf) >> 3 == 1;
					byte rotation = (byte) (cell & 7);
					short size = tiles[part][tile * 3 + 1];
					byte tileW = (byte) (size >> 8);
					byte tileH = (byte) size;
					short pivot = tiles[part][tile * 3 + 2];
					byte pivotX = (byte) (pivot >> 8);
					byte pivotY = (byte) pivot;
					short offset = frame[j + 1];
					byte dx = (byte) (offset >> 8);
					byte dy = (byte) offset;
					int originX = pivotX;
					int originY = pivotY;
					byte rotW = tileW;
					byte rotH = tileH;
					if (rotation == 1 || rotation == 3) {
						rotW = tileH;
						rotH = tileW;
					}
					if (mirror) {
						flip = mirror ^ flip;
						dx = (byte) -dx;
						rotation = (byte) ((4 - rotation) % 4);
					}
					switch (rotation) {
					case 0:
						if (flip) {
							originX = rotW - pivotX;
						}
						break;
					case 1:
						originX = rotW - pivotY;
						if (flip)
							originY = rotH - pivotX;
						else
							originY = pivotX;
						break;
					case 2:
						originY = rotH - pivotY;
						if (!flip)
							originX = rotW - pivotX;
						else
							originX = pivotX;
						break;
					case 3:
						originX = pivotY;
						if (!flip)
							originY = rotH - pivotX;
						else
							originY = pivotX;
						break;
					default:
						break;
					}
					short source = tiles[part][tile * 3];
					int srcX;
					if ((srcX = source >> 8) < 0)
						srcX += 256;
					Image image;
					if ((image = ImageManager.getInstance().getImageRegion(
							partImageId(part, tile, (defData[1] - 40) % 10), 0, srcX, source & 0xff, tileW,
							tileH, 0)) != null) {
						// Only non-null regions are drawn, but every tile found extends the box.
						offscreenGraphics.drawRegion(image, 0, 0, tileW, tileH, flipFlags[(flip ? 4 : 0) + rotation],
								64 + (dx - originX), 80 + (dy - originY), 20);
					}
					int left = dx - originX;
					if (minX > left) {
						minX = left;
					}
					if (maxX < left + tileW) {
						maxX = left + tileW;
					}
					int top = dy - originY;
					if (minY > top) {
						minY = top;
					}
					if (maxY < top + tileH) {
						maxY = top + tileH;
					}
				}
			}
		}
		drawTransparentBuffer(g, x, y, minX, maxX, minY, maxY);
	}

	/**
	 * Reads the off-screen buffer and draws a half-height translucent silhouette of everything
	 * that is not the 0xFF00FF key colour.
	 */
	private static void drawTransparentBuffer(Graphics g, int x, int y, int minX, int maxX, int minY, int maxY) {
		// The box is relative to the foot; the buffer holds the foot at (64, 80).
		int width = maxX - minX;
		int height = maxY - minY;
		// minX -20 and minY -50 start reading at buffer (44, 30).
		int startX = minX + 64;
		int startY = minY + 80;
		// The read width adds half the height: a 30x50 box reads 55 columns. It and the height are
		// then clamped to the 128-pixel buffer.
		int scaleW = width + (height >> 1);
		if (startX < 0) {
			startX = 0;
		}
		if (startY < 0) {
			startY = 0;
		}
		if (startX + scaleW > 128) {
			scaleW = 128 - startX;
		}
		if (startY + height > 128) {
			height = 128 - startY;
		}
		// Start pixel index with 128-pixel buffer rows; getRGB writes pixel (i, j) of the region
		// at offset + j * scaleW + i.
		int offset = (startY << 7) + startX;
		canvasImage.getRGB(pixelBuffer, offset, scaleW, startX, startY, scaleW, height);
		int[] pixels = pixelBuffer;
		int row = 0;
		// Every second row is kept and written at half the row, which halves the height. Pixels
		// other than the key become Integer.MIN_VALUE (alpha 0x80, black) and key pixels become 0
		// (fully transparent).
		for (int line = 0; line < height; line += 2) {
			for (int col = 0; col < scaleW + 1; col++) {
				if ((pixels[line * scaleW + col + offset] & 16777215) != 16711935) {
					pixels[(line >> 1) * scaleW + col + row] = Integer.MIN_VALUE;
				} else {
					pixels[(line >> 1) * scaleW + col + row] = 0;
				}
			}
			row++;
		}
		// skew is half the height above the foot. With minY -50, skew is 25, so the silhouette
		// spans y - 25 to y and starts 25 pixels left of minX.
		int skew = -minY >> 1;
		g.drawRGB(pixels, 0, scaleW, x + (minX - skew), y - skew, scaleW, height >> 1, true);
	}

	/**
	 * Normal paperdoll draw used by drawSprite, drawAnimatedSprite and drawIcon. It runs the
	 * silhouette pass first when castShadows is on, then draws each equipped part, then calls
	 * shift with the measured box.
	 */
	private void drawPartsWithTiles(Graphics g, short[] frame, byte[] defData, int x, int y,
			boolean mirror) {
		if (MemoryProfile.castShadows) {
			drawParts(g, frame, tileData, defData, x, y, mirror);
		}
		int minX = 1000, minY = 1000, maxX = -1000, maxY = -1000;
		int length = frame.length;
		for (int j = 0; j < length; j += 2) {
			int part;
			if ((part = frame[j] >> 4) >= 0) {
				byte slot = egTable[(part << 1) + 1];
				byte category = egTable[part << 1];
				byte equipVal = defData[category];
				if (category == 1 && equipVal > 32) {
					equipVal = (byte) (31 + (defData[1] - 40) / 10);
				}
				byte tile;
				if ((tile = equipTable[category][equipVal][slot]) != -1) {
					short cell = frame[j];
					boolean flip = (cell & 0xf) >> 3 == 1;
					byte rotation = (byte) (cell & 7);
					short size = tileData[part][tile * 3 + 1];
					byte tileW = (byte) (size >> 8);
					byte tileH = (byte) size;
					short pivot = tileData[part][tile * 3 + 2];
					byte pivotX = (byte) (pivot >> 8);
					byte pivotY = (byte) pivot;
					short offset = frame[j + 1];
					byte dx = (byte) (offset >> 8);
					byte dy = (byte) offset;
					int originX = pivotX;
					int originY = pivotY;
					byte rotW = tileW;
					byte rotH = tileH;
					if (rotation == 1 || rotation == 3) {
						rotW = tileH;
						rotH = tileW;
					}
					if (mirror) {
						flip = mirror ^ flip;
						dx = (byte) -dx;
						rotation = (byte) ((4 - rotation) % 4);
					}
					switch (rotation) {
					case 0:
						if (flip) {
							originX = rotW - pivotX;
						}
						break;
					case 1:
						originX = rotW - pivotY;
						if (flip)
							originY = rotH - pivotX;
						else
							originY = pivotX;
						break;
					case 2:
						originY = rotH - pivotY;
						if (!flip)
							originX = rotW - pivotX;
						else
							originX = pivotX;
						break;
					case 3:
						originX = pivotY;
						if (!flip)
							originY = rotH - pivotX;
						else
							originY = pivotX;
						break;
					default:
						break;
					}
					// blended drawing only when flag 6 is set and the part's spell type is 2
					boolean blended = defData[6] == 1;
					if (blended && spellTypes[part] != 2) {
						blended = false;
					}
					short source = tileData[part][tile * 3];
					int srcX;
					if ((srcX = source >> 8) < 0) {
						srcX += 256;
					}
					if (!blended) {
						ImageRenderer.drawRegion(g,
								ImageManager.getInstance().getImageRegion(
										partImageId(part, tile, (defData[1] - 40) % 10), 0, srcX,
										source & 0xff, tileW, tileH, 0),
								0, 0, tileW, tileH,
								flipFlags[(flip ? 4 : 0) + rotation], x + (dx - originX),
								y + (dy - originY), 20);
					} else {
						// Blended parts combine the tile with a layer taken from sheet S0_IMAGE +
						// spellType at the same source position.
						ImageRenderer.drawBlendedRegion(g,
								ImageManager.getInstance().getImageRegion(
										partImageId(part, tile, (defData[1] - 40) % 10), 0, srcX,
										source & 0xff, tileW, tileH, 0),
								ImageRenderer.getBlendLayer(ImageManager.S0_IMAGE + spellTypes[part], srcX,
										source & 0xff, 5, 98137343),
								0, 0, tileW, tileH, flipFlags[(flip ? 4 : 0) + rotation], x + (dx - originX),
								y + (dy - originY), 20, 5, 98137343);
					}
					int left = dx - originX;
					if (minX > left) {
						minX = left;
					}
					if (maxX < left + tileW) {
						maxX = left + tileW;
					}
					int top = dy - originY;
					if (minY > top) {
						minY = top;
					}
					if (maxY < top + tileH) {
						maxY = top + tileH;
					}
				}
			}
		}
		shift(minX, minY, maxX - minX, maxY - minY);
	}

	/**
	 * Values 0–5 select sheet S0_IMAGE + value. Other values are read unsigned: tiles at or above
	 * value >> 3 use FASHION_BASE + fashionIndex, and lower tiles use S0_IMAGE + (value & 7). For
	 * a byte of -94 (162), tiles 20 and up go to the fashion sheet and the rest to S0_IMAGE + 2.
	 */
	private static int partImageId(int part, int tile, int fashionIndex) {
		int imageId = ImageManager.S0_IMAGE + spellTypes[part];
		// A negative fashion index, for example (35 - 40) % 10 = -5, becomes 0.
		if (fashionIndex < 0)
			fashionIndex = 0;
		int type;
		if ((type = spellTypes[part]) > 5 || type < 0) {
			if (type < 0)
				type += 256;
			if (tile >= type >> 3)
				imageId = ImageManager.FASHION_BASE + fashionIndex;
			else
				imageId = ImageManager.S0_IMAGE + (type & 7);
		}
		return imageId;
	}

	/**
	 * Draws a character centred on (centerX, bottomY) from frame 304, 330 or 272. It first finds
	 * the centre of an anchor part, then draws the chosen parts mirrored and counter-rotated
	 * around that centre. It reads only static tables and its arguments.
	 */
	public final void drawCharacter(Graphics g, byte[] data, int centerX,
			int bottomY, boolean isNpc, int spriteIndex) {
		int frameIndex = 304;
		int anchorPart = 3;
		int secondaryPart = 5;
		boolean singlePart = false;
		if (data == null)
			frameIndex = 330;
		// Any sprite index from 1618 to 2499 with data present uses the NPC layout.
		if (data != null && spriteIndex >= 1500 && spriteIndex < 2500)
			if (spriteIndex >= 2118) {
				isNpc = true;
			} else if (spriteIndex >= 1618) {
				isNpc = true;
			}
		// NPCs anchor on part 2; secondaryPart is only read in the player layout.
		if (isNpc) {
			frameIndex = 272;
			anchorPart = 2;
			secondaryPart = 500;
		}
		// Without data, row 6 of animParamTable supplies the appearance and only part 3 is drawn.
		if (data == null) {
			data = animParamTable[6];
			singlePart = true;
		}
		short[] frame = frameData[frameIndex];
		int offsetX = 0;
		int offsetY = 0;
		int length = frame.length;
		for (int j = 0; j < length; j += 2) {
			int part = frame[j] >> 4;
			int tmpX = 0;
			int tmpY = 0;
			// In the player layout, whichever of part 3 and part 5 comes later in the frame sets
			// the centre. A part 5 centre with x 0 is ignored, and a -1 tile skips the entry.
			if (!isNpc && part == secondaryPart) {
				byte tile;
				if ((tile = equipTable[egTable[part << 1]][data[egTable[part << 1]]][egTable[(part << 1) + 1]]) == -1) {
					continue;
				}
				short pivot = tileData[part][tile * 3 + 2];
				byte pivotX = (byte) (pivot >> 8);
				byte pivotY = (byte) pivot;
				short offset = frame[j + 1];
				byte dx = (byte) (offset >> 8);
				byte dy = (byte) offset;
				short size = tileData[part][tile * 3 + 1];
				byte tileW = (byte) (size >> 8);
				byte tileH = (byte) size;
				// Centre of the part's box relative to the foot: dx 4, pivotX 6 and tileW 12 give
				// 4 - 6 + 6 = 4.
				tmpX = dx - pivotX + (tileW >> 1);
				tmpY = dy - pivotY + (tileH >> 1);
			}
			if (part == anchorPart) {
				byte tile;
				if ((tile = equipTable[egTable[part << 1]][data[egTable[part << 1]]][egTable[(part << 1) + 1]]) == -1) {
					continue;
				}
				short pivot = tileData[part][tile * 3 + 2];
				byte pivotX = (byte) (pivot >> 8);
				byte pivotY = (byte) pivot;
				short offset = frame[j + 1];
				byte dx = (byte) (offset >> 8);
				byte dy = (byte) offset;
				short size = tileData[part][tile * 3 + 1];
				byte tileW = (byte) (size >> 8);
				byte tileH = (byte) size;
				offsetX = dx - pivotX + (tileW >> 1);
				offsetY = dy - pivotY + (tileH >> 1);
				// NPCs stop at the first anchor part found.
				if (isNpc)
					break;
			}
			if (!isNpc && tmpX != 0) {
				offsetX = tmpX;
				offsetY = tmpY;
			}
		}
		int shiftX = 0;
		int shiftY = 0;
		length = frame.length;
		for (int j = 0; j < length; j += 2) {
			int part = frame[j] >> 4;
			// Only part 3 is drawn without data. Otherwise parts 0–2 (NPC) or 0–5 (player) are
			// drawn, along with parts 59–66.
			if (singlePart ? part == 3
					: part >= 0 && (part <= (isNpc ? 2 : 5) || part >= 59) && part <= 66) {
				byte slot = egTable[(part << 1) + 1];
				byte category = egTable[part << 1];
				byte equipVal = data[category];
				if (category == 1 && equipVal > 32) {
					equipVal = (byte) (31 + (data[1] - 40) / 10);
				}
				byte tile;
				if ((tile = equipTable[category][equipVal][slot]) != -1) {
					short cell = frame[j];
					int flip = (cell & 0xf) >> 3 == 1 ? 1 : 0;
					byte rotation = (byte) (cell & 7);
					short size = tileData[part][tile * 3 + 1];
					byte tileW = (byte) (size >> 8);
					byte tileH = (byte) size;
					short pivot = tileData[part][tile * 3 + 2];
					byte pivotX = (byte) (pivot >> 8);
					byte pivotY = (byte) pivot;
					short offset = frame[j + 1];
					byte dx = (byte) (offset >> 8);
					byte dy = (byte) offset;
					// Each part's flip is inverted and its turn reversed, so the character is
					// drawn mirrored relative to the frame data.
					int flipped = 1 ^ flip;
					byte turned;
					// The cases rotate each part's centre offset from the anchor to match the
					// reversed turn; with no turn and the flip set, only x is negated.
					switch (turned = (byte) ((4 - rotation) % 4)) {
					case 0:
						if (flipped != 0) {
							shiftX = -(dx - pivotX + (tileW >> 1) - offsetX);
							shiftY = dy - pivotY + (tileH >> 1) - offsetY;
							break;
						}
						shiftX = dx - pivotX + (tileW >> 1) - offsetX;
						shiftY = dy - pivotY + (tileH >> 1) - offsetY;
						break;
					case 1:
						if (flipped != 0) {
							shiftX = -(dy - pivotY + (tileH >> 1) - offsetY);
							shiftY = -(dx - pivotX + (tileW >> 1) - offsetX);
							break;
						}
						shiftX = -(dy - pivotY + (tileH >> 1) - offsetY);
						shiftY = dx - pivotX + (tileW >> 1) - offsetX;
						break;
					case 2:
						if (flipped == 0) {
							shiftX = -(dx - pivotX + (tileW >> 1) - offsetX);
							shiftY = -(dy - pivotY + (tileH >> 1) - offsetY);
							break;
						}
						shiftX = dx - pivotX + (tileW >> 1) - offsetX;
						shiftY = -(dy - pivotY + (tileH >> 1) - offsetY);
						break;
					case 3:
						if (flipped == 0) {
							shiftX = dy - pivotY + (tileH >> 1) - offsetY;
							shiftY = -(dx - pivotX + (tileW >> 1) - offsetX);
							break;
						}
						shiftX = dy - pivotY + (tileH >> 1) - offsetY;
						shiftY = dx - pivotX + (tileW >> 1) - offsetX;
						break;
					default:
						break;
					}
					short source = tileData[part][tile * 3];
					int srcX;
					if ((srcX = source >> 8) < 0) {
						srcX += 256;
					}
					ImageRenderer.drawRegion(g,
							ImageManager.getInstance().getImageRegion(partImageId(part, tile, (data[1] - 40) % 10), 0, srcX,
									source & 0xff, tileW, tileH, 0), 0, 0, tileW,
							tileH, flipFlags[(flipped != 0 ? 4 : 0) + turned], centerX + shiftX - (tileW >> 1),
							bottomY + shiftY - (tileH >> 1), 20);
				}
			}
		}
	}
	
	/**
	 * Directions 2 and up share table column 2; 0 and 1 and negative values pass through.
	 */
	private static byte clampDirection(byte direction) {
		if (direction >= 2)
			return 2;
		return direction;
	}

	/**
	 * This returns false and changes nothing when an action state would replace another action
	 * state. Otherwise newState is applied, then remapped by level, render type and isDying.
	 */
	public final boolean setState(byte newState, byte renderType) {
		// Action states are the ones listed in isActionState; only entering one of them resets
		// frameIndex.
		if (isActionState(state) && isActionState(newState))
			return false;
		// Reached when either the old or the new state is not an action state.
		state = newState;
		if (isActionState(state)) {
			// State 3 stays 3, or becomes 7 while dying.
			if(state==3){
				if(isDying)
					state=7;
            }else{
                // Other action states are replaced by the level's action state. For newState 9 it
                // steps one further, except that 15 falls back to 14 and 3 jumps to 9.
                if (level > 0) {
                    state = LevelStates.actionStates[level - 5];
                    if (newState == 9) {
                        state++;
                        if (state == 15)
                            state--;
                        else if (state == 3)
                            state = 9;
                    }
                    if (isDying)
                        state = LevelStates.actionStates[level + 1];
                } else {
                    // Without a positive level every such action becomes 21, or 8 while dying.
                    state = 21;
                    if (isDying)
                        state = 8;
                }
            }
			// Non-action states keep the current frameIndex.
			frameIndex = 0;
		}
		// A copy, so render types 5 and 0 can cancel the dying remap without changing isDying.
		boolean dying = isDying;
		// For indices 1500-1617 and 2001-2117, render types 2 and 4 shift the state by 24.
		if ((renderType == 2 || renderType == 4)
				&& entity.index >= 1500
				&& entity.index < 2500
				&& (entity.index < 1618 || entity.index > 2000
						&& entity.index < 2118)) {
            // This replaces any remap above with newState + 24: newState 1 gives 25.
            state = (byte)(newState + 24);
        }
		if (level > 0)
			if (newState == 16)
				state = LevelStates.skillStates[level - 5];
		// Render types 5 and 0 cancel the dying remap below.
		if ((renderType == 5 || renderType == 0) && entity.index > 0) {
			dying = false;
            if (newState != 3 && isActionState(newState)) {
                if (entity.index >= 1500 && entity.index < 2500)
                    state = 26;
                else
                    state = 2;
            } else if (newState != 16 && newState != 21 && newState != 17 && newState != 18 && newState != 19 && newState != 9 && newState != 12) {
                if (entity.index >= 1500 && entity.index < 2500)
                    state = (byte)(newState + 24);
            } else if (entity.index >= 1500 && entity.index < 2500) {
                state = 26;
            } else {
                state = 2;
            }
		}
		// While dying, idle 0 becomes 5, 1 becomes 6, and skill 16 becomes 20 with a positive
		// level or 19 without.
		if (dying) {
			if (newState == 0)
				state = 5;
			else if (newState == 1)
				state = 6;
			else if (newState == 16) {
				if (level > 0)
					state = 20;
				else
					state = 19;
			}
		}
		// true means newState was applied.
		return true;
	}

	/**
	 * Steps one animation frame per call. Paperdolls drawn from appearance (index 0 or below)
	 * under types 0, 5 and 11 are handled here; other indices under those types fall through,
	 * together with types 2, 4 and 10, to advanceEffectFrame.
	 */
	public final void advanceFrame(byte renderType) {
		switch (renderType) {
		case 0:
        case 5:
        case 11:
			if (entity.index <= 0) {
				frameIndex += 1;
				// When an action motion runs past its last frame, the entity returns to state 0.
				if (frameIndex >= motionData[actionSortTable[state][clampDirection(direction)]].length) {
					frameIndex = 0;
					if (isActionState(state)) {
						// Returns to state 0 rather than idleState.
						setState((byte) 0, renderType);
						return;
					}
				}
				break;
			}
			// fall through
        case 2:
        case 4:
        case 10:
			advanceEffectFrame(renderType);
			break;
		default:
			break;
		}
	}

	/**
	 * Advances by index range: monsters return to state 0 after an action, and paperdolls and
	 * FrameSets return to idleState. NPC and picture indices do not advance.
	 */
	private void advanceEffectFrame(byte renderType) {
		short index = this.entity.index;
		if (this.entity.index >= 500 && this.entity.index < 1500) {
			short spriteIndex;
			if (this.entity.index >= 1000) {
				spriteIndex = (short) (index - 1000);
			} else {
                spriteIndex = (short) (index - 500);
            }
			this.frameIndex = (byte) (this.frameIndex + 1);
			// The row is found the same way drawEntity finds it, so both stay on the same motion.
			if (this.frameIndex >= motion1Data[monsterSortTable[spriteIndex * 15 + this.state * 3 + clampDirection(this.direction)]].length) {
				this.frameIndex = 0;
				if (isActionState(this.state))
					setState((byte) 0, renderType);
			}
			return;
		}
		if (this.entity.index >= 1500 && this.entity.index < 2500) {
			this.frameIndex = (byte)(this.frameIndex + 1);
            if (this.frameIndex >= motionData[actionSortTable[state][clampDirection(direction)]].length) {
                this.frameIndex = 0;
                if (isActionState(this.state)) {
                    setState(this.idleState, renderType);
                    return;
                }
                if (this.state == 4)
                    this.frameIndex = 0;
            }
		}
		else{
			FrameSet obj;
			// Only indices from 20000 up with a cached FrameSet advance here.
			if (this.entity.index >= 20000
					&& (obj = (FrameSet)  objectCache.get(entity.index)) != null) {
				this.frameIndex = (byte) (this.frameIndex + 1);
				if (frameIndex >= obj.motions[obj.sortTable[this.state * 3 + clampDirection(this.direction)]].length) {
					this.frameIndex = 0;
					if (isActionState(this.state)) {
						setState(this.idleState, renderType);
						return;
					}
					if (this.state == 4)
						this.frameIndex = 0;
				}

			}
		}
	}
	/**
	 * Fourteen states count as actions: 2, 3, 7, 8–15, 21, 26 and 27. setState refuses to replace
	 * one action with another, and the advance methods reset to idle only after an action.
	 */
	public static boolean isActionState(byte state) {
		if (state >= 8 && state <= 15 || state == 21 || state == 7 || state == 3
				|| state == 2 || state == 26 || state == 27)
			return true;
		return false;
	}

	/**
	 * Loads the paperdoll tables once; the tileData check makes later calls do nothing. Must run
	 * before any paperdoll drawing or measuring.
	 */
	public static final void loadTables() {
		if (tileData != null)
			return;
		tileData = GameResources.loadShortMatrix("/tile.dat");
		spellTypes = GameResources.loadBytes("/spell.dat");
		frameData = GameResources.loadTaggedShorts("/frame.dat");
		motionData = GameResources.loadShortJagged("/motion.dat");
		equipTable = GameResources.loadByteCube("/equip.dat");
		egTable = GameResources.loadByteInterleaved("/eg.dat");
		actionSortTable = GameResources.loadByteJagged("/sort.dat");
	}

	/**
	 * Loads the monster-frame tables once, guarded by tile1Data; required by drawFrame,
	 * getFrameWidth, getFrameHeight and drawIcon for 500–1499.
	 */
	public static final void loadSecondaryTables() {
		if (tile1Data != null)
			return;
		tile1Data = GameResources.loadShortPairs("/tile1.dat");
		frame1Data = GameResources.loadFlattenedShorts("/frame1.dat");
		motion1Data = GameResources.loadShortJagged("/motion1.dat");
		monsterSortTable = GameResources.loadFlatShortTable("/sort1.dat");
	}

	/**
	 * Horizontal extent of a paperdoll frame for the given appearance, ignoring rotation and flip.
	 * The remap of values above 32 here uses the part's own appearance byte for every category.
	 * With no drawn part the result is -2000.
	 */
	public static int measureWidth(int frameId, byte[] equipData) {
		int minX = 1000;
		int maxX = -1000;
		int count = frameData[frameId].length / 2;
		for (int k = 0; k < count; k++) {
			int part;
			byte tile;
			if ((part = frameData[frameId][k << 1] >> 4) != -1
					&& (tile = equipTable[egTable[part << 1]][equipData[egTable[part << 1]] > 32
							? 31 + (equipData[egTable[part << 1]] - 40) / 10
							: equipData[egTable[part << 1]]][egTable[(part << 1) + 1]]) != -1) {
				byte tileW = (byte) (tileData[part][tile * 3 + 1] >> 8);
				// The sign-extended high byte is the signed pivot x.
				int pivotX = tileData[part][tile * 3 + 2] >> 8;
				int left = (frameData[frameId][(k << 1) + 1] >> 8) - pivotX;
				if (minX > left) {
					minX = left;
				}
				if (maxX < left + tileW) {
					maxX = left + tileW;
				}
			}
		}
		return maxX - minX;
	}

	/**
	 * Feet sit 50 pixels below y for any non-null parameters, and 0 for null.
	 */
	public static int getHeightOffset(byte[] animParams) {
		if (animParams == null)
			return 0;
		return 50;
	}

	/**
	 * Vertical extent, reading the pivot y as 0..255 here. The result is cast to byte, so extents
	 * above 127 wrap: 130 returns -126.
	 */
	public static int measureHeight(int frameId, byte[] equipData) {
		int minY = 1000;
		int maxY = -1000;
		int count = frameData[frameId].length / 2;
		for (int k = 0; k < count; k++) {
			int part;
			byte tile;
			if ((part = frameData[frameId][k << 1] >> 4) != -1
					&& (tile = equipTable[egTable[part << 1]][equipData[egTable[part << 1]] > 32
							? 31 + (equipData[egTable[part << 1]] - 40) / 10
							: equipData[egTable[part << 1]]][egTable[(part << 1) + 1]]) != -1) {
				byte dy = (byte) frameData[frameId][(k << 1) + 1];
				byte tileH = (byte) tileData[part][tile * 3 + 1];
				int top = dy - (tileData[part][tile * 3 + 2] & 0xff);
				if (minY > top) {
					minY = top;
				}
				if (maxY < top + tileH) {
					maxY = top + tileH;
				}
			}
		}
		return (byte) (maxY - minY);
	}

	/**
	 * Monster frame height from the dy bytes and tile heights, without pivots or rotation; also
	 * wraps through a byte cast.
	 */
	public static int getFrameHeight(int frameId) {
        int minY = 1000;
        int maxY = -1000;
        int count = (frame1Data[frameId + 1] - frame1Data[frameId]) / 2;

        for (int k = 0; k < count; k++) {
            short tile = (short) (frame1Data[frame1Data[frameId] + 10000 + (k << 1)] >> 6);
            // A -1 tile ends the frame, as in drawFrame.
            if (tile == -1) {
                break;
            }
            int tileH = tile1Data[tile][1] & 255;
            byte dy = (byte) frame1Data[frame1Data[frameId] + 10000 + (k << 1) + 1];

            if (minY > dy) {
                minY = dy;
            }

            if (maxY < dy + tileH) {
                maxY = dy + tileH;
            }
        }

        return (byte) (maxY - minY);
    }

	/**
	 * Monster frame width; the tile width comes from a sign-extended shift of the size short.
	 */
	public static int getFrameWidth(int frameId) {
        int minX = 1000;
        int maxX = -1000;
        int count = (frame1Data[frameId + 1] - frame1Data[frameId]) / 2;

        for (int k = 0; k < count; k++) {
            short tile = (short) (frame1Data[frame1Data[frameId] + 10000 + (k << 1)] >> 6);
            if (tile == -1) {
                break;
            }
            int tileW = tile1Data[tile][1] >> 8;
            // dx is the signed high byte of the second short.
            byte dx = (byte) (frame1Data[frame1Data[frameId] + 10000 + (k << 1) + 1] >> 8);

            if (minX > dx) {
                minX = dx;
            }

            if (maxX < dx + tileW) {
                maxX = dx + tileW;
            }
        }

        return (byte) (maxX - minX);
    }

	/**
	 * Width of a FrameSet frame, read the same way drawEntity lays it out without turning or
	 * mirroring.
	 */
	public static int getObjectWidth(int frameId, FrameSet fs) {
        short minX = 1000;
        int maxX = -1000;
        // Records are three shorts (cell, dx, dy) from offset 10000. The tile width is read as
        // 0..255 and dx as signed, as drawEntity draws them; a -1 tile draws nothing.
        int count = (fs.frames[frameId + 1] - fs.frames[frameId]) / 3;

        for (int k = 0; k < count; k++) {
            short tile = (short) (fs.frames[fs.frames[frameId] + 10000 + k * 3] >> 6);
            if (tile == -1) {
                continue;
            }
            int tileW = fs.tiles[tile][1] >> 8 & 255;
            short dx = fs.frames[fs.frames[frameId] + 10000 + k * 3 + 1];

            if (minX > dx) {
                minX = dx;
            }

            if (maxX < dx + tileW) {
                maxX = dx + tileW;
            }
        }

        return maxX - minX;
    }

	/**
	 * Height of a FrameSet frame. Negative dy values are raised by 256, so -10 counts as 246.
	 */
	public static int getObjectHeight(int frameId, FrameSet fs) {
        short minY = 1000;
        int maxY = -1000;
        int count = (fs.frames[frameId + 1] - fs.frames[frameId]) / 3;

        for (int k = 0; k < count; k++) {
            short tile = (short) (fs.frames[fs.frames[frameId] + 10000 + k * 3] >> 6);
            if (tile == -1) {
                continue;
            }
            int tileH = fs.tiles[tile][1] & 255;
            short dy;

            if ((dy = fs.frames[fs.frames[frameId] + 10000 + k * 3 + 2]) < 0) {
                dy += 256;
            }

            if (tileH < 0) {
                tileH += 256;
            }

            if (minY > dy) {
                minY = dy;
            }

            if (maxY < dy + tileH) {
                maxY = dy + tileH;
            }
        }

        return maxY - minY;
    }

	/**
	 * Plays a paperdoll idle animation driven by counters inside animParams, then draws it through
	 * placeholder at x + width/2 with feet 50 pixels below y. The last byte is a frame counter
	 * advanced on each call; below 80 it plays the motion in the third-last byte, and from 80 the
	 * motion in the second-last byte at counter - 80.
	 */
	public static final void drawAnimatedSprite(Graphics g, byte[] animParams,
			int x, int y, int width) {
		if (animParams == null)
			return;
		int length = animParams.length - 1;
		animParams[length]++;
		short frameId;
        if (animParams[length] >= 80) {
            // Out-of-range motion numbers are written back into animParams as 0, or as 2 for the
            // lower range.
            if (animParams[length - 1] >= motionData.length) {
                animParams[length - 1] = 0;
            }

            // When the upper motion runs out, the counter goes back to 80 and that motion loops.
            if (animParams[length] % 80 >= motionData[animParams[length - 1]].length) {
                animParams[length] = 80;
            }

            frameId = motionData[animParams[length - 1]][animParams[length] % 80];
        } else {
            if (animParams[length - 2] >= motionData.length) {
                animParams[length - 2] = 2;
            }

            // The lower motion loops from 0. Because of this reset, the counter reaches 80 by
            // itself only if that motion has at least 80 frames.
            if (animParams[length] >= motionData[animParams[length - 2]].length) {
                animParams[length] = 0;
            }
            frameId = motionData[animParams[length - 2]][animParams[length]];
        }
		int heightOffset = getHeightOffset(animParams);
		int centerX = x + (width >> 1);
		int bottomY = y + heightOffset;
		if (!MemoryProfile.castShadows) {
			GameCanvas.pictureRenderer.drawSprite(g, 263, centerX - 11,
					bottomY - 6, 0, 0);
		}
		placeholder.drawPartsWithTiles(g, frameData[frameId],
				animParams, centerX, bottomY, false);
	}

	/**
	 * Draws a static preview of an index at (x, y) by range, using the first frame of a chosen
	 * motion, so no instance state is needed. Paperdoll and monster previews go through
	 * placeholder.
	 */
	public static final void drawIcon(Graphics g, int type, int x, int y) {
		if (type < 500) {
			GameCanvas.pictureRenderer.drawSprite(g, type, x + 8, y + 8,
					0, 0);
			return;
		}
		if (type >= 500 && type < 1500) {
			// Sort entry 1 is state 0 facing 1; entry 13 (4*3 + 1) is state 4 facing 1, used for
			// 1000–1499.
			int sortOffset = 1;
			if (type >= 1000) {
				type -= 1000;
				sortOffset = 13;
			} else {
				type -= 500;
			}
			int frameWidth = getFrameWidth(motion1Data[monsterSortTable[type * 15 + sortOffset]][0]);
			int frameHeight = getFrameHeight(motion1Data[monsterSortTable[type * 15 + sortOffset]][0]);
			// The frame is centred at x + width/2 with feet frameHeight + 2 below y.
			placeholder.drawFrame(g, motion1Data[monsterSortTable[type * 15 + sortOffset]][0], x + (frameWidth >> 1), y + frameHeight + 2, false);
			return;
		}
		if (type >= 1500 && type < 2500) {
			// Action 24 for 1500–1617, 0 for 1618–1999, 28 for 2000–2117 and 4 from 2118.
			int action = 24;
			if (type >= 2000) {
				if (type < 2118) {
					action = 28;
				} else {
					action = 4;
				}
			} else if (type >= 1618) {
				action = 0;
			}

			// Width is measured from direction column 2, while height and the drawing use column
			// 1.
			int frameWidth = measureWidth(motionData[actionSortTable[action][2]][0],
					animParamTable[getSpriteParams(type)[0]]);
			byte[] params = animParamTable[getSpriteParams(type)[0]];
			int frameHeight = measureHeight(motionData[actionSortTable[action][1]][0],
					params);

			placeholder.drawPartsWithTiles(g,
					frameData[motionData[actionSortTable[action][1]][0]],
					animParamTable[getSpriteParams(type)[0]], x + (frameWidth >> 1), y
							+ frameHeight, false);
			return;
		}
		// 2500–3000 all share NPC slot icon 0.
		if (type >= 2500 && type < 3001) {
			ImageManager.getInstance().drawSlotIcon(g, ImageManager.NPC_IMAGE, 0,
					x, y, 0,
					0, 20, 3);
			return;
		}
		if (type >= 3001 && type < 4000) {
			ImageManager.getInstance().drawIcon(g,
					ImageManager.NPC_IMAGE, type - 3001, x, y, 0,
					0, 20);
			return;
		}
		if (type >= 4000) {
			byte[] row;
			(row = animParamTable[0])[5] = (byte) (type - 4000);
			int frameWidth = measureWidth(motionData[actionSortTable[22][2]][0],
					animParamTable[0]);
			int frameHeight = measureHeight(motionData[actionSortTable[22][2]][0],
					row);
			placeholder.drawPartsWithTiles(g,
					frameData[motionData[actionSortTable[22][2]][0]],
					animParamTable[0], x + (frameWidth >> 1), y + frameHeight, false);
		}
	}

	/**
	 * [0] is the animParamTable row for 1500–1999 or 2000–2499, clamped to the last row; [1] is 0
	 * or 4. Other indices give {0, 0}.
	 */
	private static int[] getSpriteParams(int index) {
		int[] params = new int[2];
		if (index >= 1500 && index < 2000) {
			params[0] = index - 1500;
			params[1] = 0;
		} else if (index >= 2000 && index < 2500) {
			params[0] = index - 2000;
			params[1] = 4;
		}
		if (params[0] >= animParamTable.length)
			params[0] = animParamTable.length - 1;
		return params;
	}

	/**
	 * Stores the shared table row as the entity's appearance and sets the idle state by range; an
	 * index outside 1500–2499 changes nothing.
	 */
	public final void setSpriteTable(short index) {
		if (index >= 1500 && index < 2000) {
			if (index - 1500 >= animParamTable.length) {
				entity.appearance = animParamTable[animParamTable.length - 1];
			} else {
				entity.appearance = animParamTable[index - 1500];
			}
			this.idleState = 0;
			return;
		}
		if (index >= 2000 && index < 2500) {
			if (index - 2000 >= animParamTable.length) {
				entity.appearance = animParamTable[animParamTable.length - 1];
			} else {
				entity.appearance = animParamTable[index - 2000];
			}
			this.idleState = 4;
		}
	}
	
	/**
	 * Reads a FrameSet from the stream and gives every registered object with that index the width
	 * and height of its first frame at sort entry 1 (state 0, facing 1). The FrameSet is then
	 * cached for drawEntity and advanceEffectFrame.
	 */
	public static void loadEntityData(int index, DataInputStream stream) {
		FrameSet fs = new FrameSet(stream);
        int count = SpriteRegistry.sprites.size();
        for (int k = 0; k < count; k++) {
            GameObject object;
            if ((object = (GameObject)SpriteRegistry.sprites.elementAt(k)).index == index) {
                object.parent.spriteHeight = (short)getObjectHeight(fs.motions[fs.sortTable[1]][0], fs);
                object.parent.spriteWidth = (short)getObjectWidth(fs.motions[fs.sortTable[1]][0], fs);
            }
        }
        objectCache.put(index, fs);
	}
	
	@Override
	public final void activate() {
		// This fires only once impactEffect has been set; -1 means none.
		if (impactEffect != -1)
			Effects.addEffectBetween(this, this, -1L, impactEffect, false, direction);
	}
	/**
	 * Uses the same 3001 offset as the NPC sheet lookups in drawEntity: 3001 maps to 0.
	 */
	public static int toEffectIndex(int entityIndex) {
        return entityIndex - 3001;
    }
}
