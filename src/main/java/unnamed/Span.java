/*
 * Holds an index with cost and heuristic, sets total to their sum at construction, and links to a
 * previous Span.
 */
package unnamed;

/** 区段 */
public class Span {

	// 标识
	public int index;
	// 开始索引
	public int cost;
	// 跨度长度
	int heuristic;
	// 结束索引
	int total;
	// 下一个区段
	public Span previous;

	public Span(int index, int cost, int heuristic) {
		this.index = index;
		this.cost = cost;
		this.heuristic = heuristic;
		this.total = this.cost + this.heuristic;
	}

	public Span() {}
}
