/*
 * Loads packed .pic sheets into Animated slots and turns their frames into MIDP Image objects on
 * demand. Built images are cached in an LRU keyed by integers that each method derives its own
 * way. loadImages must run first: it allocates the slot array and reads the UI and NPC frame
 * tables, which hold four values per frame used as x, y, width and height. Slot indices at or past
 * the array length are looked up in a small dynamic cache, filled by cacheImage or ensureImage
 * from stored records. getImage renders whole frames, and buildImage renders rectangles with
 * opacity, grey-silhouette and 2x variants. Both use scaleImage2x for doubling.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageManager {
    private static ImageManager instance = new ImageManager();
    /**
     * Capacity 256, set in the constructor. It is shared by getImage, getImageRegion, drawIcon and
     * drawSlotIcon, whose key formulas all use the same integer space.
     */
    public LruCache imageCache;
    /**
     * Indexed by the slot constants below; null until loadImages runs, and fashion slots stay null
     * until loadFashionImage fills them.
     */
    private Animated[] images;
    /**
     * Holds at most five Animated objects keyed by image id rather than slot, so older entries can
     * be evicted and must be reloaded through ensureImage.
     */
    private LruCache dynamicCache = new LruCache(5);
    /**
     * Width and height of frame 0 of the item sheet, set by loadImages; both stay 0 if that frame
     * cannot be built.
     */
    private int sampleWidth;
    private int sampleHeight;
    /**
     * Running counter consumed by the constants below in declaration order, giving ITEM_IMAGE 0 up
     * to XITONGS_IMAGE 34 and a final count of 35. Inserting a constant shifts every later index.
     */
    private static int imageSlotCount = 0;
    public static final int ITEM_IMAGE = imageSlotCount++;
    public static final int SKILL_IMAGE = imageSlotCount++;
    public static final int OTHER_IMAGE = imageSlotCount++;
    public static final int S0_IMAGE = imageSlotCount++;
    private static int S1_IMAGE = imageSlotCount++;
    private static int S2_IMAGE = imageSlotCount++;
    private static int S3_IMAGE = imageSlotCount++;
    private static int S4_IMAGE = imageSlotCount++;
    public static final int SMALL_IMAGE = imageSlotCount++;
    public static final int UI_IMAGE = imageSlotCount++;
    public static final int IMG_1 = imageSlotCount++;
    private static int IMG_0 = imageSlotCount++;
    private static int IMG_2 = imageSlotCount++;
    private static int IMG_4 = imageSlotCount++;
    private static int IMG_3 = imageSlotCount++;
    private static int IMG_5 = imageSlotCount++;
    private static int IMG_7 = imageSlotCount++;
    private static int IMG_8 = imageSlotCount++;
    public static final int IMG_9 = imageSlotCount++;
    public static final int XITONG_IMAGE = imageSlotCount++;
    public static final int M0_IMAGE = imageSlotCount++;
    public static final int NPC_IMAGE = imageSlotCount++;
    public static final int LIANWANG_IMAGE = imageSlotCount++;
    /**
     * FASHION_BASE takes 23. The next line adds 9 more to the counter (24 to 33), so FASHION_END
     * is 32 and fashion occupies ten slots, 23 to 32.
     */
    public static final int FASHION_BASE = imageSlotCount++;
    private static int FASHION_END = (imageSlotCount += 9) - 1;
    private static int SKILLBIG_IMAGE = imageSlotCount++;
    public static final int XITONGS_IMAGE = imageSlotCount++;
    /**
     * Set when a fashion request is sent and cleared after 20 more misses. It is shared by all ten
     * fashion slots, so while it is set a miss on any slot sends no request.
     */
    private boolean fashionMissing = false;
    // /ui/ui0..ui6.png; 2 + Theme.themeIndex is the title frame of each interface style.
    public static Image[] uiImages = new Image[7];
    /**
     * Four entries per UI frame, read as x, y, width and height. Each entry holds a byte from the
     * data file in the range 0–255.
     */
    private static short[] frameData;
    /**
     * The same four-entry layout for the NPC sheet.
     */
    private static short[] npcFrameData;
    /**
     * Number of fashion misses since the last request, counted across all fashion slots.
     */
    private static int missingCount = 0;

    private ImageManager() {
        imageCache = new LruCache(256);
    }

    /**
     * Decompresses and parses the bytes, then stores the result under id. This may evict another
     * id, since the cache holds five.
     */
    public final void cacheImage(int id, byte[] data) {
        TileLayers layers = TileLayers.fromBytes(MapLoader.decompress(new ByteArrayInputStream(data)));
        dynamicCache.put(id, new Animated(layers, null));
    }

    /**
     * Needs loadImages to have run so the slot array exists. Slot 0–9 maps to slots 23–32.
     */
    public final void loadFashionImage(byte[] data, byte slot) {
        TileLayers layers = TileLayers.fromBytes(MapLoader.decompress(new ByteArrayInputStream(data)));
        images[FASHION_BASE + slot] = new Animated(layers, null);
    }

    /**
     * Returns true if id is already in the dynamic cache or the record named "netmonimg_" + id
     * exists and was parsed. Returns false if no such record exists.
     */
    public final boolean ensureImage(int id) {
        byte[] data;
        boolean loaded;
        if (!(loaded = dynamicCache.containsKey(id))) {
            if ((data = GameResources.loadRecord("netmonimg_" + id)) != null) {
                cacheImage(id, data);
                loaded = true;
            }
        }
        return loaded;
    }

    /**
     * Allocates 35 slots before filling them. Later "/ts/" loads replace the UI, item and xitong
     * slots, and the later sheet is what stays.
     */
    public final void loadImages() {
        images = new Animated[imageSlotCount];
        images[ITEM_IMAGE] = loadPic("/image/wupin.pic"); // 0
        images[SKILL_IMAGE] = loadPic("/image/jineng.pic"); // 1
        images[OTHER_IMAGE] = loadPic("/image/qita.pic"); // 2
        images[S0_IMAGE] = loadPic("/image/s0.pic"); // 3
        images[S1_IMAGE] = loadPic("/image/s1.pic"); // 4
        images[S2_IMAGE] = loadPic("/image/s2.pic"); // 5
        images[S3_IMAGE] = loadPic("/image/s3.pic"); // 6
        images[S4_IMAGE] = loadPic("/image/s4.pic"); // 7
        images[SMALL_IMAGE] = loadPic("/image/small.pic"); // 8
        images[UI_IMAGE] = loadPic("/ui/ui.pic"); // 9
        images[IMG_1] = loadPic("/image/1.pic"); // 10
        images[IMG_0] = loadPic("/image/0.pic"); // 11
        images[IMG_2] = loadPic("/image/2.pic"); // 12
        images[IMG_4] = loadPic("/image/4.pic"); // 13
        images[IMG_3] = loadPic("/image/3.pic"); // 14
        images[IMG_5] = loadPic("/image/5.pic"); // 15
        images[IMG_7] = loadPic("/image/7.pic"); // 16
        images[IMG_8] = loadPic("/image/8.pic"); // 17
        images[IMG_9] = loadPic("/image/9.pic"); // 18
        images[XITONG_IMAGE] = loadPic("/image/xitong.pic"); // 19
        images[M0_IMAGE] = loadPic("/image/m0.pic"); // 20
        images[NPC_IMAGE] = loadPic("/image/npc.pic"); // 21
        images[LIANWANG_IMAGE] = loadPic("/ui/lianwang.pic");

        images[SKILLBIG_IMAGE] = loadPic("/ts/skillbig.pic"); //ts
        images[UI_IMAGE] = loadPic("/ts/ui.pic"); //ts
        images[ITEM_IMAGE] = loadPic("/ts/wupin.pic"); //ts
        images[XITONG_IMAGE] = loadPic("/ts/xitong.pic"); //ts
        InputStream is = GameResources.openResource("/ts/imagep.dat");
        images[XITONGS_IMAGE] = loadPic("/ts/xitongs.pic");
        int length = 0;
        DataInputStream imagIn = new DataInputStream(is);
        try {
            int i;
            // The leading int is the frame count and the table holds four entries per frame. Each
            // signed byte is moved into 0–255 by adding 256, e.g. -56 becomes 200.
            frameData = new short[(length = imagIn.readInt()) << 2];
            for (i = 0; i < length << 2; ++i) {
                short value = imagIn.readByte();
                if (value < 0) {
                    value = (short) (value + 256);
                }
                frameData[i] = value;
            }

            imagIn.close();
            // Read only after the UI table succeeds.
            InputStream nis = GameResources.openResource("/image/nimagep.dat");
            DataInputStream imagInNpc = new DataInputStream(nis);
            npcFrameData = new short[(length = imagInNpc.readInt()) << 2];
            for (i = 0; i < length << 2; ++i) {
                short value = imagInNpc.readByte();
                if (value < 0) {
                    value = (short) (value + 256);
                }
                npcFrameData[i] = value;
            }

            imagInNpc.close();
            nis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Image image;
        // Runs after the tables are read, because getImage needs the slot array filled.
        if ((image = getImage(ITEM_IMAGE, 0, 0)) != null) {
            sampleWidth = image.getWidth();
            sampleHeight = image.getHeight();
        }

        try {
            // Loads ui0.png to ui6.png. An IOException stops the loop, leaving that image and all
            // later ones null.
            for (int i = 0; i < uiImages.length; i++) {
                uiImages[i] = Image.createImage(GameResources.openResource(
                        "/ui/ui" + i + ".png"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decompresses and parses one packed resource into a fresh Animated.
     */
    private static Animated loadPic(String path) {
        TileLayers imageData = TileLayers.fromBytes(MapLoader.decompress(GameResources.openResource(path)));
        return new Animated(imageData, null);
    }

    public final int getSampleWidth() {
        return sampleWidth;
    }

    public final int getSampleHeight() {
        return sampleHeight;
    }

    public static ImageManager getInstance() {
        return instance;
    }

    /**
     * An empty fashion slot sends one request, then returns null. The shared flag clears after 20
     * further misses, so the request repeats about every 21 calls. Otherwise x, y, width,
     * height and transform become buildImage's x, y, width, height and transformType on frame 0.
     */
    public final Image getImageRegion(int imageIndex, int frameId, int x, int y,
                                      int width, int height, int transform) {
        Image image;

        // Fashion slots are checked before any cache lookup, so an empty slot never reaches
        // buildImage.
        if (imageIndex >= FASHION_BASE && imageIndex <= FASHION_END && images[imageIndex] == null) {
            ++missingCount;

            if (!fashionMissing) {
                GameCanvas.instance.requestResource((byte) 0, "fashion" + (imageIndex - FASHION_BASE));
                missingCount = 0;
                fashionMissing = true;
            } else if (missingCount >= 20) {
                fashionMissing = false;
            }

            return null;
        }

        // Mixes the index and the five rectangle and transform arguments with multiplier 79. Int
        // arithmetic wraps silently on overflow.
        int cacheKey = (((((((imageIndex << 8) + 395) * 79 + x)
                * 79 + y) * 79 + width) * 79 + height) * 79 + transform);
        if ((image = (Image) imageCache.get(cacheKey)) == null) {
            // A null build is not cached, so the next call tries again.
            if ((image = buildImage(imageIndex << 8, x, y, width,
                    height, transform, 0)) != null) {
                imageCache.put(cacheKey, image);
            }
        }

        return image;
    }

    /**
     * UI and NPC widths come from entry 2 of the frame's four, e.g. frame 3 reads index 14.
     * Indices of 20000 or more render the frame through getImage in mode 0 and use its width.
     * Every other index, or a failed render, gives 0.
     */
    public final int getFrameWidth(int imageIndex, int frameId) {
        Image image;
        if (imageIndex == UI_IMAGE) {
            return frameData[(frameId << 2) + 2];
        }
        if (imageIndex == NPC_IMAGE) {
            return npcFrameData[(frameId << 2) + 2];
        }
        if (imageIndex >= 20000) {
            if ((image = getImage(imageIndex, frameId, 0)) != null) {
                return image.getWidth();
            }
            return 0;
        }
        return 0;
    }

    /**
     * Same lookup as getFrameWidth, using entry 3 (height).
     */
    public final int getFrameHeight(int imageIndex, int frameId) {
        Image image;
        if (imageIndex == UI_IMAGE) {
            return frameData[(frameId << 2) + 3];
        }
        if (imageIndex == NPC_IMAGE) {
            return npcFrameData[(frameId << 2) + 3];
        }
        if (imageIndex >= 20000) {
            if ((image = getImage(imageIndex, frameId, 0)) != null) {
                return image.getHeight();
            }
            return 0;
        }
        return 0;
    }

    public final void drawIcon(Graphics graphics, int imageIndex,
                               int frameId, int x, int y, int transform, int opacity, int anchor) {
        int cacheKey;
        Image image;

        // The key leaves out transform and anchor, which are applied at draw time on the cached image.
        cacheKey = (((frameId + 520704) + 395) * 79 + opacity) * 79 + imageIndex;

        if ((image = (Image) imageCache.get(cacheKey)) == null) {
            // Four table entries per frame, so frame 3 starts at entry 12.
            int base = frameId << 2;
            // Only UI and NPC frames can be built; other indices draw nothing. Opacity is passed
            // as buildImage's alpha argument.
            if (imageIndex == UI_IMAGE) {
                image = buildImage(UI_IMAGE << 8, frameData[base],
                        frameData[base + 1], frameData[base + 2],
                        frameData[base + 3], 0, opacity);
            } else if (imageIndex == NPC_IMAGE) {
                image = buildImage(NPC_IMAGE << 8, npcFrameData[base],
                        npcFrameData[base + 1], npcFrameData[base + 2],
                        npcFrameData[base + 3], 0, opacity);
            }

            // A failed or unsupported build is not cached, so the next call tries again.
            if (image != null) {
                imageCache.put(cacheKey, image);
            }
        }

        if (image != null) {
            ImageRenderer.drawRegion(graphics, image, 0, 0,
                    image.getWidth(), image.getHeight(), transform, x, y, anchor);
        }
    }

    /**
     * Always builds frame 0's rectangle from the table with transform 3, the grey silhouette.
     * Passing alpha 0 makes buildImage use opacity 100. The cache key depends only on imageIndex.
     * Anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4).
     */
    public final void drawSlotIcon(Graphics graphics, int imageIndex, int slot,
                                   int x, int y, int offsetX, int offsetY, int dir, int size) {
        int cacheKey = (imageIndex + 903244267) * 79 + 3;
        Image image = null;
        if ((image = (Image) imageCache.get(cacheKey)) == null) {

            if (imageIndex == UI_IMAGE) {
                image = buildImage(UI_IMAGE << 8, frameData[0],
                        frameData[1], frameData[2],
                        frameData[3], 3, 0);
            } else if (imageIndex == NPC_IMAGE) {
                image = buildImage(NPC_IMAGE << 8, npcFrameData[0],
                        npcFrameData[1], npcFrameData[2],
                        npcFrameData[3], 3, 0);
            }

            if (image != null) {
                imageCache.put(cacheKey, image);
            }
        }

        if (image != null) {
            ImageRenderer.drawRegion(graphics, image, 0, 0,
                    image.getWidth(), image.getHeight(), 0, x, y, 20);
        }
    }

    /**
     * Frame ids are packed as index * 256 + frame. For example, (9, 2, 0) gives key 2306, and mode
     * 1 adds 827634, giving 829940. Modes 3 and 7 turn every non-transparent pixel into the same
     * grey buildImage uses. Modes 6 and 7 double the size. Mode 4 falls through to default, so it
     * and any unlisted mode render like mode 0.
     */
    public final Image getImage(int imageIndex, int frameId,
                                int mode) {
        Image image;
        int imageKey = (imageIndex << 8) + frameId;
        boolean scaled = false;
        // Masking keeps the index within 16 bits, so indices above 65535 wrap.
        int imageId = (imageKey >> 8) & 65535;
        int frameIndex = imageKey & 255;
        Animated animated;
        int cacheKey;

        image = (Image) imageCache.get(
                cacheKey = imageKey + mode * 827634);
        if (image == null) {

            // Indices below 35 read loaded sheets. Others read the dynamic cache and give null
            // unless ensureImage or cacheImage loaded that id.
            if (imageId < images.length) {
                animated = images[imageId];
            } else {
                animated = (Animated) dynamicCache.get(imageId);
            }

            if (animated == null) {
                image = null;
            } else {
                int width = animated.width;
                int height = animated.height;
                int[] pixels = new int[width * height];
                // Render based on mode
                switch (mode) {
                    case 0: {
                        animated.render(pixels, null, frameIndex, width, 0, 0,
                                0, 0, animated.width, animated.height, 536870912,
                                false);
                        break;
                    }
                    case 1: {
                        animated.render(pixels, null, frameIndex, width, 0, 0,
                                0, 0, animated.width, animated.height, 536870913,
                                true);
                        break;
                    }
                    case 2: {
                        animated.render(pixels, null, frameIndex, width, 0, 0,
                                0, 0, animated.width, animated.height, 569914934,
                                true);
                        break;
                    }
                    case 3: {
                        animated.render(pixels, null, frameIndex, width, 0, 0,
                                0, 0, animated.width, animated.height, 569914934,
                                false);
                        for (int i = 0; i < pixels.length; ++i) {
                            if (pixels[i] >> 24 != 0) {
                                pixels[i] = -8355712;
                            }
                        }
                        break;
                    }
                    case 4: {
                        scaled = false;
                    }
                    default: {
                        animated.render(pixels, null, frameIndex, width, 0, 0,
                                0, 0, animated.width, animated.height, 536870912,
                                false);
                        break;
                    }
                    case 5: {
                        scaled = false;
                        animated.render(pixels, null, frameIndex, width, 0, 0,
                                0, 0, animated.width, animated.height, 536870913,
                                true);
                        break;
                    }
                    case 6: {
                        scaled = true;
                        animated.render(pixels, null, frameIndex, width, 0, 0,
                                0, 0, animated.width, animated.height, 569914934,
                                true);
                        break;
                    }
                    case 7: {
                        scaled = true;
                        animated.render(pixels, null, frameIndex, width, 0, 0,
                                0, 0, animated.width, animated.height, 569914934,
                                false);
                        for (int i = 0; i < pixels.length; ++i) {
                            if (pixels[i] >> 24 != 0) {
                                pixels[i] = -8355712;
                            }
                        }
                        break;
                    }
                }

                if (scaled) {
                    // scaleImage2x is called with the original width and height before the shifts
                    // double them for createRGBImage.
                    image = Image.createRGBImage(pixels = scaleImage2x(pixels, width, height), (width <<= 1),
                            (height <<= 1), true);
                } else {
                    image = Image.createRGBImage(pixels, width, height, true);
                }

                if (image != null) {
                    imageCache.put(cacheKey, image);
                }
            }
        }

        return image;
    }

    /**
     * Copies the region into a canvas that is border pixels larger on every side. Every fully
     * opaque pixel tints each non-opaque pixel within border steps (a square window) with color's
     * RGB and adds color's alpha. For example, width 10 and border 2 give outWidth 14, and the
     * copy offset 2 * 15 = 30 is row 2, column 2.
     */
    public static final Image createOutlinedImage(
            Image image, int srcX, int srcY, int width, int height, int border, int color) {
        int outWidth = width + (border << 1);
        int outHeight = height + (border << 1);
        // Splits color into its top byte (alpha) and its low 24 bits (RGB).
        int alpha = color & -16777216;
        color &= 16777215;
        int[] pixels = new int[outWidth * outHeight];
        image.getRGB(pixels, border * (outWidth + 1), outWidth, srcX, srcY, width, height);
        // Opaque pixels are looked up in a copy, so a pixel this outline turns opaque rings no
        // further.
        int[] source = new int[pixels.length];
        System.arraycopy(pixels, 0, source, 0, pixels.length);

        int x;
        // Scans only the inner region, so every window position stays inside the canvas.
        for (int y = border; y < height + border; ++y) {
            for (x = border; x < width + border; ++x) {
                int index;
                if (source[index = y * outWidth + x] >> 24 == -1) {
                    // The neighbour window runs from -border to border on each axis. Color is
                    // ORed in and alpha added once per visit.
                    for (int dy = -border; dy <= border; ++dy) {
                        for (int dx = -border; dx <= border; ++dx) {
                            int neighbor;
                            if (pixels[neighbor = index + dy * outWidth + dx] >> 24 != -1) {
                                pixels[neighbor] |= color;
                                pixels[neighbor] += alpha;
                            }
                        }
                    }
                }
            }
        }

        return Image.createRGBImage(pixels, outWidth, outHeight, true);
    }

    /**
     * imageId packs index * 256 + frame. Every caller passes index << 8, so frame is 0. Rendering
     * at -x, -y puts the rectangle's top-left at buffer origin. A transformType outside 0–7 leaves
     * the buffer all zeros, which gives a fully transparent image.
     */
    private Image buildImage(int imageId, int x, int y, int width,
                             int height, int transformType, int alpha) {
        // Get image source
        Animated anim;
        int imageIndex = imageId >> 8 & 65535;
        int frameId = imageId & 255;
        if (imageIndex < images.length) {
            anim = images[imageIndex];
        } else {
            anim = (Animated) dynamicCache.get(imageIndex);
        }

        if (anim == null) {
            return null;
        }

        // Apply alpha if specified
        if (alpha != 0) {
            // Opacity is stored on the shared Animated, so it is reset on every call: 0 means 100.
            // Any other value is used as given.
            anim.setOpacity((byte) alpha);
        } else {
            anim.setOpacity((byte) 100);
        }

        int outputWidth = width;
        int outputHeight = height;
        int[] buffer = new int[width * height];
        byte[] alphaMap = new byte[width * height];
        boolean doubleSize = false;

        // Apply transform
        switch (transformType) {
            case 0: {
                anim.render(buffer, alphaMap, frameId, width, -x, -y, 0, 0,
                        width, height, 536870912, false);
                break;
            }
            case 1: {
                anim.render(buffer, alphaMap, frameId, width, -x, -y, 0, 0,
                        width, height, 536870912, true);
                break;
            }
            case 2: {
                anim.render(buffer, alphaMap, frameId, width, -x, -y, 0, 0,
                        width, height, 569914934, true);
                break;
            }
            case 3: {
                anim.render(buffer, alphaMap, frameId, width, -x, -y, 0, 0,
                        width, height, 569914934, false);
                // Flatten to a grey silhouette
                for (int i = 0; i < buffer.length; ++i) {
                    if (buffer[i] >> 24 != 0) {
                        buffer[i] = 0xFF808080;
                    }
                }
                break;
            }
            case 4: {
                doubleSize = true;
                anim.render(buffer, alphaMap, frameId, width, -x, -y, 0, 0,
                        width, height, 536870912, false);
                break;
            }
            case 5: {
                doubleSize = true;
                anim.render(buffer, alphaMap, frameId, width, -x, -y, 0, 0,
                        width, height, 536870912, true);
                break;
            }
            case 6: {
                doubleSize = true;
                anim.render(buffer, alphaMap, frameId, width, -x, -y, 0, 0,
                        width, height, 569914934, true);
                break;
            }
            case 7: {
                doubleSize = true;
                anim.render(buffer, alphaMap, frameId, width, -x, -y, 0, 0,
                        width, height, 569914934, false);
                // Flatten to a grey silhouette
                for (int i = 0; i < buffer.length; ++i) {
                    if (buffer[i] >> 24 != 0) {
                        buffer[i] = 0xFF808080;
                    }
                }
                break;
            }
        }

        // Apply alpha map to final buffer
        for (int i = 0; i < alphaMap.length; ++i) {
            if (alphaMap[i] != 100 && alphaMap[i] != 0) {
                buffer[i] &= 16777215;
                buffer[i] |= alphaMap[i] << 27;
            }
        }

        // Doubling happens after the alpha is fixed, so the interpolated pixels blend final alpha
        // values.
        if (doubleSize) {
            buffer = scaleImage2x(buffer, width, height);
            outputWidth = width << 1;
            outputHeight = height << 1;
        }

        return Image.createRGBImage(buffer, outputWidth, outputHeight, true);
    }

    /**
     * Returns a buffer four times as large. Each channel is averaged separately. For example, a
     * 2x1 source [A, B] gives row 0 as A, avg(A,B), B, B, and row 1 copies row 0 because it is the
     * last row.
     */
    private static int[] scaleImage2x(int[] pixels, int width, int height) {
        int[] result = new int[pixels.length << 2];
        int srcWidth = width;
        width <<= 1;
        height <<= 1;
        for (int y = 0; y < height; y += 2) {
            for (int x = 0; x < width; ++x) {
                // Even output columns copy the source pixel. Odd ones average it with its right
                // neighbour, except at the row's last column, which has no neighbour and copies.
                if (x % 2 == 0) {
                    result[x + y * width] = pixels[(x >> 1) + (y >> 1) * srcWidth];
                } else {
                    int srcIndex;
                    if ((srcIndex = (x >> 1) + (y >> 1) * srcWidth) + 1 >= ((y >> 1) + 1) * srcWidth) {
                        result[x + y * width] = pixels[srcIndex];
                    } else {
                        // Red and blue are summed together under mask 0xFF00FF. The 8 spare bits
                        // between them hold each carry, so one shift and mask averages both. Alpha
                        // and green are averaged on their own.
                        int blendAlpha = (pixels[srcIndex] >>> 24) + (pixels[srcIndex + 1] >>> 24) >> 1 << 24 & ~0xFFFFFF;
                        int blendGreen = (pixels[srcIndex] & 0xFF00) + (pixels[srcIndex + 1] & 0xFF00) >> 1 & 0xFF00;
                        result[x + y * width] = blendAlpha | (pixels[srcIndex] & 0xFF00FF) + (pixels[srcIndex + 1] & 0xFF00FF) >> 1 & 0xFF00FF | blendGreen;
                    }
                }
            }
        }
        // Odd rows average the rows above and below. The last output row has no row below and
        // copies the row above.
        for (int y = 1; y < height; y += 2) {
            for (int x = 0; x < width; ++x) {
                int idx;
                if ((idx = x + y * width) + width < result.length) {
                    result[idx] = (result[idx - width] >>> 24) + (result[idx + width] >>> 24) >> 1 << 24 & ~0xFFFFFF | (result[idx - width] & 0xFF00FF) + (result[idx + width] & 0xFF00FF) >> 1 & 0xFF00FF | (result[idx - width] & 0xFF00) + (result[idx + width] & 0xFF00) >> 1 & 0xFF00;
                } else {
                    result[idx] = result[idx - width];
                }
            }
        }
        return result;
    }
}
