/*
 * Sends HTTP requests built from protocol, host, optional port, path, headers and body through
 * HttpURLConnection, and wraps each response in a ResultSet whose JSON body is flattened into
 * slash-separated key paths. Every public verb method calls request, which runs the exchange on a
 * new worker thread, reports to the ConnectionListener and stores the outcome in resultTmp. The
 * Sync variants then wait for that worker and return a re-parsed copy of resultTmp, while the
 * Async variants return at once. Setters must be called before the verb method, because the worker
 * reads the fields when it runs.
 */
package jp.dalrezo.sdk.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.cms.ConnectionListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RestApi Connection Wraper
 */
public class ConnectionBase {

    /**
     * Concatenated directly in front of host, so it must include the "://" separator.
     */
    protected String protocol = "https://";
    protected String host = null; //必須
    /**
     * Zero or negative leaves the port out of the URL.
     */
    protected int port = 0;
    protected String path = null; //必須
    /**
     * Null means no request body is sent; any other value turns on output and is written before
     * connecting.
     */
    protected String body = null;
    /**
     * Each entry is {key, value}, applied in insertion order.
     */
    protected ArrayList<String[]> headers = new ArrayList<>();
    private ConnectionListener connectionListener = null;
    /**
     * True from the start of request until its worker has finished and stored its result.
     */
    protected boolean checking = false;
    /**
     * Milliseconds, used for both the connect timeout and the read timeout.
     */
    protected int timeout = 10000;
    /**
     * Written by the worker as its last step; with several requests in flight on one instance, the
     * one that finishes last is what remains here.
     */
    protected ResultSet resultTmp;

    /**
     * ConnectionListener(ResultSet)
     *
     * @param connectionListener
     */
    public void setConnectionListener(ConnectionListener connectionListener) {
        // The listener is called on the worker thread: onCompleted only for code 200, onFailed for
        // every other code, including 999 for exceptions.
        this.connectionListener = connectionListener;
    }

    /**
     * httpConnection非同期送信(GET)
     */
    public void getAsync() {
        // Returns without waiting; the response arrives only through the listener or later in
        // resultTmp.
        request("GET", false);
    }

    /**
     * httpConnection同期送信(GET)
     *
     * @return ResultSet
     */
    public ResultSet getSync() {
        request("GET", true);
        // Returns a copy that re-parses the body. It carries only the code and body, not host,
        // port or path. A body that starts with "[" is read as {"list": ...}, as setResultBody does.
        return new ResultSet(resultTmp);
    }

    /**
     * httpConnection非同期送信(POST)
     */
    public void postAsync() {
        request("POST", false);
    }

    /**
     * httpConnection同期送信(POST)
     *
     * @return ResultSet
     */
    public ResultSet postSync() {
        request("POST", true);
        // Same copy behaviour as getSync: code and re-parsed body only.
        return new ResultSet(resultTmp);
    }

    /**
     * httpConnection非同期送信(HEAD)
     */
    public void headAsync() {
        request("HEAD", false);
    }

    /**
     * httpConnection同期送信(HEAD)
     *
     * @return ResultSet
     */
    public ResultSet headSync() {
        request("HEAD", true);
        return new ResultSet(resultTmp);
    }

    /**
     * httpConnection非同期送信(PUT)
     */
    public void putAsync() {
        request("PUT", false);
    }

    /**
     * httpConnection同期送信(PUT)
     *
     * @return ResultSet
     */
    public ResultSet putSync() {
        request("PUT", true);
        return new ResultSet(resultTmp);
    }

    /**
     * httpConnection非同期送信(DELETE)
     */
    public void deleteAsync() {
        request("DELETE", false);
    }

    /**
     * httpConnection同期送信(DELETE)
     *
     * @return ResultSet
     */
    public ResultSet deleteSync() {
        request("DELETE", true);
        return new ResultSet(resultTmp);
    }

