/*
 * Each state pairs an int code with a message; texts with %s slots are filled by String.format, as
 * the unique-handler test does.
 */
package com.lc.ibps.api.base.constants;

/**
 * 替身（stand-in）：代替厂商模块 ibps-api-base 的状态码枚举，只含本模块用到的状态。
 */
public enum StateEnum {
	SUCCESS(200, "成功"),
	ERROR_DATA_EMPTY_CANNOT_CALL_CREATION_FUNCTION(6100001, "数据为空，不能调用创建/更新方法"),
	ERROR_QUERYDAO_NULL(6100002, "查询DAO为空"),
	ERROR_DAO_NULL(6100003, "DAO为空"),
	ILLEGAL_KEY_PREFIX_METHOD(6100004, "类%s中不存在缓存KEY方法%s"),
	ILLEGAL_KEY_REQUIRED(6100005, "缓存KEY前缀不能为空"),
	EXCEPTION_SPI_DATABASE_FIELD(6100006, "数据库字段"),
	EXCEPTION_SPI_DATABASE_LONG(6100007, "长度超出限制"),
	EXCEPTION_SPI_EXCEPTION_ACTIVITI_GROOVY(6100008, "脚本执行错误"),
	EXCEPTION_SPI_NON(6100009, "无异常"),
	EXCEPTION_SPI_BASE_EXCEPTION(6100010, "业务异常"),
	EXCEPTION_SPI_DATABASE_FIELD_NOT_ENOUGH_LONG_FILENAME(6100011, "数据库字段长度不足"),
	ERROR_PARAMETER_ACTION_REQUIRED(6100012, "参数action不能为空"),
	ERROR_PARAMETER_CONSUMER_REQUIRED(6100013, "参数consumer不能为空"),
	ERROR_CURRENT_THREAD_NOT_IN_TRANSACTIONSCOPE(6100014, "当前线程不在事务范围内"),
	ERROR_PARAMETER_ERROR_REQUIRED(6100015, "参数error不能为空"),
	ERROR_PARAMETER_ERROROBJECT_REQUIRED(6100016, "参数errorObject不能为空"),
	ILLEGAL_HANDLER_VALIDATE(6100017, "处理器校验不通过"),
	ERROR_PROCESSOR_NAME_NULL(6100018, "处理器名称不能为空"),
	ERROR_PROCESSOR_ACTION_NULL(6100019, "处理器操作不能为空"),
	ERROR_PROCESSOR_ID_NULL(6100020, "处理器ID不能为空"),
	ERROR_UNIQUE_IDENTIFIER_NULL(6100021, "唯一标识不能为空"),
	ERROR_DATA_EXECUTES_PROCESSOR_OPERATION_ALREADY_EXISTS(6100022, "数据[%s]正在执行处理器[%s]的操作[%s]，请稍后再试");

	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
