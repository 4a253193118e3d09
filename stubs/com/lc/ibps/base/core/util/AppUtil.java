/*
 * Stores the context statically; before it is set, getProperty returns the default while getBean
 * and publishEvent would throw NullPointerException.
 */
package com.lc.ibps.base.core.util;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.stereotype.Component;

/**
 * 替身（stand-in）：代替厂商模块 ibps-base-core 的应用上下文工具，持有宿主的 Spring ApplicationContext。
 * <p>
 * 作为 BeanFactoryPostProcessor 在所有普通 Bean 之前实例化，因此仓库等 Bean 的字段初始化时已可使用。
 */
@Component
public class AppUtil implements ApplicationContextAware, BeanFactoryPostProcessor {

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
		// 只为提早实例化，以便尽早获得上下文；不修改 Bean 定义。
	}

	public static <T> T getProperty(String key, Class<T> targetType, T defaultValue) {
		if (context == null) {
			return defaultValue;
		}
		return context.getEnvironment().getProperty(key, targetType, defaultValue);
	}

	public static <T> T getBean(Class<T> beanClass) {
		return context.getBean(beanClass);
	}

	public static void publishEvent(ApplicationEvent event) {
		context.publishEvent(event);
	}
}
