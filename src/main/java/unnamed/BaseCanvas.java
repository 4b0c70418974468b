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
    private ImageRenderer focusLayer;
    private static boolean transitionActive;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static long frameTime = 0L;
    public static boolean releaseFlag;
    public static boolean pendingFlag;
    public static Image[] pageImages = new Image[25];
    public static Image chatImage;

    private boolean pointerDown;
    private boolean pressed;
    private boolean released;
    private int pointerX;
    private int pointerY;

    private Graphics g;
    public static boolean drawEnabled = true;
    private int keyState;
    private int keyMask;
    private int keyCount;
    private int firstKeyMask;
    private long lastKeyTime;
    private long firstKeyTime;
    private boolean keyIsChar;
    private int lastKeyCode;
    private boolean keyPending;
    private String inputProperty;

    private int width = 240;
    private int height = 320;

    private boolean touchHandled = false;
    private int spareCount = 0;
    boolean softKeyHit;
    private int keyPressTime = 0;

    private int activeKey = 0;
    private boolean dragging;

    public int selectedRegion;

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
        MemoryProfile.soundOn = (appProperty == null || !appProperty.substring(0, 1).equals("1"));
        releaseFlag = !MemoryProfile.soundOn;
        pendingFlag = false;
        setFullScreenMode(true);

        if (!MemoryProfile.soundOn) {
            this.pointerEnabled = hasPointerEvents();
        }
        this.pointerEnabled = true;

        try {
            BaseCanvas.chatImage = Image.createImage(GameResources.openResource("/chat.png"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (this.pointerEnabled) {
            screenWidth = this.getWidth();
            screenHeight = this.getHeight();
            try {
                loadPageImages();
            } catch (IOException ex2) {
                ex2.printStackTrace();
            }
        } else {
            screenWidth = this.getWidth();
            screenHeight = this.getHeight();
            if (screenHeight < 204) {
                screenHeight = 204;
            }
        }
    }

    private static void loadPageImages() throws IOException {
        for (int n = 0; n < BaseCanvas.pageImages.length; ++n) {
            BaseCanvas.pageImages[n] = Image.createImage(GameResources.openResource("/and/a" + (n + 1) + ".png"));
        }
    }

    public static void drawSprite(final Graphics g, final int n, final int n2, final int n3, final int n4, final boolean b, final int n5) {
        final Image image = BaseCanvas.pageImages[n + (b ? 0 : 1)];
        if (image != null) {
            int n6 = image.getWidth();
            int n7 = image.getHeight();
            if (n4 == 5 || n4 == 7 || n4 == 6 || n4 == 4) {
                n6 = image.getHeight();
                n7 = image.getWidth();
            }
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), n4, n2 - (n6 >> 1), n3 - (n7 >> 1), 20);
        }
    }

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
            frameTime = System.currentTimeMillis();
            renderContent(this.g);
            if (this.currentScene != null && BaseCanvas.drawEnabled) {
                GbFont.setFontSize(24);

                this.currentScene.drawFrame(this.g, this.focusLayer);
                GbFont.setFontSize(16);

                if (this.getActiveChild() != null && this.getActiveChild().isFullScreen()) {
                    renderOverlay(this.g, true);
                }
            }
            renderHud(this.g);
            this.keyState = 0;

            if (this.currentScene != null) {
                if (Form.isInteractive() == false) {
                    if (++Form.sessionCount >= 120) {
                        Form.setInteractive(true);
                        BaseCanvas.transitionActive = false;
                    }
                } else {
                    Form.sessionCount = 0;
                }
            } else if (BaseCanvas.transitionActive) {
                if (++Form.sessionCount >= 120) {
                    BaseCanvas.transitionActive = false;
                }
            } else {
                Form.sessionCount = 0;
            }

            if (this.pointerEnabled && (GameCanvas.screenState == 4 || GameCanvas.screenState == 7 || GameCanvas.screenState == 2 || GameCanvas.screenState == 100)) {
                Graphics g2 = this.g;
                if (this.softKeyHit) {
                    this.keyPressTime = 0;
                } else {
                    ++this.keyPressTime;
                }
                int n2 = BaseCanvas.screenWidth - 32;
                int n3 = BaseCanvas.screenHeight - 60;
                int n4 = 0;
                if (this.getActiveChild() != null) {
                    if (!this.currentScene.isCovered()) {
                        n4 = 9;
                    }
                    if (this.getActiveChild().getFocusItem() instanceof Choice) {
                        n4 = 11;
                    }
                } else {
                    n4 = 9;
                    if (SpriteRegistry.currentTarget != null && SpriteRegistry.currentTarget.dirty) {
                        n4 = 10;
                    }
                }
                if (n4 > 8) {
                    drawSprite(g2, 0, n2, BaseCanvas.screenHeight - 52, 0, this.selectedRegion == 14, 3);
                    drawSprite(g2, n4, n2, BaseCanvas.screenHeight - 52, 0, true, 3);
                }
                if (this.currentScene == null) {
                    int n6 = 0;
                    int n7 = 0;
                    switch (this.selectedRegion) {
                        case 10: {
                            n7 -= 5;
                            break;
                        }
                        case 11: {
                            n7 += 5;
                            break;
                        }
                        case 12: {
                            n6 -= 5;
                            break;
                        }
                        case 13: {
                            n6 += 5;
                            break;
                        }
                        default: {
                            n6 = 0;
                            n7 = 0;
                            break;
                        }
                    }
                    // 上下左右
                    drawSprite(g2, 2, 60, n3 - 40, 0, this.selectedRegion == 10, 3);
                    drawSprite(g2, 2, 60, n3 + 40, 1, this.selectedRegion == 11, 3);
                    drawSprite(g2, 2, 20, n3, 4, this.selectedRegion == 12, 3);
                    drawSprite(g2, 2, 100, n3, 7, this.selectedRegion == 13, 3);
                    g2.drawImage(BaseCanvas.pageImages[4], n6 + 60, n3 + n7, 3);
                    if (this.getActiveChild() == null && GameCanvas.screenState == 4) {
                        drawSprite(g2, 0, 60, n3 - 60 - 60, 0, this.selectedRegion == 16, 3);
                        drawSprite(g2, 8, 60, n3 - 60 - 60, 0, true, 3);
                        if (Hero.getInstance().level >= 11) {
                            if (Hero.getInstance().experience < Hero.getInstance().maxHealth) {
                                drawSprite(g2, 6, 60, n3 - 140 - 60, 0, true, 3);
                                drawSprite(g2, 5, 60, n3 - 140 - 60, 0, true, 3);
                            } else {
                                drawSprite(g2, 0, 60, n3 - 140 - 60, 0, this.selectedRegion == 0, 3);
                                drawSprite(g2, 24, 60, n3 - 140 - 60, 0, true, 3);
                            }
                        }
                    }
                    if (GameCanvas.screenState == 4 && this.getActiveChild() == null) {
                        if (Hero.getInstance().slotCount > 1) {
                            drawSprite(g2, 0, n2, BaseCanvas.screenHeight - 210, 0, this.selectedRegion == 17, 3);
                            drawSprite(g2, 7, n2, BaseCanvas.screenHeight - 210, 0, true, 3);
                        }
                        drawSprite(g2, 0, n2, BaseCanvas.screenHeight - 130, 0, this.selectedRegion == 18, 3);
                        drawSprite(g2, 12, n2, BaseCanvas.screenHeight - 130, 0, true, 3);
                    } else if (this.getActiveChild() != null || GameCanvas.screenState == 7) {
                        drawSprite(g2, 0, n2, BaseCanvas.screenHeight - 130, 0, this.selectedRegion == 18, 3);
                        drawSprite(g2, 15, n2, BaseCanvas.screenHeight - 130, 0, true, 3);
                    }
                    g2.setFont(FontRenderer.getInstance().font);
                    this.softKeyHit = false;
                }
            }
        } catch (Exception ex) {
        }
    }

    public static void setAnimating(final boolean transitionActive) {
        BaseCanvas.transitionActive = transitionActive;
    }

    public static boolean isAnimating() {
        return BaseCanvas.transitionActive;
    }

    // Detaches every scene in the chain, then re-attaches those flagged as uncancellable.
    public final void removeFlaggedScenes() {
        Modifier modifier = this.getActiveChild();
        final Vector<Form> vector = new Vector<Form>();
        while (modifier != null) {
            if (modifier instanceof Form && ((Form) modifier).uncancellable) {
                vector.addElement((Form) modifier);
            }
            modifier.apply(null);
            modifier = modifier.copy();
        }
        int n = vector.size();
        while (--n >= 0) {
            this.apply(vector.elementAt(n));
        }
    }

    public final boolean canProceed() {
        return GameCanvas.lastCommand != 8 && !isAnimating() && (this.currentScene == null || Form.isInteractive());
    }


    public abstract void renderContent(final Graphics p0);

    public abstract void updateContent();


    public abstract void renderOverlay(final Graphics p0, final boolean p1);

    public abstract void handleCommand(final byte p0, final String p1);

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
            final int mapPointerToKey = this.mapPointerToKey(pointerX, pointerY);
            this.activeKey = mapPointerToKey;
            boolean b = false;
            if (mapPointerToKey == 0) {
                b = false;
            } else {
                int activeKey;
                if ((activeKey = this.activeKey) == 12345679) {
                    activeKey = 49;
                }
                b = this.pressKey(activeKey);
            }
            if (b) {
                return;
            }
        }
        if (GameCanvas.lastCommand != 8 && this.currentScene != null) {
            this.currentScene.onPointerDown(pointerX, pointerY);
        } else {
            this.onPointerDown(pointerX, pointerY);
        }
    }

    public void onPointerDown(final int n, final int n2) {
    }

    public final boolean isPointerInRect(final int n, final int n2, final int n3, final int n4) {
        return this.pointerDown && n < this.pointerX && this.pointerX < n + n3 && n2 < this.pointerY && this.pointerY < n2 + n4;
    }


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
    public final void pointerReleased(final int n, final int n2) {
        this.pressed = false;
        this.released = true;
        this.pointerDown = false;
        if (this.currentScene != null || !this.pointerEnabled || (GameCanvas.screenState != 4 && GameCanvas.screenState != 7 && GameCanvas.screenState != 2 && GameCanvas.screenState != 100)) {
            ;
        } else {
            final int mapPointerToKey = this.mapPointerToKey(n, n2);
            this.selectedRegion = -1;
            this.activeKey = 0;
            boolean releaseKey = false;
            if (mapPointerToKey == 0) {
                releaseKey = false;
            } else {
                int activeKey;
                if ((activeKey = mapPointerToKey) == 12345679) {
                    activeKey = 49;
                }
                releaseKey = this.releaseKey(activeKey);
            }
            if (releaseKey) {
                this.dragging = false;
                return;
            }
        }
        BaseCanvas.releaseFlag = true;
        // A form completes a tap in its onPointerDrag and follows a drag in its onPointerUp.
        if (this.currentScene != null) {
            this.currentScene.onPointerDrag(n, n2);
        } else {
            this.onPointerUp(n, n2);
        }
    }

    public void onPointerUp(final int n, final int n2) {
    }

    @Override
    public final void pointerDragged(final int n, final int n2) {
        this.pressed = false;
        this.released = false;
        this.pointerDown = true;
        if (this.currentScene != null || !this.pointerEnabled || (GameCanvas.screenState != 4 && GameCanvas.screenState != 7 && GameCanvas.screenState != 2 && GameCanvas.screenState != 100)) {
            ;
        } else {
            final int mapPointerToKey;
            if ((mapPointerToKey = this.mapPointerToKey(n, n2)) != this.activeKey) {
                this.releaseKey(this.activeKey);
                this.activeKey = mapPointerToKey;
                this.pressKey(mapPointerToKey);
            }
            if (mapPointerToKey != 0) {
                return;
            }
        }
        this.pointerX = n;
        this.pointerY = n2;
        // The form's drag handler (see pointerReleased).
        if (this.currentScene != null) {
            this.currentScene.onPointerUp(n, n2);
        } else {
            this.onPointerDrag(n, n2);
        }
    }

    public void onPointerDrag(final int n, final int n2) {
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

    private static int mapScanCode(final int n) {
        switch (n) {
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
                return n + 32;
            }
        }
    }

    public void keyPressed(int n) {
        this.lastKeyTime = BaseCanvas.frameTime;
        this.keyPending = true;
        if ((n >= 97 && n <= 122) || (n >= 65 && n <= 90)) {
            this.keyIsChar = true;
        }
        if (n == 9312) {
            this.keyIsChar = true;
            try {
                n = Integer.parseInt(System.getProperty("com.nokia.key.scancode"));
            } catch (NumberFormatException ex) {
            }
            n = mapScanCode(n);
        } else if (n == 9313) {
            this.keyIsChar = true;
            this.inputProperty = System.getProperty("microemulator.input");
        }
        this.lastKeyCode = n;
        switch (n) {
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
        if (this.isGameKey() == false) {
            switch (this.getGameAction(n)) {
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
        final int keyCount = this.keyCount;
        if (keyCount == 0) {
            this.firstKeyTime = BaseCanvas.frameTime;
            this.firstKeyMask = this.keyMask;
            this.keyCount = 1;
        } else {
            ++this.keyCount;
        }
    }

    public void keyReleased(final int n) {
        if ((n >= 97 && n <= 122) || (n >= 97 && n <= 122)) {
            this.keyIsChar = true;
        }
        int scanCode = n;

        if (n == 9312) {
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

    public final void resetKeys() {
        this.keyState = 0;
        this.keyMask = 0;
    }

    public final boolean wasKeyPressed(final byte b) {
        final long frameTime = BaseCanvas.frameTime;
        if (frameTime - this.lastKeyTime < 400L && !this.keyPending && this.currentScene != null && this.keyState == 0) {
            return false;
        }
        if ((this.keyState >>> b & 0x1) == 0x1) {
            this.keyPending = false;
            return true;
        }
        if ((this.keyMask >>> b & 0x1) == 0x1) {
            this.keyPending = false;
            return true;
        }
        return false;
    }

    public final boolean hasAnyKey() {
        return this.keyMask != 0 || this.keyState != 0;
    }

    public final int getFirstKeyBit() {
        int n = -1;
        for (int n2 = 0; n2 < 32; ++n2) {
            if ((this.keyMask >> n2 & 0x1) != 0x0 || (this.keyState >> n2 & 0x1) != 0x0) {
                n = n2;
                break;
            }
        }
        return n;
    }

    public final boolean isGameKey() {
        return (this.keyIsChar && this.lastKeyCode > 32 && this.lastKeyCode < 128) || (this.keyMask & 0x3FF) != 0x0 || (this.keyState & 0x3FF) != 0x0;
    }

    public final void setFocusLayer(final ImageRenderer focusLayer) {
        this.focusLayer = focusLayer;
    }

    public final ImageRenderer getFocusLayer() {
        return this.focusLayer;
    }

    public final Form getCurrentScene() {
        return this.currentScene;
    }

    public final void apply(final Form currentScene) {
        this.currentScene = currentScene;
        if (currentScene != null) {
            currentScene.pendingOpen = true;
            this.currentScene.setOwner(this);
        }
    }

    public final Form getActiveChild() {
        if (this.currentScene != null) {
            return this.currentScene.getRoot();
        }
        return null;
    }

    @Override
    public final Modifier copy() {
        return null;
    }

    public final void setPaused(final boolean b) {
        if (this.currentScene != null) {
            Form.setInteractive(b);
        }
        BaseCanvas.transitionActive = !b;
    }

    public final boolean isIdle() {
        return !BaseCanvas.transitionActive && (this.currentScene == null || Form.isInteractive());
    }

    public final Form findScene(final String s) {
        if (this.currentScene != null) {
            return this.currentScene.findForm(s);
        }
        return null;
    }

    public final Form findSceneByName(final String s) {
        if (this.currentScene != null) {
            if (s.equals(this.currentScene.getName())) {
                return this.currentScene;
            }
            return this.currentScene.findAncestor(s);
        }
        return null;
    }


    private final boolean pressKey(final int n) {
        boolean b = true;
        if (n != 12345678) {
            this.keyPressed(n);
            b = true;
        }
        return b;
    }

    private final boolean releaseKey(final int n) {
        boolean b = true;
        if (n != 12345678) {
            this.keyReleased(n);
            b = true;
        }
        return b;
    }

    // Maps a touch on the on-screen buttons or direction pad to a key code; 0 if nothing was hit.
    private int mapPointerToKey(final int n, final int pY) {
        final int n2 = BaseCanvas.screenHeight - 140;
        final int n3 = BaseCanvas.screenHeight;
        final int pX = BaseCanvas.screenWidth - 60;
        final int n4 = BaseCanvas.screenHeight - 60;
        int keyCode = 0;
        if (n >= pX - 10 && n <= pX + 60 && pY > BaseCanvas.screenHeight - 160 && pY < BaseCanvas.screenHeight - 100) {
            this.selectedRegion = 18;
            keyCode = -7;
        }
        else if (n >= pX - 10 && n <= pX + 60 && pY >= BaseCanvas.screenHeight - 100) {
            this.softKeyHit = true;
            keyCode = this.getKeyCode(8);
            this.selectedRegion = 14;
        } else if (n >= 20 && n <= 100 && pY >= n4 - 90 - 70 && pY <= n4 - 30 - 50) {
            this.softKeyHit = true;
            this.selectedRegion = 16;
            keyCode = '#';
        } else if ((Hero.getInstance().experience >= Hero.getInstance().maxHealth) && n >= 20 && n <= 100 && pY >= n4 - 90 - 150 && pY <= n4 - 30 - 130) {
            this.softKeyHit = true;
            this.selectedRegion = 0;
            keyCode = '0';
        } else if (Hero.getInstance().slotCount > 1 && n > BaseCanvas.screenWidth - 70 && pY < BaseCanvas.screenHeight - 170 && pY > BaseCanvas.screenHeight - 250) {
            this.softKeyHit = true;
            this.selectedRegion = 17;
            keyCode = -6;
        } else {
            // offset from the direction pad centre; while dragging it is rescaled to a fixed length
            long n5 = n - 60;
            long n6 = pY - n4;
            long n7 = n5 * n5 + n6 * n6;
            if (this.dragging && n7 > 3600L) {
                long n8 = Trig.sqrt(n7 << 8);
                n5 = (3932160L * (n5 << 12) / n8 >> 16);
                n6 = (3932160L * (n6 << 12) / n8 >> 16);
            }
            if (this.dragging || (n <= 150 && pY <= n3 && pY >= n2)) {
                if (n5 <= 0L && -n5 >= Math.abs(n6)) {
                    this.softKeyHit = true;
                    keyCode = this.getKeyCode(2);
                    this.dragging = true;
                    this.selectedRegion = 12;
                } else if (n6 <= 0L && -n6 >= Math.abs(n5)) {
                    this.softKeyHit = true;
                    keyCode = this.getKeyCode(1);
                    this.dragging = true;
                    this.selectedRegion = 10;
                } else if (n5 <= 60L && n5 >= Math.abs(n6)) {
                    this.softKeyHit = true;
                    keyCode = this.getKeyCode(5);
                    this.dragging = true;
                    this.selectedRegion = 13;
                } else if (n6 >= 0L && n6 >= Math.abs(n5)) {
                    this.softKeyHit = true;
                    keyCode = this.getKeyCode(6);
                    this.dragging = true;
                    this.selectedRegion = 11;
                }
            }
        }
        return keyCode;
    }

    public static void logMessage(final String name) {
        GameResources.deleteRecord(name);
    }
}
