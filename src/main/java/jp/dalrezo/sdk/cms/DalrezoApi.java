/*
 * Holds CMS status codes, the CMS host, and the access token that requests read when they execute,
 * so the token must be set first. The dalrezo.cms system property, when present, overrides the
 * host at class load.
 */
package jp.dalrezo.sdk.cms;

import jp.dalrezo.sdk.Env;

public class DalrezoApi {

	public static String accessToken;

	static final int STATUS_OK = 0;
	static final int STATUS_ERROR = 1;
	static final int STATUS_MAINTENANCE = 2;
	static final int STATUS_REDIRECT = 3;

	public static void setAccessToken(String token) {
		accessToken = token;
	}

	static String CMS_DOMAIN = "cms.example";
	static{
		if (Env.DEBUG) {
			CMS_DOMAIN = "cms.example";
		} else {
			CMS_DOMAIN = "cms.example";
		}
		CMS_DOMAIN = System.getProperty("dalrezo.cms", CMS_DOMAIN);
	}

}
