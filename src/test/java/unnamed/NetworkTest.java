/*
 * Runs a SocketLink against a loopback ServerSocket. The test first queues two packets on the link
 * and reads frames until the link's ping arrives. It then writes framed, wrapped messages back and
 * waits until the game loop has applied them to GameResources, GameMain and GameCanvas, and a
 * corrupted frame must make the link drop. The shared game state the test changes is saved first
 * and restored in finally, so other tests see it unchanged. A second test sends a chunk to a
 * PacketLink over UDP and drives handle with a fake clock until an acknowledgement comes back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.nio.ByteBuffer;
import org.junit.Test;

/**
 * A SocketLink over loopback to a test peer that frames, scrambles and checksums with the
 * client's own PacketWrapper (a second, unconnected SocketLink: its counters mirror the client's).
 * The link stands in as GameCanvas.connection, so the game loop's handle() runs FrameDecoder.
 */
public class NetworkTest {

  /** Flag, header (channel << 14 | id), the header again (the handlers skip it), fields. */
  private static byte[] message(int channel, int id, int... fields) {
    // Five header bytes, then one byte per field; p[0], the flag, stays 0.
    byte[] p = new byte[5 + fields.length];
    // The high header byte holds the channel in its top two bits, then bits 8..13 of id. For
    // example, channel 0 and id 275 give 0x01 here and 0x13 in the byte after it.
    p[1] = p[3] = (byte) (channel << 6 | id >> 8);
    p[2] = p[4] = (byte) id;
    for (int i = 0; i < fields.length; i++) {
      // Each field keeps only its low byte.
      p[5 + i] = (byte) fields[i];
    }
    return p;
  }

  private static void write(OutputStream out, byte[] frame) throws Exception {
    // Writes a two-byte big-endian length prefix, the form the test itself reads back with
    // readUnsignedShort.
    out.write(frame.length >> 8);
    out.write(frame.length);
    out.write(frame);
    out.flush();
  }

  @Test
  public void framesReachHandlersByChannelAndQueuedPacketsReachPeer() throws Exception {
    Emulator.start();
    ServerSocket listener = new ServerSocket(0);
    final SocketLink link = new SocketLink("socket://127.0.0.1:" + listener.getLocalPort());
    SocketLink peer = new SocketLink(null);
    PacketWrapper connection = GameCanvas.connection;
    String[] labels = GameResources.extraLabels;
    int background = GameMain.mapNameColor;
    short[][] markers = GameCanvas.instance.markers;
    byte badgeCount = GameCanvas.instance.badgeCount;
    GameMain.mapNameColor = 0;
    GameCanvas.connection = link;
    Socket socket = null;
    try {
      // Raw packets handed to onData. They must reach the peer unchanged, which is checked below
      // after unwrap.
      byte[] chat = {(byte) 0xD2, 0x00, 1, 0, 2, 'h', 'i'};
      byte[] pickUp = {(byte) 0xC6, 0x18, 0, 0, 0, 0, 0, 0, 0, 9};
      link.onData(chat.clone());
      link.onData(pickUp.clone());
      socket = listener.accept();
      // Five seconds bounds each read, so a silent link fails the test instead of hanging it.
      socket.setSoTimeout(5000);
      DataInputStream in = new DataInputStream(socket.getInputStream());
      List<String> received = new ArrayList<String>();
      byte[] ping;
      do {
        byte[] frame = new byte[in.readUnsignedShort()];
        in.readFully(frame);
        ping = peer.unwrap(frame);
        received.add(Arrays.toString(ping));
      } while (ping.length != 10 || ping[0] != 1 || ping[1] != 28);
      assertTrue(received.contains(Arrays.toString(chat)));
      assertTrue(received.contains(Arrays.toString(pickUp)));
      long sent = 0;
      // Bytes 2..9 are a big-endian millisecond time, and it must be within a minute of the test's
      // clock.
      for (int i = 2; i < 10; i++) {
        sent = sent << 8 | ping[i] & 0xFF;
      }
      assertTrue(Math.abs(System.currentTimeMillis() - sent) < 60000);

      OutputStream out = socket.getOutputStream();
      write(out, peer.wrap(message(0, 275, 1, 0, 3, 'n', 'e', 't')));
      byte[] packed = Emulator.read("src/test/resources/network/bg.lzma"); // 42 0B 42 0B 01
      // A leading byte of 1 marks this payload as compressed; message, by contrast, leaves its
      // flag byte at 0.
      byte[] compressed = new byte[packed.length + 1];
      compressed[0] = 1;
      System.arraycopy(packed, 0, compressed, 1, packed.length);
      write(out, peer.wrap(compressed));
      // Channel 2, id 3073, fields 1, 7, 8, 9. The check below expects markers[0] to be {7, 8, 9}.
      write(out, peer.wrap(message(2, 3073, 1, 7, 8, 9)));
      assertTrue(link.isConnected());
      // A frame of 32768 bytes (the length's top bit set) is read whole, so the next one follows it.
      write(out, peer.wrap(Arrays.copyOf(message(3, 3328, 41), 32767)));
      write(out, peer.wrap(message(3, 3328, 42)));
      // Waits for the last frame's value 42. The padded frame's 41 alone does not end the wait.
      Emulator.waitFor("a message on each channel", new Emulator.Condition() {
        public boolean holds() {
          return GameCanvas.instance.badgeCount == 42;
        }
      });
      assertArrayEquals(new String[] {"net"}, GameResources.extraLabels);
      assertEquals(-15748305, GameMain.mapNameColor);
      assertArrayEquals(new short[] {7, 8, 9}, GameCanvas.instance.markers[0]);

      byte[] bad = peer.wrap(message(2, 1043, 0, 0, 0, 0, 0, 0, 0, 0));
      // Flipping one bit of the wrapped frame must make the link reach state 3 and report itself
      // disconnected.
      bad[0] ^= 1;
      write(out, bad);
      Emulator.waitFor("the link to drop", new Emulator.Condition() {
        public boolean holds() {
          return link.getConnectionState() == 3;
        }
      });
      assertFalse(link.isConnected());
    } finally {
      // Restores every global even when an assertion fails, so later tests start from the game's
      // own state.
      GameCanvas.connection = connection;
      link.reset();
      if (socket != null) {
        socket.close();
      }
      listener.close();
      GameResources.extraLabels = labels;
      GameMain.mapNameColor = background;
      GameCanvas.instance.markers = markers;
      GameCanvas.instance.badgeCount = badgeCount;
    }
  }

