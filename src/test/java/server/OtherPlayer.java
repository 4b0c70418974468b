/*
 * Drives a scripted second client for tests. The static helpers place or query an account in the
 * server's account table under GameServer.lock. The constructor opens a socket, starts a daemon
 * thread that reads and discards everything received, sends a fixed login sequence and reads the
 * hero id from the server's table. walk and turn then each send one frame, and leave closes the
 * socket; every frame is encrypted with this instance's one cipher object.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Test helper: a second player on its own socket, sending the client's frames (Wire), so the
 * MIDlet sees another hero appear, walk, turn and leave. What the server sends it is dropped.
 */
public final class OtherPlayer {
    public final long id;
    private final Socket socket;
    private final Wire.Cipher cipher = new Wire.Cipher();

    /** Puts the account name (password name, made if missing) on map at x, y while it is offline. */
    public static void account(String name, int map, int x, int y) {
        // Holding the server's lock keeps the three position fields from being seen half updated.
        synchronized (GameServer.lock) {
            GameServer.Account a = GameServer.accounts.get(name);
            if (a == null) {
                a = GameServer.account(name, name);
            }
            a.map = map;
            a.x = x;
            a.y = y;
        }
    }

    /** Where the server holds the account: map, x, y. */
    public static int[] where(String name) {
        synchronized (GameServer.lock) {
            GameServer.Account a = GameServer.accounts.get(name);
            // A name with no account throws NullPointerException here.
            return new int[] {a.map, a.x, a.y};
        }
    }

    /** Logs in as the account name (see account), takes the first server and role and enters its map. */
    public OtherPlayer(int port, String name) throws IOException {
        socket = new Socket("127.0.0.1", port);
        final InputStream in = socket.getInputStream();
        // The replies are read and dropped, which keeps the server's writes to this socket from
        // backing up.
        Thread drain = new Thread() {
            public void run() {
                try {
                    // A new 4096-byte buffer for each read; the loop ends when read returns -1 at
                    // end of stream, and an IOException ends it silently.
                    while (in.read(new byte[4096]) >= 0) {
                    }
                } catch (IOException e) {
                }
            }
        };
        // A daemon thread, so the JVM can exit while it still blocks on read.
        drain.setDaemon(true);
        drain.start();
        send(0, 287, "1.02", name, name);
        send(0, 259, (byte) 0);
        send(0, 259, (byte) 0);
        send(1, 0x0201);
        synchronized (GameServer.lock) {
            // The id comes from the server's table because this client discards every reply.
            id = GameServer.accounts.get(name).heroId;
        }
    }

    /** 776: moves by dx, dy pixels. */
    public void walk(int dx, int dy) throws IOException {
        // The casts keep only -128..127: dx = 200 is sent as -56.
        send(2, 776, (byte) dx, (byte) dy);
    }

    /** 787: faces direction dir. */
    public void turn(int dir) throws IOException {
        send(2, 787, (byte) dir);
    }

    public void leave() throws IOException {
        socket.close();
    }

    /** One frame: the header (channel << 14 | id), then each field (a Byte as one byte, a String as UTF). */
    private void send(int channel, int msg, Object... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The channel sits above bit 14: channel 2 with msg 776 gives 32768 | 776 = 33544. msg
        // must stay below 16384 to keep clear of the channel bits.
        out.writeShort(channel << 14 | msg);
        for (Object f : fields) {
            if (f instanceof Byte) {
                out.writeByte((Byte) f);
            } else {
                // Every non-Byte field is cast to String, so any other type throws
                // ClassCastException.
                out.writeUTF((String) f);
            }
        }
        Wire.writeFrame(socket.getOutputStream(), cipher, bytes.toByteArray());
    }
}
