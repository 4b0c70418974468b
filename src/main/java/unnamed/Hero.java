/*
 * Represents the single player-controlled unit. It reads the hero's stats, item table and waypoint
 * lists from data streams, and turns key and pointer input into steps, targeting, skill casts and
 * menu shortcuts. It also draws the hotbar, HP bar, cast bar and party list. update() is the
 * per-frame entry point: it picks a branch from the status flags (timed cast, flag 32
 * auto-targeting, flag 16 death, or normal control), then runs the inherited update and clamps the
 * camera to the map. Skills pass through canUseSlot, which checks costs and targets and sets
 * castDuration, and then castSlot, which plays the effect, sends packet 1793 and starts cooldowns
 * in a name-keyed table that drawHotbar also reads. Shared state lives in the static singleton,
 * the static item table and SpriteRegistry.currentTarget, where the hero itself stands for having
 * no other target.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Unit
{
	public byte hpPotionThreshold = 0;
	public byte mpPotionThreshold = 0;
	/**
	 * Built anew by each loadItems call and set to null by reset with any mode other than 1.
	 * Entries are keyed by ElementDef.name, which is the same string stored in quickSlots and
	 * buffSlots.
	 */
	public static ItemTable itemTable;//技能表
	/**
	 * Maps a skill name or a "0"-prefixed shortcut tag to the frameTime, in milliseconds, at which
	 * its cooldown ends. A name counts as cooling while its value is greater than frameTime.
	 */
	private Hashtable cooldowns = new Hashtable();//冷却时间
	/**
	 * Each entry is an item name, "0" followed by a shortcut id, null, or the string "null". A
	 * page-relative slot s on page p is at index s + p * 9.
	 */
	public String[] quickSlots = new String[12];//快捷栏
	/**
	 * Number of hotbar pages; cycleSlotPage wraps pageIndex back to 0 once it passes slotCount -
	 * 1.
	 */
	public byte slotCount = 0;
	/**
	 * Four fixed cells, where null marks an empty cell; addMember fills the lowest free cell.
	 */
	public Unit[] party;//队友
	/**
	 * The singleton is created while static fields are still being initialized. Static fields
	 * declared below this line (offset tables, key tables, rangeLimit, specialSkillName) are still
	 * unset when the constructor runs, so the constructor must not read them.
	 */
	public static Hero instance = getOrCreate();
	public int curHp;
	public int maxHp;
	private int moveDx;
	private int moveDy;
	private static int[][][] dirOffsets = new int[][][] {{{0, -1}, {-1, 0}, {1, 0}, {-1, 0}, {1, 0}}, {{0, 1}, {-1, 0}, {1, 0}, {-1, 0}, {1, 0}}, {{-1, 0}, {0, -1}, {0, 1}, {0, -1}, {0, 1}}, {{1, 0}, {0, -1}, {0, 1}, {0, -1}, {0, 1}}};
	private static int[][][] checkOffsets = new int[][][] {{{0, -1}, {-1, -1}, {1, -1}, {-2, -1}, {2, -1}}, {{0, 1}, {-1, 1}, {1, 1}, {-2, 1}, {2, 1}}, {{-1, 0}, {-1, -1}, {-1, 1}, {-1, -2}, {-1, 2}}, {{1, 0}, {1, -1}, {1, 1}, {1, -2}, {1, 2}}};
	/**
	 * Gate in milliseconds for beginCombat and for attackSkillName in canUseSlot; each of them
	 * pushes it 3000 ms past the current frame.
	 */
	private long cooldownEnd;//攻击冷却
	/**
	 * rollKey subtracts base 10, so these keys give directions 0 to 3, the first index into
	 * dirOffsets and checkOffsets.
	 */
	private static byte[] directionKeys = new byte[]{10, 11, 12, 13};//方向键
	/**
	 * rollKey subtracts base 1, so keys 1 to 9 give slots 0 to 8. Keys 15 and 16 give 14 and 15,
	 * which useSlot ignores because it only acts on slots below 9.
	 */
	private static byte[] slotKeys = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 15, 0, 16};//快捷栏按键
	/**
	 * Page-relative slot index, from 0 to 8, used by castSlot, paintOverlay and
	 * getActiveSkillName.
	 */
	private byte selectedSlot;
	private byte keyIndex;
	/**
	 * Set just before packet 1560 is sent, from the tapped or picked-up kind 1 sprite.
	 */
	public static long targetId;
	/**
	 * Set to 0 or 1 by shortcuts 5 and 6 just before packet 1561 is sent.
	 */
	public static byte potionType;
	/**
	 * Start of the timed cast that runs while flag 1024 is set; paintOverlay and update both
	 * measure elapsed time from here.
	 */
	private long castStartTime;
	/**
	 * Length of that cast in milliseconds. canUseSlot sets it from the item and startCast sets it
	 * from the target, and a value of 0 makes callers cast at once instead.
	 */
	private long castDuration;
	/**
	 * Slot that update hands to castSlot when a timed quick-slot cast completes.
	 */
	private byte pendingSlot;
	public long lastTick;
	public boolean waitingTarget; 
	private long lastMoveTime = 0L; // 记录上次向服务器发送移动包的时刻
	/**
	 * Distance passed to SpriteRegistry.isInRange by isTargetInRange; both load and loadLite
	 * overwrite it.
	 */
	public static int rangeLimit = 30;
	/**
	 * True while the timed cast was started by startCast on a target. On completion, update then
	 * sends 2053 instead of calling castSlot.
	 */
	private boolean casting = false;
	public static boolean showArrow;
	public static byte loadedLevel;
	/**
	 * Skills that the flag 32 loop in selectNearestTarget uses in turn. Slots 4 and 5 are
	 * additionally limited by buffDurations and buffStartTimes.
	 */
	public String[] buffSlots = new String[6];
	private byte buffIndex;
	/**
	 * Name of a skill cast from outside the quick slots (the special skill or a buff). castSlot
	 * clears it, and getActiveSkillName and paintOverlay prefer it over the selected slot.
	 */
	private String activeSkill;
	/**
	 * Durations in seconds for buff slots 4 and 5, stored at index slot - 4.
	 */
	public int[] buffDurations = new int[2];
	private long[] buffStartTimes = new long[2]; // 对应开始计时的起始时间
	public boolean pendingTrade;
	/**
	 * Queue of short[3] entries {step in pixels per frame, x pixel, y pixel}, filled by
	 * loadWaypoints and consumed front first in update.
	 */
	private Vector moveQueue = new Vector();
	private short waypointStep;
	/**
	 * Simulated pixel position that walks toward targetX and targetY while followingWaypoints is
	 * set.
	 */
	private short curX, curY;
	private short targetX, targetY;
	public boolean followingWaypoints; // 标识当前路点是否处于逐帧模拟模式
	public boolean controlEnabled= true;
	public boolean inPath = false;
	/**
	 * Read from the item stream; canUseSlot gives it the 3 s cooldownEnd gate, and castSlot
	 * switches the sprite to state 2 for it.
	 */
	private static String attackSkillName;
	private static String specialSkillName = "";
	/**
	 * Milliseconds: load reads a byte of seconds and multiplies it by 1000. Shortcut 5 and tag
	 * "05" use the short value, shortcut 6 and tag "06" the long one.
	 */
	private static int shortCooldown;//短cd
	private static int longCooldown;//长cd
	public Vector pendingActions = new Vector();
	/**
	 * Frames counted while acting in combat; after more than 100 frames, processInput resends 776
	 * and 1280 and starts again from 0.
	 */
	private short idleCount = 0;
	boolean inCombat = false;
	public int pageIndex;//页码
	private int mouseY;
	boolean turnPending = false;
	/**
	 * resolveTarget alternates the sprite between state 2 and state 9 using this value, and update
	 * sets it back to 9 after more than 15 idle ticks.
	 */
	private int stateId = 9;//2攻击 9待机
	private int idleTicks;//待机时间
	/**
	 * Frames spent acting since the last beginCombat; beginCombat clears acting once it exceeds
	 * 100.
	 */
	private int stuckTicks = 100;
	/**
	 * Identity order that shuffleKeys replaces. While flag 4096 is set, rollKey sends key offsets
	 * 0 to 3 through it, direction keys included.
	 */
	private byte[] slotOrder = new byte[]{0,1,2,3};
	/**
	 * Lookup for key offsets 4 to 8 while flag 4096 is set; shuffleKeys reorders it in place.
	 */
	private byte[] slotPerm = new byte[]{1,2,3,4,5,6,7,8,9};

	/**
	 * Only kind and the party array are set here. The sprite (parent) stays null until load
	 * creates it.
	 */
	private Hero() {
		this.kind = 5;
		this.party = new Unit[4];
	}
	
	public static Hero getOrCreate() {
	      if(instance == null) {
	            instance = new Hero();
	      }

	      return instance;
	}

	public static Hero getInstance() {
		return getOrCreate();
	}

	/**
	 * Returns the hero's sprite, which stays null until load has run, or after reset with any mode
	 * other than 1.
	 */
	public static EntitySprite getRenderer() {
     	if(instance==null) {
     		instance  = new Hero();
      	}
   		return instance.parent;
	}
	
	public static void ensureInstance() {
	      if(instance==null)
	    	  instance = new Hero();
	}
	
	/**
	 * Reads one full hero record, and the read order must match the stream exactly. It then
	 * rebuilds the derived stats, clears the party, sizes and places the sprite, and centres the
	 * camera on it. A negative unitId gives kind 11 and sets the canvas busy, and any other id
	 * gives kind 5.
	 */
	public final void load(DataInputStream stream) {
      try {
         // A sprite of an earlier world view (the MIDlet was started again) is made anew.
         if(this.parent == null || this.parent.world != WorldView.currentWorld) {
            this.parent = new EntitySprite(this);
         }
         this.parent.isDying = false;
         lastMoveTime = BaseCanvas.frameTime;
         this.curHp = stream.readInt();
         this.maxHp = stream.readInt();
         this.unitId = stream.readLong();
         if(this.unitId < 0L) {
            this.kind = 11;
            GameCanvas.instance.busy = true;
         } else {
            this.kind = 5;
         }

         this.facing = stream.readByte();
         this.unitLevel = stream.readShort();
         this.label = stream.readUTF();
         this.hpPercent = stream.readByte();
         this.mpPercent = stream.readByte();
         this.pathDirection = stream.readByte();
         this.moveRange = stream.readByte();
         this.hpMax = stream.readInt();
         this.mpMax = stream.readInt();
         this.armor = stream.readInt();
         this.maxHealth = stream.readInt();
         updateStats();
         this.statusFlags = stream.readInt();
         // Byte seconds become milliseconds: for example, 3 becomes 3000.
         shortCooldown = stream.readByte() * 1000;
         longCooldown = stream.readByte() * 1000;
         setFlags(this.statusFlags);
         this.stepSize = stream.readByte();
         // This level on the sprite is what canUseSlot compares against item.frameCount.
         this.parent.level = stream.readByte();
         rangeLimit = stream.readByte();
         String s = stream.readUTF();
         this.badge = stream.readByte();
         this.appearance = GameResources.parseByteString(s);
         this.savedAppearance = GameResources.parseByteString(s);
         instance.clearParty();
         // The size is measured before setPlacement, which takes the width and height as
         // arguments.
         this.parent.spriteHeight = (byte)EntitySprite.measureHeight(0, this.appearance);
         this.parent.spriteWidth = (byte)EntitySprite.measureWidth(0, this.appearance);
         this.index = -1;
         this.nameColor = -1;
         this.parent.setState((byte)0, this.kind);
         this.setDirection((byte)1);
         SpriteRegistry.addSprite(this);
         this.parent.setPlacement(homeX, homeY, this.parent.spriteWidth, this.parent.spriteHeight);
         GameMain.canvas.resetView();
         // Scrolls so that the hero sits mid-screen: for example, posX 400 on a screen 320 wide
         // gives a camera x of 240.
         GameMain.scrollCamera(this.parent.getPosX() - (GameCanvas.screenWidth >> 1), this.parent.getPosY() - (GameCanvas.screenHeight >> 1));
      } catch (IOException e) {
         e.printStackTrace();
      }
	}
	
	public final void updateStats() {
   		// Each stat is a base value scaled by a percentage, truncated. For example, hpPercent 50
   		// and hpMax 240 give hp 120. Call it only after all eight fields are read.
   		this.hp = this.hpPercent * this.hpMax / 100;
   		this.mp = this.mpPercent * this.mpMax / 100;
   		this.level = this.pathDirection * this.armor / 100;
   		this.experience = this.moveRange * this.maxHealth / 100;
	}
	
	/**
	 * Reads a shorter record that gives the id, index, name and colour but no stats. It needs
	 * parent to be set already, because it writes parent.frameIndex. Any exception is swallowed
	 * and leaves the fields read so far in place.
	 */
	public final void loadLite(DataInputStream stream) {
   		try {
   			this.unitId = stream.readLong();
      		this.index = stream.readShort();
      		this.unitLevel = stream.readShort();
      		this.label = stream.readUTF();
      		this.hpPercent = stream.readByte();
      		this.stepSize = stream.readByte();
      		rangeLimit = stream.readByte();
      		this.nameColor = stream.readInt();
      		// Forces the alpha byte to opaque, so that an RGB value of 0x00FF00 becomes
      		// 0xFF00FF00.
      		this.nameColor |= 0xFF000000;
      		this.kind = 5;
      		this.parent.frameIndex = 0;
      		this.parent.setState((byte)0, this.kind);
      		this.setDirection((byte)1);
      		SpriteRegistry.addSprite(this);
		}catch (Exception e) {
		}
	}
	
	/**
	 * Replaces the whole item table with a count-prefixed list of records, then reads the names of
	 * the attack skill and the special skill. An IOException partway through leaves a partial
	 * table in place.
	 */
	public final void loadItems(DataInputStream stream) {
   		try {
      	itemTable = new ItemTable();
      	short count = stream.readShort();

      	for(int i = 0; i < count; ++i) {
         	ElementDef item;
         	(item = new ElementDef(itemTable)).name = stream.readUTF();
         	item.text = stream.readUTF();
         	item.imageName = stream.readUTF();
         	item.iconId = stream.readShort();
         	byte frameCount = stream.readByte();
         	item.requiredEffects = new String[frameCount];

         	for(int j = 0; j < frameCount; ++j) {
            	item.requiredEffects[j] = stream.readUTF();
         	}
         	
         	item.frameCount = stream.readByte();
         	// One byte in each record is read and discarded to keep the stream aligned.
         	stream.readByte();
         	item.type = stream.readByte();
         	item.direction = stream.readByte();
         	item.castSeconds = stream.readByte();
         	item.cooldownSeconds = stream.readShort();
         	item.sharedCooldown = stream.readByte();
         	item.x = stream.readShort();
         	item.effectIndex = stream.readShort();
         	itemTable.entries.put(item.name, item);
      	}
      	
      attackSkillName = stream.readUTF();  
      specialSkillName = stream.readUTF();
      // The special skill is given a cooldown that has already ended, so that lookups in
      // canUseSlot and drawHotbar find an entry; an existing entry is left untouched.
      if (!"".equals(specialSkillName) && !cooldowns.containsKey(specialSkillName)) {
        cooldowns.put(specialSkillName, new Long(BaseCanvas.frameTime));
      }
   		} catch (IOException e) {
   			e.printStackTrace();
   		}
	}
	
	public static Hashtable getItemTable() {
	      return itemTable == null?null:itemTable.entries;
	}
	
	/**
	 * While cursorActive is set, a click marker is drawn 20 px above the cursor on top of the
	 * sprite.
	 */
	public final void drawSprite(Graphics g) {
		super.drawSprite(g);
		if(cursorActive) {
			Widget.drawClickEffect(g,cursorX, cursorY - 20);
		}
	}
	

	/**
	 * Draws the cast bar only while flag 1024 is set. Elapsed time is scaled to a percentage: for
	 * example, 500 ms into a 2000 ms cast gives 25. A target cast (casting true) shows no label.
	 */
	public final void paintOverlay(Graphics g) {
	   if (!hasFlag(1024)) {
		   return;
	   }
	   int percent = (int)((BaseCanvas.frameTime - this.castStartTime) * 100L / this.castDuration);
	   int barX = (BaseCanvas.screenWidth >> 1) - 50;
	   int barY = BaseCanvas.screenHeight - 90;
	   String name = "";
	   if (!casting) {
		   if (activeSkill != null) {
			   name = ((ElementDef)itemTable.entries.get(activeSkill)).text;
		   }
		   else if (selectedSlot >= 0) {
			   name = ((ElementDef)itemTable.entries.get(this.quickSlots[this.selectedSlot + this.pageIndex * 9])).text;
		   }
	   }
	   
	   Widget.drawProgressBar(g, barX, barY, 100, 12, percent);
	   Widget.drawAlignedText(g, name, BaseCanvas.screenWidth >> 1, barY + 3, 2, -1, -16777216, 3);
	}
	
	public final void drawHotbar(Graphics g) {
		int width = BaseCanvas.screenWidth;
		int top = BaseCanvas.screenHeight - 48;
		byte kind = 0;
		// Seven cells share the width minus 240 px; for example, a screen 640 wide gives cells
		// (640 - 240) / 7 = 57 px wide, starting at x 160.
		int cellWidth = (width - 320 + 80) / 7;
		ImageManager images = ImageManager.getInstance();

		for (int slot = 0; slot < 7; slot++) {
			// Pages are 9 entries apart even though only 7 cells are drawn, matching the indexing
			// in useSlot and castSlot.
			int index = slot + this.pageIndex * 9;
			boolean cooling = false;
			long remaining = 0L;
			if (this.quickSlots[index] != null && this.cooldowns.containsKey(this.quickSlots[index])) {
				// remaining keeps the time left in milliseconds for the arc below, and it is
				// negative or zero once the cooldown has ended.
				cooling = (remaining = ((Long)this.cooldowns.get(this.quickSlots[index])).longValue() - BaseCanvas.frameTime) > 0L;
				// The specialSkillName slot counts as cooling while experience is below maxHealth,
				// whatever its timer says.
				if (this.quickSlots[index].equals(specialSkillName)) {
					cooling = this.experience < this.maxHealth;
				}
			}

			// Both a null cell and the literal string "null" count as empty.
			if (this.quickSlots[index] != null && !"null".equals(this.quickSlots[index])) {
				int centerX = 160 + slot * cellWidth + (cellWidth >> 1);
				// A "0" prefix marks a menu shortcut whose id follows it; any other name is looked
				// up in the item table.
				if (!this.quickSlots[index].startsWith("0")) {
					if (itemTable.entries.containsKey(this.quickSlots[index])) {
						ElementDef item = (ElementDef)itemTable.entries.get(this.quickSlots[index]);
						GameCanvas.iconDraw.drawIcon(g, item.iconId, centerX - 16, top, 0, (cooling ? 1 : 0) + 4);
						BaseCanvas.drawButton(g, 0, centerX, top + 16, 0, GameCanvas.instance.selectedRegion == index % 9 + 1, 3);
					}
				} else if ((kind = Byte.parseByte(this.quickSlots[index].substring(1, this.quickSlots[index].length()))) < GameResources.shortcutMenus.length) {
					GameCanvas.iconDraw.drawIcon(g, Integer.parseInt(GameResources.shortcutMenus[kind][1]), centerX - 16, top, 0, (cooling ? 1 : 0) + 4);
					BaseCanvas.drawButton(g, 0, centerX, top + 16, 0, GameCanvas.instance.selectedRegion == index % 9 + 1, 3);
				}

				DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
				// The default total is the short cooldown, which applies to shortcuts other than 5
				// and 6.
				long total = shortCooldown;
				if (!this.quickSlots[index].startsWith("0")) {
					if (itemTable.entries.containsKey(this.quickSlots[index])) {
						// Item cooldown totals are stored in seconds in cooldownTotal. Menu shortcuts use
						// shortCooldown, or longCooldown for id 6.
						total = ((ElementDef)itemTable.entries.get(this.quickSlots[index])).cooldownTotal * 1000;
					}
				} else if (isTimedSkill(kind)) {
					total = kind == 6 ? longCooldown : shortCooldown;
				}

				// 冷却遮罩
				if (this.cooldowns.containsKey(this.quickSlots[index]) && total != 0L && remaining > 0L) {
					// The swept angle is proportional to the time left: for example, 1500 ms left
					// of 3000 ms gives 180 degrees, starting from 12 o'clock.
					int angle = (int)(remaining * 360L / total);
					directGraphics.setARGBColor(-1403587849);
					g.fillArc(centerX - 25, top + 16 - 25, 50, 50, 90, angle);
				}
			}
		}

		// The gauge shows an animated frame only when experience exactly equals maxHealth, which
		// is also when the special skill stops counting as cooling.
		if (this.experience == this.maxHealth) {
			images.drawIcon(g, ImageManager.UI_IMAGE, 2, width >> 1, top - 6, GameCanvas.frameCounter % 4, 0, 33);
		} else {
			images.drawIcon(g, ImageManager.UI_IMAGE, 1, width >> 1, top - 6, 0, 0, 33);
		}

		images.drawIcon(g, ImageManager.UI_IMAGE, 18, width >> 1, top - 10, 0, 0, 33);
		images.drawIcon(g, ImageManager.UI_IMAGE, Theme.hudFrameIds[7][Theme.themeIndex], width >> 1, top - 15, 0, 0, 40);
		images.drawIcon(g, ImageManager.UI_IMAGE, Theme.hudFrameIds[7][Theme.themeIndex], width >> 1, top - 15, 2, 0, 36);
		images.drawIcon(g, ImageManager.UI_IMAGE, Theme.hudFrameIds[2][Theme.themeIndex], (width >> 1) - 5, top, 7, 0, 40);
		images.drawIcon(g, ImageManager.UI_IMAGE, Theme.hudFrameIds[2][Theme.themeIndex], (width >> 1) + 5, top, 6, 0, 36);
		images.drawIcon(g, ImageManager.UI_IMAGE, Theme.hudFrameIds[6][Theme.themeIndex], width >> 1, top - 4, 2, 0, 40);
		images.drawIcon(g, ImageManager.UI_IMAGE, Theme.hudFrameIds[6][Theme.themeIndex], width >> 1, top - 4, 0, 0, 36);
		// The HP bar starts at x 157 and is 324 px shorter than the screen.
		int barLength = width - 320 - 4;
		int barY = top + 10 + 32;
		// A zero maximum is replaced with 1, and the current value with 0, so that the division
		// below cannot divide by zero; the hero's fields themselves are changed.
		if (this.maxHp == 0) {
			this.maxHp = 1;
			this.curHp = 0;
		}

		int filled;
		if (this.curHp <= this.maxHp) {
			// The product is computed in long so that large HP values cannot overflow: for
			// example, curHp 50 of 200 on a 316 px bar fills 79 px. Values above the maximum fill
			// the whole bar.
			filled = (int)((long)this.curHp * barLength / this.maxHp);
		} else {
			filled = barLength;
		}

		// The filled part is four one-pixel rows of alternating colours, drawn inside a 5 px
		// outline.
		g.setColor(16777215);
		g.fillRect(157, barY + 1, filled, 1);
		g.setColor(14219008);
		g.fillRect(157, barY + 2, filled, 1);
		g.setColor(16033280);
		g.fillRect(157, barY + 3, filled, 1);
		g.setColor(14219008);
		g.fillRect(157, barY + 4, filled, 1);
		g.setColor(150374);
		g.drawRect(157, barY, barLength, 5);
		// The unfilled remainder to the right is tiled with the current theme's colour.
		Widget.fillTiledRect(g, filled + 157, barY + 1, barLength - filled, 4, Theme.colorPalette[Theme.themeIndex]);
		int iconX = (BaseCanvas.screenWidth >> 1) + 75;
		int iconY = BaseCanvas.screenHeight - 66;
		GameCanvas.iconDraw.drawIcon(g, 248, iconX, iconY, 0, 0);
		// The arrow blinks, showing on three frames out of every four.
		if (showArrow && GameCanvas.frameCounter % 4 != 0) {
			GameCanvas.iconDraw.drawIcon(g, 249, iconX - 50, iconY - 10, 0, 0);
		}
		GameResources.drawBadge(g, GameCanvas.instance.badgeCount, iconX + 14, iconY);
	}
	
	/**
	 * Lists party members down the left edge. Rows advance only for non-null cells, so gaps in the
	 * array leave no blank rows. Text moves down by one line height plus 4 when the log list is
	 * shown in layout modes 0 and 1.
	 */
	public final void drawParty(Graphics g) {
		int logShown = 0;
	    if (GameCanvas.logList.size() > 0 && GameCanvas.layoutMode < 2) {
	        logShown = 1;
	    }

	    byte idx = 0;
	    // Screens 180 px wide or less start the list 25 px from the top; wider ones start at 40
	    // px.
	    int offy = GameCanvas.screenWidth > 180 ? 40 : 25;
	    for (int index = 0; index < 4; ++index) {
			if(party[index] != null) {
		         g.setColor(2045931);
		         String name = party[index].label;
		         // On screens narrower than 320 px, names longer than two characters are cut to
		         // two characters plus "..".
		         if(party[index].label.length() > 2 && GameCanvas.screenWidth < 320) {
		            name = (new StringBuffer()).append(party[index].label.substring(0, 2)).append("..").toString();
		         }
		         Widget.drawAlignedText(g, name, 52, offy + getStatusLevel() * 11 + idx * 30 + (logShown != 0?TextMetrics.lineHeight + 4:0) + 7, 2, -12064006, -16777216, 20);
		         GameCanvas.drawSmallSlot(g, this.party[index], 0, offy + 10 + idx * 30 + getStatusLevel() * 11, 3);
		         ++idx;
			}
		}
	}
	
	/**
	 * Places the member in the lowest null cell and marks it visible. A full party silently drops
	 * the new member.
	 */
	public final void addMember(Unit member) {
		for(int i = 0; i < 4; ++i) {
			if(this.party[i] == null) {
				this.party[i] = member;
				this.party[i].visible = true;
				return;
			}
		}
	}
	
	/**
	 * Compares by reference, not by unitId.
	 */
	public final boolean containsMember(Unit member) {
		for(int i = 0; i < 4; ++i) {
			if(this.party[i] == member) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Advances the hotbar page and wraps to 0. With slotCount at 0 or 1 the page always stays at
	 * 0.
	 */
	private void cycleSlotPage() {
		pageIndex++;
		
		if(pageIndex > slotCount - 1) {
			pageIndex = 0;
		}
	}
	
	public final boolean hasMembers() {
		for(int i = 0; i < 4; ++i) {
			if(this.party[i] != null) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Clears only the first cell whose unitId matches. The member is hidden only if the registry
	 * still holds that id, and its leader mark is removed before the cell is emptied.
	 */
	public final void removeMember(long id) {
		for(int i = 0; i < 4; ++i) {
			if (this.party[i] != null && this.party[i].unitId == id) {
				if(SpriteRegistry.findById(id) != null) {
					this.party[i].visible = false;
				}
			
				if(this.party[i].leader) {
					this.party[i].leader = false;
				}
			
				this.party[i] = null;
				return;
			}
		}
	}
	
	/**
	 * Empties every cell and drops the leader mark from the members and from the hero, after
	 * setting the canvas idle.
	 */
	public final void clearParty() {
		GameCanvas.instance.setIdle(true);

		for(int i = 0; i < 4; ++i) {
			if(this.party[i] != null) {
				this.party[i].leader = false;
				this.party[i] = null;
			}
		}
		if(this.leader) {
			this.leader = false;
		}
	}

	/**
	 * The hero's own id returns the hero itself; an id that is not found returns null.
	 */
	public final Unit findMember(long id) {
		if(id == unitId) {
			return this;
		} else {
			for(int i = 0; i < 4; ++i) {
				if(this.party[i] != null && this.party[i].unitId == id) {
					return this.party[i];
				}
			}
			
			return null;
		}
	}
	
	/**
	 * Only the unit whose id matches ends up with leader set, whether that is the hero or a
	 * party member.
	 */
	public final void setActiveMember(long id) {
		if(id == unitId) {
			leader = true;
		} else {
			leader = false;
		}

		for(int i = 0; i < 4; ++i) {
			if(party[i] != null) {
				if(party[i].unitId == id) {
					party[i].leader = true;
				} else {
					party[i].leader = false;
				}
			}
		}
	}
	
	/**
	 * Builds a small form with one link per party member, each ending in a backtick. The leader
	 * link gets picture 38 and the others -1. For example, mode "k" and id 42 give cmd='r1:k:42'.
	 */
	public final String buildMenuXml(String mode) {
	      StringBuffer buffer = new StringBuffer();
	      buffer.append("<form pl='fw' w='80' h='100'>");

	      for(int i = 0; i < 4; ++i) {
	         if(this.party[i] != null) {
	            // $name is filled first, and $pid, $id and $m follow in that order.
	            String entry = StringUtil.replace("<a pic='$pid' pl='min' cmd='r1:$m:$id' oc='disap()'>$name</a>`", "$name", this.party[i].label);
	            if(this.party[i].leader) {
	               entry = StringUtil.replace(entry, "$pid", "38");
	            } else {
	               entry = StringUtil.replace(entry, "$pid", "-1");
	            }

	            entry = StringUtil.replace(entry, "$id", Long.toString(this.party[i].unitId));
	            entry = StringUtil.replace(entry, "$m", mode);
	            buffer.append(entry);
	         }
	      }

	      buffer.append("</form>");
	      return buffer.toString();
	}
	
	/**
	 * Runs once per frame. Exactly one of four flag branches handles input and casting, then the
	 * turn packet, the inherited update and the camera clamp run whatever branch was taken.
	 */
	public final void update() {
		if(hasFlag(1024)) {
			parent.setState((byte)16, kind);
			// Once the cast time has elapsed, a target cast (startCast) reports completion with
			// 2053, while a skill cast goes to castSlot with pendingSlot and activeSkill.
			if(BaseCanvas.frameTime - this.castStartTime >= this.castDuration) {
				if(casting) {
					casting = false;
					GameCanvas.instance.sendPacket(PacketCodec.channel, (short) 2053, null);
				} else {
					castSlot(this.pendingSlot, this.activeSkill);
				} 
				
				setFlags(1048576);
			}

			// Any key or pointer press interrupts the cast; a key press is then processed as
			// normal input in the same frame.
			if(GameCanvas.instance.hasAnyKey() || GameCanvas.instance.isPressed()) {
				stopCasting();
				if(GameCanvas.instance.hasAnyKey()) {
					processInput();
				}
			}
			
			reset(false);
		} else if(hasFlag(32)) {
			selectNearestTarget();
			// On screen state 4 with no scene open, keys 0 and 10 to 13 offer the exit prompt
			// instead of acting.
			if(GameCanvas.screenState == 4 && GameCanvas.instance.getCurrentScene() == null && (GameCanvas.instance.wasKeyPressed((byte) 0) || GameCanvas.instance.wasKeyPressed((byte) 10) || GameCanvas.instance.wasKeyPressed((byte) 11) || GameCanvas.instance.wasKeyPressed((byte) 12) || GameCanvas.instance.wasKeyPressed((byte) 13))) {
				GameCanvas.instance.loadResource("/xml/exitStay.xml");
			}

			byte slot;
			// In this mode the slot keys still fire quick slots, and useSlot then allows only
			// shortcut 19.
			if(GameCanvas.instance.getCurrentScene() == null && (slot = this.rollKey(slotKeys, (byte) 1, false)) != -1) {
				stopCasting();
				selectedSlot = slot;
				useSlot(selectedSlot);
			}
		} else if(!hasFlag(8) && !hasFlag(4) && !hasFlag(1048576) && !hasFlag(2048)) {
			if(hasFlag(16)) {
				// The death resource is loaded only if no scene named "death" is open and the hero
				// is not hidden, so it does not stack up on later frames.
				if(!hidden && GameCanvas.instance.findScene("death") == null) {
					GameCanvas.instance.loadResource("/xml/deathatn.xml");
				}
				reset(true);
			} else if(hasFlag(8192) && (keyIndex = rollKey(directionKeys, (byte) 10, false)) != -1) {
				moveStep(keyIndex);
				stopCasting();
			}
		} else {
			// After more than 15 frames, stateId returns to 9, so the next resolveTarget starts
			// with the attack state 2 again.
			this.idleTicks++;
			if(this.idleTicks > 15) {
				this.stateId = 9;
			}

			processInput();
			// 沿服务器下发的路点逐帧移动
			if(this.followingWaypoints) {
				// dx and dy run from current to target, so each step is subtracted. For example,
				// dx -30 with waypointStep 12 gives step_x -12 and curX grows by 12. The last step is
				// clamped to the exact remainder.
				int dx = this.curX - this.targetX;
				int dy = this.curY - this.targetY;
				// Once a waypoint is reached the next queued one is taken. When the queue is
				// empty, 792 is sent once and followingWaypoints ends.
				if(dx == 0 && dy == 0) {
					if(this.moveQueue != null && !this.moveQueue.isEmpty()) {
						short[] step = (short[])this.moveQueue.elementAt(0);
						this.moveQueue.removeElementAt(0);
						this.waypointStep = step[0];
						this.targetX = step[1];
						this.targetY = step[2];
						this.followingWaypoints = true;
					} else {
						this.followingWaypoints = false;
						GameCanvas.instance.sendPacket(PacketCodec.channel, (short) 792, null);
					}
				} else {
					int step_x = 0;
					int step_y = 0;
					if(dx != 0) {
						if(Math.abs(dx) < this.waypointStep) {
							step_x = dx;
						} else {
							step_x = this.waypointStep * (dx / Math.abs(dx));
						}
					}

					if(dy != 0) {
						if(Math.abs(dy) < this.waypointStep) {
							step_y = dy;
						} else {
							step_y = this.waypointStep * (dy / Math.abs(dy));
						}
					}

					// The camera follows only while the simulated position is more than half a
					// screen from both map edges, and it scrolls opposite to the movement, as
					// moveStep does.
					if(this.curX > GameCanvas.screenWidth >> 1 && this.curX <= GameMain.currentMap.width - (GameCanvas.screenWidth >> 1)) {
						GameMain.canvas.scrollBy(step_x, 0);
					}

					if(this.curY > GameCanvas.screenHeight >> 1 && this.curY <= GameMain.currentMap.height - (GameCanvas.screenHeight >> 1)) {
						GameMain.canvas.scrollBy(0, step_y);
					}

					this.curX -= step_x;
					this.curY -= step_y;
				}
			}
			
			// Sends 776 at most once every 900 ms, and only while the sprite is away from its
			// anchorX/anchorY position.
			if (BaseCanvas.frameTime - lastMoveTime > 900L && (parent.getPosX() != parent.anchorX || parent.getPosY() != parent.anchorY)) {
		        lastMoveTime = BaseCanvas.frameTime;
		        GameCanvas.instance.sendPacket(PacketCodec.channel, (short) 776, null);
		    }
			
			// Entering a portal zone while walking (states 1, 25 or 6, or follow mode), outside
			// flag 32 mode and with nothing loading, stops the hero, sends 768 and 513, and drops
			// the remaining path.
			if((GameCanvas.followMode || parent.state == 1 || parent.state == 25 || parent.state == 6) && !hasFlag(32) && isInPortal(this.tileX, this.tileY) && GameCanvas.loadingCount == 0) {
				parent.setState((byte) 0, kind);
				GameCanvas.instance.sendPacket(PacketCodec.channel, (short)768, null);
				GameCanvas.instance.sendPacket(MessageHandler.channel, (short) 513, null);
				GameCanvas.instance.setIdle(false);
				GameCanvas.followMode = false;
				path.removeAllElements();
			}

		}

		// The 787 packet queued by moveStep is sent once the sprite is back in state 0 or 5.
		if(turnPending && (parent.state == 0 || parent.state == 5)) {
			turnPending = false;
			GameCanvas.instance.sendPacket(PacketCodec.channel, (short) 787, null);
		}

		// The inherited update runs before the clamp, so any scroll it makes is corrected in the
		// same frame.
		super.update();
		if(GameMain.currentMap != null) {
			int center;
			// A map narrower than the screen is centred one pixel step at a time: for example, a
			// 200 px map on a 320 px screen gives offsetX 60. The shift applies to the whole
			// difference.
			if(GameMain.currentMap.width < GameCanvas.screenWidth) {
				for(center = GameCanvas.screenWidth - GameMain.currentMap.width >> 1; GameMain.canvas.offsetX > center; GameMain.canvas.scrollBy(-1, 0)) {
					;
				}

				while(GameMain.canvas.offsetX < center) {
					GameMain.canvas.scrollBy(1, 0);
				}
			} else {
				// Otherwise offsetX is kept at -16 or below and above 16 - (mapWidth -
				// screenWidth); for example, an 800 px map on a 320 px screen gives the range
				// (-496, -16].
				while(GameMain.canvas.offsetX > -16) {
					GameMain.canvas.scrollBy(-1, 0);
				}

				while(GameMain.canvas.offsetX <= -GameMain.currentMap.width + GameCanvas.screenWidth - 16) {
					GameMain.canvas.scrollBy(1, 0);
				}
			}

			if(GameMain.currentMap.height < GameCanvas.screenHeight) {
				for(center = GameCanvas.screenHeight - GameMain.currentMap.height >> 1; GameMain.canvas.offsetY > center; GameMain.canvas.scrollBy(0, -1)) {
					;
				}

				while(GameMain.canvas.offsetY < center) {
					GameMain.canvas.scrollBy(0, 1);
				}
			} else {
				while(GameMain.canvas.offsetY > -16) {
					GameMain.canvas.scrollBy(0, -1);
				}

				while(GameMain.canvas.offsetY <= -GameMain.currentMap.height + GameCanvas.screenHeight - 16) {
					GameMain.canvas.scrollBy(0, 1);
				}
			}
		}
	}
	
	/**
	 * Hovering over the hotbar strip highlights a cell. For example, a screen 640 wide gives a
	 * strip 400 px wide, and x 360 gives 7 * 200 / 400 = 3. selectedRegion is 1-based, matching
	 * index % 9 + 1 in drawHotbar.
	 */
	public final void onMoved(int x, int y) {
		int barWidth = BaseCanvas.screenWidth - 320 + 80;
		if(x > 160 && x < barWidth + 160 && y > BaseCanvas.screenHeight - 55) {
			selectedSlot = (byte)(7 * (x - 160) / barWidth);
			GameCanvas.instance.selectedRegion = selectedSlot + 1;
		}
	}
	
	/**
	 * Handles a tap only when no scene is open, the canvas can proceed, the hero is visible, and
	 * canAct and controlEnabled both hold. The hit zones are tested in order: page switch,
	 * top-right, top-left, map area, then hotbar.
	 */
	public final void onPointerUp(int x, int y) {
		this.mouseY = y;
		if(GameCanvas.instance.getCurrentScene() == null && GameCanvas.instance.canProceed() && this.isVisible()) {
			if(!this.canAct() || !this.controlEnabled) {
				return;
			}
			
			if(this.hasFlag(32) && GameCanvas.screenState == 4 && GameCanvas.instance.getCurrentScene() == null) {
				GameCanvas.instance.loadResource("/xml/exitStay.xml");
				return;
			}

		    // The map area ends 55 px above the bottom of the screen; taps below that line fall
		    // through to the hotbar.
		    int mapBottom = BaseCanvas.screenHeight - 26;
		    mapBottom -= 29;
		    // The page-switch zone is the rightmost 70 px, from 250 to 170 px above the bottom,
		    // and it works only when there is more than one page.
		    if(getOrCreate().slotCount > 1 && x > GameCanvas.screenWidth - 70 && y < GameCanvas.screenHeight - 170 && y > GameCanvas.screenHeight - 250) {
		    	GameCanvas.instance.selectedRegion = -1;
		    	this.cycleSlotPage();
		    	return;
		    }

		    if(x > GameCanvas.screenWidth - 64 && y < 64) {
		       GameCanvas.instance.setIdle(false);
		       GameCanvas.instance.sendPacket(ProtocolCodec.channel, (short) 788, "lookNpc.xml");
		       return;
		    }

		    if(x < 75 && y < 33) {
		       GameCanvas.instance.setIdle(false);
		       GameCanvas.instance.sendPacket(PacketCodec.channel, (short) 770, null);
		       return;
		    }

		    GameObject target;
		    if(y <= mapBottom) {
		    	int tileCol = EntitySprite.fromScreenX(x);
		    	int tileRow = EntitySprite.fromScreenY(y);
		    	if((target = SpriteRegistry.findAt(tileCol, tileRow)) == null && controlEnabled) {
		    		// While the hero is on a server path (moveState other than 3), a tap on empty
		    		// ground ends the path instead of walking: a prompt appears when the canvas is
		    		// free, and otherwise the path is cancelled directly.
		    		if(inPath && moveState != 3) {
		    			if(GameCanvas.isFree) {
		    				GameCanvas.instance.loadResource("/xml/exitPath.xml");
		    			} else {
		    				this.cancelServerPath();
		    			}
		            
		    			return;
		    		}
		        
		    		// Shows tap marker effect 166 on the tile and then walks to it; 777 is also
		    		// sent when pendingTrade is set.
		    		Effects.addEffect(tileCol, tileRow, -1L, 166, this.parent, false, 0);
		    		this.setPixelPosition(tileCol, tileRow);
		        
		    		if(pendingTrade) {
		    			GameCanvas.instance.sendPacket(PacketCodec.channel, (short) 777, null);
		    		}
		        
		    		return;
		     	}

		    	if(target != null) {
		    		if(!target.enabled) {
		    			return;
		    		}
		        
		    		// A tap on an object does nothing while there is no current target at all.
		    		if(SpriteRegistry.currentTarget != null) {
		    			// A second tap on the current target interacts with it, or faces it and
		    			// attacks when tryInteract does not handle it.
		    			if(target == SpriteRegistry.currentTarget) {
		    				if(this.tryInteract()) {
		    					return;
		    				}

		    				faceTowards(this, (Unit)target);
		    				this.resolveTarget();
		    				return;
		    			}

		    			// Kind 1 objects are picked up by id through packet 1560 rather than
		    			// targeted.
		    			if(target.kind == 1) {
		    				targetId = target.unitId;
		    				GameCanvas.instance.sendPacket(CodecImpl.channel, (short) 1560, null);
		    				return;
		    			}

		    			// Objects within targetRange become the new target; objects farther away
		    			// are walked toward instead.
		    			if(SpriteRegistry.isInRange((Unit)target, SpriteRegistry.targetRange)) {
		    				SpriteRegistry.setTarget((Unit)target, true);
		    				faceTowards(this, (Unit)target);
		    				return;
		    			}

		    			this.setPixelPosition(tileCol, tileRow);
		     		}
		      	}

		    	return;
		    }

		    // Same slot mapping as onMoved, but the highlight is cleared and the slot is used at
		    // once.
		    int barWidth = BaseCanvas.screenWidth - 320 + 80;
		    if(x > 160 && x < barWidth + 160) {
		    	selectedSlot = (byte)(7 * (x - 160) / barWidth);
		    	GameCanvas.instance.selectedRegion = -1;
		    	this.useSlot(selectedSlot);
		    }
		}
	}	
	
	/**
	 * Handles one frame of normal input. The first matching key wins: direction, 14, 16, 17, 0,
	 * then the quick-slot keys. When nothing is pressed and the hero stands on its destination
	 * outside an action state, the sprite returns to state 0.
	 */
	private void processInput() {
		if(hasFlag(32)) {
			this.selectNearestTarget();
		}

		// This condition holds only when canAct is true and screen state is 4.
		if(canAct() && (!canAct() || GameCanvas.screenState == 4)) {
			// In flag 32 mode, direction keys and keys 14, 16, 17 and 0 are ignored here.
			if(!hasFlag(32) && (keyIndex = rollKey(directionKeys, (byte) 10, false)) != -1) {
				if(GameCanvas.instance.getCurrentScene() == null && inPath && moveState != 3) {
					if(GameCanvas.isFree) {
						GameCanvas.instance.loadResource("/xml/exitPath.xml");
					} else {
						cancelServerPath();
					}
				} else {
					moveStep(keyIndex);
					selected = false;
				}

				if(pendingTrade) {
					GameCanvas.instance.sendPacket(PacketCodec.channel, (short) 777, null);
				}

				// Walking away from a non-hostile target resets the target to the hero itself.
				if(SpriteRegistry.currentTarget != null && !SpriteRegistry.currentTarget.hostile) {
					SpriteRegistry.currentTarget = this;
				}
	
			} else if(!hasFlag(32) && GameCanvas.instance.wasKeyPressed((byte) 14)) {
				if(GameCanvas.instance.getCurrentScene() == null && inPath && moveState != 3) {
					if(GameCanvas.isFree) {
						GameCanvas.instance.loadResource("/xml/exitPath.xml");
					} else {
						cancelServerPath();
					}
				} else {
					pickNextTarget();
					selected = false;
				}
			} else if(!hasFlag(32) && GameCanvas.instance.wasKeyPressed((byte) 16)) {
				selected = false;
				SpriteRegistry.selectNextTarget();
				
				if(this != SpriteRegistry.currentTarget) {
					faceTowards(this, SpriteRegistry.currentTarget);
				}

				if(acting) {
					GameCanvas.instance.sendPacket(PacketCodec.channel, (short)1285, null);
					acting = false;
				}

				GameCanvas.instance.resetKeys();
			} else if(!hasFlag(32) && GameCanvas.instance.wasKeyPressed((byte) 17)) {
				cycleSlotPage();
				GameCanvas.instance.resetKeys();
			} else if(!hasFlag(32) && GameCanvas.instance.wasKeyPressed((byte) 0)) {
				if(canUseSlot(specialSkillName)) {
					activeSkill = specialSkillName;
					GameCanvas.instance.sendPacket(PacketCodec.channel, (short)1796, null);
					castSlot((byte)0, specialSkillName);
					stopCasting();
				}
			} else if((selectedSlot = rollKey(slotKeys, (byte) 1, false)) != -1) {
				if(!hasFlag(32) && inPath && moveState != 3) {
					if(GameCanvas.isFree) {
						GameCanvas.instance.loadResource("/xml/exitPath.xml");
					} else {
						cancelServerPath();
					}

					GameCanvas.instance.resetKeys();
				} else {
					this.useSlot(selectedSlot);
				}
			} else if(!hasFlag(32) && !EntitySprite.isActionState(parent.state) && destTileY == tileY && destTileX == tileX) {
				parent.setState((byte) 0, kind);
			}
	
			// Watchdog: while acting in combat, every 101 frames it resends the combat packets 776
			// and 1280 and resets the counters.
			if(acting) {
				this.stuckTicks++;
				if(inCombat) {
					this.idleCount++;
					if(this.idleCount > 100) {
						GameCanvas.instance.sendPacket(PacketCodec.channel, (short)776, null);
						GameCanvas.instance.sendPacket(PacketCodec.channel, (short)1280, null);
						idleCount = 0;
						acting = true;
						stuckTicks = 0;
					}
				}
			}
		} else if(!EntitySprite.isActionState(parent.state) && destTileY == tileY && destTileX == tileX) {
			parent.setState((byte) 0, kind);
		}
	}

	/**
	 * Used in flag 32 mode: keeps or chooses a hostile target, engages it when it is in range and
	 * cycles through buff skills, or else walks toward it.
	 */
	private void selectNearestTarget() {
		int best = 100000000;
		// A new nearest target is chosen only when there is none, or the current one is not hostile.
		if(SpriteRegistry.currentTarget == null || !SpriteRegistry.currentTarget.hostile) {
			for(int i = 0; i < SpriteRegistry.sprites.size(); ++i) {
				GameObject candidate;
				int distance;
				// Uses squared pixel distance, so a target 30 px away in x and 40 px in y scores
				// 2500. Candidates must be hostile Units whose statusFlags are not exactly 16 and
				// that stand on walkable tiles.
				if((candidate = (GameObject) SpriteRegistry.sprites.elementAt(i)) != null && candidate.hostile && candidate instanceof Unit && candidate.statusFlags != 16
						&& (distance = (this.parent.getPosX() - candidate.parent.getPosX()) * (this.parent.getPosX() - candidate.parent.getPosX()) + (this.parent.getPosY() - candidate.parent.getPosY()) * (this.parent.getPosY() - candidate.parent.getPosY())) < best
						&& GameMain.isWalkableTile(candidate.tileY, candidate.tileX)) {
					SpriteRegistry.currentTarget = (Unit)candidate;
					best = distance;
				}
			}
		}

		if (BaseCanvas.frameTime - lastMoveTime > 900L && (parent.getPosX() != parent.anchorX || parent.getPosY() != parent.anchorY)) {
			lastMoveTime = BaseCanvas.frameTime;
			GameCanvas.instance.sendPacket(PacketCodec.channel, (short) 776, null);
		}
		
		// Nothing more happens when the hero has flag 16 or the target is the hero itself or not
		// hostile.
		if(SpriteRegistry.currentTarget != null && SpriteRegistry.currentTarget != this && !hasFlag(16) && SpriteRegistry.currentTarget.hostile) {
			if(isTargetInRange()) {
				faceTowards(this, SpriteRegistry.currentTarget);
				faceTowards(SpriteRegistry.currentTarget, this);
				if(cooldownEnd < BaseCanvas.frameTime) {
					beginCombat();
				}

				boolean hasBuff = false;
				for(int i = 0; i < this.buffSlots.length; ++i) {
					if(this.buffSlots[i] != null && !this.buffSlots[i].equals("null")) {
						hasBuff = true;
						break;
					}
				}

				if(hasBuff) {
					// canUseSlot also sets castDuration, which decides below between casting at
					// once and starting a timed cast.
					if(canUseSlot(buffSlots[buffIndex])) {
						byte slot = buffIndex;
						ElementDef item;
						// 前四个槽位随时可用，其余槽位需等待持续时间结束
						if(slot < 4 || (item = (ElementDef)itemTable.entries.get(this.buffSlots[slot])) != null
								&& BaseCanvas.frameTime - this.buffStartTimes[slot - 4] > this.buffDurations[slot - 4] * 1000) {
							// castSlot, called in flag 32 mode with a skill name, records the buff
							// start time and advances buffIndex itself; the timed branch leaves
							// that to update's later castSlot call.
							if(castDuration == 0L) {
								activeSkill = buffSlots[buffIndex];
								GameCanvas.instance.sendPacket(PacketCodec.channel, (short)1796, null);
								castSlot((byte)0, buffSlots[buffIndex]);
								stopCasting();
							} else {
								activeSkill = buffSlots[buffIndex];
								castStartTime = GameCanvas.frameTime;
								setFlags(1024);
								GameCanvas.instance.sendPacket(PacketCodec.channel, (short)1796, null);
							}

							GameCanvas.instance.resetKeys();
							return;
						}
					}

					// A skill that cannot be used yet is skipped, and the next non-empty slot is
					// tried on a later frame.
					advanceBuffSlot();
				}
				return;
			}

			// Out of range: the hero walks to the target's tile, and waitingTarget lets
			// beginCombat send its packets on arrival.
			waitingTarget = true;
			moveTo(SpriteRegistry.currentTarget.tileY, SpriteRegistry.currentTarget.tileX, true);
		}
	}
	
	/**
	 * Moves buffIndex to the next slot, wrapping after 5. It stops only on a slot that is not null
	 * and is not a suffix of "null", so at least one such slot must exist.
	 */
	private void advanceBuffSlot() {
		do {
			++buffIndex;
			if(buffIndex == buffSlots.length) {
				buffIndex = 0;
			}
		} while(buffSlots[buffIndex] == null || "null".endsWith(buffSlots[buffIndex]));
	}
	
	/**
	 * The hero can act only when visible, control is enabled, flags 1 and 16 are clear, no scene
	 * is open and the canvas is idle.
	 */
	private boolean canAct() {
		return !isVisible()?false:(!controlEnabled?false:(!hasFlag(1) && !hasFlag(16) && GameCanvas.instance.getCurrentScene() == null && GameCanvas.instance.isIdle()?true:false));
	}

	/**
	 * Starts a timed cast against the current target, whose own castSeconds sets the length. It
	 * needs a non-null current target, and on completion update sends 2053.
	 */
	public final void startCast() {
		castDuration = SpriteRegistry.currentTarget.castSeconds * 1000;
		castStartTime = GameCanvas.frameTime;
		setFlags(1024);
		casting = true;
		waitingTarget = false;
	}
	
	/**
	 * Returns true when the current target is non-hostile and so has been dealt with here; it
	 * returns false for a hostile target or for no target other than the hero, so the caller
	 * attacks instead.
	 */
	private boolean tryInteract() {
		this.reset(false);
		GameCanvas.instance.resetKeys();
		if(SpriteRegistry.currentTarget != null && SpriteRegistry.currentTarget != this) {
			faceTowards(this, SpriteRegistry.currentTarget);
         	if(!SpriteRegistry.currentTarget.hostile) {
         		// For kind 2 targets with a cast time, the hero first walks into range and then
         		// starts a timed cast; without a cast time, 3073 is sent at once.
         		if(SpriteRegistry.currentTarget.kind == 2) {
         			if(SpriteRegistry.currentTarget.castSeconds > 0) {
         				if(!isTargetInRange()) {
         					this.moveTo(SpriteRegistry.currentTarget.tileY, SpriteRegistry.currentTarget.tileX, true);
         					this.waitingTarget = true;
         					return true;
         				}

         				this.startCast();
         			} else {
         				GameCanvas.instance.sendPacket(PacketCodec.channel, (short)3073, null);
         				GameCanvas.instance.setIdle(false);
         				GameCanvas.instance.resetKeys();
         			}

         			this.acting = false;
         			this.waitingTarget = false;
         			return true;
         		}

         		// Kind 0 targets open a role menu with the target's id filled in.
         		if(SpriteRegistry.currentTarget.kind == 0) {
	            	// The menu file depends on unitLevel: 10 or less uses 10, up to 20 uses 20,
	            	// above that 30. For example, unitLevel 15 loads RoleMenu20.xml.
	            	String menu = GameResources.readTextResource("/xml/RoleMenu" + (unitLevel <= 10?10:(unitLevel <= 20?20:30)) + ".xml");
	          	  	if(SpriteRegistry.currentTarget.facing == this.facing) {
	             	   	menu = StringUtil.replace(menu, "$makefriend", "cmd='x:msg_goodfriend_invite.xml:$id'");
	            	} else {
	            	    menu = StringUtil.replace(menu, "$makefriend", "");
	            	}

	            	menu = StringUtil.replace(menu, "$makefriend", "cmd='x:msg_goodfriend_invite.xml:$id'");
	            	InputStream stream = StringUtil.toStream(StringUtil.replace(menu, "$id", Long.toString(SpriteRegistry.currentTarget.unitId)));
	            	GameCanvas.instance.load(stream);
	          	}

	          	this.acting = false;
	          	this.waitingTarget = false;
	          	return true;
         	}
		}
		return false;
	}
	
	/**
	 * Moves the sprite by one step in direction 0 (up), 1 (down), 2 (left) or 3 (right), sliding
	 * sideways around blocked corners and scrolling the camera. It queues the 787 turn packet and
	 * stops any ongoing action.
	 */
	private void moveStep(byte direction) {
		turnPending = true;
		this.path.removeAllElements();
		setDirection(direction);
		if(acting) {
			GameCanvas.instance.sendPacket(PacketCodec.channel, (short)1285, null);
			this.acting = false;
		}

		this.parent.setState((byte)1, this.kind);
		boolean moved = false;
		// 正前方不可走时依次尝试两侧偏移
		if(GameMain.isWalkableAt(this.parent.getPosX() + checkOffsets[direction][0][0] * this.stepSize, this.parent.getPosY() + checkOffsets[direction][0][1] * this.stepSize)) {
			moved = true;
			this.moveDx = dirOffsets[direction][0][0] * this.stepSize;
			this.moveDy = dirOffsets[direction][0][1] * this.stepSize;
		} else if(GameMain.isWalkableAt(this.parent.getPosX() + (checkOffsets[direction][1][0] << 4), this.parent.getPosY() + (checkOffsets[direction][1][1] << 4))) {
			moved = true;
			this.moveDx = dirOffsets[direction][1][0] * this.stepSize;
			this.moveDy = dirOffsets[direction][1][1] * this.stepSize;
		} else if(GameMain.isWalkableAt(this.parent.getPosX() + (checkOffsets[direction][2][0] << 4), this.parent.getPosY() + (checkOffsets[direction][2][1] << 4))) {
			moved = true;
			this.moveDx = dirOffsets[direction][2][0] * this.stepSize;
			this.moveDy = dirOffsets[direction][2][1] * this.stepSize;
		} else if(GameMain.isWalkableAt(this.parent.getPosX() + (checkOffsets[direction][3][0] << 4), this.parent.getPosY() + (checkOffsets[direction][3][1] << 4))) {
			if(GameMain.isWalkableAt(this.parent.getPosX() + dirOffsets[direction][3][0] * this.stepSize, this.parent.getPosY() + dirOffsets[direction][3][1] * this.stepSize)) {
				moved = true;
				this.moveDx = dirOffsets[direction][3][0] * this.stepSize;
				this.moveDy = dirOffsets[direction][3][1] * this.stepSize;
			}
		} else if(GameMain.isWalkableAt(this.parent.getPosX() + (checkOffsets[direction][4][0] << 4), this.parent.getPosY() + (checkOffsets[direction][4][1] << 4))
				&& GameMain.isWalkableAt(this.parent.getPosX() + dirOffsets[direction][4][0] * this.stepSize, this.parent.getPosY() + dirOffsets[direction][4][1] * this.stepSize)) {
			moved = true;
			this.moveDx = dirOffsets[direction][4][0] * this.stepSize;
			this.moveDy = dirOffsets[direction][4][1] * this.stepSize;
		}

		if(!moved) {
			this.moveDy = 0;
			this.moveDx = 0;
		}

		// As in the waypoint walk, the camera scrolls only while the hero is more than half a
		// screen from the map edges.
		if(this.moveDx != 0) {
			if(this.parent.getPosX() > GameCanvas.screenWidth >> 1 && this.parent.getPosX() <= GameMain.currentMap.width - (GameCanvas.screenWidth >> 1)) {
				GameMain.canvas.scrollBy(-this.moveDx, 0);
			}

			this.parent.posX += this.moveDx;
		}

		if(this.moveDy != 0) {
			if(this.parent.getPosY() > GameCanvas.screenHeight >> 1 && this.parent.getPosY() <= GameMain.currentMap.height - (GameCanvas.screenHeight >> 1)) {
				GameMain.canvas.scrollBy(0, -this.moveDy);
			}

			this.parent.posY += this.moveDy;
		}

		// Pixel y maps to tileX and pixel x to tileY, the same crossed order used by the moveTo,
		// isWalkableTile and placeAt calls in this class. The destination is set equal to the
		// current tile, so the hero stops here.
		this.destTileX = this.tileX = (short)(this.parent.getPosY() >> 4);
		this.destTileY = this.tileY = (short)(this.parent.getPosX() >> 4);
	}

	/**
	 * Starts or renews combat with packets 776 and 1280, and pushes cooldownEnd 3 s ahead even
	 * when it skips the packets.
	 */
	public final void beginCombat() {
		if(this.stuckTicks > 100) {
			this.acting = false;
		}

		// Only "nofight" is printed when the hero is already acting and not waiting to reach a
		// target; a hero stuck for over 100 frames was cleared to not acting just above.
		if(this.acting && (!this.acting || !this.waitingTarget)) {
			System.out.println("nofight");
		} else {
			GameCanvas.instance.sendPacket(PacketCodec.channel, (short)776, null);
			GameCanvas.instance.sendPacket(PacketCodec.channel, (short)1280, null);
			this.idleCount = 0;
			this.inCombat = true;
			this.acting = true;
			this.stuckTicks = 0;
		}

		cooldownEnd = BaseCanvas.frameTime + 3000L;
		this.waitingTarget = false;
	}
	
	/**
	 * Performs one attack step on the current target, then engages it if it is in range or walks
	 * toward it otherwise.
	 */
	private void resolveTarget() {
		if(SpriteRegistry.currentTarget != this) {
			Unit.faceTowards(this, SpriteRegistry.currentTarget);
			Unit.faceTowards(SpriteRegistry.currentTarget, this);
		}

		boolean inRange = isTargetInRange();
		// Consecutive calls alternate the sprite between states 9 and 2. The hit reaction and
		// skill effect play only when setState accepts the change and the target is in range.
		if(this.stateId == 2) {
			if(parent.setState((byte)9, kind)) {
				if(SpriteRegistry.currentTarget != null && SpriteRegistry.currentTarget != this && SpriteRegistry.currentTarget.visible && inRange) {
					SpriteRegistry.currentTarget.parent.setState((byte)3, SpriteRegistry.currentTarget.kind);
				}

				if(inRange && SpriteRegistry.currentTarget != null && SpriteRegistry.currentTarget != this) {
					this.useSkillOnTarget();
				}

				this.stateId = 9;
				this.idleTicks = 0;
			}
		} else if(parent.setState((byte)2, kind)) {
			if(SpriteRegistry.currentTarget != null && SpriteRegistry.currentTarget != this && SpriteRegistry.currentTarget.visible && inRange) {
				SpriteRegistry.currentTarget.parent.setState((byte)3, SpriteRegistry.currentTarget.kind);
			}

			if(inRange && SpriteRegistry.currentTarget != null && SpriteRegistry.currentTarget != this) {
				useSkillOnTarget();
			}

			this.stateId = 2;
			this.idleTicks = 0;
		}

		if(SpriteRegistry.currentTarget != null && SpriteRegistry.currentTarget != this && !SpriteRegistry.currentTarget.hasFlag(16) && SpriteRegistry.currentTarget.hostile) {
			if(inRange) {
				if(cooldownEnd < BaseCanvas.frameTime) {
					this.beginCombat();
				}
			} else {
				this.waitingTarget = true;
				this.moveTo(SpriteRegistry.currentTarget.tileY, SpriteRegistry.currentTarget.tileX, true);
			}
		}
	}

	
	/**
	 * Plays the first basic attack effect found among the fixed names, in listed order. Names
	 * beginning with "h" play from the hero toward the target; the others play on the target
	 * itself.
	 */
	public final void useSkillOnTarget() {
		String[] names = new String[]{"ax0", "ay0", "dx0", "dy0", "hx0", "hy0"};
		ElementDef item = null;
		boolean healing = false;

		for(int i = 0; i < names.length; ++i) {
			if((item = (ElementDef)itemTable.entries.get(names[i])) != null) {
				if(names[i].startsWith("h")) {
					healing = true;
				}
				break;
			}
		}

		if(item != null) {
			// item.x sets the target's impact effect.
			SpriteRegistry.currentTarget.parent.impactEffect = item.x;
			if(healing) {
				Effects.addEffect(this.parent.getPosX(), this.parent.getPosY(), -1L, item.effectIndex, SpriteRegistry.currentTarget.parent, false, this.parent.direction);
			} else {
				Effects.addEffectBetween(SpriteRegistry.currentTarget.parent, SpriteRegistry.currentTarget.parent, -1L, item.effectIndex, false, this.parent.direction);
			}
		}
	}
	
	/**
	 * Handles the interact key. A blinking kind 1 sprite on the hero's own tile is picked up
	 * first; otherwise, with no target, one is chosen; otherwise the hero interacts, and if that
	 * is not handled, attacks.
	 */
	private void pickNextTarget() {
		boolean handled = false;
		int i = 0;

		for(int count = SpriteRegistry.getCount(); i < count; ++i) {
			GameObject candidate;
			if((candidate = SpriteRegistry.getSprite(i)).kind == 1 && candidate.tileY == this.tileY && candidate.tileX == this.tileX && ((HudIndicator)candidate).isBlinkActive()) {
				targetId = candidate.unitId;
				GameCanvas.instance.sendPacket(CodecImpl.channel, (short) 1560, null);
				GameCanvas.instance.resetKeys();
				((HudIndicator)candidate).resetBlink();
				handled = true;
				break;
			}
		}

		// When chooseTarget fails with no target, tryInteract still runs and returns false, and
		// resolveTarget then runs against the hero itself.
		if(handled || SpriteRegistry.currentTarget == this && SpriteRegistry.chooseTarget(false) || this.tryInteract()) {
			return;
		}

		this.resolveTarget();
	}
	
	/**
	 * Returns the offset of the first pressed key in array order from base, or -1 if none is
	 * pressed. Under flag 4096, offsets 0 to 3 go through slotOrder and 4 to 8 through slotPerm;
	 * for example, key 5 with base 1 returns slotPerm[4].
	 */
	private final byte rollKey(byte[] keys, byte base, boolean unused) {
		int length = keys.length;

		for(int i = 0; i < length; ++i) {
			if(GameCanvas.instance.wasKeyPressed(keys[i])) {
				// 按键被打乱时经过映射表
				return hasFlag(4096) && keys[i] - base >= 0 && keys[i] - base < 9? (keys[i] - base > 3?slotPerm[keys[i] - base]:slotOrder[keys[i] - base]):(byte)(keys[i] - base);
			}
		}
		
		return -1;
	}
	
	public static boolean isTargetInRange() {
		return !SpriteRegistry.isInRange(SpriteRegistry.currentTarget, rangeLimit)?false:true;
	}
	
	/**
	 * Restarts the timers for both buff slots (4 and 5) from the current frame.
	 */
	public final void resetBuffTimers() {
		buffStartTimes[0] = BaseCanvas.frameTime;
		buffStartTimes[1] = BaseCanvas.frameTime;
	}

	/**
	 * Decides whether the named item skill can be used now, and logs the first failing reason
	 * unless in flag 32 mode. On true it leaves castDuration set from the item. The checks run in
	 * this order: cooldown and ability to act, level, mp, level stat, experience, hp, target rule,
	 * and required effects.
	 */
	private boolean canUseSlot(String name) {
		ElementDef item;
		if((item = (ElementDef)itemTable.entries.get(name)) == null) {
			return false;
		} else if(item.name.equals(attackSkillName)) {
			if(cooldownEnd < BaseCanvas.frameTime) {
				cooldownEnd = BaseCanvas.frameTime + 3000L;
				castDuration = item.castSeconds * 1000;
				return true;
			}
			
			return false;
		} else if(!hasFlag(32) && !canAct() || ((Long)cooldowns.get(name)).longValue() > BaseCanvas.frameTime) {
			if(!hasFlag(32)) {
				GameCanvas.addLog(GameResources.getWord(215), (byte) 5);
			}
		} else if(item.frameCount != -1 && parent.level != item.frameCount) {
			if(!hasFlag(32)) {
				GameCanvas.addLog(GameResources.getWord(214), (byte) 5);
			}
		} else if(mp >= item.minX) {
			if(level >= item.maxX) {
				if(experience >= item.maxY) {
					if(hp >= item.minY) {
						byte type = item.type;
						byte direction = item.direction;
						boolean allowed;
						// Type 0 needs no target. Otherwise direction 1 needs a hostile target;
						// direction 0 needs a non-hostile one, and types 1 and 3 may not target
						// the hero; direction 2 accepts anything except types 1 and 3 aimed at the
						// hero, which fall into case 0 and are rejected there.
						if(type == 0) {
							allowed = true;
						} else {
							switch(direction) {
							case 2:
								if(type != 1 && type != 3 || SpriteRegistry.currentTarget != this) {
									allowed = true;
									break;
								}
							case 0:
								if(SpriteRegistry.currentTarget != null && !SpriteRegistry.currentTarget.hostile && (type != 1 && type != 3 || SpriteRegistry.currentTarget != this)) {
									allowed = true;
									break;
								}
								allowed = false;
								break;
							case 1:
								if(SpriteRegistry.currentTarget != null && SpriteRegistry.currentTarget.hostile) {
									allowed = true;
									break;
								}
								allowed = false;
								break;
							default:
								allowed = false;
								break;
							}
						}

						if(allowed) {
							// Every name in requiredEffects must be a key in the hero's effects
							// table; an empty list always passes.
							String[] required = item.requiredEffects;
							boolean hasAll = true;
							for(int i = 0; i < required.length; ++i) {
								if(this.effects == null || !this.effects.containsKey(required[i])) {
									hasAll = false;
									break;
								}
							}

							// canUseSlot leaves castDuration set to item.castSeconds seconds. Callers
							// such as useSlot and selectNearestTarget read castDuration right
							// after a true result to choose between casting at once and starting a
							// timed cast. Any new return-true path must set it first. For example,
							// flags 2 gives 2000 ms.
							if(hasAll) {
								castDuration = item.castSeconds * 1000;
								return true;
							}

							if(!hasFlag(32)) {
								GameCanvas.addLog(GameResources.getWord(208), (byte) 5);
							}
							return false;
						}

						if(!hasFlag(32)) {
							GameCanvas.addLog(GameResources.getWord(209), (byte) 5);
						}
					} else if(!hasFlag(32)) {
						GameCanvas.addLog(GameResources.getWord(210), (byte) 5);
					}
				} else if(!hasFlag(32)) {
					GameCanvas.addLog(GameResources.getWord(211), (byte) 5);
				}
			} else if(!hasFlag(32)) {
				GameCanvas.addLog(GameResources.getWord(212), (byte) 5);
			}
		} else if(!hasFlag(32)) {
			GameCanvas.addLog(GameResources.getWord(213), (byte) 5);
		}

		return false;
	}
	
	/**
	 * Fires the quick slot on the current page. Menu shortcuts are dispatched by id, and item
	 * skills are either cast at once or started as a timed cast that update completes. Nothing
	 * happens for slots 9 and above or while flag 2 is set.
	 */
	private void useSlot(byte slot) {
	      if(slot < 9 && !hasFlag(2)) {
	         String name;
	         if((name = quickSlots[slot + pageIndex * 9]) == null || "null".equals(name)) {
	        	 return;
	         }
        
	         byte id;
	         if(name.startsWith("0")) {
	            if(isTimedSkill(id = Byte.parseByte(name.substring(0, name.length()))) && ((Long)cooldowns.get(name)).longValue() > BaseCanvas.frameTime) {
	               GameCanvas.addLog(GameResources.getWord(215), (byte) 5);
	               return;
	            }

	            // In flag 32 mode, only shortcut 19 is allowed.
	            if(hasFlag(32) && id != 19) {
	               return;
	            }

	            switch(id) {
	            case 0:
	               GameCanvas.instance.setIdle(false);
	               GameCanvas.instance.sendPacket(ProtocolCodec.channel, (short) 788, "bag.xml");
	               GameCanvas.instance.resetKeys();
	               break;
	            case 1:
	               GameCanvas.instance.setIdle(false);
	               GameCanvas.instance.sendPacket(PacketCodec.channel, (short) 770, null);
	               GameCanvas.instance.resetKeys();
	               break;
	            case 2:
	               GameCanvas.instance.setIdle(false);
	               GameCanvas.instance.sendPacket(ProtocolCodec.channel, (short) 788, "questAcceptedMenu.xml");
	               break;
	            case 3:
	               this.pickNextTarget();
	               break;
	            case 4:
	               GameCanvas.instance.setIdle(false);
	               GameCanvas.instance.sendPacket(ProtocolCodec.channel, (short) 788, "mailbox.xml");
	               GameCanvas.instance.resetKeys();
	               break;
	            case 5:
	               Hero.potionType = 0;
	               GameCanvas.instance.sendPacket(CodecImpl.channel, (short) 1561, null);
	               GameCanvas.instance.resetKeys();
	               break;
	            case 6:
	               Hero.potionType = 1;
	               GameCanvas.instance.sendPacket(CodecImpl.channel, (short) 1561, null);
	               GameCanvas.instance.resetKeys();
	               break;
	            case 7:
	               GameCanvas.instance.showChat();
	               GameCanvas.instance.resetKeys();
	               break;
	            case 8:
	               {
	                  // Cycles the display filter 0 → 1 → 2 → 0, shows the option name, sends 794
	                  // and applies the new settings.
	                  byte mode = (byte)((displayFilter + 1) % 3);
	                  GameCanvas.addLog(GameResources.settingOptions[1][mode], (byte) 5);
	                  GameCanvas.instance.settings[1] = mode;
	                  GameCanvas.instance.sendPacket(PacketCodec.channel, (short) 794, null);
	                  GameCanvas.instance.applySettings(GameCanvas.instance.settings);
	                  GameCanvas.instance.resetKeys();
	                  break;
	               }
	            case 9:
	               GameCanvas.instance.showTeamMenu();
	               GameCanvas.instance.resetKeys();
	               break;
	            case 10:
	               GameCanvas.instance.setIdle(false);
	               GameCanvas.instance.sendPacket(ProtocolCodec.channel, (short) 788, "goodFriend.xml");
	               GameCanvas.instance.resetKeys();
	               break;
	            case 11:
	               GameCanvas.instance.requestWorldMap(GameMain.currentMapId);
	               GameCanvas.instance.resetKeys();
	               break;
	            case 12:
	               GameCanvas.instance.setIdle(false);
	               GameCanvas.instance.sendPacket(ProtocolCodec.channel, (short) 788, "lookNpc.xml");
	               GameCanvas.instance.resetKeys();
	               break;
	            case 13:
	            case 14:
	            case 15:
	            case 16:
	               if(GameCanvas.instance.getCurrentScene() == null) {
	                  this.selected = false;
	                  // Shortcut ids 13 to 16 are single steps in directions 0 to 3.
	                  moveStep((byte) (id - 13));
	               }
	               break;
	            case 17:
	               GameCanvas.instance.sendPacket(PacketCodec.channel, (short)8193, ":");
	               GameCanvas.instance.resetKeys();
	               break;
	            case 18:
	               SpriteRegistry.setTarget(this, true);
	               break;
	            case 19:
	               GameCanvas.instance.setIdle(false);
	               if(hasFlag(32)) {
	                  GameCanvas.instance.loadResource("/xml/exitStay.xml");
	               } else {
	                  // Needs at least one buff slot filled. It then sends 12546 and 12548 and
	                  // restarts the buff timers; otherwise it shows message 216.
	                  boolean hasBuff = false;

	                  for(int i = 0; i < this.buffSlots.length; ++i) {
	                     if(this.buffSlots[i] != null && !"null".endsWith(this.buffSlots[i])) {
	                        hasBuff = true;
	                     }
	                  }

	                  if(hasBuff) {
	                     GameCanvas.instance.sendPacket(PacketCodec.channel, (short)12546, null);
	                     GameCanvas.instance.sendPacket(PacketCodec.channel, (short)12548, null);
	                     this.resetBuffTimers();
	                  } else {
	                     GameCanvas.instance.showMessage(GameResources.getWord(216));
	                  }
	               }

	               GameCanvas.instance.resetKeys();
	               break;
	            default:
	               break;
	            }

	            // Only shortcuts 5 and 6 get a cooldown, long for 6 and short for 5, started after
	            // the action has run.
	            if(isTimedSkill(id)) {
	               this.cooldowns.put(name, new Long(BaseCanvas.frameTime + (id == 6 ? longCooldown : shortCooldown)));
	            }
	            return;
	         }

	         // Item skills are not fired from quick slots in flag 32 mode.
	         if(!hasFlag(32) && this.canUseSlot(name)) {
	            // A zero cast time casts at once and ends any running cast; otherwise the slot is
	            // remembered and flag 1024 starts the timed cast shown by paintOverlay.
	            if(this.castDuration == 0L) {
	               GameCanvas.instance.sendPacket(PacketCodec.channel, (short)1796, null);
	               castSlot(slot, null);
	               stopCasting();
	            } else {
	               pendingSlot = slot;
	               castStartTime = GameCanvas.frameTime;
	               setFlags(1024);
	               GameCanvas.instance.sendPacket(PacketCodec.channel, (short)1796, null);
	            }
        	 
	            GameCanvas.instance.resetKeys();
	         }
	      }
	}
	
	/**
	 * Applies a skill by name, or from the quick slot when skill is null: it plays the effect,
	 * sends 1793, starts the cooldown and applies any shared cooldown. Nothing happens unless
	 * there is a current target and both sprites exist.
	 */
	private void castSlot(byte slot, String skill) {
		if(SpriteRegistry.currentTarget != null && SpriteRegistry.currentTarget.parent != null && this.parent != null) {
			this.selectedSlot = slot;
			String name = skill;
			if(skill == null) {
				name = quickSlots[slot + pageIndex * 9];
			} else if(hasFlag(32)) {
				if(buffIndex > 3) {
					buffStartTimes[buffIndex - 4] = BaseCanvas.frameTime;
				}
				advanceBuffSlot();
			}

			ElementDef item = (ElementDef)itemTable.entries.get(name);
			// By item type: 0 plays on the hero, 1 on the target, 2 at the hero's position tied to
			// the hero, 3 at the target's position, and 4 from the hero's position to the target.
			switch(item.type) {
			case 0:
				Effects.addEffectBetween(this.parent, this.parent, -1L, item.effectIndex, false, this.parent.direction);
				break;
			case 1:
				Effects.addEffectBetween(SpriteRegistry.currentTarget.parent, SpriteRegistry.currentTarget.parent, -1L, item.effectIndex, false, this.parent.direction);
				break;
			case 2:
				Effects.addEffect(this.parent.getPosX(), this.parent.getPosY(), -1L, item.effectIndex, this.parent, false, this.parent.direction);
				break;
			case 3:
				Effects.addEffect(SpriteRegistry.currentTarget.parent.getPosX(), SpriteRegistry.currentTarget.parent.getPosY(), -1L, item.effectIndex, SpriteRegistry.currentTarget.parent, false, SpriteRegistry.currentTarget.parent.direction);
				break;
			case 4:
				Effects.addEffect(this.parent.getPosX(), this.parent.getPosY(), -1L, item.effectIndex, SpriteRegistry.currentTarget.parent, false, this.parent.direction);			
				break;
			default:
				break;
			}

			GameCanvas.instance.sendPacket(PacketCodec.channel, (short) 1793, null);
			// The attack skill also switches the sprite to attack state 2.
			if(attackSkillName.equals(name)) {
				parent.setState((byte) 2, kind);
			}

			if(name == null) {
				cooldowns.put(quickSlots[slot + pageIndex * 9], new Long(BaseCanvas.frameTime + item.cooldownSeconds * 1000));
			} else {
				activeSkill = null;
				cooldowns.put(name, new Long(BaseCanvas.frameTime + item.cooldownSeconds * 1000));
			}

			// cooldownTotal holds the total used by the hotbar arc, so it is set to match the cooldown
			// just started.
			item.cooldownTotal = item.cooldownSeconds;
			// A positive sharedCooldown extends the short cooldowns of the other quick-slot skills
			// up to that many seconds.
			if(item.sharedCooldown > 0) {
				this.refreshCooldowns(item.sharedCooldown);
			}
		}
	}
	
	/**
	 * Every other item skill with less than the given seconds left is pushed to exactly that many
	 * seconds. For example, seconds 5 and 2 s left gives now + 5000 ms and height 5. Menu
	 * shortcuts ("0" prefix) and attackSkillName are left alone.
	 */
	private void refreshCooldowns(byte seconds) {
		for(int i = 0; i < quickSlots.length; ++i) {
			String name;
			ElementDef item;
			long remaining;
			// Time left is truncated to whole seconds, so 2500 ms left counts as 2.
			if((name = quickSlots[i]) != null && !"null".equals(name) && !name.equals(attackSkillName) && !name.startsWith("0") && (item = (ElementDef)itemTable.entries.get(name)) != null && (remaining = (((Long)cooldowns.get(name)).longValue() - BaseCanvas.frameTime) / 1000L) < seconds) {
				long value = seconds;
				item.cooldownTotal = (short)value;
				cooldowns.put(quickSlots[i], new Long(BaseCanvas.frameTime + value * 1000L));
			}
		}
	}
	
	/**
	 * Prefers the skill cast outside the quick slots; otherwise it returns the selected slot on
	 * the current page.
	 */
	public final String getActiveSkillName() {
		return this.activeSkill != null?this.activeSkill:this.quickSlots[this.selectedSlot + this.pageIndex * 9];
	}
	
	/**
	 * Ends a running timed cast and returns the sprite to state 0; without flag 1024 it does
	 * nothing.
	 */
	public final void stopCasting() {
		if(hasFlag(1024)) {
			setFlags(1048576);
			this.casting = false;
			this.parent.setState((byte)0, this.kind);
		}
	}
	
	/**
	 * Clears action, selection, path and damage state. Mode 1 stops there, while any other mode
	 * also drops pending actions, the sprite, the shared item table and the effects, and load then
	 * builds a new sprite because parent is null.
	 */
	public final void reset(byte mode) {
		acting = false;
		selected = false;
		this.waitingTarget = false;
		this.pathSteps.removeAllElements();
		this.inPath = false;

		for(int i = 0; i < this.damageValues.length; ++i) {
			this.damageValues[i] = Integer.MIN_VALUE;
		}

		this.path.removeAllElements();
		
		if(mode == 1) {
			return;
		}

		this.pendingActions.removeAllElements();
		this.parent = null;
		itemTable = null;
		this.effects = null;
	}
	
	/**
	 * True only when the hero stands on its own destination tile and the given tiles fall inside a
	 * portal zone. Each zone row is read as {tileY start, tileX start, tileY span, tileX span},
	 * inclusive at both ends. For example, {5, 10, 2, 3} covers tileX 10 to 13 and tileY 5 to 7.
	 */
	private static boolean isInPortal(short tileX, short tileY) {
		if(instance.tileY == instance.destTileY && instance.tileX == instance.destTileX && GameMain.portalZones != null) {
			boolean inside = false;
			byte count = (byte)GameMain.portalZones.length;
			for(byte i = 0; i < count; i++) {
				if(tileX >= GameMain.portalZones[i][1] && tileX <= GameMain.portalZones[i][3] + GameMain.portalZones[i][1] && tileY >= GameMain.portalZones[i][0] && tileY <= GameMain.portalZones[i][2] + GameMain.portalZones[i][0]) {
					inside = true;
					break;
				}
			}

			return inside;
		}
		return false;
	}

	/**
	 * Moves the unit to the first free spot two tiles away, testing the 20 checkOffsets entries in
	 * table order and skipping portal tiles and unwalkable ones. For example, the first entry (0,
	 * -1) tests tileY - 2. If no spot qualifies, the unit stays put.
	 */
	public static void pushAway(Unit unit) {
		for(int i = 0; i < checkOffsets.length; ++i) {
			for(int j = 0; j < checkOffsets[i].length; ++j) {
				if(!isInPortal((short)(unit.tileX + (checkOffsets[i][j][0] << 1)), (short)(unit.tileY + (checkOffsets[i][j][1] << 1))) && GameMain.isWalkableTile((short)(unit.tileY + (checkOffsets[i][j][1] << 1)), (short)(unit.tileX + (checkOffsets[i][j][0] << 1)))) {
					// placeAt would overwrite the anchor, so it is saved here and restored
					// after the move.
					int anchorX = unit.parent.anchorX;
					int anchorY = unit.parent.anchorY;
					unit.placeAt(unit.tileY + (checkOffsets[i][j][1] << 1) << 4, unit.tileX + (checkOffsets[i][j][0] << 1) << 4);
					unit.parent.anchorX = anchorX;
					unit.parent.anchorY = anchorY;
					return;
				}
			}
		}
	}
	
	/**
	 * Ends every cooldown: quick slots (including "null" entries), the special skill, and the buff
	 * slots.
	 */
	public final void clearCooldowns() {
		for(int i = 0; i < this.quickSlots.length; ++i) {
			if(this.quickSlots[i] != null) {
				this.cooldowns.put(this.quickSlots[i], new Long(BaseCanvas.frameTime));
			}
		}

		if(!"".equals(specialSkillName)) {
			this.cooldowns.put(specialSkillName, new Long(BaseCanvas.frameTime));
		}

		clearBuffCooldowns();
	}

	public final void clearBuffCooldowns() {
		for(int i = 0; i < this.buffSlots.length; ++i) {
			if(this.buffSlots[i] != null && !"null".equals(this.buffSlots[i])) {
				this.cooldowns.put(this.buffSlots[i], new Long(BaseCanvas.frameTime));
			}
		}
	}
	
	/**
	 * Starts (flag true) or ends (flag false) the cooldowns of shortcut tags "05" and "06". which
	 * 0 selects "05" with the short time, 1 selects "06" with the long time, and 3 does both; tags
	 * without an existing entry are left alone.
	 */
	public final void setCooldownFlag(byte which, boolean flag) {
		String[] tags = new String[]{"05", "06"};
		
		if(which != 3) {
			int cd = which == 0?shortCooldown:longCooldown;
			if(cooldowns.containsKey(tags[which])) {
				if(flag) {
					cooldowns.put(tags[which], new Long(BaseCanvas.frameTime + cd));
					return;
				}
				cooldowns.put(tags[which], new Long(BaseCanvas.frameTime));
				return;
			}
		} else {
			for(int i = 0; i < tags.length; ++i) {
				int cd = i == 0?shortCooldown:longCooldown;
				if(cooldowns.containsKey(tags[i])) {
					if(flag) {
						cooldowns.put(tags[i], new Long(BaseCanvas.frameTime + cd));
					} else {
						cooldowns.put(tags[i], new Long(BaseCanvas.frameTime));
					}
				}
			}
		}
	}

	/**
	 * Only shortcuts 5 and 6 have timed cooldowns.
	 */
	private static boolean isTimedSkill(byte b) {
		return b != 5 && b != 6?false:true;
	}
	
	/**
	 * Appends byte-encoded waypoints, each given as tile x, tile y and step, and turns them into
	 * pixels. A final waypoint back to the hero's current position follows at step 12. For
	 * example, tile x 3 becomes 48 px.
	 */
	public final void loadWaypoints(DataInputStream stream) {
		      try {
		         byte count = stream.readByte();

		         for(int i = 0; i < count; ++i) {
		            short x = stream.readByte();
		            short y = stream.readByte();
		            short[] step = new short[] {stream.readByte(), (short)(x << 4), (short)(y << 4)};
		            this.moveQueue.addElement(step);
		         }

		         if(count > 0) {
		            short[] last = new short[] {12, (short)(instance.tileY << 4), (short)(instance.tileX << 4)};
		            this.moveQueue.addElement(last);
		            this.followingWaypoints = true;
		            // The simulated position starts on its own target, so the next update takes
		            // the first queued waypoint straight away.
		            this.targetX = this.curX = (short)(this.tileY << 4);
		            this.targetY = this.curY = (short)(this.tileX << 4);
		         }
		      } catch (IOException e) {
		         e.printStackTrace();
		      }
	}
	
	/**
	 * Disabling control also clears selection; onPointerUp and canAct both refuse input while it
	 * is off.
	 */
	public final void setEnabled(boolean flag) {
		this.controlEnabled = flag;
		if(!flag) {
			selected = false;
		}
	}
	
	/**
	 * Scrambles the key mappings rollKey uses under flag 4096. slotOrder becomes a permutation of
	 * 0 to 3 in which no entry keeps its place, and slotPerm is reshuffled in place from its
	 * current order.
	 */
	public final void shuffleKeys(boolean shuffle) {
		if(shuffle) {
			this.slotOrder = new byte[]{0, 1, 2, 3};
			int first = GameResources.randomNonNegative(4);
			int second = GameResources.randomNonNegative(4);
			// When the two draws are equal, the first index is moved by one, so the two indices
			// always differ.
			if(first == second) {
				if(first > 0) {
					--first;
				} else {
					++first;
				}
			}

			Hero.swap(this.slotOrder, second, first);
			byte pending = -1;

			// The two untouched indices are swapped as well. For example, first 1 and second 3
			// give {2, 3, 0, 1}.
			for(byte i = 0; i < 4; ++i) {
				if(i != second && i != first) {
					if(pending == -1) {
						pending = i;
					} else {
						Hero.swap(this.slotOrder, pending, i);
					}
				}
			}

			// Swaps each position from 8 down to 1 with a position drawn from
			// randomNonNegative(i).
			int i = 9;
			while(--i > 0) {
				int j = GameResources.randomNonNegative(i);
				byte tmp = this.slotPerm[i];
				this.slotPerm[i] = this.slotPerm[j];
				this.slotPerm[j] = tmp;
			}
		}
	}
	
	private static void swap(byte[] bytes, int first, int second) {
		byte tmp = bytes[first];
		bytes[first] = bytes[second];
		bytes[second] = tmp;
	}
}
