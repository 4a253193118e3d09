/*
 * Describes one unique-check target by a handler name and an action, with an optional id, and
 * builds the error reported when a value is already claimed for that pair. The factories assert
 * that their arguments are non-blank. The error carries the formatted message, the unique name as
 * its object name, a back link to this validation and the value as its wrapped source. The nested
 * error type exposes that back link, which lets HandlerValidationErrors.getValidationErrors
 * recover the validation from an error.
 */
package com.lc.ibps.base.framework.validation.handler.impl;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.Assert;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.validation.handler.HandlerValidation;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidationObjectError;

import org.springframework.validation.ObjectError;

/**
 * 功能处理器和操作类型 唯一标识
 */
public class UniqueHandlerValidation implements HandlerValidation {

    private String id;

    private String name;

    private String action;

    public static UniqueHandlerValidation createUniqueHandlerValidation(String name, String action){
        return new UniqueHandlerValidation(name, action);
    }

    public static UniqueHandlerValidation createUniqueHandlerValidation(String id, String name, String action){
        return new UniqueHandlerValidation(id, name, action);
    }

    /**
     * Leaves every field null; only the private constructors behind the factories check for blank
     * values, and the setters accept anything.
     */
    public UniqueHandlerValidation() {
	}

    private UniqueHandlerValidation(String name, String action) {
        Assert.notBlank(name, StateEnum.ERROR_PROCESSOR_NAME_NULL.getText(), StateEnum.ERROR_PROCESSOR_NAME_NULL.getCode());
        Assert.notBlank(action, StateEnum.ERROR_PROCESSOR_ACTION_NULL.getText(), StateEnum.ERROR_PROCESSOR_ACTION_NULL.getCode());
        setName(name);
        setAction(action);
    }

    /**
     * The chained constructor checks name and action before the id, so a blank name fails first
     * even when the id is also blank.
     */
    private UniqueHandlerValidation(String id, String name, String action) {
        this(name, action);
        Assert.notBlank(id, StateEnum.ERROR_PROCESSOR_ID_NULL.getText(), StateEnum.ERROR_PROCESSOR_ID_NULL.getCode());
        setId(id);
    }

    @Override
    public ObjectError createUniqueHandlerConcurrentError(String uniqueValue) {
        // A blank value fails here, before any message is formatted.
        Assert.notBlank(uniqueValue, StateEnum.ERROR_UNIQUE_IDENTIFIER_NULL.getText(), StateEnum.ERROR_UNIQUE_IDENTIFIER_NULL.getCode());
        String format = StateEnum.ERROR_DATA_EXECUTES_PROCESSOR_OPERATION_ALREADY_EXISTS.getText();
        // The message format receives the value, the name and the action, in that order.
        String errorMessage = String.format(format, uniqueValue, this.name, this.action);
        UniqueHandlerObjectError uniqueHandlerObjectError = new UniqueHandlerObjectError(getUniqueName(), errorMessage);
        // The field is private to the nested class but set directly, which the enclosing class may
        // do.
        uniqueHandlerObjectError.validation = this;
        // wrap stores the value as the error's source object, so it can be read back with unwrap.
        uniqueHandlerObjectError.wrap(uniqueValue);
        return uniqueHandlerObjectError;
    }

    @Override
    public ObjectError createUniqueHandlerConcurrentError(String name, String action, String uniqueValue) {
        Assert.notBlank(name, StateEnum.ERROR_PROCESSOR_NAME_NULL.getText(), StateEnum.ERROR_PROCESSOR_NAME_NULL.getCode());
        Assert.notBlank(action, StateEnum.ERROR_PROCESSOR_ACTION_NULL.getText(), StateEnum.ERROR_PROCESSOR_ACTION_NULL.getCode());
        setName(name);
        setAction(action);
        return this.createUniqueHandlerConcurrentError(uniqueValue);
    }

    @Override
    public String getUniqueName() {
        // For example, name user and action save give user.save, which serves as the error's
        // object name and as part of the validator's map key.
        return StringUtil.build(getName(), ".", getAction());
    }

	public String getId(){
        return id;
    }

    public void setId(String id){
        this.id = id;
    }

	public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
    }

	public String getAction(){
        return action;
    }

    public void setAction(String action){
        this.action = action;
    }


    public static class UniqueHandlerObjectError extends ObjectError implements IHandlerValidationObjectError<UniqueHandlerValidation> {

        private static final long serialVersionUID = 4423255856494644964L;
        
        /**
         * Filled in by the enclosing class when an error is created, and returned by
         * getValidation.
         */
        private UniqueHandlerValidation validation;

        /**
         * Create a new instance of the {@code ObjectError} class.
         *
         * @param objectName   the name of the affected object
         * @param errorMessage the default error message
         */
        public UniqueHandlerObjectError(String objectName, String errorMessage) {
            super(objectName, errorMessage);
        }

        @Override
        public UniqueHandlerValidation getValidation() {
            return validation;
        }

    }

}
