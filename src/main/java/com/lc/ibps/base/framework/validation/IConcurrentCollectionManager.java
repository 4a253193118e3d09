package com.lc.ibps.base.framework.validation;

import java.util.Collection;
import java.util.Map;

/**
 * 并发集合管理器：按名称管理 唯一值 = 时间戳 的并发map，用于并发下的唯一校验。
 */
public interface IConcurrentCollectionManager {

	/**
	 * 管理器名称
	 *
	 * @return
	 */
	String getName();

	/**
	 * 获取（不存在时创建）指定名称的map
	 *
	 * @param name
	 * @return
	 */
	Map<String, Long> getMap(String name);

	/**
	 * 创建指定名称的map
	 *
	 * @param name
	 * @return
	 */
	Map<String, Long> createMap(String name);

	/**
	 * 对所有维护的map续期并删除过期数据
	 */
	void renewAndRemoveMap();

	/**
	 * 时间戳在45秒内的数据续期
	 *
	 * @param name
	 */
	void renewIfTimestampLessEqual45Seconds(String name);

	/**
	 * 删除时间戳超过1分钟的数据
	 *
	 * @param name
	 */
	void removeIfTimestampGreatEqual1Minutes(String name);

	/**
	 * 获取维护的map名称
	 *
	 * @return
	 */
	Collection<String> getMapNames();

	/**
	 * 移除维护的map名称
	 *
	 * @param name
	 */
	void removeMapName(String name);
}
