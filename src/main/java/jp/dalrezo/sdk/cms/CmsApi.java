/*
 * Common request contract: execute starts the call and returns false when nothing was sent.
 */
package jp.dalrezo.sdk.cms;

interface CmsApi {
	boolean execute();
}
