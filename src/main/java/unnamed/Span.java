package unnamed;

/** 区段 */
public class Span {

	// 标识
	public int index;
	// 开始索引
	public int start;
	// 跨度长度
	int length;
	// 结束索引
	int end;
	// 下一个区段
	public Span nextSpan;

	/**
	 * end = start + length, so start 3 and length 4 give 7.
	 */
	public Span(int index, int start, int length) {
		this.index = index;
		this.start = start;
		this.length = length;
		this.end = this.start + this.length;
	}

	public Span() {}
}
