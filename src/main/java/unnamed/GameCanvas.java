/*
 * Runs the whole client: it loads resources and settings, owns the frame loop thread, and turns
 * form commands into server packets. Each frame, updateContent applies any pending state, pumps
 * the connection and shows a queued page. It also handles the login download, log lines and map
 * load completion, then acts on the screen state. renderContent then draws the world, the HUD and
 * notices. Outbound bodies come from the handlers table, so registerHandlers must run before any
 * sendPacket. Most state is static and reached through instance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The main canvas: starts every part, runs the frame loop on its own thread, holds the screen
 * state, the login and handshake values and the link to the game server, and is the listener of
 * every form and the render target of the world view.
 * States: 0 title and login, 3 loading a map, 4 in the world, 7 world map.
 */
public class GameCanvas extends BaseCanvas implements WidgetEventListener, RenderTarget {

    /**
     * Set by the constructor; a loop keeps running only while this field still points at its own
     * canvas.
     */
    public static GameCanvas instance;
    /**
     * Changed through setState; setPendingState defers a change to the start of the next frame.
     */
    public static byte screenState;
    public static byte lastCommand;
    public static int frameCounter;
    public static ImageRenderer pictureRenderer;
    public static ImageRenderer iconDraw;
    /**
     * Set outside the loop; updateContent shows it on the loop thread.
     */
    public static Form currentPage;
    public static PacketWrapper connection;
    public static ArgList scriptEngine;
    public static String[] credentials;
    public static String userName = "";
    public static String password = "";
    public static String channelId;
    public static String clientKey;
    public static String deviceModel;
    public static String platform;
    public static String phoneNumber = "";
    public static String platformType = "";
    public static String buildTag;
    public static String operator;
    public static boolean useGprs;
    public static String currentUser = "";
    public static boolean downloadDone;
    /**
     * -1 until startLogin stores its op. updateContent sets it to 0 once the op 1 download
     * finishes.
     */
    public static byte loginPhase = -1;
    public static boolean followMode;
    // A key or tap during the server's path (779) first asks with /xml/exitPath.xml.
    public static boolean isFree = true;
    public static boolean menuReady;
    public static boolean gameSettingFlag;
    // RMS record names of the ten fashion image slots (message 270 "fashionN", PlayTask).
    public static String[] fashionRecords = {"fashion0", "fashion1", "fashion2", "fashion3", "fashion4", "fashion5", "fashion6", "fashion7", "fashion8", "fashion9"};
    // HUD log lines, oldest first, each {text, Integer type}.
    public static Vector logList = new Vector();
    // Log layout: 0 message bar, 1 full width, 2 hidden (no log lines set).
    public static byte layoutMode;
    public static int loadingCount;
    public static byte displayMode;

    public SocketConnection probeConnection;
    public byte accessLevel;
    public byte waitState;
    public String[] account;
    public String apiVersion;
    public String runtimeVersion;
    public String extraInfo = "";
    public byte selectedOption;
    /**
     * Entry 6 holds the number of seconds a type 6 notice stays up.
     */
    public int[] params = new int[7];
    public short boxX;
    public short boxY;
    public short boxWidth;
    public byte boxStyle;
    public boolean busy;
    public byte chatChannel;
    public String chatMessage;
    public long chatNumber;
    // The settings bytes: 0..6 the option groups of GameResources.settingOptions, 4..9 and 13..19
    // synced with the server, 24..32 the device profile (MemoryProfile.load).
    public byte[] settings;
    public byte badgeCount;
    public short[][] markers;
    public HttpFetcher downloader;
    public boolean scriptRunning;
    public String userId = "";

    /**
     * The target frame length in milliseconds. It also turns notice seconds into frames: 4 seconds
     * is 40 frames.
     */
    private static final int FRAME_MS = 100;
    /**
     * Log colours by message type. The type is taken modulo the table size, so any type gets a
     * colour.
     */
    private static final int[] LOG_COLORS = {0xffff80ff, 0xff80ff80, 0xff80c0ff, 0xffffc040, 0xffffffff, 0xffffff00, 0xff40ffff};
    // The device profile bytes of the settings form, labelled by words.txt lines 157..163 (byte
    // 26, useCache, and 31 have no reader): tile and glyph images, bitmap font, cast shadows,
    // translucent objects, object animation, translucent fills, cache level.
    private static final byte[] PROFILE_BYTES = {24, 25, 27, 28, 29, 30, 32};
    /**
     * 0 means no change; any other value is applied at the start of the next frame.
     */
    private static byte pendingState;
    private static String notice;
    private static byte noticeType;
    /**
     * The frameCounter value after which the notice is dropped.
     */
    private static int noticeEnd;

