package com.lc.ibps.base.framework.validation.handler;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * 处理器校验接口：校验唯一值在并发调用中是否已被占用。
 *
 * @param <T> 校验规则类型
 */
public interface IHandlerValidator<T extends HandlerValidation> {

	/**
	 * 校验唯一值列表。
	 *
	 * @param uniqueValues 唯一值
	 * @return 校验错误，跳过或无数据时为null
	 */
	HandlerValidationErrors validate(List<String> uniqueValues);

	/**
	 * 调用处理器后的事件处理（释放占用的唯一值）。
	 */
	void processAfterInvoke();

	/**
	 * 获取map中的key。
	 *
	 * @return
	 */
	String genValueMapKey();

	/**
	 * 获取校验规则
	 *
	 * @return
	 */
	T getValidation();

	/**
	 * 设置校验规则
	 *
	 * @param validation
	 * @return
	 */
	IHandlerValidator<T> setValidation(T validation);

	/**
	 * 跳过验证。
	 *
	 * @return
	 */
	default boolean isSkipValidation() {
		return false;
	}

	/**
	 * 创建用于去重的map。
	 */
	void createUniqueValueMap();

	/**
	 * 唯一值 = 系统时间戳 (毫秒时间戳)
	 *
	 * @return
	 */
	Map<String, Long> getUniqueValueMap();

	/**
	 * 获取生成错误消息时转换唯一值的函数
	 *
	 * @return
	 */
	Function<String, String> getExecutionForMessage();

	/**
	 * 返回上下文中已占用的唯一值集合。
	 *
	 * @return
	 */
	Set<String> getContextUniqueValueSet();

	/**
	 * 设置上下文中已占用的唯一值集合。
	 *
	 * @param contextUniqueValueSet
	 */
	void setContextUniqueValueSet(Set<String> contextUniqueValueSet);

	/**
	 * 获取唯一名称
	 *
	 * @return
	 */
	String getUniqueName();

	/**
	 * 设置唯一名称
	 *
	 * @param uniqueName
	 */
	void setUniqueName(String uniqueName);

	/**
	 * 获取唯一值map的key前缀
	 *
	 * @return
	 */
	String getUniqueValueMapKey();
}
