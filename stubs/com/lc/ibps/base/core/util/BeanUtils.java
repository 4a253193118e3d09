/*
 * Emptiness checks; whitespace strings count as empty, other non-null objects never do.
 */
package com.lc.ibps.base.core.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 替身（stand-in）：代替厂商模块 ibps-base-core 的对象判断工具。
 */
public final class BeanUtils {

	private BeanUtils() {
	}

	/**
	 * null、空白字符串、空集合、空Map、空数组均为空
	 */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence) {
			return StringUtils.isBlank((CharSequence) o);
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		if (o.getClass().isArray()) {
			return Array.getLength(o) == 0;
		}
		return false;
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	/**
	 * cls 是否为 parent 或其子类（实现类）
	 */
	public static boolean isInherit(Class<?> cls, Class<?> parent) {
		return parent.isAssignableFrom(cls);
	}
}
