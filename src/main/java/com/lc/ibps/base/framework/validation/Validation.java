package com.lc.ibps.base.framework.validation;

/**
 * 校验规则标记接口。
 */
public interface Validation {
}
