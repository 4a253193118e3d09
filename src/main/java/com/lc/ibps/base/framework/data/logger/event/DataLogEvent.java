/*
 * Wraps a DataLogModel as a Spring application event.
 */
package com.lc.ibps.base.framework.data.logger.event;

import org.springframework.context.ApplicationEvent;

/**
 * 数据变更日志事件，事件源为 {@link DataLogModel}。
 */
public class DataLogEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	public DataLogEvent(DataLogModel model) {
		super(model);
	}

	@Override
	public DataLogModel getSource() {
		// The constructor accepts only a DataLogModel, so listeners get the model back without a
		// cast of their own.
		return (DataLogModel) super.getSource();
	}
}
