/*
 * Finds candidate SD card directories by parsing /proc/mounts into Entry objects and filtering
 * them. EntryList.make feeds every line through Entry.make and drops lines with fewer than four
 * fields. getSdCardDirectories puts the primary external storage path first, then adds vfat or
 * exfat mounts whose ls-reported owner field contains sdcard or media. MountPointMatcher picks,
 * from a set of values, the longest mount point that is a prefix of a given canonical path. I/O
 * failures are swallowed and produce empty strings or shorter lists, not exceptions.
 */
package jp.co.ixnerex.toolbox.os;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * /proc/mountsに関する補助クラスです.
 */
public class TbProcMounts {
	/**
	 * コンストラクタはprivateに設定されています.
	 */
	private TbProcMounts() {
	}

	/**
	 * ls -l -dを使用してパスの所有者を取得します.
	 * @param path パス
	 * @return 所有者
	 */
	private static String getOwner(String path) {
		// Stays empty when the command fails, prints nothing, or its first line has fewer than
		// three fields.
		String result = "";
		String command = "ls -l -d " + path;
		try {
			Process ps = Runtime.getRuntime().exec(command);
			BufferedReader reader = new BufferedReader(new InputStreamReader(ps.getInputStream()));
			String line = reader.readLine();
			reader.close();
			ps.destroy();
			if (null != line) {
				// The first output line is split on runs of spaces, and the third field, index 2,
				// is returned. Only that one line is read.
				String[] tokens = line.split(" +");
				if (3 <= tokens.length) {
					result = tokens[2];
				}
			}
		}
		catch (IOException e) {
			e.getMessage();
		}
		return result;
	}
	
