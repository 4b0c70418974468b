/*
 * Turns opcode-keyed binary blocks into changes on the hero, other units, the party, effects and
 * the canvas, and builds outgoing blocks from selected parts of that state. writeBlock wraps the
 * payload in a DataInputStream, skips a leading short and dispatches on the opcode. Each case
 * reads its fields in a fixed order, so its read calls must match the sender's layout byte for
 * byte. readBlock works the other way for a smaller set of opcodes: it reads static state from
 * Hero, GameCanvas and SpriteRegistry and returns whatever bytes were written. Both methods run on
 * one lazily created instance, and getChannel exposes the mutable static channel byte.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Singleton that turns opcode-tagged byte blocks into game state updates and builds outgoing
 * blocks from current state. getChannel reports the shared channel byte.
 */
public final class PacketCodec implements BlockStore {
    /**
     * Mutable static shared by every caller, starting at 2; getChannel returns whatever value it
     * holds at the moment of the call.
     */
    public static byte channel = 2;
    
    /**
     * Stays null until the first getInstance call, then holds the one codec for the rest of the
     * run.
     */
    private static PacketCodec instance;
    
    /**
     * Private, so getInstance is the only way to obtain a codec.
     */
    private PacketCodec() {}
    
    /**
     * Builds the codec on first use; every later call returns that same object.
     */
    public static PacketCodec getInstance() {
        if (instance == null) {
            instance = new PacketCodec();
        }
        return instance;
    }
    /**
     * Parses one incoming block: opcode picks the handler and data holds the payload. A case that
     * reads one field too many or too few shifts every later field. Bytes a case leaves unread are
     * dropped with the stream when the method ends, so many cases read trailing fields only after
     * their target lookup succeeds. An end-of-data or parse exception from a read leaves the
     * method unless the case catches it.
     */
    public final void writeBlock(short opcode, byte[] data) throws IOException {
        ByteArrayInputStream buffer = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(buffer);
        
        // Every payload starts with a two-byte short that no case uses; skipping it here lets each
        // case start at its own first field.
        input.readShort();
        switch (opcode) {
            case 768:
                // Full hero load, creating the hero if needed; the canvas is then set idle, as
                // opcode 779 also does.
                Hero.getOrCreate().load(input);

                GameCanvas.instance.setIdle(true);
                break;

            // Two int coordinates placed on the hero, creating it if needed; opcode 778 has the
            // same layout and effect.
            case 769: {
                int x = input.readInt();
                int y = input.readInt();
                Hero.getOrCreate().placeAt(x, y);
                break;
            }

            case 770:
                // Uses Hero.instance without getOrCreate, so the hero must already exist, for
                // example from opcode 768.
                Hero.instance.unitLevel = input.readShort();
                Hero.instance.curHp = input.readInt();
                Hero.instance.maxHp = input.readInt();

                // With a scene open, only the static loadedLevel counter goes up. Without one,
                // effect 10 with key -1 plays on the hero's renderer in its own direction.
                if (GameCanvas.instance.getCurrentScene() != null) {
                    Hero.loadedLevel++;
                } else {
                    ResourceLoader.addEffectBetween(Hero.getRenderer(), Hero.getRenderer(),
                            -1L, 10, false, Hero.getRenderer().direction);
                }
                break;

            case 771:
                Hero.instance.hp = input.readInt();
                Hero.instance.mp = input.readInt();
                break;

            case 772:
                Hero.instance.curHp = input.readInt();
                break;

            case 773: {
                Hero.instance.setFlags(input.readByte());
                break;
            }
            case 774:
                Hero.instance.hpMax = input.readInt();
                break;

            case 775:
                Hero.instance.mpMax = input.readInt();
                break;

            case 777:
                Hero.rangeLimit = input.readByte();
                break;

            case 778: {
                int x = input.readInt();
                int y = input.readInt();
                Hero.getOrCreate().placeAt(x, y);
                break;
            }

            case 779:
                // The hero reads its path data from the stream, being created first if needed, and
                // then the canvas is set idle as in 768.
                Hero.getOrCreate().readPaths(input);

                GameCanvas.instance.setIdle(true);
                break;

            case 780:
                Hero.getOrCreate().cancelServerPath();
                break;

            case 782:
                // Fills settings slots 13 through 19, seven bytes in order; readBlock opcode 775
                // writes these same seven slots back.
                for (int effectIdx = 13; effectIdx < 20; effectIdx++) {
                    GameCanvas.instance.settings[effectIdx] = input.readByte();
                }
                break;

            case 783: {
                // A negative count leaves the current slots untouched and ignores the rest of the
                // block.
                byte slotCount = input.readByte();
                if (slotCount < 0) {
                    break;
                }

                // Keeps the page index inside the new page count: with pageIndex 3 and slotCount 2
                // it becomes 1. A count of 0 pulls any non-negative index down to -1.
                if (Hero.getOrCreate().pageIndex >= slotCount) {
                    Hero.getOrCreate().pageIndex = slotCount - 1;
                }

                Hero.getOrCreate().slotCount = slotCount;
                // Nine entries per page, so 2 pages give 18 entries. The old array is replaced,
                // not resized, so every entry is refilled from the stream below.
                Hero.getOrCreate().quickSlots = new String[9 * Hero.getOrCreate().slotCount];

                for (int i = 0; i < Hero.instance.quickSlots.length; i++) {
                    String skillKey = input.readUTF();
                    // && binds tighter than ||, so an entry becomes the text "null" when it is
                    // empty, or when it starts with "0" and the number after it is above 19. "025"
                    // is replaced, while "012" and "A5" are kept as sent.
                    if (skillKey.equals("") || (skillKey.startsWith("0")) &&
                            Short.parseShort(skillKey.substring(1, skillKey.length())) > 19) {
                        Hero.instance.quickSlots[i] = "null";
                    } else {
                        Hero.instance.quickSlots[i] = skillKey;
                    }
                }

                Hero.instance.clearCooldowns();
                break;
            }

            case 784: {
                // The slot index and the key are both read before any check, so a rejected entry
                // still uses up its bytes.
                byte slotIdx = input.readByte();
                String key = input.readUTF();
                // Keys made of "0" and a number of 19 or more are ignored, so "019" is dropped and
                // "018" is stored. The index check below keeps an out-of-range slot away from the
                // array.
                if ((key.startsWith("0")) && Short.parseShort(key.substring(1, key.length())) >= 19) {
                    break;
                }
                if (slotIdx < 0 || slotIdx >= Hero.instance.quickSlots.length) {
                    break;
                }
                Hero.instance.quickSlots[slotIdx] = key;
                break;
            }

            case 785:
                // Fills settings slots 4 through 9, six bytes in order.
                for (int effectIdx = 4; effectIdx < 10; effectIdx++) {
                    GameCanvas.instance.settings[effectIdx] = input.readByte();
                }
                break;

            case 786:
                // Turns each incoming value into a small step: (50 + 10) / 30 = 2 and (19 + 10) /
                // 30 = 0. readBlock opcode 772 reverses this with step * 30 - 10, so 2 becomes 50
                // again.
                Hero.getOrCreate().hpPotionThreshold = (byte) ((input.readByte() + 10) / 30);
                Hero.getOrCreate().mpPotionThreshold = (byte) ((input.readByte() + 10) / 30);

                break;

            case 787:
                Hero.instance.castSeconds = input.readByte();
                break;

            case 788: {
                boolean hasParsed = true;
                // hasParsed also ends the loop. The check at slot 4 uses input.available(), which
                // reports the bytes left in the wrapped array, so a block carrying only four slot
                // strings takes the short path.
                for (int i = 0; hasParsed && i < Hero.getOrCreate().buffSlots.length; ++i) {
                    if (i == 4) {
                        if (input.available() == 0) {
                            hasParsed = false;
                            break;
                        }
                    }
                    Hero.getOrCreate().buffSlots[i] = input.readUTF();
                }

                // Short form: slots 4 and 5 get the text "null" and the durations keep their old
                // values. This writes index 5, so buffSlots needs at least six entries.
                if (!hasParsed) {
                    Hero.getOrCreate().buffSlots[4] = "null";
                    Hero.getOrCreate().buffSlots[5] = "null";
                } else {

                    // Long form: two durations follow as text. "null" means 0 and anything else
                    // goes through Integer.parseInt, so "120" gives 120.
                    String remaining = input.readUTF();
                    Hero.getOrCreate().buffDurations[0] =
                            (remaining.equals("null") ? 0 : Integer.parseInt(remaining));
                    remaining = input.readUTF();
                    Hero.getOrCreate().buffDurations[1] =
                            (remaining.equals("null") ? 0 : Integer.parseInt(remaining));
                }

                Hero.getOrCreate().clearBuffCooldowns();
                break;
            }

            case 789:
                Hero.getOrCreate().pendingTrade = input.readBoolean();
                break;

            case 790:
                Hero.getOrCreate().loadWaypoints(input);
                break;

            case 791: {
                // The byte is inverted: 0 enables, and any other value disables.
                boolean isEnabled = input.readByte() == 0;
                Hero.getOrCreate().setEnabled(isEnabled);
                break;
            }
            case 792:
                // Java evaluates the arguments left to right, so the stream order is a short and
                // then two bytes.
                TileMap.instance.updateSprite(
                        input.readShort(), input.readByte(), input.readByte());
                break;

            case 793: {
                // The flag byte is read before the null check, so the layout is consumed the same
                // way whether or not the unit exists.
                Unit target = (Unit) SpriteRegistry
                        .findById(input.readLong());
                byte isEnabled = input.readByte();
                if (target != null) {
                    // Only the value 1 takes the first branch; every other byte, including 0,
                    // applies the other flag value. When the id is the hero's, the hero's hidden
                    // field follows the same choice.
                    if (isEnabled == 1) {
                        if (target.unitId == Hero.getOrCreate().unitId) {
                            Hero.getOrCreate().hidden = true;
                        }

                        target.setFlags(16);
                    } else {
                        if (target.unitId == Hero.getOrCreate().unitId) {
                            Hero.getOrCreate().hidden = false;
                        }

                        target.setFlags(1048576);
                    }
                }
                break;
            }
            case 794: {
                long targetId = input.readLong();
                Unit target = (Unit) SpriteRegistry
                        .findById(targetId);
                if (target != null) {
                    // An index of -1 restores appearance from the saved copy. Any other index first
                    // saves appearance into savedAppearance and only then swaps the sprite table, so the
                    // restore has something to return to.
                    target.index = input.readShort();
                    if (target.index == -1) {
                        target.appearance = target.savedAppearance;
                    } else {
                        target.savedAppearance = target.appearance;
                        target.parent.setSpriteTable(target.index);
                    }
                }
                break;
            }
            case 795: {
                Unit attacker = (Unit) SpriteRegistry
                        .findById(input.readLong());
                Unit target = (Unit) SpriteRegistry
                        .findById(input.readLong());
                byte actionIdx = input.readByte();

                // The action byte is applied only when both units and the attacker's sprite exist.
                // The attacker is turned toward the target before its state changes.
                if (attacker != null && attacker.parent != null && target != null) {
                    Unit.faceTowards(attacker, target);
                    attacker.parent.setState(actionIdx, attacker.kind);
                }
                break;
            }
            case 796:
                GameCanvas.gameSettingFlag = input.readByte() == 0;
                break;

            case 1024: {
                // A sub-type byte chooses what to build. Values other than 0, 1, 2, 4 and 5 read
                // nothing further.
                switch (input.readByte()) {
                    case 0: {
                        // The whole entry is loaded from the stream first. An id that is not
                        // already a party member is not added to the party here.
                        StreamLoader loaded = new StreamLoader();
                        loaded.load(input);
                        Unit member;
                        // Only an existing party member is replaced. The new object keeps the old
                        // frame and inherits leader when it was set.
                        if ((member = Hero.instance.findMember(loaded.unitId)) != null) {
                            if (member.leader) {
                                loaded.leader = true;
                            }

                            loaded.mapId = member.mapId;

                            // The old entry is removed before the new one goes in, so the party
                            // holds one entry for this id.
                            Hero.instance.removeMember(loaded.unitId);
                            Hero.instance.addMember(loaded);
                        }
                        break;
                    }

                    case 1: {
                        HudIndicator indicator = new HudIndicator();
                        // Any exception, including a bad hex colour, is printed and swallowed.
                        // Because addSprite is the last step, a failed indicator is never
                        // registered.
                        try {
                            // A new indicator gets its own EntitySprite before any field is read.
                            if (indicator.parent == null) {
                                indicator.parent = new EntitySprite(indicator);
                            }
                            indicator.unitId = input.readLong();
                            short x = input.readShort();
                            short y = input.readShort();
                            indicator.hostile = input.readByte() == 1;
                            indicator.label = input.readUTF();
                            indicator.index = input.readShort();
                            // colour arrives as hex text; alpha is forced to opaque
                            indicator.textColor = Integer.parseInt(input.readUTF(), 16) | 0xff000000;
                            // Placement uses a fixed 16 by 16 box at the decoded coordinates. The
                            // tile fields are then taken from the sprite's resulting position, not
                            // from the raw shorts.
                            indicator.parent.setPlacement(x, y, 16, 16);
                            // Shifting right by 4 divides by 16, so pixel x 100 gives tile 6.
                            indicator.tileX = (short) (indicator.parent.getPosX() >> 4);
                            indicator.tileY = (short) (indicator.parent.getPosY() >> 4);
                            SpriteRegistry.addSprite(indicator);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }

                    case 2:
                    case 5: {
                        // Sub-types 2 and 5 share one loader, and the new NpcUnit reads its own
                        // fields from the stream.
                        NpcUnit item = new NpcUnit();
                        item.load(input);
                        break;
                    }

                    case 4:
                        // The PetSprite constructor reads the remaining fields, and no reference
                        // to it is kept here.
                        new PetSprite(input);
                        break;
                }
                break;
            }
            case 1025: {
                long entityId = input.readLong();
                // A removal naming the hero's own id is ignored completely.
                if (entityId == Hero.getOrCreate().unitId) {
                    return;
                }

                GameObject removed = SpriteRegistry.findById(entityId);
                if (removed != null) {
                    // Only Unit objects have timers to release, and they are released before the
                    // sprite leaves the registry.
                    if (removed instanceof Unit) {
                        ((Unit) removed).releaseTimers();
                    }

                    SpriteRegistry.removeSprite(removed);
                }
                break;
            }
            case 1026: {
                long entityId = input.readLong();
                Unit member;

                if ((member = (Unit) SpriteRegistry
                        .findById(entityId)) != null) {
                    // Units of kind 5 ignore move updates, and the return leaves their coordinates
                    // unread.
                    if (member.kind == 5) {
                        return;
                    }

                    short x = input.readShort();
                    short y = input.readShort();
                    // A visible unit is moved in pixels, while a party-only member goes through
                    // placeAt. Both read the same two shorts.
                    member.setPixelPosition(x, y);
                    break;
                } else {
                    if ((member = Hero.instance
                            .findMember(entityId)) != null) {
                        short x = input.readShort();
                        short y = input.readShort();
                        member.placeAt(x, y);
                        break;
                    }
                }
                break;
            }
            case 1027: {
                long entityId = input.readLong();
                Unit member;

                // A visible unit gets its new level plus effect 10 on its sprite; a party-only
                // member gets only the level.
                if ((member = (Unit) SpriteRegistry
                        .findById(entityId)) != null) {
                    member.unitLevel = input.readShort();
                    ResourceLoader.addEffectBetween(
                            member.parent, member.parent,
                            -1L, 10, false, member.parent.direction);
                    break;
                }

                if ((member = Hero.instance
                        .findMember(entityId)) != null) {
                    member.unitLevel = input.readShort();
                    break;
                }
                break;
            }
            case 1028: {
                long entityId = input.readLong();
                Unit member;

                if ((member = (Unit) SpriteRegistry
                        .findById(entityId)) != null) {
                    member.hpPercent = input.readByte();

                    // Only units in state 5 carry the extra height, direction and range bytes;
                    // others send only hpPercent. Party-only members always read three bytes.
                    if (member.kind == 5) {
                        member.mpPercent = input.readByte();
                        member.pathDirection = input.readByte();

                        if (member.kind == 5) {
                            member.moveRange = input.readByte();
                        }
                    }
                } else {
                    if ((member = Hero.instance.findMember(entityId)) != null) {
                        member.hpPercent = input.readByte();
                        member.mpPercent = input.readByte();
                        member.pathDirection = input.readByte();
                    }
                }

                // The hero recomputes its stats after any size update carrying its own id, even
                // when the lookup found nothing.
                if (entityId == Hero.getOrCreate().unitId) {
                    Hero.getOrCreate().updateStats();
                }
                break;
            }
            case 1029: {
                long entityId = input.readLong();
                Unit member;

                if ((member = (Unit) SpriteRegistry
                        .findById(entityId)) != null) {
                    // Each of flagCount bytes is one flag update; a count of 0 or below changes
                    // nothing.
                    byte flagCount = input.readByte();
                    for (byte i = 0; i < flagCount; ++i) {
                        byte flagData = input.readByte();
                        // upper bits select the flag, the low bit says set or clear
                        int flagIndex = flagData >> 1 & 255;
                        boolean isTrue = (flagData | 1) == flagData;

                        if (isTrue) {
                            // Index 1 is handled apart from the rest. Setting it calls
                            // setFlags(1); clearing it decrements statusFlags by one and resets
                            // the canvas keys instead of masking a bit.
                            if (flagIndex == 1) {
                                member.setFlags(flagIndex);
                            } else {
                                member.setFlags(2 << flagIndex - 1);
                            }
                        } else {
                            if (flagIndex != 1) {
                                member.statusFlags &= ~(2 << flagIndex - 1);
                            } else {
                                member.statusFlags--;
                                GameCanvas.instance.resetKeys();
                            }
                        }
                    }
                }
                break;
            }
            case 1030: {
                long entityId = input.readLong();
                Unit member;

                if ((member = (Unit) SpriteRegistry
                        .findById(entityId)) != null) {
                    member.hpMax = input.readInt();
                }
                break;
            }
            case 1031: {
                long entityId = input.readLong();
                Unit member;

                if ((member = (Unit) SpriteRegistry
                        .findById(entityId)) != null) {
                    member.mpMax = input.readInt();
                }
                break;
            }
            case 1032: {
                long entityId = input.readLong();
                Unit member;

                if ((member = (Unit) SpriteRegistry
                        .findById(entityId)) != null) {
                    // Only the value 1 counts as hostile; any other byte clears the field.
                    member.hostile = input.readByte() == 1;
                }
                break;
            }
            case 1034: {
                long entityId = input.readLong();
                NpcUnit member;
                if ((member = (NpcUnit) SpriteRegistry
                        .findById(entityId)) != null) {
                    // One byte is skipped before the text. The text is wrapped to width 80 and
                    // replaces any earlier wrapped text.
                    input.readByte();

                    member.wrappedText = null;

                    member.wrappedText = Widget.wrapText(input.readUTF(), 80);
                }
                break;
            }

            case 1035: {
                long entityId = input.readLong();
                Unit member;

                if ((member = (Unit) SpriteRegistry
                        .findById(entityId)) != null && member.parent != null) {
                    // The level byte goes to the sprite. The text is turned into bytes by
                    // parseByteString and laid over appearance, where 99 means keep the current
                    // value. Laying [3, 99, 7] over [1, 2, 4, 5] gives [3, 2, 7, 5], and the
                    // shorter of the two lengths bounds the loop.
                    byte effect = input.readByte();
                    member.parent.level = effect;
                    byte[] effects = GameResources.parseByteString(input.readUTF());

                    for (int i = 0; i < effects.length && i < member.appearance.length; ++i) {
                        if (effects[i] != 99) {
                            member.appearance[i] = effects[i];
                        }
                    }
                }
                break;
            }

            case 1036: {
                long entityId = input.readLong();
                Unit member;

                if ((member = (Unit) SpriteRegistry
                        .findById(entityId)) != null && member.parent != null) {
                    // An empty string is stored as null rather than kept as empty text.
                    member.parent.text = input.readUTF();

                    if ("".equals(member.parent.text)) {
                        member.parent.text = null;
                    }
                }
                break;
            }

            case 1037: {
                long entityId = input.readLong();
                Unit member;

                if ((member = (Unit) SpriteRegistry
                        .findById(entityId)) != null && member.parent != null) {
                    // As with the text in 1036, an empty name is stored as null.
                    member.parent.name = input.readUTF();

                    if ("".equals(member.parent.name)) {
                        member.parent.name = null;
                    }
                }
                break;
            }

            case 1038: {
                long entityId = input.readLong();
                Unit member;

                if ((member = (Unit) SpriteRegistry
                        .findById(entityId)) != null)
                    member.stepSize = input.readByte();
                break;
            }

            case 1039: {
                // Layout: attachment kind, effect key, one skipped byte, then fields that depend
                // on the kind. A key of -1 is passed as false in the flag argument of each effect
                // call.
                byte spritePage = input.readByte();
                long key = input.readLong();
                input.readByte();

                switch (spritePage) {
                    case 0: {
                        short frame = input.readShort();
                        short x = input.readShort();
                        short y = input.readShort();
                        // Kind 0 anchors the effect to the hero's sprite at the decoded x and y.
                        ResourceLoader.addEffect(x, y, key, frame, Hero.getOrCreate().parent, key != -1L, 0);
                        break;
                    }
                    case 1: {
                        short frame = input.readShort();
                        Unit member;

                        if ((member = (Unit) SpriteRegistry
                                .findById(input.readLong())) != null && member.parent != null) {
                            short x = input.readShort();
                            short y = input.readShort();
                            // The pending impact target is reset to -1 before the effect is
                            // attached to this sprite.
                            member.parent.impactEffect = -1;
                            ResourceLoader.addEffect(x, y, key, frame, member.parent, key != -1L, 0);
                        }
                        break;
                    }
                    case 2: {
                        short frame = input.readShort();
                        Unit member = (Unit) SpriteRegistry
                                .findById(input.readLong());
                        Unit target = (Unit) SpriteRegistry
                                .findById(input.readLong());
                        if (member != null && member.parent != null && target != null && target.parent != null) {
                            // Kind 2 runs from the first unit's sprite to the second in the first
                            // unit's direction. Both units and both sprites must exist.
                            ResourceLoader.addEffectBetween(member.parent, target.parent, key, frame, key != -1L, member.parent.direction);
                        }
                        break;
                    }
                    case 3:
                    case 4: {
                        short frame = input.readShort();
                        Unit member;

                        if ((member = (Unit) SpriteRegistry
                                .findById(input.readLong())) != null && member.parent != null) {
                            // Kinds 3 and 4 attach the effect to one unit's own sprite. A key
                            // other than -1 is also recorded in that unit's timerIds.
                            ResourceLoader.addEffectBetween(member.parent, member.parent, key, frame, key != -1L, member.parent.direction);

                            if (key != -1L) {
                                member.timerIds.addElement(new Long(key));
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 1041: {
                long entityId = input.readLong();

                Unit member;

                if ((member = (Unit) SpriteRegistry
                        .findById(entityId)) != null)
                    member.armor = input.readInt();
                break;
            }

            case 1043: {
                long entityId = input.readLong();

                SpriteRegistry.findById(entityId);
                break;
            }

            case 1044: {
                long entityId = input.readLong();
                Unit member;

                if ((member = (Unit) SpriteRegistry
                        .findById(entityId)) != null && member.parent != null) {
                    // Same layout and effect as opcode 1035: a level byte, then appearance text
                    // where 99 keeps the old value.
                    byte effectLevel = input.readByte();
                    member.parent.level = effectLevel;
                    byte[] effectData = GameResources.parseByteString(input.readUTF());

                    for (int i = 0; i < effectData.length && i < member.appearance.length; ++i) {
                        if (effectData[i] != 99) {
                            member.appearance[i] = effectData[i];
                        }
                    }
                }
                break;
            }

            case 1046:
                Hero.getOrCreate().loadLite(input);
                break;

            case 1048: {
                long entityId = input.readLong();
                Unit member;

                if ((member = (Unit) SpriteRegistry
                        .findById(entityId)) != null && (member instanceof NpcUnit)) {
                    byte skillIdx = input.readByte();
                    // The byte picks an entry of altLooks, and indices outside the array are
                    // ignored. refresh runs only when the index actually changes.
                    short[] skillTable = ((NpcUnit)member).altLooks;
                    if (skillIdx >= 0 && skillIdx < skillTable.length) {
                        member.index = skillTable[skillIdx];
                        ((NpcUnit)member).refresh();
                    }
                }
                break;
            }

            case 1049: {
                long entityId = input.readLong();
                Unit member;

                if ((member = (Unit) SpriteRegistry
                        .findById(entityId)) != null && (member instanceof NpcUnit)) {
                    NpcUnit item = (NpcUnit)member;
                    // If the stream ends after the short, unitLevel is updated but hpPercent keeps
                    // its old value.
                    try {
                        item.unitLevel = input.readShort();
                        item.hpPercent = input.readByte();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }

            case 1050: {
                // Removes the effect registered under the given key; no other field follows.
                ResourceLoader.removeEffect(input.readLong());
                break;
            }

            case 1051: {
                long entityId = input.readLong();
                Unit member;

                if ((member = (Unit) SpriteRegistry
                        .findById(entityId)) != null)
                    member.setDirection(input.readByte());
                break;
            }

            case 1280: {
                long entityId = input.readLong();
                Unit member;
                if ((member = (Unit) SpriteRegistry
                        .findById(entityId)) != null) {
                    // Type and amount are applied with the false flag. The hero's inCombat is
                    // cleared whenever the named unit exists.
                    byte damageType = input.readByte();
                    int damageAmount = input.readInt();

                    member.addDamage(damageType, damageAmount, false);

                    Hero.getOrCreate().inCombat = false;
                }
                break;
            }

            case 1281: {
                input.readLong();
                byte damageType = input.readByte();
                int damageAmount = input.readInt();
                // When a scene is open, types above 8 are deferred as "type:amount" text, for
                // example "9:-30", instead of being applied at once. The leading long is read only
                // to advance the stream.
                if (GameCanvas.instance.getCurrentScene() != null && damageType > 8) {
                    Hero.getOrCreate().pendingActions
                            .addElement(new StringBuffer(new StringBuffer().append(damageType).append(":").append(damageAmount).toString()));
                } else {
                    Hero.instance.addDamage(damageType, damageAmount, true);
                }

                // A log entry with word 205 is written only when a scene is open, menuReady is set
                // and the amount is negative. Clearing menuReady stops repeat entries until it is
                // set again.
                if (GameCanvas.instance.getCurrentScene() != null && GameCanvas.menuReady && damageAmount < 0) {
                    GameCanvas.addLog(GameResources.getWord(205), 3);
                    GameCanvas.menuReady = false;
                }
                break;
            }

            case 1282: {
                Unit member = (Unit) SpriteRegistry
                        .findById(input.readLong());
                Unit target = (Unit) SpriteRegistry
                        .findById(input.readLong());

                if (member != null && target != null) {
                    // Facing needs both units, but state 2 needs only the first unit and its
                    // sprite.
                    Unit.faceTowards(member, target);
                }

                if (member != null && member.parent != null) {
                    member.parent.setState((byte) 2, member.kind);
                }

                break;
            }

            case 1283:
                // Reads no fields. The hero's sprite goes to state 2. With a selected target other
                // than the hero, the target goes to state 3, the skill is used on it and the hero
                // turns to face it.
                Hero.getOrCreate().parent.setState((byte) 2, Hero.getOrCreate().kind);

                if (SpriteRegistry.currentTarget != null &&
                        SpriteRegistry.currentTarget != Hero.getOrCreate()) {
                    SpriteRegistry.currentTarget.parent.setState((byte) 3,
                            SpriteRegistry.currentTarget.kind);
                    Hero.getOrCreate().useSkillOnTarget();

                    Unit.faceTowards(Hero.getOrCreate(), SpriteRegistry.currentTarget);
                }
                break;

            case 1284:
                // Type then amount, read left to right as Java evaluates arguments, applied to the
                // hero with the true flag.
                Hero.getOrCreate().addDamage(input.readByte(), input.readInt(), true);
                break;

            case 1792:
                // Without an item table the block is left unread and the canvas is made idle.
                if (Hero.itemTable == null) {
                    GameCanvas.instance.setIdle(true);
                    return;
                }
                // The number of keys read is the size of the local item table, not a count from
                // the stream. For each key the table holds, five shorts follow: minY, minX, maxX,
                // one discarded short, then maxY.
                for (int i = 0; i < Hero.getItemTable().size(); i++) {
                    String key = input.readUTF();
                    ElementDef itemObj;

                    if (Hero.getItemTable().containsKey(key)) {
                        itemObj = (ElementDef) Hero.getItemTable().get(key);

                        itemObj.minY = input.readShort();

                        itemObj.minX = input.readShort();

                        itemObj.maxX = input.readShort();

                        input.readShort();
                        itemObj.maxY = input.readShort();
                    }
                }

                break;

            case 1793: {
                long targetId = input.readLong();

                long sourceId = input.readLong();

                short effectId = input.readShort();
                byte effectType = input.readByte();

                // Both ids must resolve to Unit objects. instanceof is false for null, so missing
                // entities are rejected here.
                if (SpriteRegistry
                        .findById(targetId) instanceof Unit && SpriteRegistry
                        .findById(sourceId) instanceof Unit) {
                    Unit target;
                    Unit source;

                    target = (Unit) SpriteRegistry
                            .findById(targetId);

                    source = (Unit) SpriteRegistry
                            .findById(sourceId);

                    if (target == null || source == null) {
                        break;
                    }

                    // The type picks anchor and position. 0 and 1 attach to the target's or the
                    // source's own sprite. 2 and 3 place the effect at that unit's position on its
                    // own sprite. 4 places it at the target's position on the source's sprite, and
                    // other values do nothing.
                    switch (effectType) {
                        case 0:
                            ResourceLoader.addEffectBetween(
                                    target.parent, target.parent, -1L,
                                    effectId, false, target.parent.direction);
                            break;

                        case 1:
                            ResourceLoader.addEffectBetween(
                                    source.parent, source.parent, -1L,
                                    effectId, false, source.parent.direction);
                            break;

                        case 2:
                            ResourceLoader.addEffect(
                                    target.parent.getPosX(), target.parent.getPosY(),
                                    -1L, effectId, target.parent,
                                    false, target.parent.direction);
                            break;

                        case 3:
                            ResourceLoader.addEffect(
                                    source.parent.getPosX(), source.parent.getPosY(),
                                    -1L, effectId, source.parent,
                                    false, source.parent.direction);
                            break;

                        case 4:
                            ResourceLoader.addEffect(
                                    target.parent.getPosX(), target.parent.getPosY(),
                                    -1L, effectId, source.parent, false,
                                    target.parent.direction);
                            break;
                    }
                }
                break;
            }

            case 1794: {
                long entityId = input.readLong();
                Unit member;

                if ((member = (Unit) SpriteRegistry
                        .findById(entityId)) != null) {
                    // Arguments are evaluated left to right, so the stream order is text, short,
                    // short.
                    member.addEffect(input.readUTF(), input.readShort(), input.readShort());
                }
                break;
            }

            case 1795: {
                long entityId = input.readLong();
                Unit member;

                if ((member = (Unit) SpriteRegistry
                        .findById(entityId)) != null) {
                    member.removeEffect(input.readUTF());
                }
                break;
            }
            case 1796:
                Hero.getOrCreate().loadItems(input);
                break;

            case 1797:
                Hero.getOrCreate().clearCooldowns();
                break;

            case 2561: {
                long entityId = input.readLong();

                Unit member;
                if ((member = (Unit) SpriteRegistry
                        .findById(entityId)) != null) {
                    // An already visible unit joins the party unless it is kind 5 or already a
                    // member, and no further bytes are read.
                    if (member.kind != 5 && Hero.instance.findMember(member.unitId) == null) {
                        Hero.instance.addMember(member);
                    }

                    break;
                }

                // Otherwise a party-only Unit is built from the stream: label, three bytes, a
                // level short and appearance text. The hero's own id is skipped.
                if (Hero.instance.findMember(entityId) == null) {
                    member = new Unit();

                    member.unitId = entityId;
                    if (member.unitId != Hero.getOrCreate().unitId) {
                        member.label = input.readUTF();

                        member.hpPercent = input.readByte();
                        member.mpPercent = input.readByte();
                        member.pathDirection = input.readByte();

                        member.unitLevel = input.readShort();

                        member.appearance = GameResources.parseByteString(input.readUTF());
                        Hero.instance.addMember(member);
                    }
                }
                break;
            }
            case 2562: {
                long entityId = input.readLong();
                // Party changes by id: 2562 removes one member, 2563 clears the party and 2564
                // makes one member active.
                Hero.instance.removeMember(entityId);
                break;
            }
            case 2563:
                Hero.instance.clearParty();
                break;

            case 2564: {
                long entityId = input.readLong();
                Hero.instance.setActiveMember(entityId);
                break;
            }

            case 2565: {
                long entityId = input.readLong();
                Unit member;

                if ((member = Hero.instance
                        .findMember(entityId)) != null)
                    member.mapId = input.readInt();
                break;
            }

            case 3072: {
                long entityId = input.readLong();
                Unit member = (Unit) SpriteRegistry
                        .findById(entityId);
                byte layer = input.readByte();

                // The layer byte is read first, so it is consumed even when the unit or its sprite
                // is missing.
                if (member != null && member.parent != null)
                    member.parent.questMark = layer;
                break;
            }

            case 3073: {
                byte rowCount = input.readByte();
                // A negative count gives no rows. Each row holds three signed bytes widened to
                // short, so 200 sent as a byte arrives as -56. The new array replaces markers
                // outright.
                short[][] rows = new short[rowCount < 0 ? 0 : rowCount][3];
                for (int i = 0; i < rows.length; ++i) {
                    rows[i][0] = input.readByte();
                    rows[i][1] = input.readByte();
                    rows[i][2] = input.readByte();
                }

                GameCanvas.instance.markers = rows;
                break;
            }

            case 3840:
                Hero.instance.lastTick = input.readLong();
                break;

            case 5888: {
                long entityId = input.readLong();
                Unit member = (Unit) SpriteRegistry
                        .findById(entityId);
                byte deathState = input.readByte();

                // A state of -1 means alive and anything else means dying; that value is stored in
                // appearance[5]. The measuring flags are 63 while dying and 0 when alive, and
                // spriteHeight becomes that measured height plus one text line.
                if (member != null && member.parent != null) {
                    member.parent.isDying = deathState != -1;

                    int flags = 63;
                    if (!member.parent.isDying) {
                        member.parent.setState((byte) 0, member.kind);
                        flags = 0;
                        member.appearance[5] = 0;

                        // Only for the hero's own unit, a revival plays effect 12 and a death
                        // plays effect 11, both with key -1 and direction -1.
                        if (member.unitId == Hero.getOrCreate().unitId) {
                            ResourceLoader.addEffectBetween(
                                    member.parent, member.parent, -1L, 12, false, -1);
                        }
                    } else {
                        member.appearance[5] = deathState;
                        member.parent.setState((byte) 5, member.kind);

                        if (member.unitId == Hero.getOrCreate().unitId) {
                            ResourceLoader.addEffectBetween(
                                    member.parent, member.parent, -1L, 11, false, -1);
                        }
                    }

                    // The hero's own death (not a revival) with flag 16 pauses the game and closes
                    // the current form. It loads the death screen only when the hero is not hidden
                    // and no "death" scene is already present. State 5 is then reapplied to the
                    // hero's sprite.
                    if (member == Hero.instance && member.parent.isDying && Hero.instance.hasFlag(16)) {
                        GameCanvas.instance.setIdle(true);

                        GameCanvas.instance.apply(null);

                        if (!Hero.getOrCreate().hidden && GameCanvas.instance.findSceneByName("death") == null) {
                            GameCanvas.instance.loadResource("/xml/deathatn.xml");
                        }

                        member.parent.setState((byte) 5, member.kind);
                    }

                    // This runs on every path after the state and appearance[5] are set, so the
                    // height is measured from the updated appearance.
                    member.parent.spriteHeight = (byte) (EntitySprite
                            .measureHeight(flags, member.appearance) + TextMetrics.lineHeight);
                }
                break;
            }

            case 8193: {
                long entityId = input.readLong();
                Unit member;

                // Effect 10 plays on the unit's sprite, but in the hero renderer's direction
                // rather than the unit's own.
                if ((member = (Unit) SpriteRegistry
                        .findById(entityId)) != null && member.parent != null)
                    ResourceLoader.addEffectBetween(
                            member.parent, member.parent, -1L,
                            10, false, Hero.getRenderer().direction);
                break;
            }

            case 8196: {
                long entityId = input.readLong();
                Unit member;

                if ((member = (Unit) SpriteRegistry
                        .findById(entityId)) != null) {
                    member.label = input.readUTF();
                }
                break;
            }

            case 12544:
                GameCanvas.instance.loadSkillPage(input);
                break;

            case 12545: {
                long entityId = input.readLong();
                Unit member;

                // The target changes only when the id resolves; an unknown id keeps the previous
                // target.
                if ((member = (Unit) SpriteRegistry
                        .findById(entityId)) != null)
                    SpriteRegistry.currentTarget = member;
                break;
            }

            case 12547: {
                // Same slot layout as opcode 788, but the two durations arrive as ints instead of
                // text.
                boolean hasParsed = true;
                for (int i = 0; hasParsed && i < Hero.getOrCreate().buffSlots.length; ++i) {
                    if (i == 4) {
                        if (input.available() == 0) {
                            hasParsed = false;
                            break;
                        }
                    }
                    Hero.getOrCreate().buffSlots[i] = input.readUTF();
                }

                if (!hasParsed) {
                    Hero.getOrCreate().buffSlots[4] = "null";
                    Hero.getOrCreate().buffSlots[5] = "null";
                } else {

                    Hero.getOrCreate().buffDurations[0] = input.readInt();
                    Hero.getOrCreate().buffDurations[1] = input.readInt();
                }
            }
        }

        input.close();
        buffer.close();
    }

    /**
     * Builds the outgoing payload for an opcode from current state. Unlisted opcodes, and listed
     * ones whose condition fails, return an empty array. No leading short is written here, unlike
     * the blocks writeBlock reads.
     */
    public final byte[] readBlock(short opcode) throws IOException {
        ByteArrayOutputStream buffer;
        DataOutputStream output = new DataOutputStream(buffer = new ByteArrayOutputStream());
        switch (opcode) {
            case 772:
                // Reverses incoming opcode 786: step 2 gives 50 and step 3 gives 80. Step 0 would
                // give -10, so it is clamped to 0, and writeByte keeps only the low eight bits.
                output.writeByte(Hero.instance.hpPotionThreshold * 30 - 10 < 0 ? 0
                        : (Hero.instance.hpPotionThreshold * 30 - 10));
                output.writeByte(Hero.instance.mpPotionThreshold * 30 - 10 < 0 ? 0
                        : (Hero.instance.mpPotionThreshold * 30 - 10));
                break;

            case 775:
                // Writes the same settings slots 13 to 19 that incoming opcode 782 fills.
                for (int effectIdx = 13; effectIdx < 20; effectIdx++) {
                    output.writeByte(GameCanvas.instance.settings[effectIdx]);
                }

                break;

            case 776: {
                // Sends the movement since the last anchor as signed byte deltas, so position 130
                // with anchor 100 sends 30. A gap outside -128 to 127 wraps, so 200 becomes -56.
                byte dx = (byte) (Hero.getRenderer().getPosX()
                        - Hero.getRenderer().anchorX);
                byte dy = (byte) (Hero.getRenderer().getPosY()
                        - Hero.getRenderer().anchorY);
                output.writeByte(dx);
                output.writeByte(dy);

                // The anchor moves to the current position only after the deltas are taken, so a
                // second call with no movement sends 0, 0.
                Hero.getRenderer().anchorX = Hero.getRenderer().getPosX();
                Hero.getRenderer().anchorY = Hero.getRenderer().getPosY();

                break;
            }
            case 781: {
                // Every slot string goes out in array order with no count in front, so the
                // receiver has to know the length.
                int length = Hero.instance.quickSlots.length;

                for (int i = 0; i < length; i++) {
                    output.writeUTF(Hero.instance.quickSlots[i]);
                }

                break;
            }

            case 787:
                output.writeByte(Hero.getRenderer().direction);
                break;

            case 794:
                // Writes one byte only when displayFilter differs from settings[1]; otherwise the
                // payload is empty.
                if (GameObject.displayFilter != GameCanvas.instance.settings[1]) {
                    if (GameCanvas.instance.settings[1] == 2) {
                        output.writeByte(1);
                    } else {
                        output.writeByte(0);
                    }
                }
                break;

            case 1280:
                // Sends the target's eight-byte id, or nothing when no target is selected; opcode
                // 2053 builds the same payload.
                if (SpriteRegistry.currentTarget != null) {
                    output.writeLong(SpriteRegistry.currentTarget.unitId);
                }
                break;

            case 1793:
                if (SpriteRegistry.currentTarget != null) {
                    // The skill name and then the target id, both written only when a target is
                    // selected.
                    output.writeUTF(Hero.instance.getActiveSkillName());
                    output.writeLong(SpriteRegistry.currentTarget.unitId);
                }
                break;

            case 1796:
                // The skill name only, sent whether or not a target exists.
                output.writeUTF(Hero.instance.getActiveSkillName());
                break;

            case 2053:
                if (SpriteRegistry.currentTarget != null) {
                    output.writeLong(SpriteRegistry.currentTarget.unitId);
                }
                break;

            case 3073:
                // The canvas awaits a reply only when a target exists to send.
                if (SpriteRegistry.currentTarget != null) {
                    GameCanvas.instance.setIdle(false);
                    output.writeLong(SpriteRegistry.currentTarget.unitId);
                }
                break;
        }
        // The bytes are copied out before the streams are closed.
        byte[] result = buffer.toByteArray();
        output.close();
        buffer.close();
        return result;
    }

    /**
     * This returns the shared static channel, so changing it affects every caller.
     */
    public final byte getChannel() {
        return channel;
    }
}
