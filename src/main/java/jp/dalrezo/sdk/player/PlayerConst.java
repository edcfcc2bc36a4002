/*
 * Shared constants for the player SDK: play modes, render types, player types, statuses, error
 * codes, movie formats and eye-change modes, plus a default horizontal field of view and a list of
 * device model names. Every field is static final, so callers compare plain int or long values
 * against them instead of using enums. Error codes are grouped by hundreds, and the 551 to 558
 * codes sit inside the 500 stream range, between PERMISSION (520) and DRM (600), even though they
 * are declared after DRM.
 */
package jp.dalrezo.sdk.player;

/**
 * 定数定義クラス
 */
public class PlayerConst {
    /**
     * Device model names kept as a plain array of strings; the final modifier fixes only the array
     * reference, not its entries.
     */
    public static final String[] hitaiouModels = {"202K", "302SH", "303SH", "402SH", "DM016SH", "FJL22", "KYL22", "KYY22", "LGL23", "LGV32", "SH-02F", "SH-05F", "SHL22", "SHL24", "SOL22", "SOL24", "HTL22", "HTL23", "HTV31", "SH-03G", "404SH", "F-04G", "SHV32"};

    // カラーフォーマット
    public static final int COLOR_QCOM_FormatYUV420PackedSemiPlanar64x32Tile2m8ka = 0x7FA30C03;

    // 再生モード
    public static final long PLAYMODE_VOD = 0L;
    /**
     * Play modes are long, unlike the int constants around them, so they are compared against
     * long-typed values; VOD is 0 and LIVE is 1.
     */
    public static final long PLAYMODE_LIVE = 1L;

    // 描画形式
    public static final int RENDER_TYPE_DISABLE = -1;   // 無効
    /**
     * Render types skip 0 and DISABLE is -1, so a zero value matches none of the three.
     */
    public static final int RENDER_TYPE_Y_UV = 1;       // YUV
    public static final int RENDER_TYPE_Y_U_V = 2;      // Y_U_V

    // プレイヤータイプ
    public static final int PLAYER_TYPE_PANORAMA = 1;
    /**
     * Player types run from 1 to 6 with no zero value.
     */
    public static final int PLAYER_TYPE_PCE = 2;
    public static final int PLAYER_TYPE_PHOTO = 3;
    public static final int PLAYER_TYPE_CINEMA = 4;
    public static final int PLAYER_TYPE_WIDE_TRAPEZOID = 5;
    public static final int PLAYER_TYPE_WIDE_CYLINDER = 6;

    // ステータス
    public static final int PLAYER_STATUS_INACTIVE = -1;
    /**
     * Statuses run in sequence from -1 (INACTIVE) to 5 (ENDED), so an int field left at its
     * default 0 would read as PREPARE, not INACTIVE.
     */
    public static final int PLAYER_STATUS_PREPARE = 0;
    public static final int PLAYER_STATUS_PLAYING = 1;
    public static final int PLAYER_STATUS_PAUSE = 2;
    public static final int PLAYER_STATUS_STOPPING = 3;
    public static final int PLAYER_STATUS_PHOTO = 4;
    public static final int PLAYER_STATUS_ENDED = 5;

    // エラーCode
    /**
     * フォーマット未対応
     */
    public static final int PLAYER_ERROR_DECODE_FAILED = 100;
    /**
     * メモリー不足
     */
    public static final int PLAYER_ERROR_MEMORY_ISSUE = 200;
    /**
     * ネットワークエラー
     */
    public static final int PLAYER_ERROR_NETWORK = 300;
    /**
     * ファイル不備
     */
    public static final int PLAYER_ERROR_CONTENT_NOT_FOUND = 400;
    /**
     * ストリームエラー
     */
    public static final int PLAYER_ERROR_STREAM = 500;
    /**
     * ライブストリームエラー
     */
    public static final int PLAYER_ERROR_LIVE_STREAM = 510;
    /**
     * 音声「権限がありません」に対する対応
     */
    public static final int PLAYER_ERROR_PERMISSION = 520;
    /**
     * DRMエラー
     */
    public static final int PLAYER_ERROR_DRM = 600;
    /**
     * 内部エラー
     */
    public static final int PLAYER_ERROR_PCE_INTERNAL = 551;
    /**
     * メモリアラートエラー
     */
    public static final int PLAYER_ERROR_PCE_ALLOC = 552;
    /**
     * PCEステータスエラー
     */
    public static final int PLAYER_ERROR_PCE_STATUS = 553;
    /**
     * ライブタイムアウトエラー
     */
    public static final int PLAYER_ERROR_PCE_LIVETIMEOUT = 554;
    /**
     * 無効Videoエラー
     */
    public static final int PLAYER_ERROR_PCE_INVALIDCONTENTS = 555;
    /**
     * キー不備エラー
     */
    public static final int PLAYER_ERROR_PCE_KEYNOTFOUND = 556;
    /**
     * キーが利用されていないエラー
     */
    public static final int PLAYER_ERROR_PCE_KEYISNOTUSED = 557;
    /**
     * ネットワークの一般的なエラー
     */
    public static final int PLAYER_ERROR_PCE_NETWORK_GENERIC = 558;
    /**
     * その他
     */
    public static final int PLAYER_ERROR_UNKNOWN = 900;

    /**
     * A public no-argument constructor, although every field is static, so an instance carries no
     * state of its own.
     */
    public PlayerConst() {
    }

    /**
     * 水平画角の初期値
     */
    public static final float DEFAULT_FOV_HORIZONTAL = 65.0f;

    // ムービーフォーマット
    public static final int MOVIE_FORMAT_EQUIRECTANGLER = 1;
    /**
     * Movie formats are numbered 1 to 7; EQUIRECTANGLER (1) and 180EQUIRECTANGLER (7) are separate
     * values.
     */
    public static final int MOVIE_FORMAT_TOPBOTTOM = 2;
    public static final int MOVIE_FORMAT_180SIDEBYSIDE = 3;
    public static final int MOVIE_FORMAT_FISHEYE = 4;
    public static final int MOVIE_FORMAT_FISHEYE_EXT = 5;
    public static final int MOVIE_FORMAT_MULTILIVE= 6;
    public static final int MOVIE_FORMAT_180EQUIRECTANGLER=7;

    /**
     * 視線変更モード
     * ミックスモード
     */
    public static final int EYECHANGE_MODE_MIX = 1;
    /**
     * スライドモード
     */
    public static final int EYECHANGE_MODE_SWIPE = 2;
    /**
     * ジャイロモード
     */
    public static final int EYECHANGE_MODE_GYRO = 3;
}
