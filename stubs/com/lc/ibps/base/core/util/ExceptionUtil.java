/*
 * First exact class-name match wins; else the cause's message.
 */
package com.lc.ibps.base.core.util;

import com.lc.ibps.base.core.exception.spi.AbstractSpiExceptionService;

import java.util.ServiceLoader;

/**
 * 替身（stand-in）：代替厂商模块 ibps-base-core 的异常工具，按异常类名查找登记的 SPI 解析服务。
 */
public final class ExceptionUtil {

	private ExceptionUtil() {
	}

	public static String analysisCause(Throwable cause) {
		for (AbstractSpiExceptionService service : ServiceLoader.load(AbstractSpiExceptionService.class)) {
			if (cause.getClass().getName().equals(service.getClassName())) {
				return cause instanceof Exception ? service.doAnalysis((Exception) cause) : service.doAnalysis(cause);
			}
		}
		return cause.getMessage();
	}
}
