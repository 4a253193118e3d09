package com.lc.ibps.base.framework.persistence.dao;

import com.lc.ibps.base.framework.persistence.entity.PO;

import java.io.Serializable;
import java.util.List;

/**
 * 数据写操作接口，由调用方（领域的 setDao/getInternalDao）提供实现。
 *
 * @param <PK> 主键类型
 * @param <P> 持久化对象类型
 */
public interface IDao<PK extends Serializable, P extends PO<PK>> {

	/**
	 * 创建
	 *
	 * @param p
	 */
	void create(P p);

	/**
	 * 更新
	 *
	 * @param p
	 */
	void update(P p);

	/**
	 * 根据主键删除
	 *
	 * @param id
	 */
	void delete(PK id);

	/**
	 * 批量创建
	 *
	 * @param ps
	 */
	void createMybatisBatch(List<P> ps);

	/**
	 * 批量更新
	 *
	 * @param ps
	 */
	void updateMybatisBatch(List<P> ps);

	/**
	 * 根据sqlKey更新
	 *
	 * @param sqlKey
	 * @param params
	 */
	void updateByKey(String sqlKey, Object params);

	/**
	 * 根据sqlKey删除
	 *
	 * @param sqlKey
	 * @param params
	 */
	void deleteByKey(String sqlKey, Object params);
}
