/*
 * Hashes a string's UTF-8 bytes with MD5 into lowercase hex, or returns an empty string on
 * failure.
 */
package tools;

import java.security.MessageDigest;

public class MD5 {

	// 32位小写十六进制，可作文件名
	public static String Encode(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytes = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// The mask turns byte -1 into int 255, printed as "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
