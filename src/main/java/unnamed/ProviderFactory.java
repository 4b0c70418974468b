/*
 * Opens a data link for addresses starting with "d" or a socket link for those starting with "s".
 * At most one link of each kind is kept, and the old one is reset before a new one is made. null
 * is returned for state 3 or any other prefix.
 */
package unnamed;

public final class ProviderFactory {
	private static PacketLink dataProv;
	private static SocketLink sockProv;

	/**
	 * 按地址前缀创建数据链路（d）或套接字链路（s），状态为3时返回null
	 * @param url
	 * @return
	 */
	public static PacketWrapper open(String url) {
		if (url.startsWith("d")) {
			if (dataProv != null) {
				dataProv.reset();
			}
			dataProv = new PacketLink(url);
			// The new link stays stored even when state 3 returns null, so the next open resets
			// it.
			if (dataProv.getState() != 3) {
				return dataProv;
			}
			return null;
		} else if (url.startsWith("s")) {
			if (sockProv != null) {
				sockProv.reset();
			}
			sockProv = new SocketLink(url);
			if (sockProv.getState() != 3) {
				return sockProv;
			}
			return null;
		}
		return null;
	}

}
