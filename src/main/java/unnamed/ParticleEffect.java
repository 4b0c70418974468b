/*
 * Draws a weather overlay from one shared instance, where feature bit 1 is rain, 2 is snow and 4
 * is lightning. configure clears the previous arrays through reset, then sizes the rain and snow
 * arrays from the screen area and the intensities. render, called each frame, advances and draws
 * every enabled effect, and returns at once while features is 0. setColorKey and applyColorKey
 * form a separate per-channel color subtraction that shares no state with the weather.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ParticleEffect {
	private int features;
	private int keyRed;
	private int keyGreen;
	private int keyColor;
	private int keyBlue;
	private boolean colorKeyOn = false;
	private static  ParticleEffect instance =  new ParticleEffect();
	private short[] flakeX;
	private short[] flakeY;
	private int arcCount;
	private int flakeCount;
	private boolean[] flakeActive;
	private boolean[] flakeLarge;
	/**
	 * Shared by rain and snow. When both are on, the snow branch runs last in configure, so the
	 * snow intensity sets it.
	 */
	private byte particleSize = 8;
	private short[] arcState;
	private short[] lineStartX;
	private short[] lineEndX;
	private short[] lineStartY;
	private short[] lineEndY;
	private short[] limitY;
	private short[] arcRadiusX;
	private short[] arcRadiusY;
	private short[] arcShade;
	private boolean[] seeded;
	private int flashChance = 100;
	
	
	private ParticleEffect() {		 
	}
	
	/**
	 * Each channel keeps its packed position, red as 0xRR0000 for example, so applyColorKey can
	 * subtract without shifting. A color of 0 turns keying off.
	 */
	public final void setColorKey(int color) {
		if (color != keyColor)
		keyColor = color;
		if (color != 0) {
			keyRed = color & 0xff0000;
			keyGreen = color & 0xff00;
			keyBlue = color & 0xff;
			colorKeyOn = true;
		} else {
		colorKeyOn = false;
		}
	}
	
	 public final int applyColorKey(int color) {
			int r;
			int g;
			int b;
			
			if (!colorKeyOn)
				return color;
			if (color == 0x00ffffff)
				return color;
			r = color & 0xff0000;
			g = color & 0xff00;
			b = color & 0xff;
			
			// Channels are multiples of 0x10000, 0x100 and 1, so each test really checks for a
			// difference at or below zero, and every channel becomes max(0, channel - key). Color
			// 0x804020 with key 0x102030 gives 0xFF702000, with alpha always forced opaque.
			if ((r - keyRed) <= 0xff00)
				r = 0;
			else
				r = r - keyRed;
				
			if ((g - keyGreen) <= 0xff)
				g = 0;
			else
				g = g - keyGreen;
			 
			if ((b - keyBlue) < 0)
				b = 0;
			else
				b = b- keyBlue;
		return (0xff000000) | r | g | b;
		}
	 
	public static ParticleEffect getInstance() {
		return instance;
	}
	
	
	public final void reset() {
		features = 0;
		arcState = null;
		lineStartX = null;
		lineEndX = null;
		lineStartY = null;
		lineEndY = null;
		limitY = null;
		arcRadiusX = null;
		arcRadiusY = null;
		arcShade = null;
		seeded = null;
		flakeX = null;
		flakeY = null;
		flakeLarge = null;				
		flakeActive = null;
	}
	
	public final void configure(int weatherType, int rainIntensity, int snowIntensity, 
            					int lightningIntensity) {
		int screenArea;
		
		reset();
		
		// Type 0 leaves every array null and features 0, which render checks first.
		if (weatherType == 0)
			return;
		
		features = weatherType;	
		if ((features & 1) != 0) {
			 
			// The streak count scales with screen area: 240 by 320 is 76800, which gives 100
			// streaks at intensity 2. An intensity outside 0 to 2 keeps the previous arcCount and
			// particleSize.
			screenArea = BaseCanvas.screenHeight * BaseCanvas.screenWidth;
			switch (rainIntensity) {			
			case 0:
				particleSize = 6;
				arcCount = screenArea / 1538;
				break;
			case 1:
				particleSize = 7;
				arcCount = screenArea / 1152;
				break;
			case 2:
				particleSize = 8;
				arcCount = screenArea / 768;
				break;
			}
			
			arcState = new short[arcCount];
			lineStartX = new short[arcCount];
			lineEndX = new short[arcCount];
			lineStartY = new short[arcCount];
			lineEndY = new short[arcCount];
			limitY = new short[arcCount];
			arcRadiusX = new short[arcCount];
			arcRadiusY = new short[arcCount];
			arcShade = new short[arcCount];
			seeded = new boolean[arcCount];			 
		}
		if ((features & 4 ) != 0) {
			// flashChance is the bound passed to randomNonNegative in render, where any result
			// under 12 triggers a flash. Intensity 2 gives the smallest bound.
			switch (lightningIntensity) {			
			case 0:
				flashChance = 4000;
				break;
			case 1:
				flashChance = 2000;
				break;
			case 2:
				flashChance = 1000;
				break;
			}
		}
		if ((features & 2 ) != 0) {
			screenArea = BaseCanvas.screenHeight * BaseCanvas.screenWidth; 
			switch (snowIntensity) {			
			case 0:
				particleSize = 6;
				flakeCount = screenArea / 768;
				break;
			case 1:
				particleSize = 7;
				flakeCount = screenArea / 512;
				break;
			case 2:
				particleSize = 8;
				flakeCount = screenArea / 256;
				break;
			}
			
			// Flakes start inactive at y 0 with a random x, and render switches them on one per
			// frame.
			flakeLarge = new boolean[flakeCount];
			flakeActive = new boolean[flakeCount];
			flakeX = new short[flakeCount];
			flakeY = new short[flakeCount];
			
			for (int i = 0; i < flakeCount; i++) {				 
				flakeX[i] = (short) GameResources.randomNonNegative(BaseCanvas.screenWidth);
				if ( GameResources.randomNonNegative(10) > 5) 
					flakeLarge[i] = true;
				else
					flakeLarge[i] = false;					
			}
		}
	}
	
	public final void render(Graphics graphics) {
			int i;
			int i2;
			int parSize = particleSize;
			int ringGrowX = 3;
			int ringGrowY = 1;
			
			if (features == 0)
				return;
			
			
			if ((features & 1) != 0) {
				for (i = 0; i < arcCount; i++) {
					if (! seeded[i]) {						
						// Each frame a streak moves parSize left and 3 * parSize down, so crossing
						// the full screen height shifts it screenHeight / 3 left. The start x is
						// offset right by that amount. The start y is above the top edge, and
						// limitY is the line where the streak lands.
						lineStartX[i] = (short) (GameResources.randomNonNegative(BaseCanvas.screenWidth) 
										  + (BaseCanvas.screenHeight / 3));
						lineEndX[i] = (short)(lineStartX[i]  - parSize );
						lineStartY[i] = (short)-GameResources.randomNonNegative(BaseCanvas.screenHeight);
						lineEndY[i] = (short) (lineStartY[i] + (3 * parSize ));
						limitY[i] = (short) GameResources.randomNonNegative(BaseCanvas.screenHeight);					
						arcRadiusX[i] = (short) ringGrowX;
						arcRadiusY[i] = (short) ringGrowY;
						arcShade[i] = 220;
					}
					
					// Once the streak's lower end passes its landing line, it becomes a splash
					// ring, state 1.
					if (lineEndY[i] > limitY[i]) {						
						seeded[i] = true;
						arcState[i] = 1;
					}
					
					switch (arcState[i]) {
					case 0:
						graphics.setColor(arcShade[i], arcShade[i], arcShade[i]);
						graphics.drawLine(lineStartX[i], lineStartY[i], lineEndX[i], lineEndY[i]);
						lineStartX[i] -=  parSize;
						lineStartY[i] += (parSize * 3);
						lineEndX[i] -= parSize;
						lineEndY[i] += (parSize * 3);
						seeded[i] = true;
						break;
					case 1:
						graphics.setColor(arcShade[i], arcShade[i], arcShade[i]);
						graphics.drawArc(lineEndX[i] - arcRadiusX[i] - ringGrowX, 
										lineEndY[i] - arcRadiusY[i] - ringGrowX, 
								  	   (arcRadiusX[i] << 1), (arcRadiusY[i] << 1), 0, 360);
						// Each ring frame fades the gray by 20 from its start of 220 and widens
						// the ring by ringGrowX and ringGrowY.
						arcShade[i] -= 20;
						arcRadiusX[i] += ringGrowX;
						arcRadiusY[i] += ringGrowY;
						break;
					}
					
					// 36 / 3 = 12, so the ring is drawn at radii 3, 6, 9 and 12. State 0 with
					// seeded false then makes the next frame re-seed the streak.
					if (arcRadiusX[i] > (36 / ringGrowX )) {						
						 arcState[i] = 0;
						  seeded[i] = false;
					}
				}
			}
			if ((features & 4 ) != 0) {
				int flash = GameResources.randomNonNegative(flashChance);
				if (flash < 12) {
					// A flash covers the whole screen in white, with i as the alpha byte of the
					// single ARGB value passed to fillTiledRect.
					i = GameResources.randomNonNegative(64) + 64;
					Widget.fillTiledRect(graphics, 0, 0, BaseCanvas.screenWidth, 
									BaseCanvas.screenHeight, 0xffffff | (i << 24 ));
				}
			}
			if ((features & 2 ) != 0) {
				int smallDrift = 5;
				int fallRange = 4;
				int largeSize = 3;
				int snowFlakeSize = 2;
				int minFall = 1;				
				for (i2 = 0; i2 < flakeCount; i2++) {					
					if (flakeActive[i2]) {
						if (flakeLarge[i2]) {
							flakeX[i2] += GameResources.randomInt(largeSize);
							flakeY[i2] += minFall + GameResources.randomNonNegative(fallRange);
						}
						else {
							flakeX[i2] += GameResources.randomInt(smallDrift);
							flakeY[i2] += (minFall + GameResources.randomNonNegative(fallRange));    
						}
						// A flake that falls off the bottom or drifts past either side is switched
						// off and moved back to the top at a new random x.
						if (flakeY[i2] >= BaseCanvas.screenHeight || flakeX[i2] <= 0 
								                   || flakeX[i2] >= BaseCanvas.screenWidth) {							
							flakeActive[i2] = false;
							flakeX[i2] = (short) GameResources.randomNonNegative(BaseCanvas.screenWidth);
							flakeY[i2] = 0;
						}
					}
				}
				// One random flake is switched on each frame, possibly one that is already active,
				// so the snow fills in gradually.
				i2 = GameResources.randomNonNegative(flakeCount); 
				flakeActive[i2] = true;
				graphics.setColor(0xffffff);			
				for (i2 = 0; i2 < flakeCount; i2++) {					
					if (flakeActive[i2]) {
						if (flakeLarge[i2])
						    graphics.fillRect(flakeX[i2], flakeY[i2], largeSize, largeSize);
						else
							graphics.fillRect(flakeX[i2], flakeY[i2], snowFlakeSize, snowFlakeSize);
					}
				}
			}	
	}
	
}
