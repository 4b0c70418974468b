/*
 * Keeps the map view's state in static fields and draws it each frame on a shared WorldView.
 * setCurrentMap adds a tile map's layers to that view, and unloadCurrentMap takes them off again.
 * In mode 0, paint draws the map, the registered sprites and the portal labels. In mode 1 it draws
 * a node map, reads keys to move the selection and slides the camera to the chosen node over four
 * frames, while handlePointer does the same selection by touch. findPath runs an A* search over
 * grid cells using isWalkableTile. The constructor must run first, because every method that uses
 * canvas needs it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameMain {
    public static DialogQueue unpacker = new DialogQueue();
    public static String mapName = "";
    public static int currentMapId = -1;
    /**
     * Each row holds a tile x at [0] and a tile y at [1]. When this is null, paint draws no portal
     * labels.
     */
    public static short portalZones[][];
    public static String portalNames[];
    /**
     * paint reverses the last shakeX/shakeY shift before it applies a new random one, so the
     * jitter never builds up on the view origin.
     */
    private static boolean shaking;
    private static int shakeX;
    private static int shakeY;
    public static int mapNameColor = -4318939;
    public static String nodeLabels[];
    /**
     * Holds tile x,y pairs, with node n at [2n] and [2n+1], so the node count is length/2.
     * nodeLabels and nodeIds are indexed by the same n.
     */
    public static byte nodePositions[];
    public static int nodeIds[];
    public static String titleText;
    /**
     * paint reads 0 as map mode and 1 as node-map mode. In any other mode it draws only the
     * letterbox bars.
     */
    public static byte mode;
    private static TileMap secondaryMap;
    /**
     * Counts paint calls. Animated sprites advance only on even counts, so they run at half the
     * paint rate.
     */
    private int frameCounter;
    private int shakeTimer;
    /**
     * Whenever this differs from previousNode, paint moves the camera from previousNode's position
     * toward this node's.
     */
    static byte currentNode = 0;
    public static byte previousNode;
    /**
     * Runs from 1 to 4 during a camera slide and goes back to 0 when the slide ends.
     */
    private byte moveStep;
    public static TileMap currentMap;
    public static WorldView canvas;

    /**
     * Sizes the buffer from available() and reads the whole resource into it before handing it to
     * the load thread. On an IOException it prints the trace and starts no load.
     */
    public static final void loadLoginData() {
        InputStream is = GameResources.openResource("/denglu.mm");
        try {
            byte data[] = new byte[is.available()];
            GameResources.readFully(is, data);
            startLoadThread(data);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes both layers from the view before clearing it. currentMap becomes null in every case,
     * so paint returns at once until another map is set.
     */
    public static void unloadCurrentMap() {
        if (currentMap != null) {
            canvas.removeLayer(currentMap.floorLayer);
            canvas.removeLayer(currentMap.wallLayer);
            canvas.clearLayers();
        }
        currentMap = null;
    }

    /**
     * Also sets TileMap.instance. Layers are added floor, wall, then the clear colour, before
     * rebuildLayers. The camera is centred on the player only when the player has a position.
     */
    public static void setCurrentMap(TileMap tilemap, byte mapType) {
        TileMap.instance = tilemap;
        currentMap = tilemap;
        mode = mapType;
        canvas.addLayer(tilemap.floorLayer);
        canvas.addLayer(tilemap.wallLayer);
        canvas.addLayer(tilemap.clearColor);
        canvas.rebuildLayers();
        // The camera is centred only if the hero has a position. For example, a hero at (200,150)
        // on a 240x320 screen scrolls to (80,-10).
        if (Hero.getOrCreate().parent != null) {
            canvas.resetView();
            scrollCamera(Hero.getOrCreate().parent.getPosX() - (GameCanvas.screenWidth >> 1), Hero.getOrCreate().parent.getPosY() - (GameCanvas.screenHeight >> 1));
        }
    }

    /**
     * Adds the secondary map's layers without removing the current map's. The key 18 and pointer
     * exit paths call unloadCurrentMap first.
     */
    public static void reloadSecondaryMap() {
        setCurrentMap(secondaryMap, (byte) 0);
    }

    /**
     * If creating the view throws, the trace is printed and canvas stays null.
     */
    public GameMain(RenderTarget rendertarget, int width, int height) {
        try {
            canvas = new WorldView(width, height, rendertarget);
            WorldView.setActive(canvas);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Resets MapLoader.progress to 0 and starts LoadTask on its own thread with the data.
     * portalZones is cleared after that thread has started.
     */
    public static final void startLoadThread(byte data[]) {
        MessageHandler.enabled = true;
        WorldView.setActive(canvas);
        MapLoader.progress = 0;
        new Thread(new LoadTask(data)).start();
        portalZones = null;
    }

    /**
     * Each call sets the origin to (-16,-16) first and then shifts by the negated target, so
     * callers pass the world point that should appear at the top left.
     */
    public static void scrollCamera(int x, int y) {
        canvas.setViewOrigin(-16, -16);
        canvas.shiftView(-x, -y);
    }

    /**
     * Called once per frame. Everything is skipped while no map is loaded, except the frame
     * counter.
     */
    public final void paint(Graphics g) {
        frameCounter++;
        if (currentMap == null) {
            return;
        }
        // Starts at index 1, so element 0 of each layer never animates.
        for (int i = 1; i < currentMap.floorLayer.size(); i++) {
            Sprite sprite;
            if ((sprite = currentMap.floorLayer.get(i)) instanceof Animated && (frameCounter % 2 == 0)) {
                ((Animated) sprite).advance();
            }
        }

        // The wall layer animates only when MemoryProfile.objectAnimation is on. The floor layer
        // always animates.
        if (MemoryProfile.objectAnimation) {
            for (int i = 1; i < currentMap.wallLayer.size(); i++) {
                Sprite sprite;
                if ((sprite = currentMap.wallLayer.get(i)) instanceof Animated && frameCounter % 2 == 0) {
                    ((Animated) sprite).advance();
                }
            }
        }
        // Hero flag 0x20000 stops the view animating here, and below it narrows drawing to the
        // hero alone.
        canvas.setAnimating(!Hero.getOrCreate().hasFlag(0x20000));
        // Letterboxes a map narrower than the screen. For a 240 px screen and a 200 px map, i=20,
        // so black bars fill x 0–36 and 204–240. Each bar is 16 px wider than the margin.
        if (currentMap.width < GameCanvas.screenWidth) {
            int i = GameCanvas.screenWidth - currentMap.width >> 1;
            g.setColor(0);
            g.fillRect(0, 0, i + 16, GameCanvas.screenHeight);
            g.fillRect((GameCanvas.screenWidth - i) - 16, 0, i + 16, GameCanvas.screenHeight);
        }
        if (currentMap.height < GameCanvas.screenHeight) {
            int j = GameCanvas.screenHeight - currentMap.height >> 1;
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, j + 16);
            g.fillRect(0, GameCanvas.screenHeight - j - 16, GameCanvas.screenWidth, j + 16);
        }
        // With flag 0x20000 only the hero is drawn with the map's effect. Otherwise the whole
        // sprite registry is rendered.
        if (mode == 0 && !SpriteRegistry.sprites.isEmpty())
            if (Hero.getOrCreate().hasFlag(0x20000)) {
                currentMap.renderWithEffect(Hero.getOrCreate(), g);
            } else {
                currentMap.render(SpriteRegistry.sprites, g);
            }
        // Highlights are drawn for every visible object first. Overlays follow in a second pass,
        // so no highlight covers an overlay.
        if (mode == 0) {
            if (!Hero.getOrCreate().hasFlag(0x20000)) {
                for (int count = SpriteRegistry.getCount(), n = 0; n < count; n++) {
                    GameObject object;
                    if ((object = SpriteRegistry.getSprite(n)).isVisible()) {
                        object.drawHighlight(g);
                    }
                }

            } else {
                Hero.getOrCreate().drawHighlight(g);
            }
        }
        if (mode == 0) {
            if (!Hero.getOrCreate().hasFlag(0x20000)) {
                for (int count = SpriteRegistry.getCount(), n = 0; n < count; n++) {
                    GameObject object;
                    if ((object = SpriteRegistry.getSprite(n)).isVisible()) {
                        object.drawOverlay(g);
                    }
                }

            } else {
                Hero.getOrCreate().drawOverlay(g);
            }
        }
        // Ends on the sixth shaking frame, when shakeTimer goes past 5, and undoes the last
        // offset.
        if (shaking) {
            shakeTimer++;
            canvas.shiftView(-shakeX, -shakeY);
            shakeX = GameResources.randomNonNegative(2);
            shakeY = GameResources.randomNonNegative(3);
            canvas.shiftView(shakeX, shakeY);
            if (shakeTimer > 5) {
                shakeTimer = 0;
                shaking = false;
                canvas.shiftView(-shakeX, -shakeY);
            }
        }
        if (mode == 0) {
            if (portalZones != null) {
                int count = portalZones.length;
                for (int i = 0; i < count; i++) {
                    // Tile coordinates become pixels by << 4 (16-pixel tiles). portalNames needs
                    // at least as many entries as portalZones.
                    Widget.drawAlignedText(g, portalNames[i], Sprite.toScreenX(portalZones[i][0] << 4) + 5, Sprite.toScreenY(portalZones[i][1] << 4) - 36, 2, -16736549, 0xff000000, 17);
                }
            }
            // Mode 0 returns here, so the node-map code below runs only in mode 1.
            return;
        }
        // Labels for node ids that are exact multiples of 10000 are drawn in a different colour
        // from the others.
        if (mode == 1) {
            if (nodePositions != null) {
                ImageManager imagemanager;
                imagemanager = ImageManager.getInstance();
                for (int n = 0; n < nodePositions.length >> 1; n++) {
                    Widget.drawAlignedText(g, nodeLabels[n], Sprite.toScreenX(nodePositions[n << 1] << 4), Sprite.toScreenY(nodePositions[(n << 1) + 1] << 4), 2, nodeIds[n] % 10000 == 0 ? -987667 : -9705985, 0xff000000, 17);
                    // The marker for the node whose id equals currentMapId bobs by
                    // abs(frameCounter%6-3), which cycles through 3,2,1,0,1,2 px.
                    if (nodeIds[n] == currentMapId) {
                        g.drawImage(imagemanager.getImage(ImageManager.OTHER_IMAGE, 1, 0), Sprite.toScreenX(nodePositions[n << 1] << 4), Sprite.toScreenY(nodePositions[(n << 1) + 1] << 4) + Math.abs(GameCanvas.frameCounter % 6 - 3), 3);
                    }
                }

                // Image 0 is drawn centred, with anchor 3, on the selected node and bobs the same
                // way.
                g.drawImage(imagemanager.getImage(ImageManager.OTHER_IMAGE, 0, 0), Sprite.toScreenX(nodePositions[currentNode << 1] << 4), Sprite.toScreenY(nodePositions[(currentNode << 1) + 1] << 4) + Math.abs(GameCanvas.frameCounter % 6 - 3), 3);
            }
            // Keys are read only when no scene is open and the canvas can proceed. Keys 10–13 pass
            // directions 0–3, and only one of them is handled per frame.
            if (GameCanvas.instance.getCurrentScene() == null && GameCanvas.instance.canProceed()) {
                if (GameCanvas.instance.wasKeyPressed((byte) 10)) {
                    moveSelectionDirection(0);
                } else if (GameCanvas.instance.wasKeyPressed((byte) 11)) {
                    moveSelectionDirection(1);
                } else if (GameCanvas.instance.wasKeyPressed((byte) 12)) {
                    moveSelectionDirection(2);
                } else if (GameCanvas.instance.wasKeyPressed((byte) 13)) {
                    moveSelectionDirection(3);
                }
                // Confirms the selection by targeting that node's id and clearing idle.
                if (GameCanvas.instance.wasKeyPressed((byte) 14) || GameCanvas.instance.wasKeyPressed((byte) 17)) {
                    GameCanvas.instance.targetNode(nodeIds[currentNode]);
                    GameCanvas.instance.setIdle(false);
                }
                // Goes back to the secondary map with canvas state 4. It unloads the node map
                // first so its layers are removed.
                if (GameCanvas.instance.wasKeyPressed((byte) 18)) {
                    unloadCurrentMap();
                    setCurrentMap(secondaryMap, (byte) 0);
                    GameCanvas.setState((byte) 4);
                }
                // Clears the key state after each handled frame, so a single press never acts
                // twice.
                GameCanvas.instance.resetKeys();
            }
            // The three footer strings are bottom-aligned at the screen's height: word 190 at the
            // right, the title centred and word 202 at the left.
            Widget.drawAlignedText(g, GameResources.getWord(190), (GameCanvas.screenWidth - 2 * TextMetrics.cjkCharWidth) - 5, GameCanvas.screenHeight, 2, -256, 0xff000000, 36);
            Widget.drawAlignedText(g, titleText, ((GameCanvas.screenWidth - TextMetrics.measureText(titleText)) >> 1), GameCanvas.screenHeight, 2, -256, 0xff000000, 36);
            Widget.drawAlignedText(g, GameResources.getWord(202), 5, GameCanvas.screenHeight, 2, -256, 0xff000000, 36);
            // Moves the camera in tile units and converts to pixels after the division. Going from
            // tile x 10 to 18, steps 1–3 give tiles 12, 14 and 16 (192, 224 and 256 px). Step 4
            // snaps to 18 and ends the move.
            if (previousNode != currentNode) {
                moveStep++;
                int x = 0;
                int y = 0;
                if (moveStep < 4) {
                    x = nodePositions[previousNode << 1] + ((nodePositions[currentNode << 1] - nodePositions[previousNode << 1]) * moveStep) / 4 << 4;
                    y = nodePositions[(previousNode << 1) + 1] + ((nodePositions[(currentNode << 1) + 1] - nodePositions[(previousNode << 1) + 1]) * moveStep) / 4 << 4;
                } else if (moveStep == 4) {
                    previousNode = currentNode;
                    moveStep = 0;
                    x = nodePositions[previousNode << 1] << 4;
                    y = nodePositions[(previousNode << 1) + 1] << 4;
                }
                canvas.resetView();
                scrollCamera(x - (GameCanvas.screenWidth >> 1), y - (GameCanvas.screenHeight >> 1));
            }
        }
    }

    /**
     * Picks the nearest node that lies strictly in the given direction. Direction 0 means a
     * smaller y, 1 a larger y, 2 a smaller x and 3 a larger x. Offsets across that direction count
     * three times as much, and the selection stays put when no node qualifies.
     */
    private static void moveSelectionDirection(int i) {
        byte chosen;
        if (i >= 0 && i < 4) {
            byte direction = (byte) i;
            short currentX = nodePositions[currentNode << 1];
            short currentY = nodePositions[(currentNode << 1) + 1];
            int bestDistance = 1000;
            int best = currentNode;
            switch (direction) {
                case 0:
                    for (int n = 0; n < nodePositions.length >> 1; n++) {
                        if (n != currentNode) {
                            // For example, from (10,10) in direction 0, a node at (12,5) scores
                            // 2*3+5=11 and one at (10,2) scores 8, so (10,2) wins. Scores of 1000
                            // or more are never chosen.
                            int distance = Math.abs(currentX - nodePositions[n << 1]) * 3 + Math.abs(currentY - nodePositions[(n << 1) + 1]);
                            if (bestDistance > distance && currentY > nodePositions[(n << 1) + 1]) {
                                bestDistance = distance;
                                best = n;
                            }
                        }
                    }
                    break;

                case 1:
                    for (int n = 0; n < nodePositions.length >> 1; n++) {
                        if (n != currentNode) {
                            int distance = Math.abs(currentX - nodePositions[n << 1]) * 3 + Math.abs(nodePositions[(n << 1) + 1] - currentY);
                            if (bestDistance > distance && currentY < nodePositions[(n << 1) + 1]) {
                                bestDistance = distance;
                                best = n;
                            }
                        }
                    }

                    break;

                case 2:
                    for (int n = 0; n < nodePositions.length >> 1; n++) {
                        if (n != currentNode) {
                            int distance = Math.abs(currentX - nodePositions[n << 1]) + Math.abs(currentY - nodePositions[(n << 1) + 1]) * 3;
                            if (bestDistance > distance && currentX > nodePositions[n << 1]) {
                                bestDistance = distance;
                                best = n;
                            }
                        }
                    }

                    break;

                case 3:
                    for (int n = 0; n < nodePositions.length >> 1; n++) {
                        if (n != currentNode) {
                            int distance = Math.abs(currentX - nodePositions[n << 1]) + Math.abs(currentY - nodePositions[(n << 1) + 1]) * 3;
                            if (bestDistance > distance && currentX < nodePositions[n << 1]) {
                                bestDistance = distance;
                                best = n;
                            }
                        }
                    }

                    break;
            }
            if ((chosen = (byte) best) == -1) {
                chosen = currentNode;
            }
        } else {
            chosen = currentNode;
        }
        currentNode = chosen;
    }

    /**
     * Handles a tap on the node map. A tap near the bottom-right corner leaves to the secondary
     * map. A tap on a node selects it, and tapping the already-selected node confirms it.
     */
    public static void handlePointer(int x, int y) {
        // The exit region starts 2*lineHeight+5 px in from the right edge and lineHeight+5 px up
        // from the bottom.
        if (x > GameCanvas.screenWidth - 2 * TextMetrics.lineHeight - 5 && y > GameCanvas.screenHeight - TextMetrics.lineHeight - 5) {
            unloadCurrentMap();
            setCurrentMap(secondaryMap, (byte) 0);
            GameCanvas.setState((byte) 4);
            return;
        }
        int pointerY = y;
        int pointerX = x;
        byte hit = -1;
        for (int n = 0; n < nodePositions.length >> 1; n++) {
            int mapX = nodePositions[n << 1] << 4;
            int mapY = nodePositions[(n << 1) + 1] << 4;
            int screenX = Sprite.toScreenX(mapX);
            int screenY = Sprite.toScreenY(mapY);
            // Hits a 32x32 px box centred on each node's screen point. Nodes at a screen x or y of
            // 0 or less can't be hit, and the first match in array order wins.
            if (screenX > 0 && screenY > 0 && pointerX > screenX - 16 && pointerY > screenY - 16 && pointerX < screenX + 16 && pointerY < screenY + 16) {
                hit = (byte) n;
                break;
            }
        }

        byte selected = hit;
        if (hit != -1) {
            if (currentNode == selected) {
                GameCanvas.instance.targetNode(nodeIds[currentNode]);
                GameCanvas.instance.setIdle(false);
            } else {
                currentNode = selected;
            }
        }
    }

    /**
     * Converts pixels to tiles by >>4, the 16 px tile size. For example, (37,70) becomes tile
     * (2,4).
     */
    public static boolean isWalkableAt(int pixelX, int pixelY) {
        return isWalkableTile((short) (pixelX >> 4), (short) (pixelY >> 4));
    }

    /**
     * Whenever a secondary map is set, it is used instead of currentMap. findPath passes its row
     * value as x and its column value as y.
     */
    public static boolean isWalkableTile(short x, short y) {
        if (secondaryMap != null) {
            return secondaryMap.isPassableCell(x, y);
        } else {
            return currentMap.isPassableCell(x, y);
        }
    }

    /**
     * Linear search that returns the first Span whose index matches, or null if none does.
     */
    private static Span findNodeById(Vector vector, int index) {
        for (int size = vector.size(),
                     n = 0; n < size; n++) {
            Span span;
            if ((span = (Span) vector.elementAt(n)).index == index) {
                return span;
            }
        }
        return null;
    }

    /**
     * Works the same as findNodeById. findPath uses this one on the closed list.
     */
    private static Span findNodeByIdOrNull(Vector vector, int index) {
        for (int size = vector.size(),
                     n = 0; n < size; n++) {
            Span span;
            if ((span = (Span) vector.elementAt(n)).index == index) {
                return span;
            }
        }
        return null;
    }

    /**
     * Returns the earliest Span with the smallest total, so ties keep insertion order. The vector
     * must not be empty, and findPath only calls this after checking that.
     */
    private static Span findLowestCostNode(Vector vector) {
        Span lowest;
        Span candidate = lowest = (Span) vector.elementAt(0);

        for (int last = vector.size() - 1, n = 0; n <= last; n++) {
            if ((candidate = (Span) vector.elementAt(n)).total < lowest.total) {
                lowest = candidate;
            }
        }

        return lowest;
    }

    /**
     * Returns the path from goal back toward start, leaving out the start cell itself. The result
     * is empty when start equals goal or when no path is found within the iteration cap.
     */
    public static final Vector findPath(int startRow, int startColumn, int goalRow, int goalColumn, int pathType) {
        // Encodes a cell as row*100+column, so columns must stay between 0 and 99 for the / and %
        // decoding to work. For example, (3,7) becomes 307.
        int start = startRow * 100 + startColumn;
        int target = goalRow * 100 + goalColumn;
        Vector open = new Vector();
        Vector closed = new Vector();
        Vector path = new Vector();

        open.addElement(new Span(start, 0, 0));
        int iterations = 0;
        int found = 0;
        int maxIterations = 50;
        // The loop stops once the counter passes the cap, which allows 51 expansions by default
        // and 501 for path types 5 and 11.
        if (pathType == 5 || pathType == 11) {
            maxIterations = 500;
        }
        do {
            if (open.size() == 0 || iterations++ > maxIterations) {
                break;
            }
            Span span = findLowestCostNode(open);
            open.removeElement(span);
            closed.addElement(span);
            if (span.index == target) {
                found = 1;
                break;
            }
            // n runs over a 3x3 grid, skipping 4, the centre. dx=n%3-1 and dy=n/3-1 give the eight
            // neighbours, and a row step adds ±100 to the id.
            for (int n = 0; n < 9; n++) {
                if (n == 4) {
                    continue;
                }
                int dx = n % 3 - 1;
                int dy = n / 3 - 1;
                int neighbor = span.index + dy * 100 + dx;
                int fromRow = span.index / 100;
                int fromColumn = span.index % 100;
                int toRow = neighbor / 100;
                int toColumn = neighbor % 100;
                boolean walkable;
                walkable = (toRow == fromRow && toColumn == fromColumn);
                if (!walkable) {
                    walkable = isWalkableTile((short) toRow, (short) toColumn);
                }
                if (walkable) {
                    Span closedNode = findNodeByIdOrNull(closed, neighbor);
                    if (closedNode == null) {
                        Span openNode = findNodeById(open, neighbor);
                        if (openNode == null) {
                            int neighborColumn = neighbor % 100;
                            int neighborRow = neighbor / 100;
                            int targetColumn = target % 100;
                            int targetRow = target / 100;
                            // The heuristic is Manhattan distance times 10. A diagonal step costs
                            // 14 and a straight one 10, close to 10√2 and 10.
                            int heuristic = 10 * (Math.abs(targetColumn - neighborColumn) + Math.abs(targetRow - neighborRow));
                            Span node;
                            if (Math.abs(dx) == Math.abs(dy)) {
                                node = new Span(neighbor, span.cost + 14, heuristic);
                            } else {
                                node = new Span(neighbor, span.cost + 10, heuristic);
                            }
                            node.previous = span;
                            open.addElement(node);
                        } else {
                            // Finds diagonal neighbours by an id delta of ±99 or ±101. If the
                            // route through this span is cheaper, it re-parents the open node and
                            // recomputes its total.
                            int cost;
                            int delta = openNode.index - span.index;
                            if (delta == -100 - 1 || delta == -100 + 1 || delta == 100 - 1 || delta == 100 + 1) {
                                cost = span.cost + 14;
                            } else {
                                cost = span.cost + 10;
                            }
                            if (openNode.cost > cost) {
                                openNode.previous = span;
                                openNode.cost = cost;
                                openNode.total = openNode.cost + openNode.heuristic;
                            }
                        }
                    }
                }
            }

        } while (true);
        // The target was the last node added to closed, so the walk starts there and follows
        // previous links back to start.
        if (found != 0) {
            Span node = (Span) closed.elementAt(closed.size() - 1);
            for (; node.index != start; node = node.previous) {
                path.addElement(node);
            }

        } else if (pathType == 5 || pathType == 11) {
            // For path types 5 and 11, failure logs word 203, cancels the hero's server path and
            // targets the hero.
            GameCanvas.addLog(GameResources.getWord(203), 5);
            Hero.getOrCreate().cancelServerPath();
            SpriteRegistry.currentTarget = Hero.getOrCreate();
        }
        return path;
    }

    static TileMap getSecondaryMap() {
        return secondaryMap;
    }

    /**
     * Returns the map it was given, so callers can assign and use it in one expression.
     */
    static TileMap setSecondaryMap(TileMap tilemap) {
        return secondaryMap = tilemap;
    }

}
