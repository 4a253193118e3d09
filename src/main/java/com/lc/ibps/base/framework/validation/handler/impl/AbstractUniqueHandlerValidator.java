/*
 * Rejects unique values that are already present in a shared map, where each accepted value is
 * recorded with a timestamp under a key built from the validation's unique name. validate resolves
 * the validation, drops blank values and claims the rest through validateConcurrent; a clash
 * becomes an error, and the values claimed earlier in the same call are then released. When a call
 * has no clash, its accepted values are also added to a context set. processAfterInvoke removes
 * the whole map, either after the surrounding transaction completes or immediately when there is
 * no transaction.
 */
package com.lc.ibps.base.framework.validation.handler.impl;

import cn.hutool.core.date.SystemClock;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.tx.TransactionHelper;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.ObjectError;

public abstract class AbstractUniqueHandlerValidator implements IHandlerValidator<UniqueHandlerValidation> {

    private static final Logger logger = LoggerFactory.getLogger(AbstractUniqueHandlerValidator.class);

    /**
     * Holds the shared maps; clearContext removes this validator's map using the key from
     * genValueMapKey.
     */
    protected IConcurrentCollectionManager collectionManager;

    public AbstractUniqueHandlerValidator(IConcurrentCollectionManager collectionManager) {
        this.collectionManager = collectionManager;
    }

    /**
     * Does nothing when no validation is set. Inside a transaction, clearing waits for completion
     * so the values stay claimed until commit or rollback; clearing earlier would let another call
     * claim a value whose work has not yet been committed.
     */
    @Override
    public void processAfterInvoke() {
        UniqueHandlerValidation validation = getValidation();
        if (null == validation) {
            return;
        }
        // 在事务中执行完成之后进行清除，事务结束之后清理唯一值集合
        if (TransactionHelper.inTransactionScope()) {
            TransactionHelper.doAfterCompletion((status) -> {
                clearContext();
            });
        } else {
            clearContext();
        }
    }

    protected void clearContext() {
        collectionManager.removeMapName(genValueMapKey());
    }

    /**
     * Returns null, not an empty errors object, when validation is skipped, no validation is set,
     * or no non-blank value remains; otherwise it returns errors with the illegal-handler state,
     * which are empty if every value was claimed.
     */
    @Override
    public HandlerValidationErrors validate(List<String> uniqueValues) {
        if (isSkipValidation()) {
            return null;
        }
        createUniqueName();
        createUniqueValueMap();
        UniqueHandlerValidation validation = getValidation();
        if (null == validation) {
            return null;
        }
        if (BeanUtils.isEmpty(uniqueValues)) {
            return null;
        }
        // Blank entries are removed first; for example, ["a", " "] leaves ["a"].
        uniqueValues = uniqueValues.stream().filter(data -> StringUtil.isNotBlank(data)).collect(Collectors.toList());
        if (BeanUtils.isEmpty(uniqueValues)) {
            return null;
        }
        HandlerValidationErrors errors = new HandlerValidationErrors();
        errors.setState(StateEnum.ILLEGAL_HANDLER_VALIDATE.getCode());
        // 验证唯一
        validationUniques(errors, uniqueValues);
        return errors;
    }

    private HandlerValidationErrors validationUniques(HandlerValidationErrors errors,
                                                      List<String> resolvedUniqueValues) {
        if (resolvedUniqueValues.size() > 0) {
            validateConcurrent(resolvedUniqueValues, errors);
        }
        return errors;
    }