    /**
     * HTTPコネクション開始
     *
     * @param method "GET"or"POST"or"HEAD"or"PUT"or"DELETE"
     * @param sync   true:同期送信 false:非同期送信
     */
    protected void request(final String method, boolean sync) {
        // Set on the caller's thread before the worker starts, so anyone polling checking sees the
        // request as in progress immediately.
        checking = true;
        Thread worker = new Thread(new Runnable() {


            public void run() {
                HttpURLConnection con = null;
                // Starts with code -1 and an empty body; a response code other than 200, 401 or
                // 404 keeps the empty body and produces no parsed data.
                ResultSet result = new ResultSet();
                try {
                    String sport = "";
                    if (port > 0) {
                        // Example: port 8080 makes the URL protocol + host + ":8080" + path.
                        sport = ":" + Integer.toString(port);
                    }
                    Logger.d("host:" + host);
                    Logger.d("path:" + path);
                    // The URL is plain concatenation, so path has to begin with "/" and carries
                    // any query string itself.
                    con = (HttpURLConnection) new URL(protocol + host + sport + path).openConnection();
                    con.setReadTimeout(timeout);
                    con.setConnectTimeout(timeout);
                    con.setRequestMethod(method);
                    con.setInstanceFollowRedirects(true);

                    for (int i = 0; i < headers.size(); i++) {
                        String[] header = headers.get(i);
                        con.setRequestProperty(header[0], header[1]);

                    }
                    // Written with PrintStream, which encodes the body in the platform default
                    // charset.
                    if (body != null) {
                        con.setDoOutput(true);
                        PrintStream ps = new PrintStream(con.getOutputStream());
                        ps.print(body);
                        ps.close();
                    }
                    // Filled in before connecting, so they are also present on a result whose
                    // exchange then fails.
                    result.setHost(host);
                    result.setPort(port);
                    result.setPath(path);
                    con.connect();
                    // getResponseCode performs the exchange; any I/O error or timeout here jumps
                    // to the catch block.
                    result.setResponseCode(con.getResponseCode());


                    Logger.i("ConnectionBase result.getResponseCode():" + result.getResponseCode());
                    switch (result.getResponseCode()) {
                        case HttpURLConnection.HTTP_OK:
                            // The comparison is by reference; the shown callers pass the literal
                            // "HEAD", which is the same interned string, so HEAD responses skip
                            // reading a body.
                            if (method != "HEAD") {
                                result.setResultBody(inputStreamToString(con.getInputStream()));
                            }
                            break;
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            // 401 and 404 get a fixed word as the body; it is not JSON, so no keys
                            // are parsed.
                            result.setResultBody("UNAUTHORIZED");
                            break;
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            result.setResultBody("NOT_FOUND");
                            break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    result.setResponseCode(999);
                    result.setResultBody("NETWORK_ERROR");
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                    // The listener runs before resultTmp and checking are updated, so during the
                    // callback checking is still true and resultTmp still holds the previous
                    // result.
                    if (connectionListener != null) {
                        if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            connectionListener.onCompleted(result);
                        } else {
                            connectionListener.onFailed(result);
                        }
                    }
                    // Assigned inside finally, so a Sync caller that has joined the worker always
                    // finds this request's result here.
                    resultTmp = result;
                    checking = false;
                }
            }
        });
        worker.start();

        // Synchronous calls wait until this request's own worker has ended. Interrupts do not end
        // the wait.
        if (sync) {
            while (worker.isAlive()) {
                try {
                    worker.join();
                } catch (InterruptedException e) {
                    /** do nothing **/
                }
            }
        }
    }

    /**
     * InputStreamオブジェクト→文字列
     *
     * @param is InputStreamオブジェクト
     * @return Stringオブジェクト
     * @throws java.io.IOException
     */
    protected String inputStreamToString(InputStream is) throws IOException {
        // readLine drops line terminators, so lines are joined with no separator: "a\nb" becomes
        // "ab". Bytes are decoded with the platform default charset.
        String line = "";
        StringBuilder total = new StringBuilder();

        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        while ((line = rd.readLine()) != null) {
            total.append(line);
        }

        // Closes both the reader and the underlying stream before returning.
        rd.close();
        is.close();

        return total.toString();
    }

    /**
     * ホストを設定
     *
     * @param host Host
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * ポート番号を設定
     *
     * @param port port
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * パスを設定
     *
     * @param path Path
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * HTTPボディを設定
     *
     * @param body ボディコンテンツ
     */
    public void setBody(String body) {
        this.body = body;
    }

