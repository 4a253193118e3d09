package com.lc.ibps.base.framework;

/**
 * 租户上下文接口，由宿主应用提供实现（Bean）。
 * <p>
 * 开启 db.tenant.enabled 时，缓存键以其返回的租户ID为前缀。
 */
public interface ITenantContext {

	/**
	 * 获取当前租户ID
	 *
	 * @return 当前租户ID，为空时按默认租户处理
	 */
	String getCurrentTenantId();
}
