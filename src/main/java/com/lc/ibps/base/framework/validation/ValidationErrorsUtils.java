package com.lc.ibps.base.framework.validation;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.validation.ObjectError;

/**
 * 校验错误工具。
 * <p>
 * 错误对象即 ObjectError 包装（{@link ObjectError#wrap(Object)}）的源对象。
 */
public class ValidationErrorsUtils {

	/**
	 * 过滤出无错误的数据
	 *
	 * @param dataObjects 待校验数据
	 * @param errorObjects 错误对象
	 * @return
	 */
	public static List<Object> filterValidObjects(List<Object> dataObjects, List<Object> errorObjects) {
		return dataObjects.stream().filter(data -> !errorObjects.contains(data)).collect(Collectors.toList());
	}

	/**
	 * 获取错误对象（去重，保持顺序）
	 *
	 * @param errors
	 * @return
	 */
	public static List<Object> getErrorObjects(List<ObjectError> errors) {
		return errors.stream().filter(error -> error.contains(Object.class)).map(error -> error.unwrap(Object.class)).distinct().collect(Collectors.toList());
	}

	/**
	 * 获取给定对象的校验错误
	 *
	 * @param errors
	 * @param errorObject
	 * @return
	 */
	public static List<ObjectError> getErrors(List<ObjectError> errors, Object errorObject) {
		return errors.stream().filter(error -> error.contains(Object.class) && errorObject.equals(error.unwrap(Object.class))).collect(Collectors.toList());
	}
}
