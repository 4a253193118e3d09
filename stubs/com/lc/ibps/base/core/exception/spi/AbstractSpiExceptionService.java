/*
 * Each analysis exists for Exception and Throwable arguments.
 */
package com.lc.ibps.base.core.exception.spi;

import org.springframework.data.util.Pair;

/**
 * 替身（stand-in）：代替厂商模块 ibps-base-core 的异常解析服务（SPI），
 * 实现类在 META-INF/services 中登记，由 {@link com.lc.ibps.base.core.util.ExceptionUtil} 查找。
 */
public abstract class AbstractSpiExceptionService {

	/**
	 * 能解析的异常类名
	 */
	public abstract String getClassName();

	public abstract String doAnalysis(Exception e);

	public abstract String doAnalysis(Throwable throwable);

	public abstract Pair<Integer, String> doAnalysisWithState(Exception e);

	public abstract Pair<Integer, String> doAnalysisWithState(Throwable throwable);
}
