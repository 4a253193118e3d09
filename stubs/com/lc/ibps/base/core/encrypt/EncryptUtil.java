/*
 * MD5 over UTF-8 bytes, as lowercase hex.
 */
package com.lc.ibps.base.core.encrypt;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

/**
 * 替身（stand-in）：代替厂商模块 ibps-base-core 的加密工具。
 */
public final class EncryptUtil {

	private EncryptUtil() {
	}

	/**
	 * MD5 十六进制摘要
	 */
	public static String encryptMd5(String text) {
		return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
	}
}