    private GameMain gameMain;
    private Graphics paintGraphics;
    private boolean ready;
    private boolean mapLoading;
    private boolean probing;
    private String loadingTip = "";
    /**
     * The last MessageLog line already copied to the HUD log. If that line has left the list,
     * indexOf gives -1 and copying starts again from the first line.
     */
    private Object lastLine;
    /**
     * Channel handlers indexed by channel & 3, filled by registerHandlers.
     */
    private BlockStore[] handlers;

    public GameCanvas(MIDlet midlet) {
        super(midlet);
        instance = this;
        deviceModel = DeviceModel.getModel();
        // String.valueOf turns a missing property into the text "null" instead of a null field.
        platform = String.valueOf(System.getProperty("microedition.platform"));
        apiVersion = String.valueOf(System.getProperty("microedition.profiles"));
        runtimeVersion = String.valueOf(System.getProperty("microedition.configuration"));
        channelId = getSetting("channel", "0");
        clientKey = getSetting("client-key", "");
    }

    /**
     * The MIDlet's JAD property name, or def when it is absent.
     */
    static String getSetting(String name, String def) {
        // Reads through instance, so it works only after the constructor has set that field.
        String value = instance.midlet.getAppProperty(name);
        return value == null ? def : value;
    }

    public void startThread() {
        new Thread() {
            public void run() {
                loop();
            }
        }.start();
    }

