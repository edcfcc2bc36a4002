/*
 * Static, process-wide registry mapping ids to players, with lookups that fall back to fixed
 * values when no player is registered. Methods without an id act on the entry under
 * PLAYER_DEFAULT_NAME, and remove() with no argument clears every entry.
 */
package jp.dalrezo.sdk.common;

import java.util.HashMap;

import jp.dalrezo.sdk.player.MoviePlayerBase;
import jp.dalrezo.sdk.player.PlayerConst;

public class MoviePlayerManager {

	public final static String PLAYER_DEFAULT_NAME = "no-name";

	private static HashMap<String, MoviePlayerBase> playerMap = new HashMap<String, MoviePlayerBase>();

	public static void add(MoviePlayerBase player) {
		playerMap.put(PLAYER_DEFAULT_NAME, player);
	}

	public static void add(String id, MoviePlayerBase player) {
		playerMap.put(id, player);
	}

	public static void remove() {
		playerMap.clear();
	}

	public static void remove(String id) {
		playerMap.remove(id);
	}

	public static MoviePlayerBase getVRController(String id) {
		// Only this lookup maps a null or empty id to the default name; getPlayerStatus and
		// getCurrentPTS use the id exactly as given.
		if (id == null || id.equals("")) {
			id = PLAYER_DEFAULT_NAME;
		}
		return playerMap.get(id);
	}

	public static int getPlayerStatus() {
		return getPlayerStatus(PLAYER_DEFAULT_NAME);
	}

	public static int getPlayerStatus(String id) {
		MoviePlayerBase playerBase = playerMap.get(id);
		if (playerBase == null) {
			return PlayerConst.PLAYER_STATUS_INACTIVE;
		} else {
			return playerBase.getPlayerStatus();
		}
	}

	public static long getCurrentPTS() {
		return getCurrentPTS(PLAYER_DEFAULT_NAME);
	}

	public static long getCurrentPTS(String id) {
		MoviePlayerBase playerBase = playerMap.get(id);
		if (playerBase == null) {
			// -1 signals that no player is registered under id.
			return -1;
		} else {
			return playerBase.getCurrentPTS();
		}
	}
}
