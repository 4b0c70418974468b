package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A pet actor, built either from a stream record or as a fixed default. It registers itself in
 * SpriteRegistry and first removes any sprite already holding the same unitId.
 */
public final class PetSprite extends Unit {
	public long ownerUnitId;
	Unit owner;
	private String[] labels = {"升级了！"};
	public byte category;
	boolean highlighted;

	public PetSprite(DataInputStream stream) {
		try {
			labels[0] = GameResources.getWord(206);
			nameColor = -16755202;
			parent = new EntitySprite(this);
			unitId = stream.readLong();
			// If the id is the hero's, construction stops here. The rest of the record stays
			// unread and the pet is never registered.
			if(unitId == Hero.getOrCreate().unitId)
				return;
			short x = stream.readShort();
			short y = stream.readShort();
			category = stream.readByte();
			highlighted = stream.readByte() == 1;
			stepSize = stream.readByte();
			ownerUnitId = stream.readLong();
			// owner is null when the owning sprite is not registered yet.
			owner = (Unit) SpriteRegistry.findById(ownerUnitId);
			unitLevel = stream.readShort();
			label = stream.readUTF();
			index = stream.readShort();
			// Forces full alpha on the colour that was read, e.g. 0x00AA00 becomes 0xFF00AA00.
			nameColor = stream.readInt() | 0xFF000000;

			setDirection((byte) 1);
			kind = 4;
			// Removing the old entry first keeps at most one registry sprite per unitId. It goes
			// only once the whole record is read, so a short record leaves it in place.
			if(SpriteRegistry.findById(unitId) != null) {
				SpriteRegistry.removeSprite(SpriteRegistry.findById(unitId));
			}
			SpriteRegistry.addSprite(this);
			// measureLook sets spriteHeight itself and returns the width. setPlacement takes them
			// in that order.
			parent.spriteWidth = measureLook(this);
			parent.setPlacement(x, y, parent.spriteWidth, parent.spriteHeight);
			targetPixelX = (short) parent.getPosX();
			targetPixelY = (short) parent.getPosY();
			// Shifting by 4 converts pixels to 16-pixel tiles, e.g. pixel 210 is tile 13.
			tileX = (short) (parent.getPosX() >> 4);
			destTileX = tileX;
			tileY = (short) (parent.getPosY() >> 4);
			destTileY = tileY;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public PetSprite() {
		nameColor = -16755202;
		parent = new EntitySprite(this);
		unitId = 12000;
		if(unitId == Hero.getOrCreate().unitId)
			return;
		if(SpriteRegistry.findById(unitId) != null) {
			SpriteRegistry.removeSprite(SpriteRegistry.findById(unitId));
		}
		label = GameResources.getWord(207);
		labels[0] = GameResources.getWord(206);
		index = 1620;
		setDirection((byte) 1);
		kind = 4;
		SpriteRegistry.addSprite(this);
		parent.spriteWidth = measureLook(this);
		parent.setPlacement(210, 200, parent.spriteWidth, parent.spriteHeight);
		targetPixelX = (short) parent.getPosX();
		targetPixelY = (short) parent.getPosY();
		tileX = (short) (parent.getPosX() >> 4);
		destTileX = tileX;
		tileY = (short) (parent.getPosY() >> 4);
		destTileY = tileY;
	}

	/**
	 * index picks the size source. Below 500 it is the picture renderer. 500 to 1499 uses the monster table,
	 * with action 13 from 1000 and action 1 below. 1500 to 2499 uses the action table, with action
	 * 28 from 2000 and 24 below. 2500 to 3000 is a fixed 30 by 30. 3001 to 19999 is an NPC image
	 * and 20000 and up a downloaded look. The default return is 2. The NPC unit (NpcUnit) is sized
	 * here too.
	 */
	public static short measureLook(Unit unit) {
		short row = unit.index;
		short width = 2;
		if(unit.index < 500) {
			unit.parent.spriteHeight = (short) GameCanvas.pictureRenderer.heightOf(unit.index);
			width = (short) GameCanvas.pictureRenderer.widthOf(unit.index);
		}else if(unit.index >= 500 && unit.index < 1500) {
			int action = 1;
			if(unit.index >= 1000) {
				row = (short) (row - 1000);
				action = 13;
			} else {
				row = (short) (row - 500);
			}

			// monsterSortTable holds 15 actions per row, so row 3 with action 13 reads entry 58.
			unit.parent.spriteHeight = (short) EntitySprite.getFrameHeight(EntitySprite.motion1Data[EntitySprite.monsterSortTable[row * 15 + action]][0]);
			width = (short) EntitySprite.getFrameWidth(EntitySprite.motion1Data[EntitySprite.monsterSortTable[row * 15 + action]][0]);
		} else if(unit.index >= 1500 && unit.index < 2500) {
			int action = 24;
			if(unit.index >= 2000) {
				row = (short) (row - 2000);
				action = 28;
			} else {
				row = (short) (row - 1500);
			}

			// A row past the end of animParamTable moves index to the table's last entry before
			// the table is set.
			if(row > EntitySprite.animParamTable.length) {
				unit.index = (short) (1500 + EntitySprite.animParamTable.length - 1);
			}
			unit.parent.setSpriteTable(unit.index);
			unit.parent.spriteHeight = (short) EntitySprite.measureHeight(EntitySprite.motionData[EntitySprite.actionSortTable[action][0]][0],
					unit.appearance);
			width = (short) EntitySprite.measureWidth(EntitySprite.motionData[EntitySprite.actionSortTable[action][0]][0],
					unit.appearance);
		} else if(unit.index >= 2500 && unit.index < 3001) {
			unit.parent.spriteHeight = 30;
			unit.parent.spriteWidth = 30;
		} else if(unit.index >= 3001 && unit.index < 20000) {
			unit.parent.spriteHeight = (short) ImageManager.getInstance().getFrameHeight(ImageManager.NPC_IMAGE, EntitySprite
					.toEffectIndex(unit.index));
			width = (short) ImageManager.getInstance().getFrameWidth(ImageManager.NPC_IMAGE, EntitySprite.toEffectIndex(unit.index));
		} else if(row >= 20000) {
			FrameSet info;
			if((info = (FrameSet) EntitySprite.objectCache.get(row)) != null) {
				unit.parent.spriteHeight = (short) EntitySprite.getObjectHeight(
						info.motions[info.sortTable[1]][0], info);
				width = (short) EntitySprite.getObjectWidth(info.motions[info.sortTable[1]]
						[0], info);
			} else {
				byte[] data = null;
				if((data = GameResources.loadRecord("netmonimg_" + row)) != null) {
					if(GameCanvas.screenState == 3) {
						unit.blocked = true;
						return 2;
					}
					ImageManager.getInstance().cacheImage(row, data);
				} else {
					GameCanvas.instance.requestResource((byte) 0, row + "");
				}

				byte[] idData = null;
				if((idData = GameResources.loadRecord("netmondata_" + row)) != null) {
					ByteArrayInputStream bais = new ByteArrayInputStream(idData);
					DataInputStream dis = new DataInputStream(bais);
					EntitySprite.loadEntityData(row, dis);

					if((info = (FrameSet) EntitySprite.objectCache.get(row)) != null) {
						unit.parent.spriteHeight = (short) EntitySprite.getObjectHeight(
								info.motions[info.sortTable[1]][0], info);
						return (short) EntitySprite.getObjectWidth(info.motions[info.sortTable[1]][0], info);
					}
				} else {
					GameCanvas.instance.requestResource((byte) 1, row + "");
				}
			}
		}

		return width;
	}

	/**
	 * The label is drawn only when its anchor point lies on screen. It is red while highlighted,
	 * otherwise nameColor. When displayFilter is nonzero, only the hero's own pet shows a label.
	 */
	public final void drawSprite(Graphics g) {
		super.drawSprite(g);
		int screenX = getScreenX(), pixelY = getBottomY()
				- parent.offsetY - TextMetrics.lineHeight - 3;
		if((screenX >= 0 && screenX <= BaseCanvas.screenWidth) && (pixelY >= 0 && pixelY <= BaseCanvas.screenHeight)) {
			if(GameObject.displayFilter == 0)
				Widget.drawAlignedText(g, label, getScreenX(), pixelY, 2, highlighted ? 0xFFFF0000 : nameColor,
						0xFF000000, 0x11);
			else {
				if(ownerUnitId == Hero.instance.unitId) {
					Widget.drawAlignedText(g, label, getScreenX(), pixelY, 2, highlighted ? 0xFFFF0000 : nameColor,
							0xFF000000, 0x11);
				}
			}
		}
	}
}
