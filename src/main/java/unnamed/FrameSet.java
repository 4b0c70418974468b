/*
 * Reads one look's tiles, frames, motions and sort row, in that order, into arrays. Frame rows are
 * flattened into one short array headed by an offset table, so each frame's records are found by
 * index. A read error is printed, and the fields not yet read stay null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One downloaded monster look (index 20000 and up, RMS "netmondata_<id>"). The record holds the
 * four monster tables of this one look, each in its /*1.dat format: tiles as tile1.dat (int n; n
 * x short src, short size), frames as frame1.dat (int n; n x byte k; k x short cell, byte dx,
 * byte dy), motions as motion1.dat (int n; n x byte k; k x short frame) and one sort1.dat row
 * (byte k, 15 here; k x short motion, at state * 3 + direction).
 */
final class FrameSet {
	short[][] tiles;
	/**
	 * frames[f] and frames[f + 1] are the start and end of frame f, less 10000; the records behind
	 * them are three shorts each: cell, dx, dy.
	 */
	short[] frames;
	short[][] motions;
	short[] sortTable;

	FrameSet(DataInputStream in) {
		try {
			tiles = new short[in.readInt()][2];
			for (int i = 0; i < tiles.length; i++) {
				tiles[i][0] = in.readShort();
				tiles[i][1] = in.readShort();
			}
			short[][] rows = new short[in.readInt()][];
			// The offset table takes rows.length + 1 entries and the records follow it, so end
			// sums the table and every row to size the array.
			int end = rows.length + 1;
			for (int i = 0; i < rows.length; i++) {
				rows[i] = new short[in.readByte() * 3];
				for (int j = 0; j < rows[i].length; j += 3) {
					rows[i][j] = in.readShort();
					rows[i][j + 1] = in.readByte();
					rows[i][j + 2] = in.readByte();
				}
				end += rows[i].length;
			}
			frames = new short[end];
			// Example: frames of 1 and 2 records give a 3-entry table holding 3, 6, 12 (less
			// 10000), with frame 0 at 3..5 and frame 1 at 6..11.
			end = rows.length + 1;
			for (int i = 0; i <= rows.length; i++) {
				frames[i] = (short) (end - 10000);
				if (i < rows.length) {
					System.arraycopy(rows[i], 0, frames, end, rows[i].length);
					end += rows[i].length;
				}
			}
			motions = new short[in.readInt()][];
			for (int i = 0; i < motions.length; i++) {
				motions[i] = new short[in.readByte()];
				for (int j = 0; j < motions[i].length; j++) {
					motions[i][j] = in.readShort();
				}
			}
			sortTable = new short[in.readByte()];
			for (int i = 0; i < sortTable.length; i++) {
				sortTable[i] = in.readShort();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
