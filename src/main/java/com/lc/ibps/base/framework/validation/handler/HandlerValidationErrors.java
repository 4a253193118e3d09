/*
 * Collects Spring ObjectError entries produced by handler validation, together with a numeric
 * state. It answers queries over them: whether any exist, which objects they refer to, the errors
 * for one object, and the subset that carry their validation. Once errors exist, looking up error
 * objects and filtering unique values are handed to HandlerValidationErrorsUtils. A shared
 * NO_ERROR instance drops added, merged and replaced errors and always reports that none exist.
 */
package com.lc.ibps.base.framework.validation.handler;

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

public class HandlerValidationErrors {

    /**
     * Returned by toString when there are no errors.
     */
    private static final String NO_ERROR_MESSAGE = "NO ERROR";

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Shared empty instance; because its overrides discard every added, merged or replaced error,
     * it can be handed to many callers without collecting anything.
     */
    public static final HandlerValidationErrors NO_ERROR = new NoError();

    /**
     * Stays 500 until setState is called; the unique validator sets its own state code.
     */
    private int state = 500;

    private List<ObjectError> errors = new ArrayList<>();

    public HandlerValidationErrors() {
	}

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * A null error fails the assertion with the required-parameter state instead of being stored.
     */
    public void addError(ObjectError error) {
        Assert.notNull(error, StateEnum.ERROR_PARAMETER_ERROR_REQUIRED.getText(), StateEnum.ERROR_PARAMETER_ERROR_REQUIRED.getCode());
        this.errors.add(error);
    }

    /**
     * A null or empty collection is ignored rather than rejected.
     */
    public void addErrors(Collection<ObjectError> errors) {
        if (CollectionUtils.isEmpty(errors)) {
            return;
        }
        this.errors.addAll(errors);
    }

    /**
     * With no errors the input list is returned as is; otherwise filtering uses the objects named
     * by the current errors.
     */
    public List<String> filterValidUniqueValues(List<String> uniqueValues) {
        if (!hasError()) {
            return uniqueValues;
        }
        return HandlerValidationErrorsUtils.filterValidUniqueValues(uniqueValues, getErrorObjects());
    }

    public List<Object> getErrorObjects() {
        if (!hasError()) {
            return Collections.emptyList();
        }
        return HandlerValidationErrorsUtils.getErrorObjects(errors);
    }

    /**
     * Returns the backing list itself, so changes made by the caller change this instance.
     */
    public List<ObjectError> getErrors() {
        return errors;
    }

    public List<ObjectError> getErrors(Object errorObject) {
        Assert.notNull(errorObject, StateEnum.ERROR_PARAMETER_ERROROBJECT_REQUIRED.getText(), StateEnum.ERROR_PARAMETER_ERROROBJECT_REQUIRED.getCode());
        if (!hasError()) {
            return Collections.emptyList();
        }
        return HandlerValidationErrorsUtils.getErrors(errors, errorObject);
    }

    /**
     * Keeps only the errors that implement IHandlerValidationObjectError, such as
     * UniqueHandlerObjectError, casting each one.
     */
    public List<IHandlerValidationObjectError<?>> getValidationErrors() {
        if (!hasError()) {
            return Collections.emptyList();
        }
        return errors.stream().filter(e -> e instanceof IHandlerValidationObjectError)
                .map(e -> (IHandlerValidationObjectError<?>) e)
                .collect(Collectors.toList());
    }

    /**
     * A null list, as left by setErrors(null), also counts as having no error.
     */
    public boolean hasError() {
        return !CollectionUtils.isEmpty(this.errors);
    }

    /**
     * Appends the other instance's errors; its state is not copied.
     */
    public void merge(HandlerValidationErrors other) {
        if (other == null || CollectionUtils.isEmpty(other.errors)) {
            return;
        }
        this.errors.addAll(other.errors);
    }

    public void setErrors(List<ObjectError> errors) {
        this.errors = errors;
    }

    @Override
    public String toString() {
        if (!hasError()) {
            return NO_ERROR_MESSAGE;
        }
        String[] messages = errors.stream()
                .map(e -> e.getDefaultMessage())
                .toArray(String[]::new);
        // Default messages are joined by a comma plus the platform line separator; for example,
        // messages a and b give "a," with b on the next line.
        return String.join(StringUtil.build(",", LINE_SEPARATOR), messages);
    }

    /**
     * Since hasError is forced false, inherited queries such as getErrorObjects,
     * filterValidUniqueValues and toString also take their empty branches.
     */
    private static final class NoError extends HandlerValidationErrors {

        @Override
        public void addError(ObjectError error) {
            // noop
        }

        @Override
        public void addErrors(Collection<ObjectError> errors) {
            // noop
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
        public void merge(HandlerValidationErrors other) {
            // noop
        }

        @Override
        public void setErrors(List<ObjectError> errors) {
            // noop
        }

    }

}
