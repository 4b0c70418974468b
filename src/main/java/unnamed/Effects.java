/*
 * Loads effect definitions, animation frames and images from three resource files into static
 * arrays, and starts effects through the EffectManager singleton, which returns a handle. load
 * must run first, because addEffect and addEffectBetween index effectDefs. When bind is set, a
 * PendingDraw is kept in boundEffects holding the id, handle, definition, endpoints and position.
 * removeEffect finds that record by id, refreshEffect finds it by handle, and clearEffects empties
 * the list together with the manager.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Effects
{
	/**
	 * Bound effects in the order they were added; each lookup acts on the first match.
	 */
	private static Vector boundEffects;

	private static ObjectInfo[] effectDefs;

	static SpriteFrame[] animDefs;

	static Image[] images;

	static
	{
		boundEffects = new Vector();
	}

	public static void load()
	{
		try
		{
			InputStream in;
			DataInputStream din;
			short i;
			in = GameResources.openResource("/ef.dat");
			din = new DataInputStream(in);
			i = din.readShort();
			effectDefs = new ObjectInfo[i];
			for(int j = 0; j < i; j++)
			{
				effectDefs[j] = new ObjectInfo();
				effectDefs[j].read(din);
			}

			din.close();
			in = GameResources.openResource("/pi.dat");
			din = new DataInputStream(in);
			// The count is a single byte read as signed, so adding 256 maps it into 0..255; a
			// stored byte of -56 gives 200 entries.
			i = din.readByte();
			if(i < 0)
				i += 256;
			animDefs = new SpriteFrame[i];
			for(int j = 0; j < i; j++)
			{
				animDefs[j] = new SpriteFrame();
				animDefs[j].load(din);
			}

			din.close();
			in = GameResources.openResource("/image/image.dat");
			din = new DataInputStream(in);
			i = din.readShort();
			images = new Image[i];
			for(int j = 0; j < i; j++)
			{
				// Each image record is an int length followed by that many encoded bytes.
				int size = din.readInt();
				byte buffer[] = new byte[size];
				GameResources.readFully(din, buffer);
				images[j] = Image.createImage(buffer, 0, size);
			}
			din.close();
		}catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	public static void draw(Graphics g)
	{
		EffectManager.getInstance().drawEffects(g);
	}

	public static int addEffect(int x, int y, long id, int effectIndex, EntitySprite target, boolean bind, int facing)
	{
		if(effectIndex < 0)
			return -1;
		int handle = EffectManager.getInstance().addEffect(x, y,
				effectDefs[effectIndex], null, target, facing);
		// The record keeps the given x and y with followsOwner false, so a refresh restarts the
		// effect at the same spot.
		if(bind)
			boundEffects.addElement(new PendingDraw(handle, id, effectDefs[effectIndex], null, target,
					x, y, false, facing));
		return handle;
	}

	public static int addEffectBetween(EntitySprite source, EntitySprite target, long id, int effectIndex, boolean bind, int facing)
	{
		if(source == null || effectIndex < 0)
			return -1;
		int handle = EffectManager.getInstance().addEffect(source.getPosX(), source.getPosY(),
				effectDefs[effectIndex], source, target, facing);
		if(bind)
			boundEffects.addElement(new PendingDraw(handle, id, effectDefs[effectIndex], source, target,
					0, 0, true, facing));
		return handle;
	}

	public static void removeEffect(long id)
	{
		for(int i = 0; i < boundEffects.size(); i++)
		{
			PendingDraw item = (PendingDraw)boundEffects.elementAt(i);
			if(item.id == id)
			{
				EffectManager.getInstance().removeEffect(item.handle);
				boundEffects.removeElementAt(i);
				return;
			}
		}
	}

	public static void clearEffects()
	{
		EffectManager.getInstance().clearEffects();
		boundEffects.removeAllElements();
	}

	/**
	 * The argument is compared with each entry's stored handle. A matching entry is re-added and
	 * keeps the new handle. Entries with followsOwner set restart at owner's current position, the
	 * others at their stored coordinates.
	 */
	public static void refreshEffect(int handle)
	{
		for(int i = 0; i < boundEffects.size(); i++)
		{
			PendingDraw item = (PendingDraw)boundEffects.elementAt(i);
			if(item.handle != handle)
				continue;
			if(item.followsOwner)
				item.handle = EffectManager.getInstance().addEffect(item.owner.getPosX(), item.owner.getPosY(),
						item.effectDef, item.owner, item.target, item.facing);
			else
				item.handle = EffectManager.getInstance().addEffect(item.x, item.y,
						item.effectDef, null, item.target, item.facing);
		}
	}
}
