/*
 * Stand-in for a class of the bundled third-party DRM library's toolbox, which is not in the
 * tree: written from its callers, it hands its output on to the SDK's Logger.
 */
package jp.co.ixnerex.toolbox.util;

import jp.dalrezo.sdk.Logger;

/**
 * Verbose log lines under a tag named after the owner.
 */
public final class TbLog {

	private final String tag;

	private TbLog(String tag) {
		this.tag = tag;
	}

	/**
	 * The tag is the owner's class name without its package.
	 */
	public static TbLog from(Object owner) {
		String name = owner.getClass().getName();
		return new TbLog(name.substring(name.lastIndexOf('.') + 1));
	}

	public static TbLog from(String tag, Object owner) {
		return new TbLog(tag);
	}

	public void v(String message) {
		Logger.v(tag, message);
	}

	/**
	 * Logs the name of the method that calls this.
	 */
	public void member() {
		StackTraceElement[] trace = new Throwable().getStackTrace();
		Logger.v(tag, (trace.length > 1) ? trace[1].getMethodName() : "?");
	}
}