	/**
	 * 文字列の比較を大文字小文字を無視して行います.
	 * @param s1 文字列
	 * @param s2 文字列配列
	 * @return いずれかと一致すればtrue、全て異なる場合はfalse
	 */
	private static boolean matchesAny(String s1, String... s2) {
		// A null s1 never equals any candidate under equalsIgnoreCase, so it yields false.
		for (String s : s2) {
			if (s.equalsIgnoreCase(s1)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 指定したファイルのファイルシステム上のパスを取得します.
	 * @param f ファイルオブジェクト
	 * @return パス
	 */
	public static String getMountPath(File f) {
		String path;
		try {
			// The canonical form resolves symbolic links and "..", so a linked directory can
			// compare equal to a mount point as /proc/mounts lists it. If that fails, the
			// unresolved path is used.
			path = f.getCanonicalPath();
		}
		catch (IOException e) {
			e.getMessage();
			path = f.getPath();
		}
		return path;
	}
	
	/**
	 * 利用できるSDカードのディレクトリを取得します.
	 * @return SDカードディレクトリのリスト
	 * @note /proc/mountsからSDカードにマウントされているディレクトリを取得し
	 * 合わせてgetExternalStorageDirectory()でより優先される場所を結果の先頭に追加します.
	 */
	public static ArrayList<String> getSdCardDirectories() {
		ArrayList<String> list = new ArrayList<String>();

		File externalDir = Environment.getExternalStorageDirectory();
		String mountPath = getMountPath(externalDir);
		boolean externalStorageFound = false;
		
		EntryList entries = EntryList.make();
		for (Entry entry : entries.getList()) {
			// externalDirのマウントポイントは先頭に一度だけ登録
			String mountPoint = entry.getMountPoint();
			// Exact string equality, so this matches only when the external directory is itself a
			// mount point. The flag puts it at index 0 once even if several entries share that
			// mount point, and continue keeps it out of the filesystem check.
			if (mountPoint.equals(mountPath)) {
				if (!externalStorageFound) {
					// The path as the platform gave it is stored, not the canonical form used for
					// the comparison.
					list.add(0, externalDir.getPath());
				}
				externalStorageFound = true;
				continue;
			}

			// vfatとexfatはSDカードの候補
			String fileSystem = entry.getFileSystem();
			if (matchesAny(fileSystem, "vfat", "exfat")) {
				// One ls process is started for each vfat or exfat entry.
				String owner = getOwner(mountPoint);
				// 所有者にsdcardまたはmediaを含むものを登録
				owner = owner.toLowerCase();
				if (0 <= owner.indexOf("sdcard") || 0 <= owner.indexOf("media")) {
					list.add(mountPoint);
				}
			}
		}
		
		// The list can be empty when /proc/mounts is unreadable or nothing qualifies.
		return list;
	}

	/**
	 * マウントポイントの一致判定クラスです.
	 * @param <T> 文字列表現をマウントポイントとして扱う型
	 */
	public static class MountPointMatcher<T> {
		/**
		 * Canonicalized once, in the constructor, with the same rule as getMountPath.
		 */
		private final String path;
		private T best;
		/**
		 * -1 after reset lets even an empty mount point, length 0, become the first match, since
		 * every path starts with "".
		 */
		private int matchLength;
		
		/**
		 * コンストラクタです.
		 * @param mountPoint マウントポイント
		 */
		public MountPointMatcher(String mountPoint) {
			this.path = getMountPath(new File(mountPoint));
			reset();
		}

		/**
		 * 一致させるリスト内からもっとも一致する値を検索して一致情報を更新します.
		 * @param a 列挙可能な項目群
		 * @return this
		 */
		public MountPointMatcher<T> fold(Iterable<T> a) {
			for (T v : a) {
				fold(v);
			}
			return this;
		}
		
		/**
		 * 一致させるオブジェクトの文字列表現の一致情報を新たに処理して更新します.
		 * @param t 値
		 * @return this
		 */
		public MountPointMatcher<T> fold(T t) {
			String mountPoint = t.toString();
			// The longest prefix wins. For path /storage/sdcard0/DCIM, folding "/" and then
			// "/storage/sdcard0" keeps the second one, since 16 > 1. Strict less-than means that
			// on equal lengths the first value folded is kept.
			if (matchLength < mountPoint.length() && path.startsWith(mountPoint)) {
				this.best = t;
				this.matchLength = mountPoint.length();
			}
			return this;
		}
		
		/**
		 * 一致したオブジェクトまたはnullを取得します.
		 * @return 最適なオブジェクト
		 */
		public T getBest() {
			return best;
		}

		/**
		 * リスト内にあるもっとも一致する値を取得します.
		 * @param a リスト
		 * @return 一致する値、またはnull
		 */
		public T getBest(Iterable<T> a) {
			// fold keeps state across calls, so a second getBest without reset also considers the
			// earlier best.
			return fold(a).getBest();
		}
		
		/**
		 * 情報をリセットします.
		 */
		public MountPointMatcher<T> reset() {
			this.best = null;
			this.matchLength = -1;
			return this;
		}
	}
	
	/**
	 * /proc/mountsの１要素です.
	 * @note proc(5)man page参照.
	 */
	public static class Entry {
		private final String mountPoint;
		private final String fileSystem;
		private final String optionString;
		/**
		 * Split from optionString on first use by hasOption and then cached.
		 */
		private String options[];
		
		/**
		 * コンストラクタです.
		 * @param mountPoint マウントポイント
		 * @param fileSystem ファイルシステム種別
		 * @param optionString オプション文字列
		 */
		private Entry(
			String mountPoint,
			String fileSystem,
			String optionString) {
			
			this.mountPoint = mountPoint;
			this.fileSystem = fileSystem;
			this.optionString = optionString;
		}

		/**
		 * オプション内に指定した要素が存在するかどうかを判定します.
		 * @param option 確認するオプション文字列、","を含んではいけません.
		 * @return 存在すればtrue
		 */
		private boolean hasOption(String option) {
			if (null == options) {
				options = optionString.split(",");
			}
			for (String s : options) {
				if (s.equals(option)) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * /proc/mounts行からEntryオブジェクトを作成します.
		 * @param line /proc/mounts行
		 * @return パースに成功した場合はEntry、失敗した場合はnull
		 */
		public static Entry make(String line) {
			// Splits on every single space or tab. In /proc/mounts order, index 0 (the device) is
			// skipped, indices 1 to 3 are mount point, type and options, and any later fields are
			// ignored.
			String[] tokens = line.split("[ \t]");
			if (tokens.length < 4) {
				return null;
			}
			return new Entry(tokens[1], tokens[2], tokens[3]);
		}
		
		/**
		 * ファイルシステム種別を取得します.
		 * @return ファイルシステム種別
		 */
		public String getFileSystem() {
			return fileSystem;
		}

		/**
		 * マウントポイント名を取得します.
		 * @return マウントポイント名
		 */
		public String getMountPoint() {
			return mountPoint;
		}

		/**
		 * 読み取り専用マウントオプションの有無を取得します.
		 * @return 読み取り専用ならばtrue
		 */
		public boolean isReadOnly() {
			// Whole-token comparison, so only an exact "ro" entry in the comma list counts.
			return hasOption("ro");
		}

		/**
		 * 読み取り書き込みマウントオプションの有無を取得します.
		 * @return 読み取り書き込みオプションならばtrue
		 */
		public boolean isReadWrite() {
			return hasOption("rw");
		}
		
		@Override
		public String toString() {
			// Returns the mount point, which is the string MountPointMatcher compares against the
			// path.
			return mountPoint;
		}
	}
	
	/**
	 * /proc/mounts上の要素リストです.
	 */
	public static class EntryList {
		private final ArrayList<Entry> entries;
		
		/**
		 * コンストラクタです.
		 */
		public EntryList() {
			this.entries = new ArrayList<Entry>();
		}
		
		/**
		 * /proc/mounts上のデータを取り出して追加します.
		 * @param reader /proc/mountsに対するreader
		 * @throws IOException 入出力のエラーが発生しました
		 */
		private void readEntries(BufferedReader reader) throws IOException {
			// Reads to end of input. Lines that Entry.make cannot parse are skipped, not treated
			// as errors.
			while (true) {
				String line = reader.readLine();
				if (null == line) {
					break;
				}

				Entry entry = Entry.make(line);
				if (null != entry) {
					entries.add(entry);
				}
			}
			
			reader.close();
		}
		
		/**
		 * Entryリストを作成します.
		 * @return エントリリスト
		 */
		public static EntryList make() {
			EntryList list = new EntryList();
			
			try {
				list.readEntries(new BufferedReader(new FileReader("/proc/mounts")));
			}
			catch (IOException e) {
				// The error is swallowed. The list is empty, or holds the entries read before the
				// failure.
				e.getMessage();
			}
			
			return list;
		}
		
		/**
		 * 引数のパスと最も一致するエントリを選択して返します.
		 * @return 最も一致するエントリ、または引数のマウントポイントや接頭辞の一致するものが見つからない場合はnull
		 */
		public Entry getBestMatchEntry(String path) {
			// A fresh matcher is built per call, so no match state carries over. The result is
			// null when no mount point is a prefix.
			return new MountPointMatcher<Entry>(path).getBest(entries);
		}

		/**
		 * エントリリストを取得します.
		 * @return エントリリスト
		 */
		public ArrayList<Entry> getList() {
			// Returns the internal list itself, so changes made by the caller show up in this
			// EntryList.
			return entries;
		}
	}
}
