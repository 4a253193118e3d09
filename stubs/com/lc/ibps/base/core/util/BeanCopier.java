/*
 * Sources must be Serializable.
 */
package com.lc.ibps.base.core.util;

import java.io.Serializable;

import org.apache.commons.lang3.SerializationUtils;

/**
 * 替身（stand-in）：代替厂商模块 ibps-base-core 的对象复制工具，经序列化做深复制。
 */
public final class BeanCopier {

	private BeanCopier() {
	}

	@SuppressWarnings("unchecked")
	public static <T> T copy(T source) {
		return (T) SerializationUtils.clone((Serializable) source);
	}
}
