/*
 * Two static lookup tables of animation row numbers, both read at an offset from the weapon class.
 */
package unnamed;

/**
 * Animation states by weapon class (EntitySprite.level, 5 and up). actionStates[level-5] is the
 * attack motion and actionStates[level+1] the same while dying; skillStates[level-5] is the cast
 * motion. Every value is a row of /sort.dat.
 */
public final class LevelStates {
	/**
	 * Level 5 reads index 0 (2) for the attack and index 6 (8) for the dying version, since 5 + 1
	 * = 6.
	 */
	public static byte[] actionStates = {2, 2, 2, 2, 2, 2, 8, 8, 8, 8, 8, 8};
	public static byte[] skillStates = {16, 16, 16, 16, 16, 16};
}
