package jp.dalrezo.sdk.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {

	/**
	 * The whole file as UTF-8 text, line breaks kept.
	 */
	public static String fileToString(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
