package com.lc.ibps.base.framework.validation.map;

import com.lc.ibps.base.framework.validation.IValidationObjectError;

/**
 * 带校验规则的Map校验错误。
 *
 * @param <T> 校验规则类型
 */
public interface IMapValidationObjectError<T> extends IValidationObjectError<T> {
}
