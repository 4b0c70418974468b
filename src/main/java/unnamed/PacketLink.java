/*
 * Runs a sequenced datagram link to the URL given at construction. run opens the connection and
 * moves connectionState from 1 to 2, or to 3 on failure, and pollReceive and sendQueued do nothing
 * unless it is 2. Each incoming datagram starts with a 4-byte seq and a type byte. Type 4 data
 * goes into receiveQueue, which handle drains into per-channel BlockStore objects. ACK and resend
 * types act on sendQueue, which keeps flagged sent chunks. Control packets and resends pass
 * through the outgoing vector, which sendQueued sends from the front.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

/**
 * 自定义UDP数据包
 */
public final class PacketLink extends PacketWrapper implements Runnable {

    private String url;
    // 接收线程
    private GameLoopThread reader;
    // 发送线程
    private PollingThread writer;
    // 接收队列
    private EventQueue receiveQueue;
    // 发送队列
    private EventQueue sendQueue;
    // 缓冲队列
    private Vector outgoing;
    // UDP连接状态
    private byte connectionState;
    // 数据包ID
    private int packetId;
    // 远程数据包ID
    private int remoteSeq;
    // 重发请求
    private static byte TYPE_RESEND;
    // 确认事件
    private static byte TYPE_ACK;
    // 心跳事件
    private static byte TYPE_PING;
    // 数据包
    private static byte TYPE_SEQ;
    // 通道表
    private Hashtable channels;
    // 心跳检测时间
    private static int pingIntervalMs;
    // 数据解码器
    private DialogQueue decoder;
    // UDP连接
    private DatagramConnection connection;
    // 最后活动时间
    private long lastActivityTime;
    // 发送计时开始状态
    private boolean measuring;
    // 距上次计时的间隔
    private int delta;
    // 上次计时时间
    private int lastTime;
    // 超时阈值
    private int threshold;
    // 网络拥堵数据包计数
    private static int congestionCount;
    // 最后确认数据包包序ID
    private int lastAck;


    /**
     * 0 before run, 1 while opening, 2 once connected, and 3 after reset or when the connection
     * comes back null.
     */
    public final byte getConnectionState() {
        return this.connectionState;
    }

    /**
     * Each step checks for null first, so a second call only sets state 3 again. A failure while
     * closing is ignored and the connection is dropped anyway.
     */
    public final void reset() {
        if (this.writer != null) {
            PollingThread.detachWorker(this.writer);
            this.writer = null;
        }

        if (this.reader != null) {
            GameLoopThread.clearThread(this.reader);
            this.reader = null;
        }

        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (IOException e) {
            }

            this.connection = null;
        }

