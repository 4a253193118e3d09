package com.lc.ibps.base.framework.validation;

/**
 * 带校验规则的校验错误。
 *
 * @param <T> 校验规则类型
 */
public interface IValidationObjectError<T> {

	/**
	 * 获取产生该错误的校验规则
	 *
	 * @return
	 */
	T getValidation();
}
