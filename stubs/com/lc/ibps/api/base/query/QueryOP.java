package com.lc.ibps.api.base.query;

/**
 * 替身（stand-in）：代替厂商模块 ibps-api-base 的查询操作符。
 */
public enum QueryOP {
	EQUAL
}
