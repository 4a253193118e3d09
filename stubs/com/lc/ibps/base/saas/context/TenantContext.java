package com.lc.ibps.base.saas.context;

/**
 * 替身（stand-in）：代替厂商模块 ibps-base-saas 的租户上下文，按线程保存当前租户。
 */
public final class TenantContext {

	/**
	 * 无租户时的默认租户ID
	 */
	public static final String TENANT_DEFAULT_ID = "-999";

	private static final ThreadLocal<String> CURRENT_TENANT_ID = new ThreadLocal<String>();
	private static final ThreadLocal<Boolean> IGNORE_ALL = new ThreadLocal<Boolean>();
	private static final ThreadLocal<Boolean> IGNORE_ONE = new ThreadLocal<Boolean>();

	private TenantContext() {
	}

	public static String getCurrentTenantId() {
		String tenantId = CURRENT_TENANT_ID.get();
		return tenantId == null ? TENANT_DEFAULT_ID : tenantId;
	}

	public static void setCurrentTenantId(String tenantId) {
		CURRENT_TENANT_ID.set(tenantId);
	}

	public static boolean isIgnoreAll() {
		return Boolean.TRUE.equals(IGNORE_ALL.get());
	}

	public static void setIgnoreAll(boolean ignoreAll) {
		IGNORE_ALL.set(ignoreAll);
	}

	public static boolean isIgnoreOne() {
		return Boolean.TRUE.equals(IGNORE_ONE.get());
	}

	public static void setIgnoreOne(boolean ignoreOne) {
		IGNORE_ONE.set(ignoreOne);
	}

	/**
	 * 清除当前线程的租户信息
	 */
	public static void clear() {
		CURRENT_TENANT_ID.remove();
		IGNORE_ALL.remove();
		IGNORE_ONE.remove();
	}
}
