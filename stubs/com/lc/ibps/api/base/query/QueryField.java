/*
 * Immutable condition; MemoryDao compares only field and realValue.
 */
package com.lc.ibps.api.base.query;

/**
 * 替身（stand-in）：代替厂商模块 ibps-api-base 的查询条件项：字段、值、实际值与操作符。
 */
public class QueryField {

	private final String field;
	private final Object value;
	private final Object realValue;
	private final QueryOP op;

	public QueryField(String field, Object value, Object realValue, QueryOP op) {
		this.field = field;
		this.value = value;
		this.realValue = realValue;
		this.op = op;
	}

	public String getField() {
		return field;
	}

	public Object getValue() {
		return value;
	}

	public Object getRealValue() {
		return realValue;
	}

	public QueryOP getOp() {
		return op;
	}
}
