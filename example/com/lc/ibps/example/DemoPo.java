/*
 * Models a named tree node with a parent id and depth; copy gives DemoDao its row snapshots,
 * addSub and the children list let tree building attach child nodes, and toString prints the
 * nested result.
 */
package com.lc.ibps.example;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.base.framework.persistence.entity.TreeType;

import java.util.ArrayList;
import java.util.List;

/**
 * 示例持久化对象：带名称的树节点（调用方自己的 PO）。
 */
public class DemoPo extends AbstractPo<String> implements TreeType<DemoPo> {

	private static final long serialVersionUID = 1L;

	private String name;
	private String parentId;
	private Integer depth;
	/**
	 * Starts empty for every new node, each copy included, so children gathered by tree building
	 * never reach DemoDao.
	 */
	private List<DemoPo> children = new ArrayList<>();

	public DemoPo(String name, String parentId, Integer depth) {
		this.name = name;
		this.parentId = parentId;
		this.depth = depth;
	}

	/**
	 * 复制（不含子节点），内存DAO用它模拟库中的一行
	 */
	public DemoPo copy() {
		DemoPo p = new DemoPo(name, parentId, depth);
		p.setId(id);
		return p;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getParentId() { return parentId; }
	public Integer getDepth() { return depth; }
	public List<DemoPo> getChildren() { return children; }

	@Override
	public void addSub(DemoPo sub) {
		children.add(sub);
	}

	@Override
	public String toString() {
		// A leaf prints as its name alone, a parent as its name followed by the list's bracketed
		// form, e.g. Root v2 [Child].
		return children.isEmpty() ? name : name + " " + children;
	}
}
