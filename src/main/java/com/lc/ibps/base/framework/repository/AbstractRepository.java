/*
 * Serves generic reads for one persistent type from one of three sources: an Elasticsearch index
 * when it is enabled for the operation name, a J2Cache channel, or the query DAO that each
 * subclass supplies. Per-thread flags steer every call: skip cache, skip internal loading, build
 * internal, for-update and no-keyword. They live in transmittable thread locals, are set by the
 * set methods, read by the is methods, and stay in force until the matching remove method runs.
 * Cached list reads fetch id rows and resolve them through transferPoList. Single and id lookups
 * try the cache, fill misses from the DAO and write them back. Flat TreeType lists can also be
 * folded into a forest by depth.
 */
package com.lc.ibps.base.framework.repository;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.IQueryFilterCreateService;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanCopier;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.domain.Domain;
import com.lc.ibps.base.framework.helper.MapBuilder;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.framework.persistence.entity.TreeType;
import com.lc.ibps.base.framework.tx.TransactionHelper;
import com.lc.ibps.base.framework.utils.J2CacheUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.oschina.j2cache.CacheChannel;
import net.oschina.j2cache.CacheObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRepository<PK extends Serializable, P extends PO<PK>, D extends Domain<PK, P>> implements IRepository<PK, P, D> {
	private final static Logger logger = LoggerFactory.getLogger(AbstractRepository.class);
	/**
	 * Both beans are looked up once, when the repository instance is constructed, not on each
	 * call.
	 */
	private IbpsElasticsearchRepository ibpsElasticsearchRepository = AppUtil.getBean(IbpsElasticsearchRepository.class);
	private IQueryFilterCreateService queryFilterCreateService = AppUtil.getBean(IQueryFilterCreateService.class);
	private CacheChannel cache;
	/**
	 * 跳过内部关联
	 */
	private ThreadLocal<String> internal = new TransmittableThreadLocal<String>();
	/**
	 * 跳过缓存
	 */
	private ThreadLocal<String> skipCache = new TransmittableThreadLocal<String>();
	/**
	 * 是否构建内部关联
	 */
	private ThreadLocal<String> buildInternal = new TransmittableThreadLocal<String>();
	/**
	 * 是否返回缓存数据的副本
	 */
	private ThreadLocal<String> forUpdate = new TransmittableThreadLocal<String>();

	/**
	 * 是否不需要keyword字段
	 */
	private ThreadLocal<String> isNonNeedKeyword = new TransmittableThreadLocal<String>();

	@Override
	public CacheChannel getCache() {
		// The channel is resolved lazily on first use and kept in the field; without locking, two
		// threads may both fetch and assign it.
		if (BeanUtils.isEmpty(cache)) {
			cache = J2CacheUtil.getChannel();
		}
		return cache;
	}

	/**
	 * A fresh MapBuilder is returned on every call, so builders are never shared.
	 */
	public MapBuilder b() {
		return new MapBuilder();
	}

	@Override
	public Boolean isNonNeedKeyword() {
		// Only presence matters: the setter stores "0", which is non-blank, so any stored value
		// reads as true until remove is called.
		return StringUtil.isNotBlank(isNonNeedKeyword.get());
	}

	@Override
	public void setNonNeedKeyword() {
		isNonNeedKeyword.set("0");
	}

	@Override
	public void removeNonNeedKeyword() {
		isNonNeedKeyword.remove();
	}

	@Override
	public Boolean isSkipInternal() {
		return StringUtil.isNotBlank(internal.get());
	}

	@Override
	public void setSkipInternal() {
		internal.set("0");
	}

	@Override
	public void removeSkipInternal() {
		internal.remove();
	}

	@Override
	public Boolean isSkipCache() {
		return StringUtil.isNotBlank(skipCache.get());
	}

	@Override
	public void setSkipCache() {
		skipCache.set("0");
	}

	@Override
	public void removeSkipCache() {
		skipCache.remove();
	}

	@Override
	public Boolean isForUpdate() {
		return StringUtil.isNotBlank(forUpdate.get());
	}

	@Override
	public void setForUpdate() {
		forUpdate.set("0");
	}

	@Override
	public void removeForUpdate() {
		forUpdate.remove();
	}

	@Override
	public Boolean isBuildInternal() {
		return StringUtil.isNotBlank(buildInternal.get());
	}

	@Override
	public void setBuildInternal() {
		buildInternal.set("0");
	}

	@Override
	public void removeBuildInternal() {
		buildInternal.remove();
	}

	/******************************** ElasticSearch Operation Begin ********************************/
	@Override
	public Map<String, String> createFieldAttributeSetting() {
		// The field settings are derived from the PO class alone, so every call for the same
		// repository yields the same mapping.
		return ibpsElasticsearchRepository.createFieldAttributeSetting(getPoClass());
	}

	/******************************** ElasticSearch Operation End ********************************/

	/******************************** Data Repository Operation Begin ********************************/

	/**
	 * @see com.lc.ibps.base.framework.repository.IRepository#countAll()
	 */
	@Override
	public Integer countAll() {
		// Counting always goes to the DAO; neither Elasticsearch nor the cache is consulted.
		return getQueryDao().countAll();
	}

	/**
	 * @see com.lc.ibps.base.framework.repository.IRepository#findAll()
	 */
	@Override
	public List<P> findAll() {
		// The keyword argument is the inverse of the thread flag: it is true unless
		// setNonNeedKeyword was called on this thread.
		if (isElasticsearchOpenning("findAll")) {
			return ibpsElasticsearchRepository.findAll(getElasticsearchIndex(), getElasticsearchType(), getPoClass(), createFieldAttributeSetting(), "findAll", !isNonNeedKeyword());
		}
		return getQueryDao().findAll();
	}

	/**
	 * @see com.lc.ibps.base.framework.repository.IRepository#findPaged(com.lc.ibps.api.base.page.Page)
	 */
	@Override
	public List<P> findPaged(Page page) {
		if (isElasticsearchOpenning("findPaged")) {
			return ibpsElasticsearchRepository.findPaged(getElasticsearchIndex(), getElasticsearchType(), page, getPoClass(), createFieldAttributeSetting(), "findPaged", !isNonNeedKeyword());
		}
		// In cache mode the DAO returns rows for the page with a null first argument, and
		// transferPoList turns them into full objects; the skip-cache flag is not checked on this
		// path.
		if (isCacheOpenning()) {// 启用二级缓存
			List<P> ids = getQueryDao().findIdsPaged(null, page);
			List<P> datas = transferPoList(ids);
			if (BeanUtils.isEmpty(datas)) {
				return Collections.emptyList();
			}
			return datas;
		}
		List<P> result = getQueryDao().findPaged(page);
		// loadInternalList runs before the emptiness check, so it can receive a null or empty
		// list.
		loadInternalList(result);
		if (BeanUtils.isEmpty(result)) {
			return Collections.emptyList();
		}
		return result;
	}

	/**
	 * @see com.lc.ibps.base.framework.repository.IRepository#findByIds(java.util.List)
	 */
	@Override
	public List<P> findByIds(List<PK> ids) {
		if (isElasticsearchOpenning("findByIds")) {
			return ibpsElasticsearchRepository.findByIds(getElasticsearchIndex(), getElasticsearchType(), ids, getPoClass(), createFieldAttributeSetting(), "findByIds", !isNonNeedKeyword());
		}
		// Setting the skip-cache flag forces the plain DAO path even when caching is enabled.
		if (!isSkipCache() && isCacheOpenning()) {
			return findByIdsInner2(ids);
		} else {
			return findByIdsInner(ids);
		}
	}

	protected List<P> findByIdsInner(List<PK> ids) {
		return getQueryDao().findByIds(ids);
	}

	/**
	 * @see com.lc.ibps.base.framework.repository.IRepository#findByIds(java.util.List)
	 */
	protected List<P> findByIdsInner2(List<PK> ids) {
		// Example: ids [a,b,c] where a hits and b,c miss gives datas [A,null,null] and pkIndexMap
		// {b:1,c:2}. The DAO may return [C,B] in any order, because each row is placed by its own
		// id. Ids the DAO does not return stay null and are removed at the end. The result can
		// therefore be shorter than ids while keeping the relative order. A duplicate missed id
		// keeps only its last index, so the earlier slot stays null and is dropped.
		List<P> datas = new ArrayList<P>();
		Map<PK, Integer> pkIndexMap = new LinkedHashMap<PK, Integer>();
		int index = 0;
		for (PK pk : ids) {
			// Internal loading is skipped per item here and done once for the whole list by
			// loadInternalList below.
			P p = getCache(pk, true);
			if (p == null) {
				pkIndexMap.put(pk, index);// 记录未命中缓存的位置
			}
			datas.add(p);
			index++;
		}
		if (BeanUtils.isNotEmpty(pkIndexMap)) {
			List<PK> idsTemp = new ArrayList<PK>(pkIndexMap.keySet());
			List<P> ps = getQueryDao().findByIds(idsTemp);
			if (BeanUtils.isNotEmpty(ps)) {
				for (int idx = 0; idx < ps.size(); idx++) {
					datas.set(pkIndexMap.get(ps.get(idx).getId()), ps.get(idx));// 按原位置回填数据库查询结果
					// Write-back happens only when TransactionHelper.isNotTransactionData reports
					// the key as not held by the current transaction.
					if (!isSkipCache() && isCacheOpenning() && TransactionHelper.isNotTransactionData(getCacheName(), getPKString(ps.get(idx).getId()))) {
						caching(ps.get(idx).getId(), ps.get(idx));
					}
				}
			}
		}
		loadInternalList(datas);
		// Removing a singleton null collection strips every null slot, including unreturned ids.
		datas.removeAll(Collections.singleton(null));//剔除null;
		return datas;
	}

	@Override
	public void buildInternal(List<P> list) {
		// A no-op unless setBuildInternal was called on this thread; the skip-internal flag is
		// then also checked for each element.
		if (!isBuildInternal()) {
			return;
		}
		buildInternalList(list);
	}

	protected void buildInternalList(List<P> list) {
		for (P p : list) {
			if (!isSkipInternal()) {
				getInternal(p);
			}
		}
	}

	/**
	 * @see com.lc.ibps.base.framework.repository.IRepository#getIdAttribute()
	 */
	@Override
	public String getIdAttribute() {
		// Takes the value of the first entry the map yields, or "id" when the map is empty; which
		// entry is first depends on that map's iteration order.
		Map<String, String> idFieldAttributeSetting = ibpsElasticsearchRepository.createIdFieldAttributeSetting(getPoClass());
		Set<Map.Entry<String, String>> entries = idFieldAttributeSetting.entrySet();
		String idField = "id";
		for (Iterator<Map.Entry<String, String>> iterator = entries.iterator(); iterator.hasNext();) {
			Map.Entry<String, String> entry = iterator.next();
			idField = entry.getValue();
			break;
		}
		return idField;
	}

	@Override
	public String getIdField() {
		// Mirrors getIdAttribute but returns the entry's key, defaulting to "id_" when the map is
		// empty.
		Map<String, String> idFieldAttributeSetting = ibpsElasticsearchRepository.createIdFieldAttributeSetting(getPoClass());
		Set<Map.Entry<String, String>> entries = idFieldAttributeSetting.entrySet();
		String idField = "id_";
		for (Iterator<Map.Entry<String, String>> iterator = entries.iterator(); iterator.hasNext();) {
			Map.Entry<String, String> entry = iterator.next();
			idField = entry.getKey();
			break;
		}
		return idField;
	}

	/**
	 * @see com.lc.ibps.base.framework.repository.IRepository#get(java.io.Serializable)
	 */
	@Override
	public P get(PK id) {
		if (isElasticsearchOpenning("get")) {
			// The id lookup becomes an equality filter on getIdField; the first hit is returned,
			// or null when there is none.
			QueryFilter queryFilter = queryFilterCreateService.createDefaultFilter();
			queryFilter.addFilterWithRealValue(getIdField(), id, id, QueryOP.EQUAL);
			List<P> datas = ibpsElasticsearchRepository.query(getElasticsearchIndex(), getElasticsearchType(), queryFilter, getPoClass(), createFieldAttributeSetting(), "get", !isNonNeedKeyword());
			return BeanUtils.isEmpty(datas) ? null : datas.get(0);
		}
		// Passing false means a cache hit also loads internal data, unless the thread's
		// skip-internal flag is set.
		P p = getCache(id, false);
		if (BeanUtils.isNotEmpty(p)) {
			return p;
		}

		// The DAO result may be null, and getInternal is still called with it.
		p = getQueryDao().get(id);
		if (!isSkipInternal()) {
			getInternal(p);
		}
		if (!isSkipCache() && isCacheOpenning() && TransactionHelper.isNotTransactionData(getCacheName(), getPKString(id))) {
			// The DAO result is handed to caching even when it is null. A copy is returned unless
			// for-update switching is open and this thread has not set forUpdate; in that case the
			// caller gets the same instance that was passed to caching.
			caching(id, p);
			if (isForUpdateOpenning()) {
				if (isForUpdate()) {
					return p == null ? null : BeanCopier.copy(p);
				}
				return p;
			}
			return p == null ? null : BeanCopier.copy(p);
		}
		return p;
	}

	@Override
	public P getCache(PK id, boolean skipInternal) {
		// Returns null when caching is skipped or closed, when the key belongs to transactional
		// data, on a miss, or when the cached object's class is not exactly the PO class.
		if (!isSkipCache() && isCacheOpenning() && TransactionHelper.isNotTransactionData(getCacheName(), getPKString(id))) {
			if (logger.isTraceEnabled()) {
				logger.trace("<==Caching==> Getting <{}> data from cache...", id);
			}
			// The third argument, isCacheNullObject, is passed through to the channel's get.
			CacheObject cacheObject = getCache().get(getCacheName(), getPKString(id), isCacheNullObject());
			P p = (P) cacheObject.getValue();
			if (p != null) {
				if (logger.isTraceEnabled()) {
					logger.trace("<==Caching==> Return <{}> data from cache level <{}> of po {}.", id, cacheObject.getLevel(), p);
				}
				// The comparison is exact Class equality, so a cached instance of a subclass
				// counts as a mismatch and is treated as a miss.
				if (!p.getClass().equals(getPoClass())) {
					if (LOGGER.isWarnEnabled()) {
						LOGGER.warn("dist object[{}] is not match with the request object[{}]", p.getClass().getName(), this.getPoClass().getName());
					}
					return null;
				}
				if (!isSkipInternal() && !skipInternal) {
					getInternal(p);
				}
				// The same copy rule as in get applies: the shared cached instance is returned
				// only in for-update mode without the thread's forUpdate flag.
				if (isForUpdateOpenning()) {
					if (isForUpdate()) {
						return BeanCopier.copy(p);
					}
					return p;
				}
				return BeanCopier.copy(p);
			}
		}
		return null;
	}

	/**
	 * @see com.lc.ibps.base.framework.repository.IRepository#queryAll()
	 */
	@Override
	public List<P> queryAll() {
		return getQueryDao().queryAll();
	}

	/**
	 * @see com.lc.ibps.base.framework.repository.IRepository#query(com.lc.ibps.api.base.query.QueryFilter)
	 */
	@Override
	public List<P> query(QueryFilter queryFilter) {
		if (isElasticsearchOpenning("query")) {
			return ibpsElasticsearchRepository.query(getElasticsearchIndex(), getElasticsearchType(), queryFilter, getPoClass(), createFieldAttributeSetting(), "query", !isNonNeedKeyword());
		}
		// List caching needs the extra isCacheListOpenning switch; here the DAO returns id rows
		// for transferPoList, and rtn is not applied.
		if (!isSkipCache() && isCacheOpenning() && isCacheListOpenning()) {// 启用二级缓存
			List<P> result = getQueryDao().queryIdsByQueryFilter(queryFilter);
			return transferPoList(result);
		}
		List<P> result = getQueryDao().queryByQueryFilter(queryFilter);
		loadInternalList(result);
		// rtn replaces a null DAO result with an empty PageList; a non-null list, even an empty
		// one, passes through unchanged.
		return rtn(queryFilter, result);
	}

	/**
	 * @see com.lc.ibps.base.framework.repository.IRepository#queryByKey(java.lang.String,
	 * java.lang.String, com.lc.ibps.api.base.query.QueryFilter)
	 */
	@Override
	public List<P> queryByKey(String originSqlKey, String cacheSqlKey, QueryFilter queryFilter) {
		// originSqlKey doubles as the Elasticsearch operation name, so enabling it per operation
		// is keyed by the statement id.
		if (isElasticsearchOpenning(originSqlKey)) {
			return ibpsElasticsearchRepository.query(getElasticsearchIndex(), getElasticsearchType(), queryFilter, getPoClass(), createFieldAttributeSetting(), originSqlKey, !isNonNeedKeyword());
		}
		if (!isSkipCache() && isCacheOpenning() && isCacheListOpenning()) {// 启用二级缓存
			// A blank cacheSqlKey falls back to the original statement with a warning, returning
			// full rows and an immutable empty list when there is nothing.
			if (StringUtil.isBlank(cacheSqlKey)) {// 关闭二级缓存
				logger.warn("Cache Sql Key is null.");
				List<P> result = getQueryDao().queryByQueryFilter(originSqlKey, queryFilter);
				loadInternalList(result);
				if (BeanUtils.isEmpty(result)) {
					return Collections.emptyList();
				}
				return result;
			}
			List<P> result = getQueryDao().queryByQueryFilter(cacheSqlKey, queryFilter);
			List<P> datas = transferPoList(result);
			if (BeanUtils.isEmpty(datas)) {
				return Collections.emptyList();
			}
			return datas;
		}
		List<P> result = getQueryDao().queryByQueryFilter(originSqlKey, queryFilter);
		loadInternalList(result);
		return rtn(queryFilter, result);
	}

	/**
	 *
	 * @see com.lc.ibps.base.framework.repository.IRepository#queryByKey(java.lang.String, java.lang.String, com.lc.ibps.api.base.query.QueryFilter, boolean)
	 */
	@Override
	public List<P> queryByKey(String originSqlKey, String cacheSqlKey, QueryFilter queryFilter, boolean isSkipInternal) {
		if (isElasticsearchOpenning(originSqlKey)) {
			return ibpsElasticsearchRepository.query(getElasticsearchIndex(), getElasticsearchType(), queryFilter, getPoClass(), createFieldAttributeSetting(), originSqlKey, !isNonNeedKeyword());
		}
		if (!isSkipCache() && isCacheOpenning() && isCacheListOpenning()) {// 启用二级缓存
			if (StringUtil.isBlank(cacheSqlKey)) {// 关闭二级缓存
				logger.warn("Cache Sql Key is null.");
				List<P> result = getQueryDao().queryByQueryFilter(originSqlKey, queryFilter);
				loadInternalList(result);
				if (BeanUtils.isEmpty(result)) {
					return Collections.emptyList();
				}
				return result;
			}
			List<P> result = getQueryDao().queryByQueryFilter(cacheSqlKey, queryFilter);
			// The parameter shadows the thread-flag method of the same name. When it is true, the
			// rows of the cacheSqlKey statement are returned as they come, without transferPoList
			// and without the empty-list substitution.
			if (isSkipInternal) {
				return result;
			} else {
				List<P> datas = transferPoList(result);
				if (BeanUtils.isEmpty(datas)) {
					return Collections.emptyList();
				}
				return datas;
			}
		}
		List<P> result = getQueryDao().queryByQueryFilter(originSqlKey, queryFilter);
		// Both branches go through rtn; they differ only in whether loadInternalList runs.
		if (isSkipInternal) {
			return rtn(queryFilter, result);
		} else {
			loadInternalList(result);
			return rtn(queryFilter, result);
		}
	}

	private List<P> rtn(QueryFilter queryFilter, List<P> result) {
		if (result == null) {
			if (queryFilter.getPage() == null) {
				return new PageList<P>();
			} else {
				// With a page, the empty result carries the filter's page number and page size
				// together with 0.
				return new PageList<P>(new PageResult(queryFilter.getPage().getPageNo(), queryFilter.getPage().getPageSize(), 0));
			}
		} else {
			return result;
		}
	}

	/**
	 * @see com.lc.ibps.base.framework.repository.IRepository#findByKey(java.lang.String, java.lang.String, java.lang.Object)
	 */
	@Override
	public List<P> findByKey(String originSqlKey, String cacheSqlKey, Object param) {
		// Unlike query and queryByKey, this method has no Elasticsearch branch, and every empty
		// result becomes an immutable empty list.
		if (!isSkipCache() && isCacheOpenning() && isCacheListOpenning()) {// 启用二级缓存
			if (StringUtil.isBlank(cacheSqlKey)) {// 关闭二级缓存
				logger.warn("Cache Sql Key is null.");
				List<P> result = getQueryDao().findByKey(originSqlKey, param);
				loadInternalList(result);
				if (BeanUtils.isEmpty(result)) {
					return Collections.emptyList();
				}
				return result;
			}
			List<P> result = getQueryDao().findByKey(cacheSqlKey, param);
			List<P> datas = transferPoList(result);
			if (BeanUtils.isEmpty(datas)) {
				return Collections.emptyList();
			}
			return datas;
		}
		List<P> result = getQueryDao().findByKey(originSqlKey, param);
		loadInternalList(result);
		if (BeanUtils.isEmpty(result)) {
			return Collections.emptyList();
		}
		return result;
	}

	/**
	 * @see com.lc.ibps.base.framework.repository.IRepository#find()
	 */
	@Override
	public List<P> find() {
		// Delegates to findAll, so the Elasticsearch branch applies here as well.
		return findAll();
	}

	/**
	 * @see com.lc.ibps.base.framework.repository.IRepository#queryDao()
	 */
	@Override
	public IQueryDao<PK, P> queryDao() {
		return getQueryDao();
	}

	/**
	 * Subclasses supply the DAO; every non-Elasticsearch, non-cache read in this class goes
	 * through it.
	 */
	protected abstract IQueryDao<PK, P> getQueryDao();

	/******************************** Data Repository Operation End ********************************/

	@SuppressWarnings("unchecked")
	protected List<P> convertToTree(List<P> pos) {
		// The depth bound comes first, so the builder makes exactly maxDepth passes; if
		// getMaxDepth returns 0, no pass runs and the tree is empty.
		Integer maxDepth = getMaxDepth(pos);
		return convertToTree(pos, maxDepth);
	}

	/**
	 * Example: A(depth 1), B(depth 2, parent A), C(depth 3, parent B), D(depth 2, parent X). Pass
	 * 1 gives tree [A]. Pass 2 attaches B to A and drops D, since X was never placed. Pass 3
	 * attaches C to B. Nodes whose parent is not placed are lost together with all of their
	 * descendants.
	 */
	private List<P> convertToTree(List<P> pos, Integer maxDepth) {
		List<P> tree = new ArrayList<P>();
		List<P> tempList = new ArrayList<P>();
		for (int i = 1; i <= maxDepth; i++) {
			for (P po : pos) {
				// The break ends only the current depth pass; later passes rescan from the start
				// and stop at the same element.
				if (!(po instanceof TreeType)) {// 非TreeType类型，不再处理
					break;
				}
				@SuppressWarnings("rawtypes")
				TreeType tPo = (TreeType) po;
				if (tPo.getDepth().intValue() == i) {
					// Depth-1 nodes become roots whatever their parentId holds.
					if (i == 1) {
						tree.add(po);
						tempList.add(po);
					} else {
						@SuppressWarnings("rawtypes")
						TreeType tInPo;
						P tempPo = null;
						// A node is attached to every placed parent at depth i-1 with a matching
						// id, but it is added to tempList at most once.
						for (P inPo : tempList) {
							tInPo = (TreeType) inPo;
							if (tInPo.getDepth().intValue() == i - 1) {
								if (tPo.getParentId().equals(tInPo.getId())) {
									tInPo.addSub(po);
									tempPo = po;
								}
							}
						}
						if (tempPo != null) {
							tempList.add(tempPo);
						}
					}
				}
			}
		}
		return tree;
	}

	protected Integer getMaxDepth(List<P> pos) {
		// Starting at 1 means an empty list yields depth 1, and depths below 1 never lower the
		// bound.
		Integer maxDepth = 1;
		for (int i = 0; i < pos.size(); i++) {
			P po = pos.get(i);
			// Any non-TreeType element forces 0, discarding depths already seen, which makes
			// convertToTree return an empty list.
			if (!(po instanceof TreeType)) {// 非TreeType类型，深度记为0
				maxDepth = 0;
				break;
			}
			@SuppressWarnings("rawtypes")
			TreeType treeType = (TreeType) po;
			if (treeType.getDepth().intValue() > maxDepth) {
				maxDepth = treeType.getDepth();
			}
		}
		return maxDepth;
	}
}
