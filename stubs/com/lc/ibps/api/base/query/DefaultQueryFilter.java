/*
 * Conditions are kept in insertion order; the page starts null.
 */
package com.lc.ibps.api.base.query;

import com.lc.ibps.api.base.page.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * 替身（stand-in）：代替厂商模块 ibps-api-base 的查询过滤器实现。
 */
public class DefaultQueryFilter implements QueryFilter {

	private Page page;
	private final List<QueryField> queryFields = new ArrayList<QueryField>();

	@Override
	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	@Override
	public void addFilterWithRealValue(String field, Object value, Object realValue, QueryOP op) {
		queryFields.add(new QueryField(field, value, realValue, op));
	}

	@Override
	public List<QueryField> getQueryFields() {
		return queryFields;
	}
}
