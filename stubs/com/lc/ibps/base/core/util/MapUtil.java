package com.lc.ibps.base.core.util;

import java.util.Map;

/**
 * 替身（stand-in）：代替厂商模块 ibps-base-core 的 Map 取值工具。
 */
public final class MapUtil {

	private MapUtil() {
	}

	/**
	 * 取整数：数字或数字字符串；无值时为 null。
	 */
	public static Integer getInteger(Map<?, ?> map, String key) {
		Object value = map.get(key);
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return Integer.valueOf(value.toString().trim());
	}
}
