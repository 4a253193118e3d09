/*
 * Holds one handler's unique-value check: createUniqueValueMap fetches the value-to-timestamp map
 * from the collection manager, the values claimed in the current call sit in the context set, and
 * clearContext removes exactly those from the map. createUniqueValueMap has to run first, since
 * with a null map clearContext releases nothing. The validation rule, unique name and message
 * function are plain settable properties.
 */
package com.lc.ibps.base.framework.validation.handler.impl;

import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * 处理器唯一值校验器。
 * <p>
 * 唯一值map取自并发集合管理器，键为 管理器名称:处理器名称.操作类型；
 * 调用结束（{@link #processAfterInvoke()}）时释放本次上下文占用的唯一值。
 *
 * <pre>
 * UniqueHandlerValidator validator = new UniqueHandlerValidator(collectionManager);
 * validator.setValidation(UniqueHandlerValidation.createUniqueHandlerValidation("bpmDefinition", "deploy"));
 * HandlerValidationErrors errors = validator.validate(ids);
 * ...
 * validator.processAfterInvoke();
 * </pre>
 */
public class UniqueHandlerValidator extends AbstractUniqueHandlerValidator {

	private UniqueHandlerValidation validation;

	private String uniqueName;

	/**
	 * Null until createUniqueValueMap runs.
	 */
	private Map<String, Long> uniqueValueMap;

	private Set<String> contextUniqueValueSet;

	private Function<String, String> executionForMessage;

	public UniqueHandlerValidator(IConcurrentCollectionManager collectionManager) {
		super(collectionManager);
	}

	@Override
	protected void clearContext() {
		// Releases only when both map and set exist; otherwise nothing is removed, but the set is
		// still dropped below.
		if (uniqueValueMap != null && contextUniqueValueSet != null) {
			for (String uniqueValue : contextUniqueValueSet) {
				uniqueValueMap.remove(uniqueValue);
			}
		}
		// Dropped so a repeated clearContext cannot remove the same values from the map a second
		// time.
		contextUniqueValueSet = null;
		super.clearContext();
	}

	@Override
	public UniqueHandlerValidation getValidation() {
		return validation;
	}

	/**
	 * Returns this with the concrete type so calls can be chained as in the class example.
	 */
	@Override
	public UniqueHandlerValidator setValidation(UniqueHandlerValidation validation) {
		this.validation = validation;
		return this;
	}

	@Override
	public void createUniqueValueMap() {
		this.uniqueValueMap = collectionManager.getMap(genValueMapKey());
	}

	@Override
	public Map<String, Long> getUniqueValueMap() {
		return uniqueValueMap;
	}

	@Override
	public Function<String, String> getExecutionForMessage() {
		return executionForMessage;
	}

	/**
	 * 设置生成错误消息时转换唯一值的函数
	 *
	 * @param executionForMessage
	 */
	public void setExecutionForMessage(Function<String, String> executionForMessage) {
		this.executionForMessage = executionForMessage;
	}

	@Override
	public Set<String> getContextUniqueValueSet() {
		return contextUniqueValueSet;
	}

	@Override
	public void setContextUniqueValueSet(Set<String> contextUniqueValueSet) {
		this.contextUniqueValueSet = contextUniqueValueSet;
	}

	@Override
	public String getUniqueName() {
		return uniqueName;
	}

	@Override
	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
	}

	@Override
	public String getUniqueValueMapKey() {
		// The manager's name serves as the prefix part of the map key.
		return collectionManager.getName();
	}
}
