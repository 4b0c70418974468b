/*
 * Probes the game server for the owning canvas by opening a socket to the "game-server" setting,
 * with a default address, in read-write mode with timeouts. accessLevel becomes 1 when the open
 * returns a connection and 0 otherwise. waitState becomes 0 in every case, and the probe socket is
 * closed again.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

final class SocketOpener implements Runnable {
    private final GameCanvas owner;

    SocketOpener(GameCanvas gameCanvas) {
        super();
        this.owner = gameCanvas;
    }

    // Opens a socket to the server, records whether it succeeded and closes it again
    public final void run() {
        try {
            this.owner.probeConnection = (SocketConnection)Connector.open(GameCanvas.getSetting("game-server", "socket://game-server.example:10086"), 3, true);
            if (this.owner.probeConnection != null) {
                this.owner.accessLevel = 1;
                this.owner.waitState = 0;
            }
        }
        catch (Exception e) {
            this.owner.accessLevel = 0;
            this.owner.waitState = 0;
        }
        finally {
            try {
                // Only a successful open leaves 1 here; any other earlier value is forced to 0.
                if (this.owner.accessLevel != 1) {
                    this.owner.accessLevel = 0;
                }
                this.owner.waitState = 0;
                if (this.owner.probeConnection != null) {
                    this.owner.probeConnection.close();
                    this.owner.probeConnection = null;
                }
            }
            catch (Exception e) {}
        }
        // The field is cleared again, since a failed close inside the finally block is swallowed
        // before it could be nulled.
        this.owner.probeConnection = null;
    }
}
