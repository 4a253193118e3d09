/*
 * Keeps TestPo rows in an insertion-ordered map keyed by id and answers both write and query DAO
 * calls from it. Every read method except countAll bumps the reads counter exactly once per call,
 * so a test can count the reads that reached it; keyed writes are only logged in keyCalls. Paged
 * and ids-only queries reuse findAll and queryByQueryFilter, so each also counts as one read.
 */
package com.lc.ibps.base.framework.support;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryField;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.framework.persistence.dao.IDao;
import com.lc.ibps.base.framework.persistence.dao.IQueryDao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * 测试用内存DAO（调用方的部分），记录读库次数与按 sqlKey 的调用。
 */
public class MemoryDao implements IDao<String, TestPo>, IQueryDao<String, TestPo> {

	/**
	 * create and update both put by id, so update on an unknown id inserts it, and re-putting an
	 * existing id keeps its original position in iteration order.
	 */
	public final Map<String, TestPo> rows = new LinkedHashMap<>();
	/**
	 * Counts calls, not rows returned; countAll does not touch it.
	 */
	public final AtomicInteger reads = new AtomicInteger();
	public final List<String> keyCalls = new ArrayList<>();

	public void create(TestPo p) { rows.put(p.getId(), p); }
	public void update(TestPo p) { rows.put(p.getId(), p); }
	public void delete(String id) { rows.remove(id); }
	public void createMybatisBatch(List<TestPo> ps) { ps.forEach(this::create); }
	public void updateMybatisBatch(List<TestPo> ps) { ps.forEach(this::update); }
	/**
	 * Only records "sqlKey:params"; rows are not changed.
	 */
	public void updateByKey(String sqlKey, Object params) { keyCalls.add(sqlKey + ":" + params); }
	public void deleteByKey(String sqlKey, Object params) { keyCalls.add(sqlKey + ":" + params); }

	/**
	 * Counts a read even when the id is absent and null is returned.
	 */
	public TestPo get(String id) { reads.incrementAndGet(); return rows.get(id); }
	public Integer countAll() { return rows.size(); }
	public List<TestPo> findAll() { reads.incrementAndGet(); return new ArrayList<>(rows.values()); }
	public List<TestPo> queryAll() { return findAll(); }
	/**
	 * pageNo starts at 1. With 5 rows and size 2, page 2 yields rows 3 and 4, page 3 yields row 5,
	 * and page 4 clamps from to 5 and yields an empty list; a pageNo below 1 makes from negative
	 * and subList throws.
	 */
	public List<TestPo> findPaged(Page page) {
		List<TestPo> all = findAll();
		int from = Math.min((page.getPageNo() - 1) * page.getPageSize(), all.size());
		return all.subList(from, Math.min(from + page.getPageSize(), all.size()));
	}
	/**
	 * params is ignored; paging is the same as findPaged.
	 */
	public List<TestPo> findIdsPaged(Object params, Page page) { return idsOnly(findPaged(page)); }
	/** 按库中顺序返回，而非主键列表的顺序 */
	public List<TestPo> findByIds(List<String> ids) {
		reads.incrementAndGet();
		return rows.values().stream().filter(p -> ids.contains(p.getId())).collect(Collectors.toList());
	}
	public List<TestPo> queryByQueryFilter(QueryFilter filter) {
		reads.incrementAndGet();
		// Conditions are ANDed and the operator is ignored; an empty condition list matches every
		// row.
		return rows.values().stream().filter(p -> filter.getQueryFields().stream().allMatch(f -> matches(p, f))).collect(Collectors.toList());
	}
	/**
	 * sqlKey is ignored.
	 */
	public List<TestPo> queryByQueryFilter(String sqlKey, QueryFilter filter) { return queryByQueryFilter(filter); }
	public List<TestPo> queryIdsByQueryFilter(QueryFilter filter) { return idsOnly(queryByQueryFilter(filter)); }
	public List<TestPo> findByKey(String sqlKey, Object params) {
		reads.incrementAndGet();
		// params must be a Map holding "name", or the cast throws; a row whose name is null makes
		// equals throw.
		return rows.values().stream().filter(p -> p.getName().equals(((Map<?, ?>) params).get("name"))).collect(Collectors.toList());
	}

	private static boolean matches(TestPo p, QueryField f) {
		// The field "name_" compares the name, "parent_id_" compares parentId, and any other field
		// compares the id. realValue goes through String.valueOf, so an Integer 7 matches id "7",
		// and a null realValue becomes the text "null".
		Object value = "name_".equals(f.getField()) ? p.getName() : "parent_id_".equals(f.getField()) ? p.getParentId() : p.getId();
		return String.valueOf(f.getRealValue()).equals(value);
	}

	private static List<TestPo> idsOnly(List<TestPo> ps) {
		// Each copy keeps only the id; name, parentId and depth are null and subs is a new empty
		// list.
		return ps.stream().map(p -> new TestPo(p.getId(), null, null, null)).collect(Collectors.toList());
	}
}
