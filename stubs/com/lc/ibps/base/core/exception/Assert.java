/*
 * Failed checks throw BaseException with given message and state.
 */
package com.lc.ibps.base.core.exception;

import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * 替身（stand-in）：代替厂商模块 ibps-base-core 的断言工具，不满足时抛出 {@link BaseException}。
 */
public final class Assert {

	private Assert() {
	}

	public static void notNull(Object object, String message, int state) {
		isTrue(object != null, message, state);
	}

	public static void notBlank(String text, String message, int state) {
		isTrue(StringUtil.isNotBlank(text), message, state);
	}

	public static void isTrue(boolean expression, String message, int state) {
		if (!expression) {
			throw new BaseException(state, message);
		}
	}
}
