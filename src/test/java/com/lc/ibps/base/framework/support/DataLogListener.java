/*
 * Collects the DataLogModel payload of each published DataLogEvent into a public list, in delivery
 * order, for tests to inspect.
 */
package com.lc.ibps.base.framework.support;

import com.lc.ibps.base.framework.data.logger.event.DataLogEvent;
import com.lc.ibps.base.framework.data.logger.event.DataLogModel;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * 测试用数据变更日志监听（宿主的部分），收集收到的日志模型。
 */
@Component
public class DataLogListener {

	/**
	 * Nothing here clears it, so entries pile up across all tests that share this bean's context.
	 */
	public final List<DataLogModel> models = new ArrayList<>();

	@EventListener
	public void on(DataLogEvent event) {
		models.add(event.getSource());
	}
}
