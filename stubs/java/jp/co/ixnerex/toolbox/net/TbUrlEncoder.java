/*
 * Stand-in for a class of the bundled third-party DRM library's toolbox, which is not in the
 * tree: written from its caller RightsStore.
 */
package jp.co.ixnerex.toolbox.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * application/x-www-form-urlencoded encoding in a fixed charset.
 */
public final class TbUrlEncoder {

	public static final TbUrlEncoder UTF8 = new TbUrlEncoder("UTF-8");

	private final String charset;

	private TbUrlEncoder(String charset) {
		this.charset = charset;
	}

	public String encode(String s) {
		try {
			return URLEncoder.encode(s, charset);
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
