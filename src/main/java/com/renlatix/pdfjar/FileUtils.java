/*
 * Converts between files and Base64 text: reading goes through Files.readAllBytes and the standard
 * encoder, and writing decodes the text and overwrites the target file or creates it.
 */
package com.renlatix.pdfjar;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

public class FileUtils {

	/*读取文件的字节*/
	public static byte[] fileToByte(String path) {
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/*文件转Base64，文件不存在返回null*/
	public static String fileToString(String path) {
		// A null path, a missing file or a directory gives null before any read is tried.
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		byte[] by = fileToByte(path);
		return by == null ? null : Base64.getEncoder().encodeToString(by);
	}

	/*Base64解码后写入path*/
	public static boolean uploadFile(String base64, String path) {
		try {
			Files.write(new File(path).toPath(), Base64.getDecoder().decode(base64));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
