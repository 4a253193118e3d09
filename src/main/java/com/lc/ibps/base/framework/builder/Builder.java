/*
 * Creates one instance through the supplier in of and applies each with setter to that same
 * instance in call order. build hands back that very object, so a with call made after build still
 * changes it.
 */
package com.lc.ibps.base.framework.builder;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * 通用对象构建器。
 *
 * <pre>
 * Builder.of(DataLogModel::new).with(DataLogModel::setCommand, "create").build();
 * </pre>
 *
 * @param <T>
 */
public class Builder<T> {

	private final T instance;

	private Builder(T instance) {
		this.instance = instance;
	}

	public static <T> Builder<T> of(Supplier<T> supplier) {
		return new Builder<T>(supplier.get());
	}

	public <V> Builder<T> with(BiConsumer<T, V> setter, V value) {
		setter.accept(instance, value);
		return this;
	}

	public T build() {
		return instance;
	}
}
