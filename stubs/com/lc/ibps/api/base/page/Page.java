package com.lc.ibps.api.base.page;

/**
 * 替身（stand-in）：代替厂商模块 ibps-api-base 的分页接口。
 */
public interface Page {

	int getPageNo();

	int getPageSize();
}