    /**
     * Values are claimed in parallel only when there are more than 10 of them and the property
     * unique.validation.parallel is true. For example, 11 values with the property on use a
     * concurrent key set, while 10 values always run in order with a plain HashSet sized to len at
     * load factor 1.
     */
    private void validateConcurrent(List<String> uniqueValues, HandlerValidationErrors errors) {
        String[] uniqueValuesArray = new String[uniqueValues.size()];
        uniqueValues.toArray(uniqueValuesArray);
        int len = uniqueValues.size();
        boolean parallel = len > 10;
        boolean isParallel = AppUtil.getProperty("unique.validation.parallel", Boolean.class, false);
        Set<String> tempSet = parallel && isParallel ? ConcurrentHashMap.newKeySet(len) : new HashSet<>(len, 1);
        // Set by the first clash; in a sequential run, every later value is then skipped.
        AtomicBoolean hasError = new AtomicBoolean(false);
        try {
            if (isParallel && parallel) {
                Stream.of(uniqueValuesArray)
                        .parallel()
                        .forEach(uniqueValue -> {
                            validateConcurrentValue(tempSet, uniqueValue, hasError, errors, parallel);
                        });
            } else {
                Stream.of(uniqueValuesArray)
                        .forEach(uniqueValue -> {
                            validateConcurrentValue(tempSet, uniqueValue, hasError, errors, parallel);
                        });
            }
        } finally {
            // On a clash, the entries this call inserted (those in tempSet) are removed from the
            // shared map, so a rejected batch leaves no claims behind. The clashing value never
            // entered tempSet, so the entry made by its earlier claimer stays.
            if (hasError.get()) {
                if (!tempSet.isEmpty()) {
                    Iterator<Map.Entry<String, Long>> ite = getUniqueValueMap().entrySet().iterator();
                    while (ite.hasNext()) {
                        Map.Entry<String, Long> entry = ite.next();
                        if (tempSet.contains(entry.getKey())) {
                            ite.remove();
                        }
                    }
                    tempSet.clear();
                }
            } else {
                // With no clash, the accepted values are merged into the context set, or become
                // that set when it is empty.
                if (!CollectionUtils.isEmpty(tempSet)) {
                    if (BeanUtils.isNotEmpty(getContextUniqueValueSet())) {
                        getContextUniqueValueSet().addAll(tempSet);
                    } else {
                        setContextUniqueValueSet(tempSet);
                    }
                }
            }
        }
    }

    /**
     * Blank values, and any value reached after a clash, are skipped.
     */
    private void validateConcurrentValue(Set<String> tempSet, String uniqueValue,
                                          AtomicBoolean hasError, HandlerValidationErrors errors, boolean parallel) {
        if (StringUtil.isBlank(uniqueValue)) {
            return;
        }
        if (hasError.get()) {
           return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Validation '{}' put uniqueValue '{}'.", getUniqueName(), uniqueValue);
        }
        Long currentTimeMillis = SystemClock.now();
        // put returns the earlier timestamp when the value is already claimed; null means this
        // call is the first, and the value joins tempSet so it can be released on a later clash.
        Long previous = getUniqueValueMap().put(uniqueValue, currentTimeMillis);
        if (logger.isDebugEnabled()) {
            logger.debug("Validation '{}' put uniqueValue '{}' currentTimeMillis is '{}', value of map is '{}'.", getUniqueName(), uniqueValue, currentTimeMillis, previous);
        }
        if (previous == null) {
            tempSet.add(uniqueValue);
        } else {
            hasError.set(true);
            // 生成错误消息
            UniqueHandlerValidation validation = getValidation();
            List<ObjectError> objectErrors = new ArrayList<>();
            // When a message function is supplied, the error shows the converted value instead of
            // the raw one.
            if (getExecutionForMessage() != null) {
                uniqueValue = getExecutionForMessage().apply(uniqueValue);
            }
            ObjectError objectError = validation.createUniqueHandlerConcurrentError(validation.getName(), validation.getAction(), uniqueValue);
            objectErrors.add(objectError);
            // errors holds a plain ArrayList, so parallel workers add to it while holding its
            // monitor.
            if (parallel) {
                synchronized (errors) {
                    errors.addErrors(objectErrors);
                }
            } else {
                errors.addErrors(objectErrors);
            }
        }
    }

    private void createUniqueName() {
        UniqueHandlerValidation uniqueHandlerValidation = getValidation();
        if (BeanUtils.isNotEmpty(uniqueHandlerValidation)) {
            setUniqueName(uniqueHandlerValidation.getUniqueName());
        }
    }

    /**
     * Joins the map key, a colon and the unique name; with a UniqueHandlerValidation, the unique
     * name is built from the name, a dot and the action.
     */
    @Override
    public String genValueMapKey() {
        return StringUtil.build(getUniqueValueMapKey(), ":", getUniqueName());
    }
}
