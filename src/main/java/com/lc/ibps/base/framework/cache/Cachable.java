package com.lc.ibps.base.framework.cache;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * 这是一个方法级别的注解，自动提供重复调用方法返回值的短暂性缓存机制。
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface Cachable {
    /**
     * 分区，默认是使用default分区
     * @return
     */
	String region() default "default";
	/**
	 * 判断是否开启短暂性缓存的配置项，为空时使用cache.{类名}.short.enabled
	 * @return
	 */
	String property() default "";
	/**
	 * 创建缓存KEY前缀方法
	 * @return
	 */
	String keyPrefixMethod() default "createCachePrefix";
	/**
	 * 创建缓存KEY方法
	 * @return
	 */
	String keyMethod() default "getPKString";
	/**
     *　生存时间（默认180秒）
     */
    long timeToLiveInSeconds() default 180L;
}
