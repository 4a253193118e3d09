/*
 * Keeps demo rows in an insertion-ordered map in place of a database, storing a copy of each
 * object on write and handing out fresh copies on read, so no caller can change a stored row
 * through a reference it still holds. The counter behind getReads rises once per get, findAll,
 * queryAll or findByIds call, which lets the demo tell whether a lookup reached the DAO at all.
 * Every paged, filtered or sqlKey method throws UnsupportedOperationException.
 */
package com.lc.ibps.example;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.framework.persistence.dao.IDao;
import com.lc.ibps.base.framework.persistence.dao.IQueryDao;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/**
 * 示例内存DAO：以 LinkedHashMap 代替数据库，存取的都是副本，并记录读库次数。
 */
@Repository
public class DemoDao implements IDao<String, DemoPo>, IQueryDao<String, DemoPo> {

	/**
	 * Keyed by PO id; LinkedHashMap keeps insertion order, so findAll and findByIds list rows in
	 * the order they were first stored.
	 */
	private final Map<String, DemoPo> rows = new LinkedHashMap<>();
	private int reads;

	/**
	 * 读库次数
	 */
	public int getReads() { return reads; }

	/**
	 * put overwrites, so create on an existing id replaces that row just as update does; the
	 * stored copy never carries children.
	 */
	public void create(DemoPo p) { rows.put(p.getId(), p.copy()); }
	public void update(DemoPo p) { rows.put(p.getId(), p.copy()); }
	public void delete(String id) { rows.remove(id); }
	public void createMybatisBatch(List<DemoPo> ps) { ps.forEach(this::create); }
	public void updateMybatisBatch(List<DemoPo> ps) { ps.forEach(this::update); }

	public DemoPo get(String id) {
		// Counted before the lookup, so a miss also counts as one read.
		reads++;
		DemoPo p = rows.get(id);
		return p == null ? null : p.copy();
	}

	public Integer countAll() { return rows.size(); }
	public List<DemoPo> queryAll() { return findAll(); }

	public List<DemoPo> findAll() {
		reads++;
		return rows.values().stream().map(DemoPo::copy).collect(Collectors.toList());
	}

	public List<DemoPo> findByIds(List<String> ids) {
		reads++;
		// Each stored row is tested against ids, so results follow stored order rather than the
		// order of ids, a repeated id yields its row once, and ids must not be null.
		return rows.values().stream().filter(p -> ids.contains(p.getId())).map(DemoPo::copy).collect(Collectors.toList());
	}

	/* 示例用不到分页、过滤与 sqlKey */
	public void updateByKey(String sqlKey, Object params) { throw unsupported(); }
	public void deleteByKey(String sqlKey, Object params) { throw unsupported(); }
	public List<DemoPo> findPaged(Page page) { throw unsupported(); }
	public List<DemoPo> findIdsPaged(Object params, Page page) { throw unsupported(); }
	public List<DemoPo> queryByQueryFilter(QueryFilter filter) { throw unsupported(); }
	public List<DemoPo> queryByQueryFilter(String sqlKey, QueryFilter filter) { throw unsupported(); }
	public List<DemoPo> queryIdsByQueryFilter(QueryFilter filter) { throw unsupported(); }
	public List<DemoPo> findByKey(String sqlKey, Object params) { throw unsupported(); }

	/**
	 * Returned rather than thrown so each stub can write throw unsupported() and still compile as
	 * a method with a return value.
	 */
	private static UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException("示例DAO未实现");
	}
}
