package com.lc.ibps.api.base.query;

import com.lc.ibps.api.base.page.Page;

import java.util.List;

/**
 * 替身（stand-in）：代替厂商模块 ibps-api-base 的查询过滤器。
 */
public interface QueryFilter {

	Page getPage();

	void addFilterWithRealValue(String field, Object value, Object realValue, QueryOP op);

	/**
	 * 已添加的查询条件
	 */
	List<QueryField> getQueryFields();
}
