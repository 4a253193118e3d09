/*
 * Plain tree node with an id, name, parent id, depth and a list of child nodes.
 */
package com.lc.ibps.base.framework.support;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.base.framework.persistence.entity.TreeType;

import java.util.ArrayList;
import java.util.List;

/**
 * 测试用持久化对象：带名称的树节点。
 */
public class TestPo extends AbstractPo<String> implements TreeType<TestPo> {

	private static final long serialVersionUID = 1L;

	private String name;
	private String parentId;
	private Integer depth;
	/**
	 * Starts as an empty list, so addSub works without calling setSubs; after setSubs(null),
	 * addSub throws.
	 */
	private List<TestPo> subs = new ArrayList<>();

	public TestPo() {
	}

	/**
	 * Sets the inherited id field directly; any argument may be null, as in MemoryDao's ids-only
	 * copies.
	 */
	public TestPo(String id, String name, String parentId, Integer depth) {
		this.id = id;
		this.name = name;
		this.parentId = parentId;
		this.depth = depth;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getParentId() { return parentId; }
	public void setParentId(String parentId) { this.parentId = parentId; }
	public Integer getDepth() { return depth; }
	public void setDepth(Integer depth) { this.depth = depth; }
	public List<TestPo> getSubs() { return subs; }
	public void setSubs(List<TestPo> subs) { this.subs = subs; }

	@Override
	public void addSub(TestPo sub) {
		// Appends without checking parentId or duplicates, so adding a child twice lists it twice.
		subs.add(sub);
	}
}