        this.connectionState = 3;
    }

    public final boolean isConnected() {
        return this.connectionState == 2;
    }

    /**
     * Takes each chunk that EventQueue.pollDueFor returns for time. The payload goes through
     * unwrap, its first byte says whether decoder must decompress the rest, and the result must
     * hold a 2-byte header before the data. Empty or short results and unknown channels are
     * skipped without error.
     */
    public final void handle(int time) throws IOException {
        DataChunk chunk;
        while ((chunk = EventQueue.pollDueFor(this.receiveQueue, time)) != null) {
            chunk.payload = this.unwrap(chunk.payload);
            if (chunk.payload == null || chunk.payload.length < 1) {
                continue;
            }

            boolean compressed = chunk.payload[0] == 1;
            byte[] body;
            System.arraycopy(chunk.payload, 1, body = new byte[chunk.payload.length - 1], 0, body.length);
            if (compressed) {
                body = this.decoder.decompress(body);
            }

            if (body == null || body.length < 2) {
                continue;
            }

            // The top 2 bits of the header pick the channel key and the low 14 bits the block id.
            // Example: header 0x4005 gives channel 1, block 5. The & 3 keeps the channel in 0..3
            // even when the short is negative.
            short header = (short)((body[0] & 255) << 8 | body[1] & 255);
            byte[] data = new byte[body.length - 2];
            System.arraycopy(body, 2, data, 0, data.length);
            Byte channelKey = new Byte((byte)(header >> 14 & 3));
            BlockStore store;
            if ((store = (BlockStore)this.channels.get(channelKey)) == null) {
                continue;
            }

            store.writeBlock((short)(header & 16383), data);
        }

    }

    /**
     * Big-endian. Each byte is masked to 0..255 first so that its sign does not spill into the
     * higher bytes.
     */
    private static int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
        return (b0 & 255) << 24 | (b1 & 255) << 16 | (b2 & 255) << 8 | b3 & 255;
    }

    /**
     * Layout is the int packetId - 1, then the type byte. TYPE_RESEND adds the int remoteSeq and
     * TYPE_ACK adds the int remoteSeq - 2. TYPE_PING adds nothing, and any other type queues
     * nothing.
     */
    private void queueControlPacket(byte type) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            DataChunk chunk = new DataChunk(this);
            out.writeInt(this.packetId - 1);
            chunk.sequence = this.packetId - 1;
            out.writeByte(type);
            if (type == TYPE_RESEND) {
                out.writeInt(this.remoteSeq);
            } else if (type == TYPE_ACK) {
                // The first ACK after construction is never sent. remoteSeq - 2 wraps from
                // -2147483646 to Integer.MIN_VALUE, which equals the initial lastAck, so nothing
                // goes out until nextSequence advances remoteSeq. After that, an ACK that repeats
                // the last one is also skipped.
                if (this.remoteSeq - 2 == this.lastAck) {
                    return;
                }

                out.writeInt(this.remoteSeq - 2);
                this.lastAck = this.remoteSeq - 2;
            } else if (type != TYPE_PING) {
                return;
            }

            // Control chunks are not flagged, so sendQueued never keeps them in sendQueue for
            // later resending.
            chunk.evenSequence = false;
            chunk.payload = bytes.toByteArray();
            this.outgoing.addElement(chunk);
            out.close();
            bytes.close();
        } catch (Throwable e) {
            // Rethrows any failure, checked ones included, without wrapping it.
            throw  sneakyThrow(e);
        }
    }

    /**
     * The unchecked cast lets a checked Throwable pass as unchecked. The method always throws and
     * never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }

    public PacketLink(String url) {
        this.receiveQueue = new EventQueue(this, "receiver");
        this.sendQueue = new EventQueue(this, "sender");
        this.outgoing = new Vector();
        this.connectionState = 0;
        // packetId is private and nothing in this class changes it, so every control packet
        // carries seq -2147483647.
        this.packetId = -2147483646;
        this.remoteSeq = -2147483646;
        this.channels = new Hashtable();
        this.decoder = new DialogQueue();
        this.lastActivityTime = 0L;
        this.lastAck = Integer.MIN_VALUE;
        this.url = url;
    }

    /**
     * The reader and writer are created only after the connection is open, and state 2 is set
     * last. An IOException goes through reset and leaves state 3.
     */
    public final void run() {
        try {
            this.connectionState = 1;
            this.connection = (DatagramConnection) Connector.open(this.url);
            if (this.connection == null) {
                this.connectionState = 3;
                return;
            }

            this.reader = new GameLoopThread(this);
            this.writer = new PollingThread(this);
            this.connectionState = 2;
        } catch (IOException e) {
            this.reset();
            e.printStackTrace();
        }

    }

    public final int getState() {
        return 0;
    }

    public final void onData(byte[] data) {
    }

    /**
     * Blocks for one datagram of up to 10480 bytes. Layout is a 4-byte big-endian seq, a type
     * byte, then the body. Anything under 5 bytes is dropped, as is an ACK or TYPE_RESEND under 9.
     */
    static void pollReceive(PacketLink link) throws IOException {
        if (link.connectionState == 2) {
            Datagram datagram = link.connection.newDatagram(10480);
            link.connection.receive(datagram);
            if (datagram.getLength() > 0) {
                byte[] received;
                // Copies only getLength bytes, since the datagram's buffer can be larger than what
                // arrived.
                System.arraycopy(datagram.getData(), 0, received = new byte[datagram.getLength()], 0, received.length);
                if (received.length < 5) {
                    return;
                }

                int seq = bytesToInt(received[0], received[1], received[2], received[3]);
                // seq % 2 is 0 for any even seq, negative ones included, so the sign does not
                // change evenSequence.
                boolean evenSequence = seq % 2 == 0;
                byte type;
                if ((type = received[4]) == getAckType()) {
                    if (received.length < 9) {
                        return;
                    }

                    int ackSeq = bytesToInt(received[5], received[6], received[7], received[8]);
                    EventQueue.removeUpTo(link.sendQueue, ackSeq);
                } else if (type == TYPE_RESEND) {
                    if (received.length < 9) {
                        return;
                    }

                    int requestedSeq = bytesToInt(received[5], received[6], received[7], received[8]);
                    DataChunk resend;
                    if ((resend = EventQueue.findAt(link.sendQueue, requestedSeq)) == null) {
                        System.out.println("error!请求了不存在的包");
                        return;
                    }

                    // Inserting at index 0 makes the requested chunk go out before anything
                    // already waiting. Unknown types fall through with no effect.
                    link.outgoing.insertElementAt(resend, 0);
                } else if (type == TYPE_PING) {
                    // 心跳包无需处理
                } else if (type == TYPE_SEQ) {
                    byte[] data;
                    System.arraycopy(received, 5, data = new byte[received.length - 5], 0, data.length);
                    DataChunk chunk = new DataChunk(link, seq, evenSequence, data, type);
                    // The chunk keeps its seq for the sorted insert into receiveQueue, which
                    // handle later drains.
                    EventQueue.insertSorted(link.receiveQueue, chunk);
                }

            }
        }
    }

    /**
     * lastActivityTime starts at 0, so the first call after connecting always queues a ping. After
     * that, a ping is queued only after more than 20000 ms without a send. A send error propagates
     * and leaves the later chunks in outgoing.
     */
    static void sendQueued(PacketLink link) throws IOException {
        if (link.connectionState == 2) {
            if (System.currentTimeMillis() - link.lastActivityTime > pingIntervalMs) {
                link.queueControlPacket(TYPE_PING);
                link.lastActivityTime = System.currentTimeMillis();
            }

            while (link.outgoing.size() > 0) {
                DataChunk chunk;
                byte[] payload = (chunk = (DataChunk) link.outgoing.elementAt(0)).payload;
                Datagram datagram = link.connection.newDatagram(payload, payload.length);
                // Flagged chunks stay in sendQueue until acknowledged, so a TYPE_RESEND request can
                // find them.
                if (chunk.evenSequence) {
                    EventQueue.insertSorted(link.sendQueue, chunk);
                }

                // The chunk is removed before sending, so a failing send is not retried from
                // outgoing. It is removed by identity: a resend the reader put in front meanwhile
                // stays queued.
                link.outgoing.removeElement(chunk);
                link.connection.send(datagram);
                link.lastActivityTime = System.currentTimeMillis();
            }

        }
    }

    static byte getAckType() {
        return TYPE_ACK;
    }

    static void sendControl(PacketLink link, byte type) {
        link.queueControlPacket(type);
    }

    static int getSequence(PacketLink link) {
        return link.remoteSeq;
    }

    /**
     * The first tick after resetPending starts timing with a threshold of 300. When a later tick
     * exceeds it, a TYPE_RESEND request for remoteSeq is queued and the threshold becomes 2000.
     * Example: starting at 1000, a tick at 1301 sends a request, and the next needs a tick after
     * 3301.
     */
    static void onTick(PacketLink link, int time) {
        if (link.measuring) {
            link.delta = time - link.lastTime;
            if (link.delta > link.threshold) {
                link.threshold = 2000;
                link.lastTime = time;
                ++congestionCount;
                link.queueControlPacket(TYPE_RESEND);
            }
        } else {
            link.measuring = true;
            link.lastTime = time;
            link.threshold = 300;
        }

    }

    /**
     * Clearing measuring makes the next onTick restart timing with threshold 300.
     */
    static void resetPending(PacketLink link) {
        link.measuring = false;
    }

    /**
     * Advances remoteSeq by 2 and returns the new value. The int parameter is not read.
     */
    static int nextSequence(PacketLink link, int unused) {
        return link.remoteSeq += 2;
    }

    static {
        // These codes are compared with the type byte of received datagrams and written into
        // queued control packets.
        TYPE_RESEND = 1;
        TYPE_ACK = 2;
        TYPE_PING = 3;
        TYPE_SEQ = 4;
        pingIntervalMs = 20000;
        congestionCount = 0;
    }
}
