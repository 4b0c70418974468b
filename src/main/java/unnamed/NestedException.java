package unnamed;

import org.xmlpull.v1.XmlPullParser;

public final class NestedException extends Exception {

	private Throwable nested;

	public NestedException(String msg, XmlPullParser pos, Throwable t) {
		super(new StringBuffer().append((msg == null ? "" : new StringBuffer().append(msg).append(" ").toString())).append((pos == null ? "" : new StringBuffer().append("(position:").append(pos.getPositionDescription()).append(") ").toString())).append((t == null ? "" : new StringBuffer().append("caused by: ").append(t).toString())).toString());
		nested = t;
	}

	public final void printStackTrace() {
		if (nested == null) {
			super.printStackTrace();
		} else {
			synchronized (System.err) {
				System.err.println((new StringBuffer().append(super.getMessage()).append("; nested exception is:").toString()));
				nested.printStackTrace();
			}
		}
	}
}
