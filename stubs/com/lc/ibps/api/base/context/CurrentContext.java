package com.lc.ibps.api.base.context;

/**
 * 替身（stand-in）：代替厂商模块 ibps-api-base 的当前上下文接口，由宿主应用提供实现。
 */
public interface CurrentContext {

	String getCurrentUserId();

	String getCurrentUserFullName();

	String getCurrentOrgId();

	String getCurrentPositionId();

	String getCurrentUserIp();

	String getCurrentUri();

	String getCurrentAccessToken();
}
