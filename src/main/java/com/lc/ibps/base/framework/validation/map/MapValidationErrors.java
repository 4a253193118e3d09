/*
 * Collects Spring ObjectError entries from map validation and answers queries over them: whether
 * any exist, which data objects failed or passed, and the errors for one object. Filtering and
 * per-object lookup are delegated to MapValidationErrorsUtils, and each query returns early with
 * an empty result when the list is empty. NO_ERROR is a shared instance that never holds errors.
 */
package com.lc.ibps.base.framework.validation.map;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.Assert;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;
import org.springframework.validation.ObjectError;

/**
 * 校验错误
 * 
 */
public class MapValidationErrors {

	private static final String NO_ERROR_MESSAGE = "NO ERROR";

	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Its mutators do nothing, so errors added here are silently dropped; callers that collect
	 * errors need their own instance.
	 */
	public static final MapValidationErrors NO_ERROR = new NoError();

	/**
	 * 验证出错的状体码
	 */
	private int state = 500;
	/**
	 * getErrors hands out this live list and setErrors replaces it by reference, so outside
	 * changes show up in hasError and every query.
	 */
	private List<ObjectError> errors = new ArrayList<>();

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void addError(ObjectError error) {
		// Null is rejected through Assert with the parameter-required code, while addErrors
		// ignores a null collection.
		Assert.notNull(error, StateEnum.ERROR_PARAMETER_ERROR_REQUIRED.getText(), StateEnum.ERROR_PARAMETER_ERROR_REQUIRED.getCode());
		errors.add(error);
	}

	public void addErrors(Collection<ObjectError> errors) {
		if (CollectionUtils.isEmpty(errors)) {
			return;
		}
		this.errors.addAll(errors);
	}

	/**
	 * 在遍历数据时，过滤出无错误的数据
	 * 
	 * @param dataObjects
	 * @return
	 */
	public List<Object> filterValidObjects(List<Object> dataObjects) {
		// With no errors the caller's own list comes back unchanged, not a copy.
		if (!hasError()) {
			return dataObjects;
		}

		return MapValidationErrorsUtils.filterValidObjects(dataObjects, getErrorObjects());
	}

	/**
	 * 返回错误的数据集合
	 * 
	 * @return
	 */
	public List<Object> getErrorObjects() {
		if (!hasError()) {
			return Collections.emptyList();
		}

		return MapValidationErrorsUtils.getErrorObjects(errors);
	}

	public List<ObjectError> getErrors() {
		return errors;
	}

	/**
	 * 获得给定数据的校验错误
	 * 
	 * @param errorObject
	 * @return
	 */
	public List<ObjectError> getErrors(Object errorObject) {
		Assert.notNull(errorObject, StateEnum.ERROR_PARAMETER_ERROROBJECT_REQUIRED.getText(), StateEnum.ERROR_PARAMETER_ERROROBJECT_REQUIRED.getCode());
		if (!hasError()) {
			return Collections.emptyList();
		}

		return MapValidationErrorsUtils.getErrors(errors, errorObject);
	}

	/**
	 * 返回map校验的错误
	 * 
	 * @return
	 */
	public List<IMapValidationObjectError<?>> getValidationErrors() {
		if (!hasError()) {
			return Collections.emptyList();
		}
		// Plain ObjectError entries that do not implement IMapValidationObjectError are left out.
		return errors.stream().filter(e -> e instanceof IMapValidationObjectError).map(e -> (IMapValidationObjectError<?>) e).collect(Collectors.toList());
	}

	public boolean hasError() {
		return !CollectionUtils.isEmpty(errors);
	}

	/**
	 * 将其他对象的校验错误合并到当前对象
	 * 
	 * @param other
	 */
	public void merge(MapValidationErrors other) {
		if ((other == null) || (CollectionUtils.isEmpty(other.errors))) {
			return;
		}

		// Only this instance grows; the other keeps its list.
		errors.addAll(other.errors);
	}

	public void setErrors(List<ObjectError> errors) {
		this.errors = errors;
	}

	@Override
	public String toString() {
		if (!hasError()) {
			return NO_ERROR_MESSAGE;
		}

		String[] messages = errors.stream().map(e -> e.getDefaultMessage()).toArray(String[]::new);
		String result = String.join(StringUtil.build(",", LINE_SEPARATOR), messages);

		// Example: messages "a" and "b" give "a," then a line break, then "b" with no mark; a lone
		// "a" gives "a！".
		return (messages.length > 1) ? result : StringUtil.build(result, "！");
	}

	/**
	 * 
	 * 功能：无错误信息
	 */
	private static final class NoError extends MapValidationErrors {

		/**
		 * Since hasError is always false, every inherited query returns an empty list and toString
		 * gives NO_ERROR_MESSAGE.
		 */
		@Override
		public void addError(ObjectError error) {
		}

		@Override
		public void addErrors(Collection<ObjectError> errors) {
		}

		@Override
		public List<ObjectError> getErrors() {
			return Collections.emptyList();
		}

		@Override
		public boolean hasError() {
			return false;
		}

		@Override
		public void merge(MapValidationErrors other) {
		}

		@Override
		public void setErrors(List<ObjectError> errors) {
		}
	}
}
