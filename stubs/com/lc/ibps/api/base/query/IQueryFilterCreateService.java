package com.lc.ibps.api.base.query;

/**
 * 替身（stand-in）：代替厂商模块 ibps-api-base 的查询过滤器创建服务。
 */
public interface IQueryFilterCreateService {

	QueryFilter createDefaultFilter();
}
