package com.lc.ibps.base.framework.persistence.entity;

import java.io.Serializable;

/**
 * 持久化对象接口。
 *
 * @param <PK> 主键类型
 */
public interface PO<PK extends Serializable> extends Serializable {

	/**
	 * 获取主键
	 *
	 * @return
	 */
	PK getId();

	/**
	 * 设置更新前的旧数据（用于数据变更日志）
	 *
	 * @param oldData
	 */
	void setOldData(PO<PK> oldData);

	/**
	 * 获取更新前的旧数据
	 *
	 * @return
	 */
	PO<PK> getOldData();
}
