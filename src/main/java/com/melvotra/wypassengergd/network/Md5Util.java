/*
 * Returns the MD5 digest of a string as 32 lowercase hex characters, or null if hashing throws.
 */
package com.melvotra.wypassengergd.network;

import java.security.MessageDigest;

public class Md5Util {

	public static synchronized String md5(String sSource) {
		String s = null;
		char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		try {
			// getBytes uses the platform default charset, so non-ASCII input is hashed in that
			// encoding.
			byte[] btInput = sSource.getBytes();
			// 获得MD5摘要算法的 MessageDigest 对象
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			// 使用指定的字节更新摘要
			mdInst.update(btInput);
			// 获得摘要
			byte[] md = mdInst.digest();
			// 把摘要转换成十六进制的小写字符串形式
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				// Each byte yields two digits, high nibble first: 0x3C gives '3','C', which become
				// "3c" after the lowercase step.
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			s = new String(str).toLowerCase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}
}
