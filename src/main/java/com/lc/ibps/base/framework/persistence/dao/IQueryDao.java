package com.lc.ibps.base.framework.persistence.dao;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.framework.persistence.entity.PO;

import java.io.Serializable;
import java.util.List;

/**
 * 数据查询接口，由调用方（仓库的 getQueryDao、领域的 setQueryDao/getInternalQueryDao）提供实现。
 *
 * @param <PK> 主键类型
 * @param <P> 持久化对象类型
 */
public interface IQueryDao<PK extends Serializable, P extends PO<PK>> {

	/**
	 * 根据主键获取
	 *
	 * @param id
	 * @return
	 */
	P get(PK id);

	/**
	 * 计数
	 *
	 * @return
	 */
	Integer countAll();

	/**
	 * 获取所有数据
	 *
	 * @return
	 */
	List<P> findAll();

	/**
	 * 分页获取
	 *
	 * @param page
	 * @return
	 */
	List<P> findPaged(Page page);

	/**
	 * 分页获取主键（返回只含主键的对象）
	 *
	 * @param params 查询参数，可为空
	 * @param page
	 * @return
	 */
	List<P> findIdsPaged(Object params, Page page);

	/**
	 * 根据主键列表获取
	 *
	 * @param ids
	 * @return
	 */
	List<P> findByIds(List<PK> ids);

	/**
	 * 从库中查询所有
	 *
	 * @return
	 */
	List<P> queryAll();

	/**
	 * 根据过滤器查询
	 *
	 * @param queryFilter
	 * @return
	 */
	List<P> queryByQueryFilter(QueryFilter queryFilter);

	/**
	 * 根据sqlKey与过滤器查询
	 *
	 * @param sqlKey
	 * @param queryFilter
	 * @return
	 */
	List<P> queryByQueryFilter(String sqlKey, QueryFilter queryFilter);

	/**
	 * 根据过滤器查询主键（返回只含主键的对象）
	 *
	 * @param queryFilter
	 * @return
	 */
	List<P> queryIdsByQueryFilter(QueryFilter queryFilter);

	/**
	 * 根据sqlKey与参数查询
	 *
	 * @param sqlKey
	 * @param params
	 * @return
	 */
	List<P> findByKey(String sqlKey, Object params);
}
