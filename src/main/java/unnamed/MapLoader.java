/*
 * Turns a map blob into a TileMap: it reads a header key, loads the listed LZMA-compressed tile
 * pages and sprite pictures, builds the two background layers from the pages and the map's cell
 * grid, then places the object sprites. All fields come from one DataInputStream and must be read
 * in exactly this order. Decompressed pages and loaded sprites are kept in two LruCaches across
 * calls, and progress climbs from 0 past 64 to 127 while decoding, for getProgress to report.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MapLoader {
   public static int progress;
   static LruCache spriteCache = new LruCache(1000);
   private static LruCache pageCache = new LruCache(5);

   public static void clearCaches() {
      spriteCache.clear();
      pageCache.clear();
   }

   public static TileMap decodeMap(byte[] data, WorldView canvas) throws IOException {
      // A negative cacheLimit enlarges both caches to 1000 entries; setCapacity also empties them
      // first.
      if (MemoryProfile.cacheLimit < 0) {
         spriteCache.setCapacity(1000);
         pageCache.setCapacity(1000);
      }

      progress = 0;
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

      int mapKey = dis.readInt();
      ParticleEffect.getInstance().setColorKey(mapKey);
      // The map key, moved up 8 bits, is mixed into each sprite cache key.
      int shift = mapKey << 8;

      byte numPages = dis.readByte();
      DataInputStream[] pageReaders = new DataInputStream[numPages];

      int pageId;
      for (int i = 0; i < numPages; i++) {
         pageId = dis.readShort();
         byte[] unpackedPage;
         // A cached page is reused as is; otherwise /res/p<id>.pic is decompressed and cached.
         if ((unpackedPage = (byte[])pageCache.get(pageId)) == null) {
            InputStream pgIs = WorldView.resources.openResource("/res/p" + pageId + ".pic");
            unpackedPage = decompress(pgIs);
            if (pgIs != null) pgIs.close();
            // A page that fails to decompress leaves a null reader, which TileLayers.build skips.
            if (unpackedPage == null) {
               pageReaders[i] = null;
               continue;
            }

            pageCache.put(pageId, unpackedPage);
         }

         pageReaders[i] = new DataInputStream(new ByteArrayInputStream(unpackedPage));
      }

      int numSprites = dis.readByte();
      // The count is an unsigned byte, e.g. -56 becomes 200.
      if (numSprites < 0) {
         numSprites += 256;
      }

      ResourceKey[] tiles = new ResourceKey[numSprites];

      for (int j = 0; j < numSprites; j++) {
         short spriteId = dis.readShort();
         // Example: sprite 5, map key 1, tint 0 gives (400*79 + 256)*79 = 2516624, so one sprite
         // under different map keys or tints is cached separately.
         int cacheKey = (spriteId + 395) * 79 + shift;
         cacheKey = cacheKey * 79 + WorldView.mapTint;
         ResourceKey key;
         if ((key = (ResourceKey)spriteCache.get(cacheKey)) == null) {
            InputStream spriteIs = WorldView.resources.openResource("/res/b" + spriteId + ".pic");
            key = new ResourceKey(spriteIs == null ? null : TileLayers.fromBytes(decompress(spriteIs)), cacheKey);
            if (spriteIs != null) spriteIs.close();
            // A missing picture still yields a ResourceKey with a null image, and objects using it
            // are skipped below.
            if (key.image != null) {
               if (WorldView.tinted) {
                  key.image.applyTint(WorldView.mapTint);
               } else {
                  key.image.remapColors();
               }
            }
         }

         tiles[j] = key;
         // Sprite loading fills progress 0 to 63, e.g. sprite 5 of 10 gives 320/10 = 32.
         progress = (j << 6) / tiles.length;
      }

      TileMap map = new TileMap(canvas);
      map.clearColor = dis.readInt();
      map.cellDepth = dis.readByte();
      if (WorldView.tinted) {
         map.clearColor = Sprite.filterPixel(map.clearColor, WorldView.mapTint, WorldView.mapTint >> 24);
      } else {
         map.clearColor = ParticleEffect.getInstance().applyColorKey(map.clearColor);
      }

      canvas.setClearColor(map.clearColor);
      // Java evaluates arguments left to right, so the first short read is the first argument,
      // then the second.
      map.allocateGrid(dis.readShort(), dis.readShort(), map.cellDepth);

      TileLayers bg = TileLayers.build(pageReaders, dis, map);
      dis.close();
      if (WorldView.tinted) {
         bg.applyTint(WorldView.mapTint);
      } else {
         bg.remapColors();
      }

      Animated bgA;
      (bgA = new Animated(bg, canvas)).setFrameRange(0, 0);
      map.floorLayer.add(bgA);
      bgA = new Animated(bg, canvas);
      bgA.setFrameRange(1, 1);
      map.floorLayer.add(bgA);
      progress = 64;
      short numObjects = dis.readShort();
      Animated[] objects = new Animated[numObjects];

      for (int i = 0; i < numObjects; i++) {
         short tileId = dis.readShort();
         if ((tiles[tileId]).image == null) {
            // A skipped record still has to consume its 10 bytes: x, y and two offset shorts (8),
            // plus direction and opacity bytes. Otherwise the stream falls out of step.
            dis.skip(10L);
         } else {
            objects[i] = new Animated((tiles[tileId]).image, canvas);
            short x = dis.readShort();
            short y = dis.readShort();
            objects[i].setFrameRange(dis.readShort(), dis.readShort());
            objects[i].setDirection(dis.readByte());
            byte opacity = dis.readByte();
            // Objects with opacity 0 are always placed. Others are placed only when transparency
            // is enabled. Opacity 0 is stored as 100 (opaque).
            if (MemoryProfile.useTransparency || opacity == 0) {
               objects[i].opacity = opacity == 0 ? 100 : opacity;
               map.wallLayer.add(objects[i]);
               objects[i].setPosition(x, y);
               map.addSprite(objects[i]);
               // Object placement moves progress from 64 up to just below 114.
               progress = i * 50 / objects.length + 64;
            }
         }
      }

      // Under a negative cacheLimit the caches are emptied here, so only this map's sprites remain
      // cached.
      if (MemoryProfile.cacheLimit < 0) {
         spriteCache.clear();
         pageCache.clear();
      }

      // Every sprite of this map, new or reused, is stored under its cache key.
      for (int j = 0; j < tiles.length; j++) {
         spriteCache.put((tiles[j]).cacheKey, tiles[j]);
      }

      map.buildChunks();
      progress = 127;
      return map;
   }

   public static synchronized int getProgress() {
      return progress;
   }

   /**
    * Expects 5 property bytes, an 8-byte little-endian output size, then the LZMA data; any
    * failure is printed and null returned.
    */
   public static byte[] decompress(InputStream input) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      try {
         byte[] properties = new byte[5];
         if (input.read(properties, 0, 5) != 5) {
            throw new Exception("input file is too short");
         } else {
            LzmaDecoder decoder = new LzmaDecoder();
            if (!decoder.setProperties(properties)) {
               throw new Exception("Incorrect stream properties");
            } else {
               long outSize = 0L;

               for (int i = 0; i < 8; i++) {
                  int v = input.read();
                  if (v < 0) {
                     throw new Exception("Can't read stream size");
                  }

                  // Byte i is shifted by 8*i, e.g. bytes 0x10, 0x02 then zeros give 0x0210 = 528.
                  outSize |= (long) v << 8 * i;
               }

               if (!decoder.decode(input, out, outSize)) {
                  throw new Exception("Error in data stream");
               } else {
                  return out.toByteArray();
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   protected static boolean isBit15Clear(short i) {
      // For a short, >> 15 yields 0 when bit 15 is clear and -1 when it is set.
      return i >> 15 == 0;
   }

   protected static boolean isBit14Clear(short i) {
      return (i & 16384) >> 14 == 0;
   }

   /**
    * Example 0xB005: bit 15 set, bit 14 clear, tile index 5 from the low 12 bits, layer 3 from
    * bits 12 and 13.
    */
   protected static short getTileIndex(short i) {
      return (short)(i & 4095);
   }

   protected static int getTileLayer(short i) {
      return i >> 12 & 3;
   }
}