    // Start sequence, then the frame loop: update, paint, and sleep for the rest of the frame. A
    // newer canvas (startApp after a pause) ends this loop.
    private void loop() {
        // One GameResources object serves as both renderers.
        pictureRenderer = iconDraw = new GameResources();
        setRenderer(pictureRenderer);
        ImageManager.getInstance().loadImages();
        EntitySprite.loadTables();
        EntitySprite.loadSecondaryTables();
        Effects.load();
        settings = GameResources.loadRecord("settings");
        // On a first run the settings start as 33 zero bytes, with one log line (byte 5) and the
        // device profile chosen by MemoryProfile at bytes 24..32.
        if (settings == null) {
            settings = new byte[33];
            settings[5] = 1;
            System.arraycopy(MemoryProfile.selectMask(), 0, settings, 24, 9);
        }
        // applySettings also saves the settings, so a first run writes the defaults at once.
        applySettings(settings);
        String[] saved = GameResources.loadStrings("account", 2);
        if (saved != null) {
            userName = saved[0];
            password = saved[1];
        }
        for (int i = 0; i < fashionRecords.length; i++) {
            byte[] data = GameResources.loadRecord(fashionRecords[i]);
            if (data != null) {
                ImageManager.getInstance().loadFashionImage(data, (byte) i);
            }
        }
        scriptEngine = new ArgList();
        // A blank program defines no functions, so every script call goes to the handlers.
        scriptEngine.parse(" ");
        scriptEngine.add(new CommandHandler(this));
        // Must run before any sendPacket, which indexes handlers by channel.
        registerHandlers();
        gameMain = new GameMain(this, screenWidth, screenHeight);
        GameMain.loadLoginData();
        mapLoading = true;
        ready = true;
        while (instance == this) {
            long start = System.currentTimeMillis();
            try {
                updateContent();
            } catch (Exception e) {
                // A failing frame is only printed, and the loop goes on.
                e.printStackTrace();
            }
            repaint();
            serviceRepaints();
            // Sleeps for the rest of the 100 ms frame, but at least 10 ms: a 30 ms frame sleeps
            // 70, a 95 ms frame sleeps 10.
            long rest = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    public void updateContent() {
        frameCounter++;
        // A deferred state change is applied here, on the loop thread.
        if (pendingState != 0) {
            setState(pendingState);
            pendingState = 0;
        }
        if (connection != null) {
            try {
                connection.handle((int) System.currentTimeMillis());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A server page is shown once; while it stays currentPage, every font change (each
        // frame) lays it out again and resets its scrolling.
        if (currentPage != null) {
            show(currentPage);
            currentPage = null;
        }
        // A probe ends once waitState is back to 0. accessLevel 1 shows ui string 22; any other
        // value shows 23.
        if (probing && waitState == 0) {
            probing = false;
            showMessage(GameResources.getUiString(accessLevel == 1 ? 22 : 23));
        }
        // A finished SDK query (startLogin op 1) sets useGprs and operator from its <sdk> reply.
        if (loginPhase == 1 && downloader != null && downloader.getStatus() != 0) {
            loginPhase = 0;
            if (downloader.getStatus() == 1) {
                try {
                    new SdkParser().load(new ByteArrayInputStream(downloader.getResponse()), "sdk");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // New chat and notice lines also go to the HUD log.
        synchronized (MessageLog.lines) {
            // Copying starts after the last line already copied. The block locks the shared
            // MessageLog.lines list.
            for (int i = MessageLog.lines.indexOf(lastLine) + 1; i < MessageLog.lines.size(); i++) {
                lastLine = MessageLog.lines.elementAt(i);
                addLog(lastLine.toString(), ((MessageLog) lastLine).channel);
            }
        }
        // One HUD line is dropped every 50 frames, about every five seconds.
        if (logList.size() > 0 && frameCounter % 50 == 0) {
            logList.removeElementAt(0);
        }
        // Progress 128 means the load has finished; clearing mapLoading makes this block run once
        // per load.
        if (mapLoading && MapLoader.getProgress() == 128) {
            mapLoading = false;
            GameMain.reloadSecondaryMap();
            if (screenState == 0) {
                // The login scene shows its map from the first start's view, not where the hero stood.
                GameMain.scrollCamera(0, 0);
            }
            if (screenState == 3) {
                // loadingCount counts the loads started by setState(3) and drops as each one
                // finishes.
                loadingCount--;
                if (MessageHandler.isEnabled()) {
                    sendPacket(MessageHandler.channel, (short) 0x0201, null);
                }
            }
        }
        switch (screenState) {
            case 0:
                if (getCurrentScene() == null) {
                    showTitle();
                }
                break;
            case 3:
                // The world opens once the map is shown and the hero (768) is registered.
                if (!mapLoading && SpriteRegistry.sprites.contains(Hero.getInstance())) {
                    setState((byte) 4);
                }
                break;
            case 4:
                SpriteRegistry.updateAll();
                // The right soft key asks for the system menu, * opens the chat.
                if (getCurrentScene() == null && canProceed() && wasKeyPressed((byte) 18)) {
                    // Before asking for the menu the canvas leaves idle; show makes it idle again
                    // when the page arrives.
                    setIdle(false);
                    sendPacket(ProtocolCodec.channel, (short) 788, "menu.xml");
                    resetKeys();
                } else if (getCurrentScene() == null && canProceed() && wasKeyPressed((byte) 15)) {
                    showChat();
                    resetKeys();
                }
                break;
        }
    }

    public void renderContent(Graphics g) {
        paintGraphics = g;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Until startup is done, or while a map loads, only a text is drawn, plus a progress bar
        // once ready.
        if (!ready || screenState == 3) {
            g.setColor(0xffffff);
            g.drawString(ready ? loadingTip : GameResources.getUiString(4), screenWidth >> 1, screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
            if (ready) {
                g.drawRect(20, (screenHeight >> 1) + 10, screenWidth - 40, 6);
                // The bar's width is progress out of 128: on a 240-pixel screen, progress 64 gives
                // 200 * 64 >> 7 = 100 pixels.
                g.fillRect(20, (screenHeight >> 1) + 10, (screenWidth - 40) * MapLoader.getProgress() >> 7, 6);
            }
            return;
        }
        // The map and the game layers are drawn first; the HUD is drawn over them only in state 4.
        GameMain.canvas.paint(g);
        gameMain.paint(g);
        if (screenState == 4) {
            Hero hero = Hero.getInstance();
            Effects.draw(g);
            ParticleEffect.getInstance().render(g);
            SpriteRegistry.paintRadar(g);
            g.setClip(0, 0, screenWidth, screenHeight);
            Widget.drawAlignedText(g, GameMain.mapName, screenWidth - 32, 66, 20, GameMain.mapNameColor, 0xff000000, 1);
            hero.drawHotbar(g);
            hero.drawParty(g);
            drawStatus(g, hero);
            hero.paintOverlay(g);
            drawLog(g);
        }
        if (busy) {
            Widget.drawAlignedText(g, GameResources.getUiString(4), screenWidth >> 1, screenHeight >> 1, 20, -1, 0xff000000, 3);
        }
        drawNotice(g);
    }

    public void renderOverlay(Graphics g, boolean full) {
        drawNotice(g);
    }

    // The last log lines (settings byte 5) at the top: as a shaded bar left of the radar, or over
    // the full width (settings byte 3).
    private void drawLog(Graphics g) {
        // Settings byte 5 caps the number of shown lines; 0 also hides the log, through layoutMode
        // 2.
        int count = Math.min(logList.size(), settings[5]);
        if (layoutMode == 2 || count == 0) {
            return;
        }
        int lineHeight = TextMetrics.lineHeight + 2;
        int width = screenWidth;
        if (layoutMode == 0) {
            // The 66 pixels on the right are left for the radar.
            width -= 66;
            Widget.fillTiledRect(g, 0, 0, width, count * lineHeight, 0x80000000);
        }
        g.setClip(0, 0, width, count * lineHeight);
        for (int i = 0; i < count; i++) {
            // Shows the newest count lines, with the oldest of them at the top.
            Object[] line = (Object[]) logList.elementAt(logList.size() - count + i);
            int type = ((Integer) line[1]).intValue();
            Widget.drawAlignedText(g, (String) line[0], 2, i * lineHeight + 1, 20, LOG_COLORS[type % LOG_COLORS.length], 0xff000000, 0);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // A server notice (259): type 6 in its own box (boxX, boxY, boxWidth, boxStyle), the others
    // in a box across the upper third.
    private void drawNotice(Graphics g) {
        if (notice == null) {
            return;
        }
        // An expired notice is cleared on the first frame after noticeEnd.
        if (frameCounter > noticeEnd) {
            notice = null;
            return;
        }
        int x = 10;
        int y = screenHeight / 3;
        int width = screenWidth - 20;
        // Panel styles come in groups of four per theme; 2 is the default notice style within the
        // group.
        int style = 2 + (Theme.themeIndex << 2);
        if (noticeType == 6) {
            x = boxX;
            y = boxY;
            width = boxWidth;
            // Only the low two bits of boxStyle pick the style within the theme's group.
            style = (boxStyle & 3) + (Theme.themeIndex << 2);
        }
        // The height fits the wrapped lines: 3 lines of a 12-pixel font give 3 * 14 + 8 = 50.
        int height = Widget.wrapText(notice, width - 8).length * (TextMetrics.lineHeight + 2) + 8;
        pictureRenderer.drawPanel(g, x, y, width, height, style, true);
        Widget.drawWrappedText(g, notice, x + 4, y + 4, -1, width - 8);
    }

    public void hideNotify() {
        resetKeys();
    }

    public void onPointerDown(int x, int y) {
        // Pointer input steers the hero only in the world; on the world map only the release
        // counts.
        if (screenState == 4) {
            Hero.getInstance().onMoved(x, y);
        }
    }

    public void onPointerDrag(int x, int y) {
        if (screenState == 4) {
            Hero.getInstance().onMoved(x, y);
        }
    }

    public void onPointerUp(int x, int y) {
        if (screenState == 4) {
            Hero.getInstance().onPointerUp(x, y);
        } else if (screenState == 7) {
            GameMain.handlePointer(x, y);
        }
    }

    public static void setState(byte s) {
        screenState = s;
        if (s == 3) {
            // Loading a map: the one for GameMain.currentMapId (0x0201) replaces the current one.
            instance.apply(null);
            // Picks a random tip for the loading screen.
            instance.loadingTip = GameResources.getUiString(GameResources.loadingTipIds[GameResources.randomNonNegative(GameResources.loadingTipIds.length)]);
            GameMain.unloadCurrentMap();
            try {
                // If reading the map fails, no load starts and loadingCount stays the same.
                GameMain.startLoadThread(GameResources.readResourceFully("/map/" + GameMain.currentMapId + ".mm", null));
                instance.mapLoading = true;
                loadingCount++;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 0 means no change is pending; 0x0202 (portal refused) clears a pending change this way and
    // ends the wait for the server that the portal started.
    public static void setPendingState(byte s) {
        pendingState = s;
        instance.setIdle(true);
    }

    public static void setBusy(boolean b) {
        instance.busy = b;
    }

    public void changeState(byte s) {
        // Leaving a game screen for the title clears the sprites and the map, then reloads the
        // login scene's map.
        if (s == 0 && screenState != 0) {
            SpriteRegistry.clearSprites();
            GameMain.unloadCurrentMap();
            GameMain.loadLoginData();
            mapLoading = true;
        }
        setState(s);
        if (s == 0) {
            apply(null);
            showTitle();
        }
    }

    public static void addLog(String text, int type) {
        logList.addElement(new Object[] {text, new Integer(type)});
        // The log keeps at most 20 lines and drops the oldest first.
        if (logList.size() > 20) {
            logList.removeElementAt(0);
        }
    }

    public static void handleNotice(String text, byte type) {
        // A new notice replaces the shown one and restarts its timer: type 6 with params[6] = 3
        // lasts 30 frames.
        notice = text;
        noticeType = type;
        // A type 6 notice stays params[6] seconds, the others four seconds.
        noticeEnd = frameCounter + (type == 6 ? instance.params[6] : 4) * 1000 / FRAME_MS;
    }

    // A party member's HP and MP (hpPercent, mpPercent: percent, 2561/1028) as two small bars;
    // the active member is framed.
    public static void drawSmallSlot(Graphics g, Unit member, int x, int y, int anchor) {
        // With VCENTER, y is the middle of the 8-pixel slot, so the box starts 4 pixels above it.
        int top = (anchor & Graphics.VCENTER) != 0 ? y - 4 : y;
        g.setColor(member.leader ? 0xffff00 : 0x404040);
        g.drawRect(x + 4, top, 41, 7);
        g.setColor(0xd00000);
        // The percent is clamped to 0..100 and scaled to 40 pixels: 50 gives 20.
        g.fillRect(x + 5, top + 1, Math.max(0, Math.min(100, member.hpPercent)) * 40 / 100, 3);
        g.setColor(0x2060ff);
        g.fillRect(x + 5, top + 4, Math.max(0, Math.min(100, member.mpPercent)) * 40 / 100, 3);
    }

    // The hero's own HP (hp of hpMax) and MP (mp of mpMax), as the server keeps them
    // (768, 771, 774, 775, 1028), in bars with their numbers between the log line and the team rows.
    private static void drawStatus(Graphics g, Hero hero) {
        int y = TextMetrics.lineHeight + 4;
        drawStat(g, hero.hp, hero.hpMax, 0xd00000, y);
        drawStat(g, hero.mp, hero.mpMax, 0x2060ff, y + 12);
    }

    private static void drawStat(Graphics g, int value, int max, int color, int y) {
        g.setColor(0x404040);
        g.drawRect(4, y + 2, 61, 7);
        g.setColor(color);
        // Long arithmetic keeps large values from overflowing, and a max of 0 or less draws an
        // empty bar. Example: 30 of 120 gives 30 * 60 / 120 = 15 pixels.
        g.fillRect(5, y + 3, max <= 0 ? 0 : (int) (Math.max(0, Math.min(max, value)) * 60L / max), 6);
        Widget.drawAlignedText(g, value + "/" + max, 68, y, 2, -1, 0xff000000, 0);
    }

    public void refresh(boolean all) {
        repaint();
    }

    public void refreshView() {
        repaint();
    }

    public void flushScreen() {
        resetKeys();
        repaint();
    }

    public Form findForm(String name) {
        return findScene(name);
    }

    // Opens f over the forms that are shown; a shown form ends the wait for a reply.
    private void show(Form f) {
        if (f == null) {
            return;
        }
        // With no form shown, f becomes the scene; otherwise it opens over the active child.
        if (getCurrentScene() == null) {
            apply(f);
        } else {
            getActiveChild().apply(f);
        }
        setIdle(true);
        menuReady = true;
    }

    public void load(InputStream in) {
        show((Form) Widget.parse(in, this, this));
    }

    public void loadResource(String path) {
        load(StringUtil.toStream(GameResources.readTextResource(path)));
    }

    public void showDocument(InputStream in) {
        load(in);
    }

    public void loadSkillPage(DataInputStream in) {
        try {
            Form page = new Form(this, this);
            page.load(in, "form");
            show(page);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showMessage(String text) {
        // esc keeps the text from breaking the generated markup.
        load(StringUtil.toStream("<form nm='msg' w='100' h='50' sk='@\u786e\u5b9a'><l>" + esc(text) + "</l></form>"));
    }

    public void runScript(String src) {
        scriptEngine.execute(src);
    }

    // The title menu: the entries of GameResources.menuCodes, each sending "menu:<code>".
    private void showTitle() {
        StringBuffer b = new StringBuffer("<form nm='title' w='90' h='90'>");
        for (int i = 0; i < GameResources.menuCodes.length; i++) {
            // Each entry's label is the ui string of the same code as its command.
            b.append("<a pl='min' cmd='menu:").append(GameResources.menuCodes[i]).append("'>").append(GameResources.getUiString(GameResources.menuCodes[i])).append("</a><br/>");
        }
        load(StringUtil.toStream(b.append("</form>").toString()));
    }

    // The settings form: one choice per option group (words.txt lines 0..6 name them) over its
    // settings byte, but the percent group sets the hero's two potion thresholds (h0, h1: 772,
    // 786); then the device profile bytes, off or on (o7), and the cache level (o8). The last row
    // ends without <br/>: the form's key scrolling measures a row by that open last line.
    private void showSettings() {
        StringBuffer b = new StringBuffer("<form nm='set' tl='").append(GameResources.getUiString(83)).append("'>");
        String[][] groups = GameResources.settingOptions;
        // Lists 7 and 8 are built here: 7 holds group 4's two words in reverse order, 8 the cache
        // levels 0 to 4.
        String[][] options = {groups[0], groups[1], groups[2], groups[3], groups[4], groups[5], groups[6], {groups[4][1], groups[4][0]}, {"0", "1", "2", "3", "4"}};
        for (int i = 0; i < groups.length; i++) {
            // Group 2's list labels the two potion thresholds instead of a settings byte.
            if (i == 2) {
                addChoice(b, GameResources.shortcutMenus[5][2], "h0", Hero.getInstance().hpPotionThreshold, 2, options);
                addChoice(b, GameResources.shortcutMenus[6][2], "h1", Hero.getInstance().mpPotionThreshold, 2, options);
            } else {
                addChoice(b, GameResources.getWord(i), "s" + i, settings[i], i, options);
            }
        }
        for (int i = 0; i < PROFILE_BYTES.length; i++) {
            // Byte 32 uses list 8; every other profile byte uses list 7.
            addChoice(b, GameResources.getWord(157 + i), "s" + PROFILE_BYTES[i], settings[PROFILE_BYTES[i]], PROFILE_BYTES[i] == 32 ? 8 : 7, options);
        }
        b.append("<a cmd='set'>\u786e\u5b9a</a><br/><a cmd='menu:81'>").append(GameResources.getUiString(81)).append("</a>");
        for (int i = 0; i < options.length; i++) {
            b.append("<form nm='o").append(i).append("' w='50' h='50'>");
            for (int j = 0; j < options[i].length; j++) {
                b.append("<a cmd='s:").append(j).append("'>").append(options[i][j]).append("</a><br/>");
            }
            b.append("</form>");
        }
        load(StringUtil.toStream(b.append("</form>").toString()));
    }

    private static void addChoice(StringBuffer b, String label, String name, int value, int list, String[][] options) {
        // value must be an index into options[list], because that entry is shown as the label.
        b.append("<l>").append(esc(label)).append("</l><i nm='").append(name).append("' val='").append(value).append("' m='o").append(list).append("'>").append(options[list][value]).append("</i><br/>");
    }

    private static String esc(String s) {
        // Only &, < and ' are escaped; the generated attribute values are in single quotes.
        return StringUtil.replace(StringUtil.replace(StringUtil.replace(s, "&", "&amp;"), "<", "&lt;"), "'", "&apos;");
    }

    // The value of ":name=value" in a form command, or "".
    private static String arg(String cmd, String name) {
        // The search includes the leading ':', so "user" does not match inside ":xuser=".
        int i = cmd.indexOf(":" + name + "=");
        if (i < 0) {
            return "";
        }
        // Skips the name, ':' and '='; the value runs to the next ':' or the end. Example:
        // "login:user=ab:pwd=cd" with "user" gives "ab".
        i += name.length() + 2;
        int end = cmd.indexOf(':', i);
        return end < 0 ? cmd.substring(i) : cmd.substring(i, end);
    }

    /**
     * A form or script command "verb:arg...:name=value...". Verbs handled here: menu:<code> (the
     * title entries, by uiString code), login (user, pwd), reg (every value, in order: the account
     * fields), set (s0..s6), net:<0|1>, probe, opt:<n> (answer 259), chat (ch, msg), key:<skill> (slot),
     * x:<page> (ask the server for a page), exit. Any other command goes to the server as a page request.
     */
    public void onEvent(Widget item, String cmd) {
        String verb = cmd;
        String rest = "";
        // verb is the text before the first ':', and first is the text between the first and
        // second ':'.
        int colon = cmd.indexOf(':');
        if (colon >= 0) {
            verb = cmd.substring(0, colon);
            rest = cmd.substring(colon + 1);
        }
        int end = rest.indexOf(':');
        String first = end < 0 ? rest : rest.substring(0, end);
        if ("menu".equals(verb)) {
            // The code is a ui string id; an unlisted code does nothing.
            switch (Integer.parseInt(first)) {
                case 85:
                    connect();
                    // 85 opens the link and sends 256 straight away.
                    sendPacket(ProtocolCodec.channel, (short) 256, null);
                    break;
                case 0:
                    loadResource("/xml/login.xml");
                    break;
                case 77:
                    loadResource("/xml/register.xml");
                    break;
                case 79:
                    new PlatformRequestThread(this, getSetting("points-url", "")).start();
                    break;
                case 80:
                    new PlatformRequestThread(this, getSetting("more-url", "")).start();
                    break;
                case 81:
                    loadResource("/xml/netset.xml");
                    break;
                case 83:
                    showSettings();
                    break;
                case 1:
                    loadResource("/xml/help.xml");
                    break;
                case 3:
                    midlet.notifyDestroyed();
                    break;
            }
        } else if ("login".equals(verb)) {
            userName = arg(cmd, "user");
            password = arg(cmd, "pwd");
            userId = currentUser = userName;
            GameResources.saveStrings(new String[] {userName, password}, "account");
            connect();
            sendPacket(ProtocolCodec.channel, (short) 287, null);
        } else if ("reg".equals(verb)) {
            Vector values = new Vector();
            // Collects, in order, each text after an '=' up to the next ':'. When indexOf gives
            // -1, i becomes 0 and the loop ends. Example: "reg:a=1:b=2" gives {"1", "2"}.
            for (int i = cmd.indexOf('=') + 1; i > 0; i = cmd.indexOf('=', i) + 1) {
                int stop = cmd.indexOf(':', i);
                values.addElement(stop < 0 ? cmd.substring(i) : cmd.substring(i, stop));
            }
            account = new String[values.size()];
            values.copyInto(account);
            connect();
            sendPacket(ProtocolCodec.channel, (short) 263, null);
        } else if ("set".equals(verb)) {
            // Only the s-values present in the command change their byte.
            for (int i = 0; i < settings.length; i++) {
                String value = arg(cmd, "s" + i);
                if (value.length() > 0) {
                    settings[i] = Byte.parseByte(value);
                }
            }
            // The command must carry h0 and h1, as the settings form always does.
            Hero.getInstance().hpPotionThreshold = Byte.parseByte(arg(cmd, "h0"));
            Hero.getInstance().mpPotionThreshold = Byte.parseByte(arg(cmd, "h1"));
            // The synced values go to the server only in the world.
            if (screenState == 4) {
                sendPacket(CodecImpl.channel, (short) 4610, null);
                sendPacket(PacketCodec.channel, (short) 775, null);
                sendPacket(PacketCodec.channel, (short) 794, null);
                sendPacket(PacketCodec.channel, (short) 772, null);
            }
            applySettings(settings);
            // Closes the settings form after the new settings are applied.
            getActiveChild().goBack();
        } else if ("net".equals(verb)) {
            setEnabled("1".equals(first));
            showMessage(GameResources.getUiString(22));
        } else if ("probe".equals(verb)) {
            probing = true;
            waitState = 1;
            new Thread(new SocketOpener(this)).start();
        } else if ("opt".equals(verb)) {
            selectedOption = Byte.parseByte(first);
            sendPacket(ProtocolCodec.channel, (short) 259, null);
        } else if ("chat".equals(verb)) {
            chatChannel = Byte.parseByte(arg(cmd, "ch"));
            // The line is the form's last value, so it may hold ':'.
            chatMessage = cmd.substring(cmd.indexOf(":msg=") + 5);
            // An empty line is not sent. Channel 0 is private: it goes to the current target.
            if (chatMessage.length() > 0 && chatChannel == 0 && SpriteRegistry.currentTarget != null) {
                chatNumber = SpriteRegistry.currentTarget.unitId;
                sendPacket(CodecImpl.channel, (short) 4609, null);
            } else if (chatMessage.length() > 0) {
                sendPacket(CodecImpl.channel, (short) 4608, null);
            }
            getActiveChild().goBack();
        } else if ("key".equals(verb)) {
            // The skill page (12544): the skill or shortcut goes on hotbar key "slot" of the shown
            // page, and 781 saves the hotbar.
            Hero.getInstance().quickSlots[Hero.getInstance().pageIndex * 9 + Integer.parseInt(arg(cmd, "slot")) - 1] = first;
            // The slot index is pageIndex * 9 + slot - 1, so slot 1 on page 2 is index 18.
            sendPacket(PacketCodec.channel, (short) 781, null);
            getActiveChild().goBack();
        } else if ("x".equals(verb)) {
            // The command waits for the server's page; show ends the wait when the page arrives.
            setIdle(false);
            sendPacket(ProtocolCodec.channel, (short) 788, rest);
        } else if ("exit".equals(verb)) {
            midlet.notifyDestroyed();
        } else {
            // A command's answer need not be a form (a 262 patch, a notice), so nothing waits.
            sendPacket(ProtocolCodec.channel, (short) 788, cmd);
        }
    }

    // Opens a new link to the game server; packets sent before it connects are queued.
    private void connect() {
        // The address comes from the game-server property, else from the built-in default.
        connection = ProviderFactory.open(getSetting("game-server", "socket://game-server.example:10086"));
    }

    // The four handlers by their channel (getChannel), again after 268 renumbers them.
    public void registerHandlers() {
        BlockStore[] stores = {ProtocolCodec.getInstance(), MessageHandler.getInstance(), PacketCodec.getInstance(), CodecImpl.getInstance()};
        handlers = new BlockStore[4];
        for (int i = 0; i < stores.length; i++) {
            // Each handler goes to its own channel & 3, so after a renumbering the table follows
            // the new channels.
            handlers[stores[i].getChannel() & 3] = stores[i];
        }
    }

    /**
     * One frame: a short header (channel in the top 2 bits, id in the low 14), the body the
     * channel's handler writes for id, then arg as UTF when there is one.
     */
    public void sendPacket(byte channel, short id, String arg) {
        try {
            // The body is whatever the channel's handler builds for this id.
            send(channel, id, handlers[channel & 3].readBlock(id), arg);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // The first packet without a link opens one.
    private void send(byte channel, short id, byte[] body, String arg) throws IOException {
        if (connection == null) {
            connect();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Example: channel 2 and id 788 give 0x8314. Ids are kept to 14 bits.
        out.writeShort(channel << 14 | id & 0x3FFF);
        out.write(body);
        if (arg != null) {
            out.writeUTF(arg);
        }
        connection.onData(bytes.toByteArray());
    }

    /**
     * Asks the server for a missing resource (reply 270): action 0 an image or "fashionN", 1 an
     * entity's frame data; the body is the action byte, then the name as UTF.
     */
    public void requestResource(byte action, String name) {
        try {
            // Uses the same header as other packets, but the body is built here, not by the
            // channel handler.
            send(ProtocolCodec.channel, (short) 270, new byte[] {action}, name);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // The chat screen: the channel (uiStrings 8..14), the chat log below it (clear of the close
    // button in the top-right corner) and the line to send.
    public void showChat() {
        // The channel choice starts at 6, shown with ui string 14 (8 + 6).
        StringBuffer b = new StringBuffer("<form nm='chat' tl='").append(GameResources.shortcutMenus[7][2]).append("'><i nm='ch' val='6' m='chs'>").append(GameResources.getUiString(14)).append("</i><br/><stb h='50%'>");
        synchronized (MessageLog.lines) {
            for (int i = 0; i < MessageLog.lines.size(); i++) {
                b.append("<l>").append(esc(MessageLog.lines.elementAt(i).toString())).append("</l><br/>");
            }
        }
        b.append("</stb><i nm='msg' type='t' val=''></i><br/><a cmd='chat'>\u53d1\u9001</a><form nm='chs' w='50' h='60'>");
        // Seven channel entries use ui strings 8..14; picking one sets ch to its index.
        for (int i = 0; i < 7; i++) {
            b.append("<a cmd='s:").append(i).append("'>").append(GameResources.getUiString(8 + i)).append("</a><br/>");
        }
        load(StringUtil.toStream(b.append("</form></form>").toString()));
    }

    // The team menu: one entry per party member, "r1:0:<id>" (a server command).
    public void showTeamMenu() {
        if (Hero.getInstance().hasMembers()) {
            load(StringUtil.toStream(Hero.getInstance().buildMenuXml("0")));
        }
    }

    // Asks for the world map (reply 0x0204 opens state 7).
    public void requestWorldMap(int nodeId) {
        setBusy(true);
        sendPacket(MessageHandler.channel, (short) 0x0204, String.valueOf(nodeId));
    }

    // Travel to a node chosen on the world map; the server answers with 0x0201.
    public void targetNode(int nodeId) {
        sendPacket(MessageHandler.channel, (short) 0x0205, String.valueOf(nodeId));
    }

    /**
     * Applies and keeps the settings: theme, display filter, log layout and lines, and the device
     * profile.
     */
    public void applySettings(byte[] s) {
        Theme.themeIndex = s[0];
        GameObject.displayFilter = s[1];
        // A log line count of 0 forces layout 2 (hidden); otherwise byte 3 chooses the layout.
        layoutMode = s[5] == 0 ? 2 : s[3];
        MemoryProfile.load(s, s.length);
        GameResources.saveRecord(s, "settings");
    }

    // Script setOpe: true goes through the gateway (HttpFetcher mode 0), false directly.
    public void setEnabled(boolean gateway) {
        useGprs = gateway;
    }

    /**
     * Script submitCom: fetches name over HTTP for the login script, which polls getHttpSte and
     * getResult; op 1 is the SDK query whose <sdk> reply sets useGprs and operator.
     */
    public void startLogin(byte op, String name) {
        // Mode 0 goes through the gateway and mode 1 goes directly, as useGprs selects.
        downloader = new HttpFetcher(name, null, (byte) (useGprs ? 0 : 1));
        loginPhase = op;
        downloader.start();
    }

    public InputStream openResource(String path) {
        return GameResources.openResource(path);
    }

    public void drawImageRegion(Image src, int x, int y, int width, int height, int screenX, int screenY) {
        paintGraphics.drawRegion(src, x, y, width, height, 0, screenX, screenY, Graphics.TOP | Graphics.LEFT);
    }

    public void setOffset(int x, int y) {
        // translate is relative, so the current translation is subtracted to reach the absolute
        // offset (x, y).
        paintGraphics.translate(x - paintGraphics.getTranslateX(), y - paintGraphics.getTranslateY());
    }
}
