/*
 * Reads one object record from a stream in a fixed field order, so read must consume exactly that
 * layout, because each field follows the one before it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ObjectInfo 
{
	  public ObjectInfo ()
	  {
		  // sprite stays -1 until read replaces it.
		  sprite = -1;
	  }
	  public final void read(DataInputStream stream) throws IOException
	  {
		  byte count;
				category = stream.readByte();

				count = stream.readByte();
		  data = new byte[count];
		  int i = 0;

		  while (i < count) {
		  data[i] = stream.readByte();
		  i = i + 1;
		  }
		  solid = stream.readBoolean();
		  visible = stream.readBoolean();
		  blocking = stream.readBoolean();
		  flags = stream.readByte();
		  value = stream.readShort();
		  offsetX = stream.readByte();
		  offsetY = stream.readByte();
      sprite = stream.readShort();
		  count = stream.readByte();
		  scripts = new byte[count][]; 
		  i = 0;
	      while (i < count) {
	      byte type = stream.readByte();
	      // each script holds its type byte followed by its body
	      int length = stream.readByte() + 1;
	      
	      // A length byte of 3 yields a four-byte array: the type, then three body bytes.
	      scripts[i] = new byte[length]; 
	      scripts[i][0] = type;
	      int j = 1;
	      while (j < length) {
	      scripts[i][j] = stream.readByte();
	      ++j;
		  }
	      ++i;
		  }
	  }
	  public int category;
	  public byte [] data;
	  public boolean solid, visible, blocking;
	  public int flags;
	  public int value;
	  public int offsetX;
	  public int offsetY;
	  public int sprite;
	  public byte [][] scripts;
}
