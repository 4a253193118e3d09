package com.lc.ibps.base.framework.persistence.entity;

import java.io.Serializable;

/**
 * 树形结构对象接口。
 *
 * @param <T> 子节点类型
 */
public interface TreeType<T> {

	/**
	 * 获取深度，根节点为1
	 *
	 * @return
	 */
	Integer getDepth();

	/**
	 * 获取父节点ID
	 *
	 * @return
	 */
	Serializable getParentId();

	/**
	 * 获取节点ID
	 *
	 * @return
	 */
	Serializable getId();

	/**
	 * 添加子节点
	 *
	 * @param sub
	 */
	void addSub(T sub);
}