  // The UDP link acknowledges (type 2) a received chunk once 2 s have passed
  @Test
  public void datagramLinkAcknowledgesReceivedChunk() throws Exception {
    Emulator.start();
    // Port 0 lets the system pick a free port, which the link's address is then built from.
    DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    PacketLink link = new PacketLink("datagram://127.0.0.1:" + peer.getLocalPort());
    try {
      link.run();
      assertTrue(link.isConnected());
      DatagramPacket in = new DatagramPacket(new byte[64], 64);
      peer.setSoTimeout(5000);
      peer.receive(in); // the first ping tells the peer where the link is
      byte[] body = new PacketLink(null).wrap(new byte[] {0, 0, 0});
      // Chunk layout: a 4-byte big-endian sequence number (Integer.MIN_VALUE + 2, with the top bit
      // set), a type byte 4, then a body wrapped by an unconnected PacketLink.
      byte[] chunk = ByteBuffer.allocate(5 + body.length).putInt(Integer.MIN_VALUE + 2).put((byte) 4)
          .put(body).array();
      peer.send(new DatagramPacket(chunk, chunk.length, in.getSocketAddress()));
      peer.setSoTimeout(100);
      int ack = 0;
      // Each pass moves the fake clock 2001 ms forward, past the 2 s mark, then waits up to 100 ms
      // for a datagram. There are at most 50 passes.
      for (int i = 0, time = 0; i < 50 && ack == 0; i++) {
        link.handle(time += 2001);
        try {
          peer.receive(in);
          ByteBuffer b = ByteBuffer.wrap(in.getData(), 0, in.getLength());
          // An acknowledgement is 9 bytes with type 2 at index 4 and the sequence number at 5..8.
          // Anything else, such as a ping, leaves ack at 0.
          ack = in.getLength() == 9 && b.get(4) == 2 ? b.getInt(5) : 0;
        } catch (java.net.SocketTimeoutException e) {
          // nothing sent yet
        }
      }
      assertEquals(Integer.MIN_VALUE + 2, ack);
    } finally {
      link.reset();
      peer.close();
    }
  }
}
