/*
 * Runs a framed socket client: the first onData call starts a thread that runs run(), which opens
 * the connection and its streams and creates the ReceiverLoop and Heartbeat objects. Outgoing byte
 * arrays wait in one Vector until sendPending wraps each one and writes it behind a two-byte
 * length, and the same pass queues a timestamp packet every 20 seconds. readFrame reads
 * length-prefixed frames, unwraps them and queues them, and handle passes queued frames to the
 * FrameDecoder in arrival order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketLink extends PacketWrapper implements Runnable {
    private String url;
    private SocketConnection socket;
    private DataInputStream input;
    private DataOutputStream output;
    private Vector incoming = new Vector();
    private Vector outgoing = new Vector();
    private ReceiverLoop receiver;
    private Heartbeat dispatcher;
    /**
     * 0 means not started, 1 connecting, 2 open and 3 reset; onData starts a connection thread
     * only from 0, so once reset has set 3, later onData calls only queue data.
     */
    private byte connectionState = 0;
    private FrameDecoder decoder = new FrameDecoder(this);

    public SocketLink(String url) {
        this.url = url;
    }

    /**
     * The state becomes 2 only after the streams and both loop objects exist, so sendPending and
     * readFrame do nothing until the connection is usable; a failed open leaves state 3 through
     * reset.
     */
    public void run() {
        try {
            this.connectionState = 1;
            this.socket = (SocketConnection) Connector.open(this.url);
            this.input = this.socket.openDataInputStream();
            this.output = this.socket.openDataOutputStream();
            this.receiver = new ReceiverLoop(this);
            this.dispatcher = new Heartbeat(this);
            this.connectionState = 2;
        } catch (IOException e) {
            this.reset();
            e.printStackTrace();
        }

    }

    public boolean isConnected() {
        return this.connectionState == 2;
    }

    /**
     * The loops are stopped before the streams close, close errors are ignored, and every field is
     * set to null, so calling reset again, or on a link that never connected, is harmless.
     */
    public void reset() {
        if (this.dispatcher != null) {
            this.dispatcher.stopLoop();
            this.dispatcher = null;
        }

        if (this.receiver != null) {
            this.receiver.stopLoop();
            this.receiver = null;
        }

        if (this.input != null) {
            try {
                this.input.close();
            } catch (IOException e) {
            }

            this.input = null;
        }

        if (this.output != null) {
            try {
                this.output.close();
            } catch (IOException e) {
            }

            this.output = null;
        }

        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
            }

            this.socket = null;
        }

        this.connectionState = 3;
    }

    /**
     * The argument is unused; each frame is removed only after decode returns, so a frame whose
     * decode throws stays at the head of the queue.
     */
    public void handle(int milliseconds) throws IOException {
        while (this.incoming.size() > 0) {
            this.decoder.decode((byte[]) this.incoming.elementAt(0));
            this.incoming.removeElementAt(0);
        }

    }

    public byte getConnectionState() {
        return this.connectionState;
    }

    /**
     * Data passed before the connection opens stays queued and is sent once the state reaches 2; a
     * null argument only triggers the first connection.
     */
    public synchronized void onData(byte[] bs) {
        if (this.connectionState == 0) {
            this.connectionState = 1;
            this.outgoing.removeAllElements();
            this.incoming.removeAllElements();
            (new Thread(this)).start();
        }

        if (bs != null) {
            this.outgoing.addElement(bs);
        }

    }

    static void sendPending(SocketLink link) throws IOException {
        if (link.connectionState == 2) {
            while (link.outgoing.size() > 0) {
                // A frame leaves the queue only after it is written, so a write failure keeps it
                // for the next pass.
                byte[] bs = link.wrap((byte[]) link.outgoing.elementAt(0));
                link.output.writeShort(bs.length);
                link.output.write(bs);
                link.outgoing.removeElementAt(0);
                link.output.flush();
            }

            long timeStamp = System.currentTimeMillis();
            // While the last ping is unanswered, state keeps the longest wait seen, for example a
            // ping sent 1500 ms ago raises a state of 900 to 1500.
            if (!link.ready && timeStamp - link.timestamp > link.state) {
                link.state = (int) (timeStamp - link.timestamp);
            }

            // every 20 seconds queue a packet carrying the current time
            if (timeStamp - link.timestamp >= 20000L) {
                link.ready = false;
                link.timestamp = timeStamp;
                // Two fixed bytes are followed by the eight bytes of the time, most significant
                // first.
                byte[] ping = new byte[10];
                ping[0] = 1;
                ping[1] = 28;
                ping[2] = (byte) (timeStamp >> 56);
                ping[3] = (byte) (timeStamp >> 48);
                ping[4] = (byte) (timeStamp >> 40);
                ping[5] = (byte) (timeStamp >> 32);
                ping[6] = (byte) (timeStamp >> 24);
                ping[7] = (byte) (timeStamp >> 16);
                ping[8] = (byte) (timeStamp >> 8);
                ping[9] = (byte) timeStamp;
                // The ping goes through the queue, so it is written on the next pass, not in this
                // one.
                link.onData(ping);
            }

        }
    }

    static void readFrame(SocketLink link) throws IOException, InterruptedException {
        if (link.connectionState == 2) {
            // Sleeping 20 ms when no bytes are waiting keeps the read loop from spinning.
            if (link.input.available() <= 0) {
                Thread.sleep(20L);
            } else {
                // frame length is sent as an unsigned short
                int len = link.input.readShort();
                if (len <= 0) {
                    // readShort is signed, so a negative length is shifted into 1..65535 (-1
                    // becomes 65535, -32768 becomes 32768), and 0 stands for 65536, as
                    // writeShort sends that length.
                    len += 65536;
                }

                byte[] buf = new byte[len];
                // A read may return fewer bytes than requested, so this reads until the buffer is
                // full; a stream that ends first throws EOFException.
                link.input.readFully(buf);

                link.incoming.addElement(link.unwrap(buf));
            }
        }

    }
}
