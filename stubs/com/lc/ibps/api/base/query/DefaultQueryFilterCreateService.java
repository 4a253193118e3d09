/*
 * Returns a fresh empty filter.
 */
package com.lc.ibps.api.base.query;

import org.springframework.stereotype.Service;

/**
 * 替身（stand-in）：代替厂商模块 ibps-api-base 的查询过滤器创建服务实现。
 */
@Service
public class DefaultQueryFilterCreateService implements IQueryFilterCreateService {

	@Override
	public QueryFilter createDefaultFilter() {
		return new DefaultQueryFilter();
	}
}
