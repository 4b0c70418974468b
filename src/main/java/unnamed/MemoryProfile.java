/*
 * Holds global rendering switches and sizes five shared caches from one of five presets. A preset
 * is chosen at class load from reported free memory and again from saved settings by load. The
 * static block probes memory before setting the feature flags, so the probed preset affects only
 * cache sizes and cacheLimit. selectMask returns one of the mask grids using the same memory
 * thresholds.
 */
package unnamed;

import javax.microedition.lcdui.Image;

  /**
   *  Static memory-profile tuning bag. Holds the mask grids, the
   *  cache-size presets and the "is feature X on" flags used
   *  throughout the renderers.
   */
  public final class MemoryProfile {

    public static final byte[] fullMask = {
            1, 1, 1, 
            1, 1, 1, 
            1, 0, 
            0};
    
    private static byte [] highMask = {
            1, 1, 1, 
            0, 1, 1, 
            1, 0, 
            0};
    
    public static final byte[] midMask = {
            1, 1, 1, 
            0, 0, 1, 
            1, 0, 
            1};
    
    public static final byte[] lowMask = {
            1, 1, 0, 
            0, 0, 0, 
            0, 1, 
            0};       
    
    // cache capacities per memory level
    private static short [][] presets = { 
        {5, 256, 100, 80, 500},
        {5, 256, 50, 60, -1},
        {5, 128, 50, 1, 1},
        {5, 64, 50, 1, 1},
        {5, 128, 50, 30, 1}};
    
    public static boolean soundOn, debugMode, noImageCache, bitmapFont, useCache, castShadows, useTransparency,  objectAnimation, translucency;
    /**
     * Set to 500 before the static block runs, so a preset applied by the probe replaces it;
     * preset 1 sets it to -1.
     */
    public static int cacheLimit = 500;
    static {
    	 probeFreeMemory();
    	 soundOn = true;
      debugMode = false;
      noImageCache = false;
      bitmapFont = false;
     
      useCache = true;  
      castShadows =true;  
      
      useTransparency = true;
      objectAnimation = true;
      translucency = true;
    }

  
    /**
     * The level byte replaces any preset chosen at class load. With castShadows on, a 128 by 128
     * image, its graphics and a 16384-entry pixel buffer, one int per pixel, are allocated; with
     * it off, all three are dropped.
     */
    public static void load(byte[] settings, int count) {
      // Settings bytes 24 to 30 and byte 32 are read. Byte 24 is inverted: zero means noImageCache.
      // The level at byte 32 must index presets, 0 to 4.
      noImageCache = (settings[24] == 0);
    bitmapFont = (settings[25] != 0);
    useCache = (settings[26] != 0);
    castShadows = (settings[27] != 0);
    useTransparency = (settings[28] != 0);
    objectAnimation = (settings[29] != 0);
    translucency = (settings[30] != 0);
    applyPreset(MemoryProfile.presets[settings[32]]);
    TextMetrics.initMetrics();
        if (castShadows) {
            EntitySprite.canvasImage = Image.createImage(128, 128);
      EntitySprite.offscreenGraphics = EntitySprite.canvasImage.getGraphics();
      EntitySprite.pixelBuffer = new int[16384];
        } else {
          EntitySprite.canvasImage = null;
          EntitySprite.offscreenGraphics = null;
          EntitySprite.pixelBuffer = null;
        }
    }

    /**
     * Each column sizes one cache: widget images, managed images, rendered images, glyphs and map
     * sprites. Every cache is cleared after it is resized, and the tile map's image cache is also
     * cleared when a map exists.
     */
    private static void applyPreset(short[] preset) {
        if (TileMap.instance != null && TileMap.instance.imageCache != null) {
            TileMap.instance.imageCache.clear();
        }
    Widget.imageCache.setCapacity(preset[0]);
    Widget.imageCache.clear();
    ImageManager.getInstance().imageCache.setCapacity(preset[1]);
    ImageManager.getInstance().imageCache.clear();
    ImageRenderer.cache.setCapacity(preset[2]);
    ImageRenderer.cache.clear();
    FontRenderer.getInstance().glyphCache.setCapacity(preset[3]);
    FontRenderer.getInstance().glyphCache.clear();
    MapLoader.spriteCache.setCapacity(preset[4]);
    MapLoader.spriteCache.clear();
    cacheLimit = preset[4];
  }
  
  /**
   * Reads free bytes from a platform property. 4194304 or more selects preset 0, 3097152 or more
   * selects preset 1, and anything lower selects preset 2. When the property is absent or not a
   * number, no preset is applied and the total heap size is returned instead.
   */
  private static long probeFreeMemory() {
  System.gc();
  String freeRam = System.getProperty("com.nokia.memoryramfree");
  if(freeRam != null)
  {
	  try{
		  long free = Long.parseLong(freeRam);
		  if(free >= 4194304L)
		  {
			  applyPreset(MemoryProfile.presets[0]);
		  }else if(free >= 3097152L)
		  {
			  applyPreset(MemoryProfile.presets[1]);
		  }else if(free >= 2097152L){
			  applyPreset(MemoryProfile.presets[2]);
		  }else {
			  applyPreset(MemoryProfile.presets[2]);
		  }
		  return free;
	  }catch(Exception e)
	  {
		  
	  }
  }
  return Runtime.getRuntime().totalMemory();
}
  
  public static byte[] selectMask(){
    
  // Probes again, which reapplies a preset and clears every cache. The result is compared with the
  // probe's thresholds, so 3500000 bytes yields midMask and anything below 3097152 yields lowMask.
  long  free= probeFreeMemory();
  
    if(free >= 4194304L){
    return MemoryProfile.highMask;
    }
    else if(free  >= 3097152L){
         return MemoryProfile.midMask;
    }
    else if(free  >= 2097152L){
         return MemoryProfile.lowMask;
    }
    else 
    	return MemoryProfile.lowMask;
      
}    
}
