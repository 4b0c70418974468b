/*
 * Loads two glyph sets on the first getInstance call, a default one and one from the font12
 * folder, each as a raw byte blob plus a char table read from a matching index file, and keeps
 * them in static fields. Text measuring treats every char below 128 as narrow and every other char
 * as wide. It uses the widths that setFontSize switches among the 12, 16 and 24 settings, and each
 * switch also refreshes TextMetrics.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class GbFont {

  static byte[] smallFontData=null;
  static char[] smallFontIndex;
  public static int wideCharWidth=16;
  public static int fontSize=16;
  public static int narrowCharWidth=8;
  static int currentSize=16;
 static byte[] fontData=null;
 static char[] fontIndex;
 
  private static GbFont instance=null;
  
  private GbFont() {

  }
            	  
 public static final GbFont getInstance() {
    DataInputStream dis;
    InputStream is;
    if (instance==null) {
      try {
    	instance=new GbFont();
    	fontData=GameResources.readResourceFully("/gb.bin",null);
        is=GameResources.openResource("/gbIndex.bin");
        dis=new DataInputStream(is);
        // readShort is signed, so counts above 32767 arrive negative; adding 65536 restores them,
        // e.g. -1 becomes 65535.
        int numChars=dis.readShort();
        if (numChars<0)
          numChars=numChars+65536;
        fontIndex=new char[numChars];
        for (int i=0;i<fontIndex.length;i++) {
          fontIndex[i]=dis.readChar();
        }
        dis.close();
          smallFontData=GameResources.readResourceFully("/font12/gb.bin",null);
          is=GameResources.openResource("/font12/gbIndex.bin");
          dis=new DataInputStream(is);
          int numSmallChars=dis.readShort();
          if (numSmallChars<0)
          numSmallChars=numSmallChars+65536;
          smallFontIndex=new char[numSmallChars];
          for (int i=0;i<smallFontIndex.length;i++) {
            smallFontIndex[i]=dis.readChar();
          }
          dis.close();
      } catch (Exception e) {
        // On any load failure instance is reset to null, so this call returns null and the next
        // call loads again.
        e.printStackTrace();
        instance=null;
      } 
    }
    return instance;
  }
    
  public static int getFontSize() {
	  return fontSize;
  }

 public static int measureWidth(String s) {
   if (s==null)
     return 0;
   int wide=0;
   int narrow=0;
   for (int i=0;i<s.length();i++) {
     char c=s.charAt(i);
     if (c<128)
       narrow++;
     else
       wide++;
   }
    // Example at size 16: "Ab" plus one char above 127 gives 2*8 + 1*16 = 32.
    return wide*wideCharWidth+narrow*narrowCharWidth;
 }
 
 public static int charWidth(char c) {
   	if (c<128) {
      return narrowCharWidth;
     } else {
      return wideCharWidth;
     }
   }
 
  public static void setFontSize(int size) {
    if (size==24) {
      wideCharWidth=24;
      fontSize=24;
      narrowCharWidth=12;
      TextMetrics.initMetrics();
    } else if (size==12) {
      wideCharWidth=12;
      fontSize=12;
      narrowCharWidth=6;
      TextMetrics.initMetrics();
    } else if (size==16) {
      wideCharWidth=16;
      fontSize=16;
      narrowCharWidth=8;
      TextMetrics.initMetrics();
    }
    // An unsupported size keeps the previous widths but is still recorded here.
    currentSize = size;
  }

    }
