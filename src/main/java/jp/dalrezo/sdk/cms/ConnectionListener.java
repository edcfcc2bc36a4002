/*
 * Callbacks through which a request hands back its ResultSet, on completion or on failure.
 */
package jp.dalrezo.sdk.cms;

import jp.dalrezo.sdk.util.ConnectionBase;

public interface ConnectionListener {
	void onCompleted(ConnectionBase.ResultSet resultSet);
	void onFailed(ConnectionBase.ResultSet resultSet);
}
