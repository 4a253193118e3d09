/*
 * Extends the validation error helpers with a filter for unique-value strings.
 */
package com.lc.ibps.base.framework.validation.handler;

import com.lc.ibps.base.framework.validation.ValidationErrorsUtils;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 处理器校验错误工具，错误对象的规则与 {@link ValidationErrorsUtils} 相同；错误对象为唯一值。
 */
public class HandlerValidationErrorsUtils extends ValidationErrorsUtils {

	/**
	 * 过滤出无错误的唯一值
	 *
	 * @param uniqueValues
	 * @param errorObjects
	 * @return
	 */
	public static List<String> filterValidUniqueValues(List<String> uniqueValues, List<Object> errorObjects) {
		// Keeps values not found in errorObjects by equals, preserving input order and duplicates:
		// values [a, b, a] with errors [b] give [a, a].
		return uniqueValues.stream().filter(value -> !errorObjects.contains(value)).collect(Collectors.toList());
	}
}
