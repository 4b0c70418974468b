/*
 * Runs ResourceLoader.load on its own thread, then hands ResourceLoader.current to
 * ResourceLoader.finish.
 */
package unnamed;

final class LoaderThread extends Thread {
	private final String base;
	private final String fallback;

	LoaderThread(String base, String fallback) {
		this.base = base;
		this.fallback = fallback;
	}

	public final void run() {
		ResourceLoader.load(this.base, this.fallback);
		ResourceLoader.finish(ResourceLoader.current);
	}
}
