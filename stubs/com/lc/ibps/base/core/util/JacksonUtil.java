package com.lc.ibps.base.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * 替身（stand-in）：代替厂商模块 ibps-base-core 的 JSON 工具（基于 Jackson）。
 */
public final class JacksonUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JacksonUtil() {
	}

	public static <T> T getDTO(String json, Class<T> clazz) {
		try {
			return MAPPER.readValue(json, clazz);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * JSON 对象转为嵌套的 Map/List；值为 JSON 对象或数组文本的字符串也一并展开。
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> toMapRecursion(String json) {
		return (Map<String, Object>) expand(getDTO(json, Map.class));
	}

	@SuppressWarnings("unchecked")
	private static Object expand(Object value) {
		if (value instanceof String) {
			String text = ((String) value).trim();
			if ((text.startsWith("{") && text.endsWith("}")) || (text.startsWith("[") && text.endsWith("]"))) {
				return expand(getDTO(text, Object.class));
			}
		} else if (value instanceof Map) {
			((Map<String, Object>) value).replaceAll((k, v) -> expand(v));
		} else if (value instanceof List) {
			ListIterator<Object> iterator = ((List<Object>) value).listIterator();
			while (iterator.hasNext()) {
				iterator.set(expand(iterator.next()));
			}
		}
		return value;
	}
}
