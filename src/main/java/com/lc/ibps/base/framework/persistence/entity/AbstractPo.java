/*
 * Base for persistent objects that holds the primary key and, during an update, the previous state
 * exposed through getOldData.
 */
package com.lc.ibps.base.framework.persistence.entity;

import java.io.Serializable;

/**
 * 持久化对象父类，持有主键与旧数据。
 *
 * @param <PK> 主键类型
 */
public abstract class AbstractPo<PK extends Serializable> implements PO<PK> {

	private static final long serialVersionUID = 1L;

	/**
	 * No default value; null until setId is called.
	 */
	protected PK id;

	/**
	 * 更新前的旧数据，只在一次更新中使用，不序列化
	 */
	protected transient PO<PK> oldData;

	@Override
	public PK getId() {
		return id;
	}

	public void setId(PK id) {
		this.id = id;
	}

	@Override
	public void setOldData(PO<PK> oldData) {
		this.oldData = oldData;
	}

	@Override
	public PO<PK> getOldData() {
		return oldData;
	}
}
