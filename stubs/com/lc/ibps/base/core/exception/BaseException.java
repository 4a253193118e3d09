/*
 * Runtime exception carrying an int state code.
 */
package com.lc.ibps.base.core.exception;

/**
 * 替身（stand-in）：代替厂商模块 ibps-base-core 的业务异常，带状态码。
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int state;

	public BaseException(int state, String message, Object... args) {
		super(message);
		this.state = state;
	}

	public BaseException(int state, String message) {
		this(state, message, new Object[0]);
	}

	public int getState() {
		return state;
	}
}
