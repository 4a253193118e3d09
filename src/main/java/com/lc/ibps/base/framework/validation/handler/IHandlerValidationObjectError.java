package com.lc.ibps.base.framework.validation.handler;

import com.lc.ibps.base.framework.validation.IValidationObjectError;

/**
 * 带处理器校验规则的校验错误。
 *
 * @param <T> 校验规则类型
 */
public interface IHandlerValidationObjectError<T> extends IValidationObjectError<T> {
}
