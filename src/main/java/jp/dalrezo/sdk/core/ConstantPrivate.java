/*
 * Package-private staging host names for the license and CMS servers.
 */
package jp.dalrezo.sdk.core;

class ConstantPrivate {
	
	/** ライセンス通信先サーバードメイン */
	static final String LICENSE_SERVER_DOMAIN = "stage-license.example";

	/** CMS通信先サーバードメイン */
	static final String CMS_SERVER_DOMAIN = "stage-cms.example";
	
}
