/*
 * Fetches a rights document by HTTP GET from an entry's issuer URL, reads it with a pull parser
 * into a RightsRecord, and saves that record in RightsStore under the entry's content URI. apply
 * returns true only when a KeyValue payload was found; IO errors, XML errors and bad values all
 * yield false. The request carries a user agent that appendUserAgent builds from stored client and
 * application ids.
 */
package jp.co.ixnerex.drm.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;

import jp.co.ixnerex.drm.android.RightsStore.RightsRecord;
import jp.co.ixnerex.drm.android.pub.utility.ClientIdStore;
import jp.co.ixnerex.drm.android.pub.utility.HttpUserAgent;
import jp.co.ixnerex.toolbox.util.TbLog;

import net.iharder.Base64;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.joda.time.format.ISOPeriodFormat;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AcquireRightsTask {
	
	/**
	 * Pairs the content URI, which serves as the storage key, with the URL the rights are fetched
	 * from.
	 */
	public static class Entry {
		public final String contentUri;
		public final String rightsIssuer;

		public Entry(String contentUri, String rightsIssuer) {
			this.contentUri = contentUri;
			this.rightsIssuer = rightsIssuer;
		}
	}
	
	private final TbLog logger = TbLog.from("AcquireRightsTask", this);

	private final Context appContext;

	public AcquireRightsTask(Context context) {
		this.appContext = context.getApplicationContext();
	}

	/**
	 * Matches either of two MIME types, ignoring case; a null mimeType throws
	 * NullPointerException.
	 */
	public static boolean isMimetypeWsdrmRights(String mimeType) {
		return mimeType.equalsIgnoreCase("application/x-wsdrm-rights")
				|| mimeType.equalsIgnoreCase("application/vnd.wsdrm-rights");
	}
	
	/**
	 * Null or empty text gives null and leaves that bound unset, while malformed text makes Joda
	 * throw IllegalArgumentException, which apply catches.
	 */
	private DateTime parseDateTime(String text) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		
		return ISODateTimeFormat.dateTimeParser().parseDateTime(text);
	}

	/**
	 * Always false here, so the checks in apply only take effect if a subclass overrides this.
	 */
	public boolean isCancelled() {
		return false;
	}

	public boolean apply(Entry entry) {

		final RightsStore store = new RightsStore(appContext);
		
		HttpClient httpClient = new DefaultHttpClient();
		String s = appendUserAgent(appContext, null);
		httpClient.getParams().setParameter("http.useragent", s);

		// Placeholder so the finally block has a request to abort if the next constructor throws
		// on a malformed URL.
		HttpGet get = new HttpGet();

		try {

			get = new HttpGet(entry.rightsIssuer);
			HttpResponse response = httpClient.execute(get);
			RightsRecord rightsRecord = new RightsRecord();
			// The base time is the moment of the fetch, taken before parsing begins.
			rightsRecord.setBaseTime(new DateTime());

			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(response.getEntity().getContent(), "UTF-8");

			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser
					.next()) {

				if (isCancelled()) {
					return false;
				}

				switch (event) {
				case XmlPullParser.START_TAG:
					// Each known tag consumes its text with nextText and unknown tags are skipped;
					// if a tag repeats, the later value overwrites the earlier one.
					if ("KeyValue".equals(parser.getName())) {
						rightsRecord.setPayload(Base64.decode(parser.nextText()));
						continue;
					} else if ("count".equals(parser.getName())) {
						String text = parser.nextText();
						// A non-numeric count throws NumberFormatException, a subclass of
						// IllegalArgumentException, so apply returns false.
						rightsRecord.setRemainingCount(TextUtils.isEmpty(text) ? null : Integer.parseInt(text));
						continue;
					} else if ("start".equals(parser.getName())) {
						rightsRecord.setNotBefore(parseDateTime(parser.nextText()));
						continue;
					} else if ("end".equals(parser.getName())) {
						rightsRecord.setExpiry(parseDateTime(parser.nextText()));
						continue;
					} else if ("interval".equals(parser.getName())) {
						String text = parser.nextText();
						// Uses ISO 8601 period syntax, so PT1H means one hour.
						rightsRecord.setDuration(TextUtils.isEmpty(text) ? null : ISOPeriodFormat.standard().parsePeriod(text));
						continue;
					}
					continue;
				default:
					continue;
				}
			}
			
			// Without a payload nothing is saved, even if count or dates were read.
			if (rightsRecord.getPayload() != null) {
				if (isCancelled()) {
					return true;
				}
				store.saveRights(entry.contentUri, rightsRecord);
				return true;
			}

			return false;
		} catch (IOException e) {
			return false;
		} catch (XmlPullParserException e) {
			return false;
		} catch (IllegalArgumentException e) {
			return false;
		} finally {
			// Aborts the request on every exit path, including the early returns inside the try
			// block.
			get.abort();
		}
	}

	/**
	 * Reads the client id from a store named wsdrm_client_id and the application id from the app's
	 * default store.
	 */
	public static String appendUserAgent(Context context, String base) {
		String clientIdentifier = null;
		String applicationIdentifier = null;
		ClientIdStore clientIdStore = ClientIdStore.fromDefault(context, "wsdrm_client_id");
		clientIdentifier = clientIdStore.getId();
		applicationIdentifier = ClientIdStore.fromDefaultApp(context).getId();
		// Result has the form "<browser agent> IxneRex DRM ({id})" with literal braces. A null
		// id appears as the text "null".
		return new HttpUserAgent(context, applicationIdentifier).makeStringForBrowser(base) + " IxneRex DRM ({" + clientIdentifier + "})";
	}

}
