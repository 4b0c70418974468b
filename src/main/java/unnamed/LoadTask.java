package unnamed;

/** 加载地图任务 */
final class LoadTask implements Runnable {

	// 加载数据
	private final byte[] payload;

	LoadTask(byte[] payload) {
		this.payload = payload;
	}

	/**
	 * Frees the old secondary map's layers before decoding the new one, so both are not held
	 * together. A decode error is printed and ends the task: the hero is not recentred and progress
	 * does not reach 128.
	 */
	public final void run() {
		try {
			if (GameMain.getSecondaryMap() != null) {
				GameMain.getSecondaryMap().floorLayer.releaseAll();
				GameMain.getSecondaryMap().wallLayer.releaseAll();
				GameMain.canvas.releaseLayer(GameMain.getSecondaryMap().floorLayer);
				GameMain.canvas.releaseLayer(GameMain.getSecondaryMap().wallLayer);
				GameMain.getSecondaryMap().clear();
				GameMain.setSecondaryMap(null);
				GameMain.canvas.clearPending();
				System.gc();
			}

			GameMain.setSecondaryMap(
				MapLoader.decodeMap(GameMain.unpacker.decompress(this.payload), GameMain.canvas));
			GameMain.currentMap = GameMain.getSecondaryMap();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		Hero hero;
		if ((hero = Hero.getInstance()).parent != null) {
			GameMain.canvas.repaintAll();
			hero.parent.setPlacement(hero.homeX, hero.homeY, 30, hero.parent.spriteHeight);
			GameMain.scrollCamera(
				hero.parent.getPosX() - (GameCanvas.screenWidth >> 1),
				hero.parent.getPosY() - (GameCanvas.screenHeight >> 1));
		}

		MapLoader.progress = 128;
	}
}