    /**
     * タイムアウト時間を設定
     *
     * @param mSec ミリ秒で指定
     */
    public void setTimeout(int mSec) {
        timeout = mSec;
    }

    /**
     * コネクション時RequestHeaderを追加
     *
     * @param key   キー値
     * @param value 設定値
     */
    public void addHeader(String key, String value) {
        // The list is created at declaration; this only recreates it if a subclass has set it to
        // null.
        if (headers == null) {
            headers = new ArrayList<>();
        }
        // HttpURLConnection.setRequestProperty replaces an earlier value for the same key, so
        // adding one key twice sends only the later value.
        headers.add(new String[] {key, value});
    }

    /**
     * URLの分割値をまとめて設定
     *
     * @param protocol "http://"または"https://"
     * @param host     ドメイン部分
     * @param path     パス部分(クエリを除く)
     * @param port     ポート番号
     */
    public void setUrl(String protocol, String host, String path, int port) {
        // Sets all four URL parts at once; port 0 or below is omitted when the URL is built.
        this.protocol = protocol;
        this.host = host;
        this.path = path;
        this.port = port;
        Logger.d("ConnectionBase setUrl結果:" + this.protocol + this.host + this.path);
    }

    /**
     * HTTPリクエスト結果一式
     */
    public class ResultSet {

        /**
         * Maps slash paths such as "/a/0/b" to string values. It stays null until the first plain
         * value is stored, so a non-JSON body or an empty object leaves it null.
         */
        private HashMap<String, String> jsonItems;
        private String resultBody;
        private String host;
        private int port;
        private String path;
        private int responseCode;

        /**
         * 初期値で作成
         */
        public ResultSet() {
            // -1 means no response code was recorded.
            this.responseCode = -1;
            this.resultBody = "";
        }

        /**
         * 複製
         *
         * @param target 複製するオブジェクト
         */
        ResultSet(ResultSet target) {
            this.responseCode = target.getResponseCode();
            this.resultBody = target.getResultBody();
            // A body such as "NOT_FOUND" or "" fails to parse, leaving jsonItems null so getData
            // returns null.
            try {
                handleJsonObject("", new JSONObject(resultBody.startsWith("[") ? "{\"list\":" + resultBody + "}" : resultBody));
            } catch (JSONException e) {
                Logger.w("ResultSet Constractor with resultSet Json perse failed");
                jsonItems = null;
            }
        }

        /**
         * レスポンスコードを取得
         *
         * @return レスポンスコード
         */
        public int getResponseCode() {
            return responseCode;
        }

        /**
         * HTTPメッセージコンテンツを取得
         *
         * @return メッセージコンテンツ
         */
        public String getResultBody() {
            return resultBody;
        }

        /**
         * ホスト値を取得
         *
         * @return ホスト値
         */
        public String getHost() {
            return host;
        }

        /**
         * ポート番号を取得
         *
         * @return ポート番号
         */
        public int getPort() {
            return port;
        }

        /**
         * パス値を取得
         *
         * @return パス値
         */
        public String getPath() {
            return path;
        }

        /**
         * レスポンスコードを設定
         * @param responseCode レスポンスコード
         */
        void setResponseCode(int responseCode) {
            this.responseCode = responseCode;
        }

        /**
         * メッセージコンテンツを設定、JSON形式の場合は解析して内部データに変換。
         *
         * @param resultBody Json文字列
         */
        public void setResultBody(String resultBody) {
            Logger.d("ConnectionBase respon=" + resultBody);
            // The raw text is stored before any wrapping, so getResultBody returns the body as
            // received, while keys for a top-level array start with "/list". Example: "[1,2]"
            // yields "/list/0" = "1" and "/list/1" = "2".
            this.resultBody = resultBody;
            try {
                //JSON形式の場合パース
                if (resultBody.startsWith("[")) {
                    resultBody = "{\"list\":" + resultBody + "}";
                }
                // Parsed keys are added to the existing map; a second call on the same result
                // keeps keys from the first.
                handleJsonObject("", new JSONObject(resultBody));
            } catch (JSONException e) {
                Logger.w("ConnectionBase setResultBody: response is not Json format.");
                e.printStackTrace();
            }

        }

