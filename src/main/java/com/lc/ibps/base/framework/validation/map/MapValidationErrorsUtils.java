package com.lc.ibps.base.framework.validation.map;

import com.lc.ibps.base.framework.validation.ValidationErrorsUtils;

/**
 * Map校验错误工具，与 {@link ValidationErrorsUtils} 同一实现。
 */
public class MapValidationErrorsUtils extends ValidationErrorsUtils {
}
