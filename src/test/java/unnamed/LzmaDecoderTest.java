/*
 * Checks the game's LzmaDecoder against a bundled LZMA-alone resource. sample reads the resource's
 * bytes, decode parses the 13-byte header and hands the rest to LzmaDecoder, and plain rebuilds
 * the text the resource must decode to. One test compares the output byte for byte. The other
 * damages the stream in two ways and accepts either a false result or an IOException as a refusal.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.junit.Test;

/** An LZMA-alone stream (xz --format=lzma, 4 KiB dictionary) through the game's decoder. */
public class LzmaDecoderTest {

  private static byte[] sample() throws IOException {
    InputStream in = LzmaDecoderTest.class.getResourceAsStream("/sample.lzma");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int b; (b = in.read()) >= 0;) {
      out.write(b);
    }
    return out.toByteArray();
  }

  private static byte[] plain() {
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < 40; i++) {
      s.append("line ").append(i).append(": the quick brown fox ");
      for (int j = 0; j < i % 7; j++) {
        s.append("ab");
      }
      s.append('\n');
    }
    return s.toString().getBytes();
  }

  /** Header: 5 property bytes, then the size as 8 little-endian bytes (-1: up to the end marker). */
  private static boolean decode(byte[] stream, ByteArrayOutputStream out) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(stream));
    byte[] props = new byte[5];
    in.readFully(props);
    LzmaDecoder decoder = new LzmaDecoder();
    if (!decoder.setProperties(props)) {
      return false;
    }
    long size = 0;
    // Assembles the size least significant byte first; eight bytes of 0xFF set every bit, which
    // gives -1.
    for (int i = 0; i < 8; i++) {
      size |= (long) in.read() << 8 * i;
    }
    return decoder.decode(in, out, size);
  }

  @Test
  public void decodesStreamByteForByte() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    assertTrue(decode(sample(), out));
    assertArrayEquals(plain(), out.toByteArray());
  }

  @Test
  public void refusesCorruptStream() throws IOException {
    byte[] bad = sample();
    bad[0] = (byte) 0xFF; // pb 5: out of range
    assertFalse(decode(bad, new ByteArrayOutputStream()));
    bad = sample();
    // XORs every third byte from index 20, which is past the 13-byte header, so the properties and
    // size still parse and only the compressed data is damaged.
    for (int i = 20; i < bad.length; i += 3) {
      bad[i] ^= 0x5A;
    }
    boolean refused;
    // The damage may show either as decode returning false or as an IOException; both count as
    // refused.
    try {
      refused = !decode(bad, new ByteArrayOutputStream());
    } catch (IOException e) {
      refused = true;
    }
    assertTrue(refused);
  }
}
