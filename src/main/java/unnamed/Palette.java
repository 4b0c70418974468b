/*
 * Holds 768 shorts in three runs of 256, all zero when built.
 */
package unnamed;

final class Palette
{
	 short [] probs;

  Palette(AnimationSet owner)
	 {
	     probs = new short[256 * 3];
	 }
}
