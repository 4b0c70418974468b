/*
 * Wraps two SpriteLists: sprites, used by adding, reading and the bulk methods, and updateList,
 * which here only remove touches. create ignores its arguments, and the package-private
 * no-argument constructor leaves both lists null.
 */
package unnamed;

public final class SpriteGroup  {

	protected SpriteList sprites; //the sprites
	protected SpriteList updateList;
 	private static byte instances=2;

  SpriteGroup() {}
	
  private SpriteGroup(int nextX,WorldView canvas) {
    sprites=new SpriteList();
    updateList=new SpriteList();
    instances++;
  }
  
  public static SpriteGroup create(int nextX,WorldView canvas) {
    return new SpriteGroup(0,canvas);
  }
	
  public final void add(Sprite sprite) {
    sprites.add(sprite);
  }

  public final int size() {
    return sprites.size();
  }

  public final void remove(Sprite sprite) {
    sprites.remove(sprite);
    updateList.remove(sprite);
  }

  public final void releaseAll() {
    for (int i=0;i<sprites.size();i++) {
      Sprite sp=sprites.get(i);
      // Each sprite's coverage is updated before the list is emptied.
      sp.updateCoverage();
    }
    sprites.clear();
  }
	
  public final void refresh() {
    for (int i=0;i<sprites.size();i++) {
      Sprite sp=sprites.get(i);
      sp.markRedraw(true);
      sp.updateCoverage();
    }
  }

  public final Sprite get(int i) {
    return sprites.get(i);
  }

}
