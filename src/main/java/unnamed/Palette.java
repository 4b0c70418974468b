package unnamed;

final class Palette
{
	 short [] values;

  Palette(AnimationSet owner)
	 {
	     // 256 entries of three shorts each, 768 in total.
	     values = new short[256 * 3];
	 }
}
