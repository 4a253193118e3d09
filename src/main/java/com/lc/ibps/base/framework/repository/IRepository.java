/*
 * Declares the repository contract for one persistent object type: lookups by id, listing, paging
 * and keyed queries, plus per-query flags whose defaults here are fixed constants. Configuration
 * properties keyed by the implementing class decide whether list caching and full-text search
 * apply. transferPoList turns a list whose entries are read only for their ids into full objects:
 * it takes each from getCache, fetches all misses in one findByIds call on queryDao, caches the
 * fetched rows when allowed, then runs loadInternalList so getInternal and buildInternal can fill
 * related data. Entries still null at the end are dropped.
 */
package com.lc.ibps.base.framework.repository;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.IBase;
import com.lc.ibps.base.framework.domain.Domain;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.framework.tx.TransactionHelper;
import com.lc.ibps.base.framework.utils.ElasticsearchPropertyUtil;
import com.lc.ibps.base.framework.utils.J2CacheUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface IRepository<PK extends Serializable, P extends PO<PK>, D extends Domain<PK, P>> extends IBase<PK, P> {

	/**
	 * Interface fields are implicitly static and final, so every implementation shares this one
	 * logger, which logs under IRepository's name.
	 */
	final static Logger logger = LoggerFactory.getLogger(IRepository.class);

	/**
	 * 外部创建
	 * 
	 * @return
	 */
	default Map<String, String> createFieldAttributeSetting() {
		// Returns a new, empty, mutable map on each call.
		return new HashMap<String, String>();
	}

	/**
	 * 获取主键属性名
	 * 
	 * @return
	 */
	String getIdAttribute();

	/**
	 * 获取主键列名
	 * 
	 * @return
	 */
	String getIdField();

	/**
	 * 是否开启了列表缓存
	 * 
	 * @return
	 */
	default boolean isCacheListOpenning() {
		// Without an internal cache name, list caching is off whatever the properties say.
		if (StringUtil.isBlank(getInternalCacheName())) {
			return false;
		}
		boolean isCacheOpenning = false;
		if (J2CacheUtil.isCaching()) {
			// Lookup order: the per-class key "cache.<runtime class name>.list.enabled" falls back
			// to "cache.default.list.enabled", which falls back to false. getClass() gives the
			// runtime implementing class, not IRepository.
			String defaultPropertyKey = StringUtil.build("cache", ".default.list.enabled");
			boolean isCacheOpenningDefault = AppUtil.getProperty(defaultPropertyKey, Boolean.class, false);
			String propertyKey = StringUtil.build("cache", ".", this.getClass().getName(), ".list.enabled");
			isCacheOpenning = AppUtil.getProperty(propertyKey, Boolean.class, isCacheOpenningDefault);
			if (logger.isDebugEnabled()) {
				logger.debug("<==Cache List==> key {} is open {}.", propertyKey, isCacheOpenning);
			}
		}
		return isCacheOpenning;
	}

	/**
	 * 全文检索的是否开启
	 * 
	 * @return
	 */
	default boolean isElasticsearchOpenning() {
		// Returns false only when both index and type are blank; either one being set is enough to
		// go on to the property checks.
		if (StringUtil.isBlank(getInternalElasticsearchIndex()) && StringUtil.isBlank(getElasticsearchType())) {
			return false;
		}
		boolean isElasticsearchOpenning = false;
		if (ElasticsearchPropertyUtil.isElasticsearchEnabled()) {
			// Same two-level lookup as list caching: the per-class key falls back to the default
			// key, which falls back to false. Both are read only when Elasticsearch is enabled
			// globally.
			boolean isElasticsearchOpenningDefault = AppUtil.getProperty("elasticsearch.default.list.enabled", Boolean.class, false);
			String propertyKey = StringUtil.build("elasticsearch", ".", this.getClass().getName(), ".list.enabled");
			isElasticsearchOpenning = AppUtil.getProperty(propertyKey, Boolean.class, isElasticsearchOpenningDefault);
			if (logger.isDebugEnabled()) {
				logger.debug("<==Elasticsearch List==> key {} is open {}.", propertyKey, isElasticsearchOpenning);
			}
		}
		return isElasticsearchOpenning;
	}

	/**
	 * 全文检索的是否开启
	 * 
	 * @return
	 */
	default boolean isElasticsearchOpenning(String method) {
		if (StringUtil.isBlank(getInternalElasticsearchIndex()) && StringUtil.isBlank(getElasticsearchType())) {
			return false;
		}
		boolean isElasticsearchOpenning = false;
		if (ElasticsearchPropertyUtil.isElasticsearchEnabled()) {
			// Unlike the list overload, the default key is "elasticsearch.default.enabled" and the
			// per-class key includes the method name; for example, method "query" reads
			// "elasticsearch.<class name>.query.enabled".
			boolean isElasticsearchOpenningDefault = AppUtil.getProperty("elasticsearch.default.enabled", Boolean.class, false);
			String propertyKey = StringUtil.build("elasticsearch", ".", this.getClass().getName(), ".", method, ".enabled");
			isElasticsearchOpenning = AppUtil.getProperty(propertyKey, Boolean.class, isElasticsearchOpenningDefault);
			if (logger.isDebugEnabled()) {
				logger.debug("<==Elasticsearch List==> key {} is open {}.", propertyKey, isElasticsearchOpenning);
			}
		}
		return isElasticsearchOpenning;
	}

	/**
	 * 是否跳过内部查询
	 * 
	 * @return
	 */
	default Boolean isSkipInternal() {
		// The setter and remover below have no default. An implementation that keeps this state
		// must also override this getter, or setSkipInternal has no effect on it. The same holds
		// for the other flag pairs.
		return Boolean.FALSE;
	}

	/**
	 * 设置跳过内部查询
	 */
	void setSkipInternal();

	/**
	 * 移除跳过内部查询
	 */
	void removeSkipInternal();

	/**
	 * 判断/set 是否需要将缓存的主键转换成需要的类型
	 * 
	 * @return
	 */
	default Boolean isNonNeedKeyword() {
		// This flag defaults to TRUE, unlike the other flags.
		return Boolean.TRUE;
	}

	/**
	 * 设置是否需要将缓存的主键转换成需要的类型
	 */
	void setNonNeedKeyword();

	/**
	 * 移除是否需要将缓存的主键转换成需要的类型
	 */
	void removeNonNeedKeyword();

	/**
	 * 判断/设置 是否跳过缓存
	 * 
	 * @return
	 */
	default Boolean isSkipCache() {
		// transferPoList checks this flag before caching rows it fetched from the database.
		return Boolean.FALSE;
	}

	/**
	 * 设置跳过缓存
	 */
	void setSkipCache();

	/**
	 * 移除跳过缓存
	 */
	void removeSkipCache();

	/**
	 * 判断/设置 查询是否为了更新
	 * 
	 * @return
	 */
	default Boolean isForUpdate() {
		return Boolean.FALSE;
	}

	/**
	 * 设置查询是否为了更新
	 */
	void setForUpdate();

	/**
	 * 移除查询是否为了更新
	 */
	void removeForUpdate();

	/**
	 * 判断/设置 是否构建组合对象
	 * 
	 * @return
	 */
	default Boolean isBuildInternal() {
		// buildInternal returns at once unless this is overridden to return true.
		return Boolean.FALSE;
	}

	/**
	 * 设置构建组合对象
	 */
	void setBuildInternal();

	/**
	 * 移除构建组合对象
	 */
	void removeBuildInternal();

	/**
	 * 获取到相应的查询dao
	 * 
	 * @return
	 */
	IQueryDao<PK, P> queryDao();
	
	/**
	 * 从缓存获取
	 * 
	 * @param id
	 * @param isCopy
	 * @return
	 */
	P getCache(PK id,boolean isCopy);
	
	/**
	 * 转换po,根据po的主键内存中填充
	 * 
	 * @param p
	 * @return
	 */
	default P transferPo(P p) {
		// An empty p gives null. Otherwise the result is whatever get returns for p's id, so every
		// field of p except its id is ignored.
		if (BeanUtils.isEmpty(p)) {
			return null;
		}
		return this.get(p.getId());
	}

	/**
	 * 转换po列表
	 * 
	 * @param list
	 * @return
	 */
	default List<P> transferPoList(List<P> list) {
		// Null or empty input gives an immutable empty list, not the caller's list.
		if (BeanUtils.isEmpty(list)) {
			return Collections.emptyList();
		}
		// A PageList is refilled in place, so its page data stays with the result. Any other list
		// is copied into a new ArrayList, and the caller's list is left unchanged.
		if (list instanceof PageList) {
			// Holds misses in list order, mapped to their slot. A repeated id keeps only its last
			// index, so the earlier slot for that id stays null and is removed at the end.
			Map<PK, Integer> pkIndexMap = new LinkedHashMap<PK, Integer>();
			int sz = list.size();
			for (int i = 0; i < sz; i++) {
				// A miss writes null into the slot as a placeholder to be filled from the
				// database.
				P p = this.getCache(list.get(i).getId(),true);
				if (p == null) {// 需要查询数据库并缓存
					pkIndexMap.put(list.get(i).getId(), i);
				}
				list.set(i, p);
			}
			if (BeanUtils.isNotEmpty(pkIndexMap)) {
				List<PK> idsTemp = new ArrayList<PK>(pkIndexMap.keySet());
				// One query covers all misses. A slot whose id findByIds does not return stays
				// null. For example, with ids [a, b, c] where a is cached and only c is found, the
				// list becomes [A, null, C] and then [A, C].
				List<P> ps = this.queryDao().findByIds(idsTemp);
				if (BeanUtils.isNotEmpty(ps)) {
					for (int idx = 0; idx < ps.size(); idx++) {
						// The map value is unboxed to int, so each returned id must equal one of
						// the requested ids.
						list.set(pkIndexMap.get(ps.get(idx).getId()), ps.get(idx));
						// A row is cached only when the cache is not skipped, caching is on, and
						// TransactionHelper reports the id as not being transaction data for this
						// cache name.
						if (!this.isSkipCache() && this.isCacheOpenning() && TransactionHelper.isNotTransactionData(this.getCacheName(), this.getPKString(ps.get(idx).getId()))) {
							this.caching(ps.get(idx).getId(), ps.get(idx));
						}
					}
				}
			}
			// Runs before nulls are removed, so the list it receives still holds any unfilled
			// slots.
			loadInternalList(list);
			// removeAll with a singleton null removes every null entry, so the result can be
			// shorter than the input.
			list.removeAll(Collections.singleton(null));//剔除null;
			return list;
		} else {
			// Same flow as the PageList branch, but the result is built in a new list.
			List<P> result = new ArrayList<P>();
			Map<PK, Integer> pkIndexMap = new LinkedHashMap<PK, Integer>();
			int index = 0;
			for (P p : list) {
				P cachedPo = this.getCache(p.getId(),true);
				if (cachedPo == null) {// 需要查询数据库并缓存
					pkIndexMap.put(p.getId(), index);
				}
				result.add(cachedPo);
				index++;
			}
			if (BeanUtils.isNotEmpty(pkIndexMap)) {
				List<PK> idsTemp = new ArrayList<PK>(pkIndexMap.keySet());
				List<P> ps = this.queryDao().findByIds(idsTemp);
				if (BeanUtils.isNotEmpty(ps)) {
					for (int idx = 0; idx < ps.size(); idx++) {
						result.set(pkIndexMap.get(ps.get(idx).getId()), ps.get(idx));
						if (!this.isSkipCache() && this.isCacheOpenning() && TransactionHelper.isNotTransactionData(this.getCacheName(), this.getPKString(ps.get(idx).getId()))) {
							this.caching(ps.get(idx).getId(), ps.get(idx));
						}
					}
				}
			}
			loadInternalList(result);
			result.removeAll(Collections.singleton(null));//剔除null;
			return result;
		}
	}

	/**
	 * 加载内部值(循环遍历)
	 * 
	 * @param list
	 */
	default void loadInternalList(List<P> list) {
		if (BeanUtils.isEmpty(list)) {
			return;
		}
		// getInternal runs for each item unless the skip flag is set. buildInternal runs afterward
		// in either case.
		if (!this.isSkipInternal()) {// 如需要填充则进行单独填充
			for (P p : list) {
				getInternal(p);
			}
		}
		buildInternal(list);
	}

	/**
	 * 列表构建
	 * 
	 * @param list
	 *            不能为空
	 */
	default void buildInternal(List<P> list) {
		if (!this.isBuildInternal()) {
			return;
		}
	}

	/**
	 * 填充内部集合(外部重写)
	 * 
	 * @param p
	 *            不能为null
	 */
	default void getInternal(P p) {
		// Does nothing by default, so items stay as loaded unless this is overridden.
		return;
	}

	/**
	 * 计数
	 * 
	 * @return
	 */
	Integer countAll();

	/**
	 * 根据主键列表,获取未删除数据
	 * 
	 * @param ids
	 * @return
	 */
	List<P> findByIds(List<PK> ids);

	/**
	 * 从数据库获取
	 * 
	 * @param id
	 * @return
	 */
	P get(PK id);

	/**
	 * 从数据获取所有未被删除数据
	 * 
	 * @return
	 */
	List<P> findAll();

	/**
	 * 分页获取所有未被删除数据
	 * 
	 * @param page
	 * @return
	 */
	List<P> findPaged(Page page);

	/**
	 * 从库中查询所有
	 * 
	 * @return
	 */
	List<P> queryAll();

	/**
	 * 分页
	 * 
	 * @param filter
	 * @return
	 */
	List<P> query(QueryFilter filter);

	/**
	 * 根据键分页模糊查询游标
	 * 
	 * @param key
	 * @param value
	 * @param filter
	 * @return
	 */
	List<P> queryByKey(String key, String value, QueryFilter filter);

	/**
	 * 根据键分页模糊查询游标
	 * 
	 * @param key
	 * @param value
	 * @param filter
	 * @param isFuzzy
	 * @return
	 */
	List<P> queryByKey(String key, String value, QueryFilter filter, boolean isFuzzy);

	/**
	 * 根据键分页模糊查询
	 * 
	 * @param key
	 * @param value
	 * @param param
	 * @return
	 */
	List<P> findByKey(String key, String value, Object param);

	/**
	 * 获取所有未删除数据(模糊)
	 * 
	 * @return
	 */
	List<P> find();

}
