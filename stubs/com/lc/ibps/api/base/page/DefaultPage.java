/*
 * Immutable page number and page size.
 */
package com.lc.ibps.api.base.page;

/**
 * 替身（stand-in）：代替厂商模块 ibps-api-base 的分页实现。
 */
public class DefaultPage implements Page {

	private final int pageNo;
	private final int pageSize;

	public DefaultPage(int pageNo, int pageSize) {
		this.pageNo = pageNo;
		this.pageSize = pageSize;
	}

	@Override
	public int getPageNo() {
		return pageNo;
	}

	@Override
	public int getPageSize() {
		return pageSize;
	}
}
