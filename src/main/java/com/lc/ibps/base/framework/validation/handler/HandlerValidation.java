package com.lc.ibps.base.framework.validation.handler;

import com.lc.ibps.base.framework.validation.Validation;

import org.springframework.validation.ObjectError;

/**
 * 处理器校验规则。
 */
public interface HandlerValidation extends Validation {

	/**
	 * 创建唯一值并发冲突的错误
	 *
	 * @param uniqueValue 唯一值
	 * @return
	 */
	ObjectError createUniqueHandlerConcurrentError(String uniqueValue);

	/**
	 * 创建唯一值并发冲突的错误
	 *
	 * @param name 处理器名称
	 * @param action 操作类型
	 * @param uniqueValue 唯一值
	 * @return
	 */
	ObjectError createUniqueHandlerConcurrentError(String name, String action, String uniqueValue);

	/**
	 * 获取唯一名称
	 *
	 * @return
	 */
	String getUniqueName();
}
