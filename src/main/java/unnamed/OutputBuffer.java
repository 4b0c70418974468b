package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/** 输出缓冲流 */
public final class OutputBuffer {

	// 缓冲数组
	byte[] buffer;
	// 当前索引
	int pos;
    int windowSize = 0;
    // 已写出位置
    int streamPos;
	// 输出流
	OutputStream stream;

	public final void close() throws IOException {
		this.flush();
		this.stream = null;
	}

	/**
	 * Writes the bytes since streamPos; pos wraps to 0 on reaching windowSize.
	 */
	public final void flush() throws IOException {
		int count;
		if ((count = this.pos - this.streamPos) == 0) return;
        stream.write(buffer, streamPos, count);

        if (this.pos >= windowSize) {
			this.pos = 0;
		}

		this.streamPos = this.pos;
	}

	/**
	 * Distance 0 is the last byte written. Example: windowSize 8, pos 1 and distance 2 give
	 * index 6.
	 */
	public final byte getByteAt(int distance) {
		int index;
		if ((index = this.pos - distance - 1) < 0) {
            index += windowSize;
		}

		return this.buffer[index];
	}
}
