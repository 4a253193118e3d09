package com.lc.ibps.base.framework.helper;

import java.util.HashMap;

/**
 * sqlKey 调用的参数Map，可链式添加参数。
 */
public class MapBuilder extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * 添加参数
	 *
	 * @param key
	 * @param value
	 * @return
	 */
	public MapBuilder a(String key, Object value) {
		put(key, value);
		return this;
	}
}
