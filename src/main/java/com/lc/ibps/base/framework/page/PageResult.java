/*
 * Holds page number, page size and total row count, set once in the constructor without range
 * checks. For example, new PageResult(1, 4, 4) describes one full page of four rows.
 */
package com.lc.ibps.base.framework.page;

import java.io.Serializable;

/**
 * 分页结果：页码、每页条数与总条数。
 */
public class PageResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private int page;
	private int limit;
	private int totalCount;

	public PageResult(int page, int limit, int totalCount) {
		this.page = page;
		this.limit = limit;
		this.totalCount = totalCount;
	}

	public int getPage() {
		return page;
	}

	public int getLimit() {
		return limit;
	}

	public int getTotalCount() {
		return totalCount;
	}
}