        /**
         * ホスト値を設定
         *
         * @param host ホスト値
         */
        void setHost(String host) {
            this.host = host;
        }

        /**
         * ポート値を設定
         *
         * @param port ポート値
         */
        void setPort(int port) {
            this.port = port;
        }

        /**
         * パス値を設定
         *
         * @param path パス値
         */
        void setPath(String path) {
            this.path = path;
        }

        /**
         * パースした内部データから値を取得
         *
         * @param key キー
         * @return Json文字列(数値もString化されている)
         */
        public String getData(String key) {
            // Keys are full paths beginning with "/". Example: for {"a":{"b":5}}, getData("/a/b")
            // returns "5".
            if (jsonItems == null) {
                return null;
            }
            return jsonItems.get(key);
        }

        /**
         * Json→キー値変換の再帰処理、JsonObject型の処理を行う
         *
         * @param parentPath 親パス
         * @param jsonObject JsonObject
         * @throws JSONException Json形式でないときの例外
         */
        private void handleJsonObject(String parentPath, JSONObject jsonObject) throws JSONException {
            Logger.i("handleJsonObject:[" + parentPath + "]");
            // Nested objects recurse with the key appended to the path, so every leaf's map key
            // records its whole route from the root.
            Iterator<String> keys = jsonObject.keys();
            String key = null;

            while (keys.hasNext()) {
                key = keys.next();
                Object value = jsonObject.get(key);
                if (value instanceof JSONObject) {
                    handleJsonObject(parentPath + "/" + key, (JSONObject) value);
                } else if (value instanceof JSONArray) {
                    handleJsonArray(parentPath + "/" + key, (JSONArray) value);
                } else {
                    handlePlainItem(parentPath + "/" + key, value);
                }
            }
        }

        /**
         * Json→キー値変換の再帰処理、JsonArray型の処理を行う
         *
         * @param parentPath 親パス
         * @param jsonArray  JsonArray
         * @throws JSONException Json形式でないときの例外
         */
        private void handleJsonArray(String parentPath, JSONArray jsonArray) throws JSONException {
            // Each element adds its index to the path, as "/a/0".
            for (int i = 0; i < jsonArray.length(); i++) {
                Logger.i("handleJsonArray index:[" + i + "] " + parentPath);
                Object jsonObj = jsonArray.get(i);
                if (jsonObj instanceof JSONObject) {
                    handleJsonObject(parentPath + "/" + i, (JSONObject) jsonObj);
                } else if (jsonObj instanceof JSONArray) {
                    handleJsonArray(parentPath + "/" + i, (JSONArray) jsonObj);
                } else {
                    handlePlainItem(parentPath + "/" + i, jsonObj);
                }
            }
        }

        /**
         * Json→キー値変換の再帰処理、データ型の処理を行う
         *
         * @param path 親パス
         * @param obj  キーオブジェクト
         */
        private void handlePlainItem(String path, Object obj) {
            if (jsonItems == null) {
                jsonItems = new HashMap<>();
            }
            // Tries String, then boolean, then int casts; each failing cast throws and falls
            // through to the next. Example: "x" stays "x", true becomes "true", 7 becomes "7" and
            // 1.5 becomes "1.5".
            String data = "";
            Logger.i("handlePlainItem putHash:[" + path + "]" + obj);
            // JSON null is stored as "". Any other value that is not a String, Boolean or Integer
            // (for example a Long or Double) is stored as its text.
            if (obj != null && obj != JSONObject.NULL) {
                try {
                    data = (String) obj;
                } catch (Exception Ex) {
                    try {
                        data = String.valueOf((boolean) obj);
                    } catch (Exception Ex2) {
                        try {
                            data = String.valueOf((int) obj);
                        } catch (Exception Ex3) {
                            data = String.valueOf(obj);
                        }
                    }
                }
            }
            // A path already present is overwritten by the new value.
            jsonItems.put(path, data);
        }
    }

}
