/*
 * Lazily builds one J2Cache channel from the properties file on the class path and shares it
 * across all callers; isCaching separately reads the on/off property, which has no bearing on
 * whether the channel can be built.
 */
package com.lc.ibps.base.framework.utils;

import com.lc.ibps.base.core.util.AppUtil;

import java.io.IOException;

import net.oschina.j2cache.CacheChannel;
import net.oschina.j2cache.CacheException;
import net.oschina.j2cache.J2CacheBuilder;
import net.oschina.j2cache.J2CacheConfig;

/**
 * J2Cache 工具：提供框架统一的缓存操作通道。
 * <p>
 * 通道由类路径上的 ibps-j2cache.properties 启动（一级缓存 Caffeine，无二级缓存），首次使用时创建。
 */
public class J2CacheUtil {

	/**
	 * 缓存总开关配置项，默认关闭
	 */
	public static final String CACHE_ENABLED = "j2cache.enabled";

	/**
	 * J2Cache 配置文件
	 */
	public static final String CONFIG_FILE = "/ibps-j2cache.properties";

	/**
	 * volatile so a thread that sees a non-null channel also sees it fully built.
	 */
	private static volatile CacheChannel channel;

	/**
	 * 获取缓存操作通道
	 *
	 * @return
	 */
	public static CacheChannel getChannel() {
		if (channel == null) {
			synchronized (J2CacheUtil.class) {
				// Checked again under the lock so two threads arriving together build the channel
				// only once.
				if (channel == null) {
					try {
						channel = J2CacheBuilder.init(J2CacheConfig.initFromConfig(CONFIG_FILE)).getChannel();
					} catch (IOException e) {
						// An unreadable config file surfaces as J2Cache's unchecked
						// CacheException, and channel stays null, so the next call tries again.
						throw new CacheException("Failed to load j2cache configuration " + CONFIG_FILE, e);
					}
				}
			}
		}
		return channel;
	}

	/**
	 * 是否开启缓存（配置项 j2cache.enabled）
	 *
	 * @return
	 */
	public static boolean isCaching() {
		return AppUtil.getProperty(CACHE_ENABLED, Boolean.class, false);
	}
}
