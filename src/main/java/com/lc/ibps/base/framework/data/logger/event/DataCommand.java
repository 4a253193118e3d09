/*
 * Names the three data change kinds, each with the lowercase code string that DataLogModel's
 * command holds.
 */
package com.lc.ibps.base.framework.data.logger.event;

/**
 * 数据变更命令。
 */
public enum DataCommand {
	CREATE("create"),
	UPDATE("update"),
	REMOVE("remove");

	private final String code;

	DataCommand(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
