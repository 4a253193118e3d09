/*
 * Collects Spring ObjectError instances and answers queries over them: whether any exist, which
 * data objects failed, errors for one object, and a joined message string. An empty or null list
 * means no error, and the queries then return empty results without consulting
 * ValidationErrorsUtils. NO_ERROR is a shared instance whose mutators do nothing, so it can be
 * handed out as a default result.
 */
package com.lc.ibps.base.framework.validation;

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

public class ValidationErrors {
	private static final String NO_ERROR_MESSAGE = "NO ERROR";
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Shared singleton: errors added to it are silently dropped, so a caller that must accumulate
	 * errors needs its own instance.
	 */
	public static final ValidationErrors NO_ERROR = new NoError();

	private static final class NoError extends ValidationErrors {
		@Override
		public void addError(ObjectError error) {
			//nothing。
		}

		@Override
		public void addErrors(Collection<ObjectError> errors) {
			//nothing。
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
		public void merge(ValidationErrors other) {
			//nothing。
		}

		@Override
		public void setErrors(List<ObjectError> errors) {
			//nothing。
		}
	}

	/**
	 * Stays 500 unless setState is called; no method here derives it from the error list.
	 */
	private int state = 500;
	
	private List<ObjectError> errors = new ArrayList<ObjectError>();

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void addError(ObjectError error) {
		// A null error is rejected by Assert with the parameter-required state code.
		Assert.notNull(error, StateEnum.ERROR_PARAMETER_ERROR_REQUIRED.getText(), StateEnum.ERROR_PARAMETER_ERROR_REQUIRED.getCode());
		errors.add(error);
	}

	public void addErrors(Collection<ObjectError> errors) {
		// A null or empty collection is ignored.
		if (CollectionUtils.isEmpty(errors)) {
			return;
		}
		this.errors.addAll(errors);
	}

	public List<Object> filterValidObjects(final List<Object> dataObjects) {
		if (!hasError()) {
			// With no errors the same list instance is returned, not a copy.
			return dataObjects;
		}
		return ValidationErrorsUtils.filterValidObjects(dataObjects, getErrorObjects());
	}

	public List<Object> getErrorObjects() {
		if (!hasError()) {
			return Collections.emptyList();
		}
		return ValidationErrorsUtils.getErrorObjects(errors);
	}

	public List<ObjectError> getErrors() {
		return errors;
	}

	public List<ObjectError> getErrors(Object errorObject) {
		Assert.notNull(errorObject, StateEnum.ERROR_PARAMETER_ERROROBJECT_REQUIRED.getText(), StateEnum.ERROR_PARAMETER_ERROROBJECT_REQUIRED.getCode());
		if (!hasError()) {
			return Collections.emptyList();
		}
		return ValidationErrorsUtils.getErrors(errors, errorObject);
	}

	public List<IValidationObjectError<?>> getValidationErrors() {
		if (!hasError()) {
			return Collections.emptyList();
		}
		return errors.stream()
				.filter(e -> e instanceof IValidationObjectError)
				.map(e -> (IValidationObjectError<?>) e)
				.collect(Collectors.toList());
	}
	
	public boolean hasError() {
		return !(CollectionUtils.isEmpty(errors));
	}

	public void merge(ValidationErrors other) {
		// Reads the other instance's field directly; merging NO_ERROR adds nothing because its
		// inherited list stays empty.
		if ((other == null) || (CollectionUtils.isEmpty(other.errors))) {
			return;
		}
		errors.addAll(other.errors);
	}

	public void setErrors(List<ObjectError> errors) {
		// Stores the given list as is, so later addError calls write into the caller's list.
		this.errors = errors;
	}

	@Override
	public String toString() {
		if (!hasError()) {
			return NO_ERROR_MESSAGE;
		}
		// Example: messages "a" and "b" join to "a," followed by the line separator, then "b".
		String[] messages = errors.stream().map(e -> e.getDefaultMessage()).toArray(String[]::new);
		return String.join(StringUtil.build(",", LINE_SEPARATOR), messages);
	}
}
