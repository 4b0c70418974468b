package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/** 输出缓冲流 */
public final class OutputBuffer {

	// 缓冲数组
	byte[] buffer;
	// 当前索引
	int position;
    int windowSize = 0;
    // 已写出位置
    int flushPos;
	// 输出流
	OutputStream out;

	public final void close() throws IOException {
		this.flush();
		this.out = null;
	}

	/**
	 * Writes the bytes since flushPos; position wraps to 0 on reaching windowSize.
	 */
	public final void flush() throws IOException {
		int count;
		if ((count = this.position - this.flushPos) == 0) return;
        out.write(buffer, flushPos, count);

        if (this.position >= windowSize) {
			this.position = 0;
		}

		this.flushPos = this.position;
	}

	/**
	 * Distance 0 is the last byte written. Example: windowSize 8, position 1 and distance 2 give
	 * index 6.
	 */
	public final byte getByteAt(int distance) {
		int index;
		if ((index = this.position - distance - 1) < 0) {
            index += windowSize;
		}

		return this.buffer[index];
	}
}
