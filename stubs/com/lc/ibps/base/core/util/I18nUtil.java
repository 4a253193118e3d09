/*
 * Without args the pattern is returned as is, skipping MessageFormat.
 */
package com.lc.ibps.base.core.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 替身（stand-in）：代替厂商模块 ibps-base-core 的国际化工具，从类路径上的消息文件 i18n/messages*.properties 取文本。
 */
public final class I18nUtil {

	private static final String BASE_NAME = "i18n/messages";

	private I18nUtil() {
	}

	/**
	 * 取消息文本，参数按 {0}、{1} 填入；找不到时返回键本身。
	 */
	public static String getMessage(String key, Object... args) {
		String pattern;
		try {
			pattern = ResourceBundle.getBundle(BASE_NAME).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
		return args.length == 0 ? pattern : MessageFormat.format(pattern, args);
	}
}
