/*
 * Hashes the bytes with MD5 and writes each of the 16 digest bytes as two lowercase hex digits,
 * giving 32 characters.
 */
package com.brilatra.wxpay;

import java.security.MessageDigest;

/**
 * 微信支付签名用的 MD5：返回小写十六进制串（调用方按需转大写）。
 */
public class MD5 {

	public static String getMessageDigest(byte[] buffer) {
		try {
			byte[] md = MessageDigest.getInstance("MD5").digest(buffer);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < md.length; i++) {
				// Masking keeps negative bytes from sign-extending; for example, byte -1 becomes
				// "ff".
				sb.append(String.format("%02x", md[i] & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Returns null instead of throwing, so callers must handle null.
			return null;
		}
	}
}
