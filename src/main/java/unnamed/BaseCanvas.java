/*
 * Hosts the full-screen Nokia canvas that draws each frame, turns key presses and touches into bit
 * masks that game code polls, and holds the current Form scene. paint draws the subclass content,
 * then the scene, an overlay and the HUD, and on touch screens an on-screen pad and buttons; it
 * then clears the one-frame key snapshot. Touches on those controls become synthetic key codes
 * through mapPointerToKey and are fed to keyPressed and keyReleased, so polling code sees them as
 * keys; other touches go to the scene or to the pointer hooks. The static awaitingReply flag and
 * Form's interactive state gate input through canProceed and isIdle, and paint forces both back
 * after 120 blocked frames.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class BaseCanvas extends FullCanvas implements Modifier {

    public MIDlet midlet;
    public boolean pointerEnabled;
    Form currentScene;
    private ImageRenderer renderer;
    /**
     * Set through setAwaitingReply or setIdle and read by canProceed and isIdle; paint clears it
     * after 120 frames so that a missing reply cannot block input for good.
     */
    private static boolean awaitingReply;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static long frameTime = 0L;
    public static boolean releaseFlag;
    public static boolean pendingFlag;
    /**
     * Slots 0 to 24 hold /and/a1.png to /and/a25.png; drawButton takes slot index for the selected
     * look and index + 1 for the plain look, and skips any slot left null.
     */
    public static Image[] buttonImages = new Image[25];
    public static Image chatImage;

    private boolean pointerDown;
    private boolean pressed;
    private boolean released;
    private int pointerX;
    private int pointerY;

    private Graphics g;
    public static boolean drawEnabled = true;
    /**
     * One-frame snapshot of keyMask taken on each press and zeroed at the end of every paint, so a
     * press is seen at least once even if the key is released before the next frame.
     */
    private int keyState;
    /**
     * Held-key bits: 0x1 to 0x200 for the ten digit groups, 0x400 to 0x4000 for game actions,
     * higher bits for soft keys and other codes; set in keyPressed and cleared in keyReleased.
     */
    private int keyMask;
    /**
     * keyCount, firstKeyTime and firstKeyMask record the first press seen while keyCount was zero;
     * keyCount then grows by one per press.
     */
    private int keyCount;
    private int firstKeyMask;
    private long lastKeyTime;
    private long firstKeyTime;
    private boolean keyIsChar;
    private int lastKeyCode;
    /**
     * True after every press and false once wasKeyPressed has reported a key; wasKeyPressed uses
     * it to drop repeats within 400 ms.
     */
    private boolean keyPending;
    private String inputProperty;

    private int width = 240;
    private int height = 320;

    private boolean touchHandled = false;
    private int spareCount = 0;
    boolean softKeyHit;
    /**
     * Frames since the last hit on an on-screen control; paint zeroes it while softKeyHit is set
     * and adds one otherwise.
     */
    private int keyPressTime = 0;

    /**
     * Synthetic key code currently held by a touch, so it can be released when the finger lifts or
     * moves onto another control; 0 means none.
     */
    private int activeKey = 0;
    /**
     * Set once a touch picks a pad direction; while set, mapPointerToKey keeps steering even
     * outside the pad area, and it is cleared when a release is taken by the controls.
     */
    private boolean dragging;

    /**
     * Control under the finger as chosen by mapPointerToKey (0, 10 to 14, 16 to 18), used by paint
     * to draw that button pressed; -1 after release.
     */
    public int selectedRegion;

    /**
     * Reads the app property to set MemoryProfile.soundOn and releaseFlag, switches to full-screen
     * mode, loads the chat image and, for touch use, the 25 button images, then records the screen
     * size.
     */
    public BaseCanvas(MIDlet midlet) {
        this.keyMask = 0;
        this.keyCount = 0;
        this.lastKeyTime = 0L;
        this.keyPending = true;
        this.keyState = 0;
        this.firstKeyMask = 0;
        this.keyIsChar = false;

        this.midlet = midlet;
        String appProperty = this.midlet.getAppProperty("app");
        // soundOn is true when the property is absent or does not start with "1"; releaseFlag
        // starts as its opposite.
        MemoryProfile.soundOn = (appProperty == null || !appProperty.substring(0, 1).equals("1"));
        releaseFlag = !MemoryProfile.soundOn;
        pendingFlag = false;
        setFullScreenMode(true);

        if (!MemoryProfile.soundOn) {
            this.pointerEnabled = hasPointerEvents();
        }
        this.pointerEnabled = true;

        try {
            // A failure here is only printed, leaving chatImage null.
            BaseCanvas.chatImage = Image.createImage(GameResources.openResource("/chat.png"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (this.pointerEnabled) {
            screenWidth = this.getWidth();
            screenHeight = this.getHeight();
            try {
                // An IOException stops the loop at the failing file, so later slots stay null and
                // drawButton silently skips them.
                loadButtonImages();
            } catch (IOException ex2) {
                ex2.printStackTrace();
            }
        } else {
            screenWidth = this.getWidth();
            screenHeight = this.getHeight();
            // Without touch controls the height is raised to at least 204, so for example a 176 px
            // screen is treated as 204 px tall.
            if (screenHeight < 204) {
                screenHeight = 204;
            }
        }
    }

    /**
     * Loads the images in order into slots 0 to 24; the first failing file aborts the rest by
     * throwing.
     */
    private static void loadButtonImages() throws IOException {
        for (int n = 0; n < BaseCanvas.buttonImages.length; ++n) {
            BaseCanvas.buttonImages[n] = Image.createImage(GameResources.openResource("/and/a" + (n + 1) + ".png"));
        }
    }

    /**
     * Draws the button image centred on (x, y); the anchor argument plays no part, as drawRegion
     * is always given top-left anchoring (20).
     */
    public static void drawButton(final Graphics g, final int index, final int x, final int y, final int transform, final boolean selected, final int anchor) {
        // For example index 2 draws slot 2 when selected and slot 3 when not, so each button uses
        // a pair of adjacent slots.
        final Image image = BaseCanvas.buttonImages[index + (selected ? 0 : 1)];
        if (image != null) {
            int width = image.getWidth();
            int height = image.getHeight();
            // MIDP transforms 4 to 7 rotate by 90 or 270 degrees, so the drawn size has width and
            // height swapped; a 40x30 image with transform 5 is drawn 30 wide and 40 tall with its
            // top-left at (x - 15, y - 20).
            if (transform == 5 || transform == 7 || transform == 6 || transform == 4) {
                width = image.getHeight();
                height = image.getWidth();
            }
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x - (width >> 1), y - (height >> 1), 20);
        }
    }

    /**
     * Draw order is subclass content, current scene, full-screen overlay, HUD, then the touch
     * controls on top; any exception silently ends the frame, skipping later steps such as
     * clearing keyState.
     */
    public final void paint(Graphics g) {
        try {
            if (this.pointerEnabled) {
                screenHeight = getHeight();
                screenWidth = getWidth();
                this.g = g;
            } else {
                this.g = g;
                screenWidth = this.getWidth();
                screenHeight = this.getHeight();
            }
            g.setFont(FontRenderer.getInstance().font);
            // frameTime is the clock that wasKeyPressed and keyPressed compare press times
            // against, so it only advances once per painted frame.
            frameTime = System.currentTimeMillis();
            renderContent(this.g);
            if (this.currentScene != null && BaseCanvas.drawEnabled) {
                // The scene is drawn with font size 24 and the size is put back to 16 afterwards
                // for the rest of the frame.
                GbFont.setFontSize(24);

                this.currentScene.drawFrame(this.g, this.renderer);
                GbFont.setFontSize(16);

                if (this.getActiveChild() != null && this.getActiveChild().isFullScreen()) {
                    renderOverlay(this.g, true);
                }
            }
            renderHud(this.g);
            // Clearing the snapshot here limits keyState to presses since the previous frame;
            // keyMask keeps the keys still held.
            this.keyState = 0;

            // Counts frames in which input is blocked; after 120 such frames a non-interactive
            // scene is made interactive again, or with no scene awaitingReply is dropped, and the
            // count restarts when input is free.
            if (this.currentScene != null) {
                if (Form.isInteractive() == false) {
                    if (++Form.blockedFrames >= 120) {
                        Form.setInteractive(true);
                        BaseCanvas.awaitingReply = false;
                    }
                } else {
                    Form.blockedFrames = 0;
                }
            } else if (BaseCanvas.awaitingReply) {
                if (++Form.blockedFrames >= 120) {
                    BaseCanvas.awaitingReply = false;
                }
            } else {
                Form.blockedFrames = 0;
            }

            // The touch controls appear only in screen states 4, 7, 2 and 100, the same states for
            // which the pointer handlers feed mapPointerToKey.
            if (this.pointerEnabled && (GameCanvas.screenState == 4 || GameCanvas.screenState == 7 || GameCanvas.screenState == 2 || GameCanvas.screenState == 100)) {
                Graphics g2 = this.g;
                if (this.softKeyHit) {
                    this.keyPressTime = 0;
                } else {
                    ++this.keyPressTime;
                }
                // With a 240x320 screen the action column is at x 208 and the pad centre at (60,
                // 260).
                int buttonX = BaseCanvas.screenWidth - 32;
                int padY = BaseCanvas.screenHeight - 60;
                // 0 means no action button; 9 is the default, 10 replaces it when the current
                // target is hostile and no scene is up, 11 when the top form focuses a Choice;
                // with a covered scene and no Choice the button is hidden.
                int actionIcon = 0;
                if (this.getActiveChild() != null) {
                    if (!this.currentScene.isCovered()) {
                        actionIcon = 9;
                    }
                    if (this.getActiveChild().getFocusItem() instanceof Choice) {
                        actionIcon = 11;
                    }
                } else {
                    actionIcon = 9;
                    if (SpriteRegistry.currentTarget != null && SpriteRegistry.currentTarget.hostile) {
                        actionIcon = 10;
                    }
                }
                if (actionIcon > 8) {
                    // A plain backing button, pressed while region 14 is touched, with the action
                    // icon drawn over it in its selected look.
                    drawButton(g2, 0, buttonX, BaseCanvas.screenHeight - 52, 0, this.selectedRegion == 14, 3);
                    drawButton(g2, actionIcon, buttonX, BaseCanvas.screenHeight - 52, 0, true, 3);
                }
                if (this.currentScene == null) {
                    // The centre knob is pushed 5 px toward the direction being held, for example
                    // 5 px up while region 10 is active.
                    int knobDx = 0;
                    int knobDy = 0;
                    switch (this.selectedRegion) {
                        case 10: {
                            knobDy -= 5;
                            break;
                        }
                        case 11: {
                            knobDy += 5;
                            break;
                        }
                        case 12: {
                            knobDx -= 5;
                            break;
                        }
                        case 13: {
                            knobDx += 5;
                            break;
                        }
                        default: {
                            knobDx = 0;
                            knobDy = 0;
                            break;
                        }
                    }
                    // 上下左右
                    drawButton(g2, 2, 60, padY - 40, 0, this.selectedRegion == 10, 3);
                    drawButton(g2, 2, 60, padY + 40, 1, this.selectedRegion == 11, 3);
                    drawButton(g2, 2, 20, padY, 4, this.selectedRegion == 12, 3);
                    drawButton(g2, 2, 100, padY, 7, this.selectedRegion == 13, 3);
                    g2.drawImage(BaseCanvas.buttonImages[4], knobDx + 60, padY + knobDy, 3);
                    // The control at padY - 120 answers to region 16, whose touch band in
                    // mapPointerToKey runs from padY - 160 to padY - 80.
                    if (this.getActiveChild() == null && GameCanvas.screenState == 4) {
                        drawButton(g2, 0, 60, padY - 60 - 60, 0, this.selectedRegion == 16, 3);
                        drawButton(g2, 8, 60, padY - 60 - 60, 0, true, 3);
                        // From level 11 a further control at padY - 200 appears; while experience
                        // is below maxHealth it is drawn with slots 6 and 5 and mapPointerToKey
                        // gives it no key, otherwise it is region 0 with icon 24.
                        if (Hero.getInstance().level >= 11) {
                            if (Hero.getInstance().experience < Hero.getInstance().maxHealth) {
                                drawButton(g2, 6, 60, padY - 140 - 60, 0, true, 3);
                                drawButton(g2, 5, 60, padY - 140 - 60, 0, true, 3);
                            } else {
                                drawButton(g2, 0, 60, padY - 140 - 60, 0, this.selectedRegion == 0, 3);
                                drawButton(g2, 24, 60, padY - 140 - 60, 0, true, 3);
                            }
                        }
                    }
                    // On screen state 4 with no open form, the right column shows icon 7 at region
                    // 17 when slotCount exceeds 1 and icon 12 at region 18; with a form open or on
                    // state 7 region 18 shows icon 15 instead.
                    if (GameCanvas.screenState == 4 && this.getActiveChild() == null) {
                        if (Hero.getInstance().slotCount > 1) {
                            drawButton(g2, 0, buttonX, BaseCanvas.screenHeight - 210, 0, this.selectedRegion == 17, 3);
                            drawButton(g2, 7, buttonX, BaseCanvas.screenHeight - 210, 0, true, 3);
                        }
                        drawButton(g2, 0, buttonX, BaseCanvas.screenHeight - 130, 0, this.selectedRegion == 18, 3);
                        drawButton(g2, 12, buttonX, BaseCanvas.screenHeight - 130, 0, true, 3);
                    } else if (this.getActiveChild() != null || GameCanvas.screenState == 7) {
                        drawButton(g2, 0, buttonX, BaseCanvas.screenHeight - 130, 0, this.selectedRegion == 18, 3);
                        drawButton(g2, 15, buttonX, BaseCanvas.screenHeight - 130, 0, true, 3);
                    }
                    g2.setFont(FontRenderer.getInstance().font);
                    // softKeyHit is only cleared while no scene is shown, so with a scene up
                    // keyPressTime stays at zero after a hit.
                    this.softKeyHit = false;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Called with true while a reply is awaited; canProceed and isIdle return false until it is
     * cleared here or by paint's 120-frame timeout.
     */
    public static void setAwaitingReply(final boolean awaitingReply) {
        BaseCanvas.awaitingReply = awaitingReply;
    }

    public static boolean isAwaitingReply() {
        return BaseCanvas.awaitingReply;
    }

    // Detaches every scene in the chain, then re-attaches those flagged as uncancellable.
    public final void closeCancellableScenes() {
        // The walk starts at the top form and climbs through getOwner until it returns null, as it
        // does for this canvas.
        Modifier modifier = this.getActiveChild();
        final Vector<Form> vector = new Vector<Form>();
        while (modifier != null) {
            if (modifier instanceof Form && ((Form) modifier).uncancellable) {
                vector.addElement((Form) modifier);
            }
            modifier.apply(null);
            modifier = modifier.getOwner();
        }
        // Forms are applied from the one nearest the root up to the top; each apply replaces
        // currentScene, so the last applied, the first found in the walk, ends up current.
        int n = vector.size();
        while (--n >= 0) {
            this.apply(vector.elementAt(n));
        }
    }

    /**
     * Like isIdle but also false while GameCanvas.lastCommand is 8.
     */
    public final boolean canProceed() {
        return GameCanvas.lastCommand != 8 && !isAwaitingReply() && (this.currentScene == null || Form.isInteractive());
    }


    public abstract void renderContent(final Graphics g);

    public abstract void updateContent();


    public abstract void renderOverlay(final Graphics g, final boolean full);

    public abstract void requestResource(final byte action, final String name);

    /**
     * Empty hook drawn after the scene and overlay; subclasses override it to paint on top.
     */
    public void renderHud(final Graphics graphics) {
    }

    @Override
    public final void pointerPressed(int pointerX, int pointerY) {
        this.pressed = true;
        this.released = false;
        this.pointerDown = true;
        this.pointerX = pointerX;
        this.pointerY = pointerY;
        if (this.currentScene != null || !this.pointerEnabled || (GameCanvas.screenState != 4 && GameCanvas.screenState != 7 && GameCanvas.screenState != 2 && GameCanvas.screenState != 100)) {
            ;
        } else {
            if (this.activeKey != 0) {
                this.releaseKey(this.activeKey);
                this.activeKey = 0;
            }
            final int key = this.mapPointerToKey(pointerX, pointerY);
            this.activeKey = key;
            boolean handled = false;
            if (key == 0) {
                handled = false;
            } else {
                int keyCode;
                // Code 12345679 is passed on as 49; pressKey returns true for every code, so any
                // hit control consumes the touch.
                if ((keyCode = this.activeKey) == 12345679) {
                    keyCode = 49;
                }
                handled = this.pressKey(keyCode);
            }
            if (handled) {
                return;
            }
        }
        // With lastCommand 8 the touch goes to onPointerDown even when a scene is shown.
        if (GameCanvas.lastCommand != 8 && this.currentScene != null) {
            this.currentScene.onPointerDown(pointerX, pointerY);
        } else {
            this.onPointerDown(pointerX, pointerY);
        }
    }

    public void onPointerDown(final int x, final int y) {
    }

    /**
     * Bounds are strict: for x = 10 and w = 20 only pointer x values 11 to 29 count, and the
     * result is false when no pointer is down.
     */
    public final boolean isPointerInRect(final int x, final int y, final int w, final int h) {
        return this.pointerDown && x < this.pointerX && this.pointerX < x + w && y < this.pointerY && this.pointerY < y + h;
    }


    /**
     * Writes into array[0] and array[1] only while a pointer is down; otherwise the array keeps
     * its previous contents. The array must hold at least two elements.
     */
    public final void getPointerPosition(final int[] array) {
        if (this.pointerDown) {
            array[0] = this.pointerX;
            array[1] = this.pointerY;
        }
    }

    public final boolean isPressed() {
        return this.pressed;
    }

    public final boolean isReleased() {
        return this.released;
    }

    @Override
    public final void pointerReleased(final int x, final int y) {
        this.pressed = false;
        this.released = true;
        this.pointerDown = false;
        if (this.currentScene != null || !this.pointerEnabled || (GameCanvas.screenState != 4 && GameCanvas.screenState != 7 && GameCanvas.screenState != 2 && GameCanvas.screenState != 100)) {
            ;
        } else {
            // The key released is the one under the lift point, which can differ from activeKey if
            // the last drag did not update it.
            final int key = this.mapPointerToKey(x, y);
            this.selectedRegion = -1;
            this.activeKey = 0;
            boolean handled = false;
            if (key == 0) {
                handled = false;
            } else {
                int keyCode;
                if ((keyCode = key) == 12345679) {
                    keyCode = 49;
                }
                handled = this.releaseKey(keyCode);
            }
            if (handled) {
                // A release taken by the controls also ends pad steering, so the next touch must
                // start inside the pad area again.
                this.dragging = false;
                return;
            }
        }
        BaseCanvas.releaseFlag = true;
        if (this.currentScene != null) {
            this.currentScene.onPointerUp(x, y);
        } else {
            this.onPointerUp(x, y);
        }
    }

    public void onPointerUp(final int x, final int y) {
    }

    @Override
    public final void pointerDragged(final int x, final int y) {
        this.pressed = false;
        this.released = false;
        this.pointerDown = true;
        if (this.currentScene != null || !this.pointerEnabled || (GameCanvas.screenState != 4 && GameCanvas.screenState != 7 && GameCanvas.screenState != 2 && GameCanvas.screenState != 100)) {
            ;
        } else {
            final int key;
            if ((key = this.mapPointerToKey(x, y)) != this.activeKey) {
                this.releaseKey(this.activeKey);
                this.activeKey = key;
                this.pressKey(key);
            }
            // A drag over a control is consumed, so the stored pointer position and the scene only
            // see drags over free screen area.
            if (key != 0) {
                return;
            }
        }
        this.pointerX = x;
        this.pointerY = y;
        if (this.currentScene != null) {
            this.currentScene.onPointerDrag(x, y);
        } else {
            this.onPointerDrag(x, y);
        }
    }

    public void onPointerDrag(final int x, final int y) {
    }


    public final boolean hasKeyTyped() {
        return this.keyIsChar;
    }

    public final int getLastKeyCode() {
        return this.lastKeyCode;
    }

    public final synchronized String getInputProperty() {
        return this.inputProperty;
    }

    /**
     * Converts a scan code reported by the system property into a key code that keyPressed groups
     * with it: 49 becomes 114, which shares the 0x2 bit with 49; unlisted codes gain 32, so 65
     * becomes 97.
     */
    private static int mapScanCode(final int scanCode) {
        switch (scanCode) {
            case 42: {
                return 117;
            }
            case 48: {
                return 109;
            }
            case 49: {
                return 114;
            }
            case 50: {
                return 116;
            }
            case 51: {
                return 121;
            }
            case 52: {
                return 102;
            }
            case 53: {
                return 103;
            }
            case 54: {
                return 104;
            }
            case 55: {
                return 118;
            }
            case 56: {
                return 98;
            }
            case 57: {
                return 110;
            }
            case 127: {
                return 106;
            }
            default: {
                return scanCode + 32;
            }
        }
    }

    /**
     * Records the press time, flags character keys, resolves the two special codes, sets the
     * matching bit in keyMask, adds a game-action bit when no digit-group bit is set, and copies
     * the mask into keyState.
     */
    public void keyPressed(int keyCode) {
        this.lastKeyTime = BaseCanvas.frameTime;
        this.keyPending = true;
        // Codes 65 to 90 and 97 to 122 mark the key as typed; keyIsChar is not cleared anywhere in
        // this class once set.
        if ((keyCode >= 97 && keyCode <= 122) || (keyCode >= 65 && keyCode <= 90)) {
            this.keyIsChar = true;
        }
        // For 9312 the real code comes from the com.nokia.key.scancode property; if it is missing
        // or not a number the parse throws, keyCode stays 9312 and mapScanCode turns it into 9344.
        if (keyCode == 9312) {
            this.keyIsChar = true;
            try {
                keyCode = Integer.parseInt(System.getProperty("com.nokia.key.scancode"));
            } catch (NumberFormatException ex) {
            }
            keyCode = mapScanCode(keyCode);
        } else if (keyCode == 9313) {
            this.keyIsChar = true;
            this.inputProperty = System.getProperty("microemulator.input");
        }
        this.lastKeyCode = keyCode;
        // Each group of three codes shares one bit, so for example 50, 84 and 116 all set 0x4; any
        // code outside the listed groups sets 0x100000.
        switch (keyCode) {
            case -22:
            case -7:
            case 22:
                this.keyMask |= 0x40000;
                break;
            case -21:
            case -6:
            case 21:
                this.keyMask |= 0x20000;
                break;
            case -8:
            case 8:
                this.keyMask |= 0x80000;
                break;
            case 35:
            case 74:
            case 106:
                this.keyMask |= 0x10000;
                break;
            case 42:
            case 85:
            case 117:
                this.keyMask |= 0x8000;
                break;
            case 48:
            case 77:
            case 109:
                this.keyMask |= 0x1;
                break;
            case 49:
            case 82:
            case 114:
                this.keyMask |= 0x2;
                break;
            case 50:
            case 84:
            case 116:
                this.keyMask |= 0x4;
                break;
            case 51:
            case 89:
            case 121:
                this.keyMask |= 0x8;
                break;
            case 52:
            case 70:
            case 102:
                this.keyMask |= 0x10;
                break;
            case 53:
            case 71:
            case 103:
                this.keyMask |= 0x20;
                break;
            case 54:
            case 72:
            case 104:
                this.keyMask |= 0x40;
                break;
            case 55:
            case 86:
            case 118:
                this.keyMask |= 0x80;
                break;
            case 56:
            case 66:
            case 98:
                this.keyMask |= 0x100;
                break;
            case 57:
            case 78:
            case 110:
                this.keyMask |= 0x200;
                break;
            default:
                this.keyMask |= 0x100000;
                break;
        }
        // Game-action bits are only added when no digit-group bit is set and the last key is not a
        // printable typed character, so pressing 2 sets 0x4 but not the UP bit.
        if (this.isGameKey() == false) {
            switch (this.getGameAction(keyCode)) {
                case UP: {
                    keyMask |= 0x400;
                    break;
                }
                case LEFT: {
                    keyMask |= 0x1000;
                    break;
                }
                case RIGHT: {
                    keyMask |= 0x2000;
                    break;
                }
                case DOWN: {
                    keyMask = 0;
                    this.keyMask |= 0x800;
                    break;
                }
                case FIRE: {
                    keyMask |= 0x4000;
                    break;
                }
                default:
                    break;
            }
        }
        this.keyState = this.keyMask;
        // keyCount is only zero before the first press, so firstKeyTime and firstKeyMask hold that
        // first press.
        if (this.keyCount == 0) {
            this.firstKeyTime = BaseCanvas.frameTime;
            this.firstKeyMask = this.keyMask;
            this.keyCount = 1;
        } else {
            ++this.keyCount;
        }
    }

    /**
     * Clears the bits keyPressed set for the same code, resolving 9312 through the scan-code
     * property the same way so the matching bit is cleared.
     */
    public void keyReleased(final int keyCode) {
        if ((keyCode >= 97 && keyCode <= 122) || (keyCode >= 97 && keyCode <= 122)) {
            this.keyIsChar = true;
        }
        int scanCode = keyCode;

        if (keyCode == 9312) {
            this.keyIsChar = true;
            try {
                scanCode = Integer.parseInt(System.getProperty("com.nokia.key.scancode"));
            } catch (NumberFormatException ex) {
            }
            scanCode = mapScanCode(scanCode);
        }
        switch (scanCode) {
            case -22:
            case -7:
            case 22:
                this.keyMask &= ~0x40000;
                break;
            case -21:
            case -6:
            case 21:
                this.keyMask &= ~0x20000;
                break;
            case -8:
            case 8:
                this.keyMask &= ~0x80000;
                break;
            case 35:
            case 74:
            case 106:
                this.keyMask &= ~0x10000;
                break;
            case 42:
            case 85:
            case 117:
                this.keyMask &= ~0x8000;
                break;
            case 48:
            case 77:
            case 109:
                this.keyMask &= ~0x1;
                break;
            case 49:
            case 82:
            case 114:
                this.keyMask &= ~0x2;
                break;
            case 50:
            case 84:
            case 116:
                this.keyMask &= ~0x4;
                break;
            case 51:
            case 89:
            case 121:
                this.keyMask &= ~0x8;
                break;
            case 52:
            case 70:
            case 102:
                this.keyMask &= ~0x10;
                break;
            case 53:
            case 71:
            case 103:
                this.keyMask &= ~0x20;
                break;
            case 54:
            case 72:
            case 104:
                this.keyMask &= ~0x40;
                break;
            case 55:
            case 86:
            case 118:
                this.keyMask &= ~0x80;
                break;
            case 56:
            case 66:
            case 98:
                this.keyMask &= ~0x100;
                break;
            case 57:
            case 78:
            case 110:
                this.keyMask &= ~0x200;
                break;
            default:
                this.keyMask &= ~0x100000;
                break;
        }

        // Game-action bits are cleared only while keyMask or keyState has some bit from 0x400
        // upward; with only digit-group bits held the switch is skipped.
        if (!((this.keyMask & 0xFFFFFC00) <= 0 && (this.keyState & 0xFFFFFC00) <= 0)) {
            switch (this.getGameAction(scanCode)) {
                case UP: {
                    keyMask &= ~0x400;
                    return;
                }
                case LEFT: {
                    keyMask &= ~0x1000;
                    return;
                }
                case RIGHT: {
                    keyMask &= ~0x2000;
                    return;
                }
                case DOWN: {
                    keyMask &= ~0x800;
                    return;
                }
                case FIRE: {
                    keyMask &= ~0x4000;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Drops all held and snapshot keys, for example when a screen changes and stale presses must
     * not carry over.
     */
    public final void resetKeys() {
        this.keyState = 0;
        this.keyMask = 0;
    }

    /**
     * Reports whether bit number bit is set in the snapshot or held mask, and marks the press as
     * consumed.
     */
    public final boolean wasKeyPressed(final byte bit) {
        // Debounce while a scene is shown: after a press was consumed, a held key is ignored for
        // 400 ms unless a new press arrived this frame; with a press at frameTime 1000, a check at
        // 1200 fails and one at 1400 succeeds.
        if (BaseCanvas.frameTime - this.lastKeyTime < 400L && !this.keyPending && this.currentScene != null && this.keyState == 0) {
            return false;
        }
        if ((this.keyState >>> bit & 0x1) == 0x1) {
            this.keyPending = false;
            return true;
        }
        if ((this.keyMask >>> bit & 0x1) == 0x1) {
            this.keyPending = false;
            return true;
        }
        return false;
    }

    public final boolean hasAnyKey() {
        return this.keyMask != 0 || this.keyState != 0;
    }

    /**
     * Returns the lowest bit number set in either mask, or -1 when none; keyMask 0x20 gives 5.
     */
    public final int getFirstKeyBit() {
        int bit = -1;
        for (int i = 0; i < 32; ++i) {
            if ((this.keyMask >> i & 0x1) != 0x0 || (this.keyState >> i & 0x1) != 0x0) {
                bit = i;
                break;
            }
        }
        return bit;
    }

    /**
     * True when the last key was a typed character from 33 to 127 or any of the ten digit-group
     * bits (0x3FF) is set; keyPressed relies on this to decide whether to add game-action bits.
     */
    public final boolean isGameKey() {
        return (this.keyIsChar && this.lastKeyCode > 32 && this.lastKeyCode < 128) || (this.keyMask & 0x3FF) != 0x0 || (this.keyState & 0x3FF) != 0x0;
    }

    public final void setRenderer(final ImageRenderer renderer) {
        this.renderer = renderer;
    }

    public final ImageRenderer getRenderer() {
        return this.renderer;
    }

    public final Form getCurrentScene() {
        return this.currentScene;
    }

    /**
     * Replaces the current scene; a non-null scene is marked pendingOpen and given this canvas as
     * owner, while null clears the scene.
     */
    public final void apply(final Form currentScene) {
        this.currentScene = currentScene;
        if (currentScene != null) {
            currentScene.pendingOpen = true;
            this.currentScene.setOwner(this);
        }
    }

    /**
     * Returns the form at the top of the current scene's stack, or null when no scene is shown.
     */
    public final Form getActiveChild() {
        if (this.currentScene != null) {
            return this.currentScene.getTopForm();
        }
        return null;
    }

    @Override
    public final Modifier getOwner() {
        return null;
    }

    /**
     * With a scene shown, also sets Form's interactive flag; awaitingReply always becomes the
     * opposite of idle.
     */
    public final void setIdle(final boolean idle) {
        if (this.currentScene != null) {
            Form.setInteractive(idle);
        }
        BaseCanvas.awaitingReply = !idle;
    }

    public final boolean isIdle() {
        return !BaseCanvas.awaitingReply && (this.currentScene == null || Form.isInteractive());
    }

    /**
     * Searches from the current scene with Form.findForm; null when no scene is shown.
     */
    public final Form findScene(final String name) {
        if (this.currentScene != null) {
            return this.currentScene.findForm(name);
        }
        return null;
    }

    /**
     * Checks the current scene's own name first, then its overlays; name must not be null while a
     * scene is shown.
     */
    public final Form findSceneByName(final String name) {
        if (this.currentScene != null) {
            if (name.equals(this.currentScene.getName())) {
                return this.currentScene;
            }
            return this.currentScene.findOverlay(name);
        }
        return null;
    }


    /**
     * Code 12345678 is never forwarded to keyPressed, yet both helpers report every code as
     * handled.
     */
    private final boolean pressKey(final int keyCode) {
        boolean handled = true;
        if (keyCode != 12345678) {
            this.keyPressed(keyCode);
            handled = true;
        }
        return handled;
    }

    private final boolean releaseKey(final int keyCode) {
        boolean handled = true;
        if (keyCode != 12345678) {
            this.keyReleased(keyCode);
            handled = true;
        }
        return handled;
    }

    // Maps a touch on the on-screen buttons or direction pad to a key code; 0 if nothing was hit.
    private int mapPointerToKey(final int x, final int y) {
        // With a 240x320 screen: the action column is x 170 to 240, the pad centre is (60, 260),
        // and regions are tested in order so the first match wins.
        final int padTop = BaseCanvas.screenHeight - 140;
        final int padBottom = BaseCanvas.screenHeight;
        final int buttonX = BaseCanvas.screenWidth - 60;
        final int padY = BaseCanvas.screenHeight - 60;
        int keyCode = 0;
        // Region 18 spans y between screenHeight - 160 and - 100 and sends -7; below it, region 14
        // sends the device's FIRE key.
        if (x >= buttonX - 10 && x <= buttonX + 60 && y > BaseCanvas.screenHeight - 160 && y < BaseCanvas.screenHeight - 100) {
            this.selectedRegion = 18;
            keyCode = -7;
        }
        else if (x >= buttonX - 10 && x <= buttonX + 60 && y >= BaseCanvas.screenHeight - 100) {
            this.softKeyHit = true;
            keyCode = this.getKeyCode(FIRE);
            this.selectedRegion = 14;
        } else if (x >= 20 && x <= 100 && y >= padY - 90 - 70 && y <= padY - 30 - 50) {
            this.softKeyHit = true;
            this.selectedRegion = 16;
            keyCode = '#';
        } else if ((Hero.getInstance().experience >= Hero.getInstance().maxHealth) && x >= 20 && x <= 100 && y >= padY - 90 - 150 && y <= padY - 30 - 130) {
            this.softKeyHit = true;
            this.selectedRegion = 0;
            keyCode = '0';
        } else if (Hero.getInstance().slotCount > 1 && x > BaseCanvas.screenWidth - 70 && y < BaseCanvas.screenHeight - 170 && y > BaseCanvas.screenHeight - 250) {
            this.softKeyHit = true;
            this.selectedRegion = 17;
            keyCode = -6;
        } else {
            // offset from the direction pad centre; while dragging it is rescaled to a fixed length
            long dx = x - 60;
            long dy = y - padY;
            long distSq = dx * dx + dy * dy;
            // Scaling only applies beyond 60 px while steering; both parts get the same positive
            // factor, so their signs and ratio, which pick the direction below, are kept.
            if (this.dragging && distSq > 3600L) {
                long dist = Trig.sqrt(distSq << 8);
                dx = (3932160L * (dx << 12) / dist >> 16);
                dy = (3932160L * (dy << 12) / dist >> 16);
            }
            // Before steering starts, only touches with x up to 150 in the lowest 140 px pick a
            // direction; once dragging, any point does.
            if (this.dragging || (x <= 150 && y <= padBottom && y >= padTop)) {
                // Directions are tested left, up, right, down, so a diagonal tie such as dx = dy =
                // -10 picks left; a touch at (60, padY - 30) gives dx 0, dy -30 and picks up.
                if (dx <= 0L && -dx >= Math.abs(dy)) {
                    this.softKeyHit = true;
                    keyCode = this.getKeyCode(LEFT);
                    this.dragging = true;
                    this.selectedRegion = 12;
                } else if (dy <= 0L && -dy >= Math.abs(dx)) {
                    this.softKeyHit = true;
                    keyCode = this.getKeyCode(UP);
                    this.dragging = true;
                    this.selectedRegion = 10;
                } else if (dx <= 60L && dx >= Math.abs(dy)) {
                    this.softKeyHit = true;
                    keyCode = this.getKeyCode(RIGHT);
                    this.dragging = true;
                    this.selectedRegion = 13;
                } else if (dy >= 0L && dy >= Math.abs(dx)) {
                    this.softKeyHit = true;
                    keyCode = this.getKeyCode(DOWN);
                    this.dragging = true;
                    this.selectedRegion = 11;
                }
            }
        }
        return keyCode;
    }

    /**
     * Delegates to GameResources.deleteRecord with the same name.
     */
    public static void deleteRecord(final String name) {
        GameResources.deleteRecord(name);
    }
}
