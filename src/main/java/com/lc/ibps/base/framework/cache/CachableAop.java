/*
 * Around advice for methods carrying @Cachable that keeps each result in J2Cache for a short time.
 * The bean exists only when cache.short.enabled is true. On each call, isOpen checks the global
 * flag, the annotation or per-class short flag, J2Cache availability and the per-class enabled and
 * null-object flags. When open, it reflectively builds a key from the declaring class's Spring
 * bean and looks it up. A usable cached value is returned without running the method; otherwise
 * the method runs and its result is stored.
 */
package com.lc.ibps.base.framework.cache;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.utils.J2CacheUtil;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Optional;

import net.oschina.j2cache.CacheObject;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

/**
 * 注解@Cachable的切面实现<br>
 * 注意：<br>
 * 1.如果有更新或删除，需要注意清除该方法值的缓存。<br>
 * 2.注意使用场景的业务逻辑一致性。<br>
 * 3.注意关闭短暂性缓存。<br>
 * 4.注意：这里提供的是方法短暂性缓存，不是普通缓存。注意区分使用。<br>
 * 5.数据库数据尽量不要用缓存，除非使用新增和删除变更检测机制。<br>
 * 6.最后，尽量不要使用这种方式缓存；如果确保以上问题不存在，则可以放心使用。<br>
 *
 *
 */
@Aspect
// 其修饰的对象会被定义为一个Spring的bean
@Component
@ConditionalOnProperty(prefix = "cache.short", name = "enabled", havingValue = "true", matchIfMissing = false)
public class CachableAop {
    private static Logger logger = LoggerFactory.getLogger(CachableAop.class);

    /**
     * Matches any method annotated with Cachable, whatever its class.
     */
    @Pointcut("@annotation(com.lc.ibps.base.framework.cache.Cachable)")
    public void aroundCut() {

    }

    @Around("aroundCut()")
    public Object doAround(ProceedingJoinPoint joinPoint) throws Throwable {
        Object retVal = null;
        // First element is whether caching applies to this call; second is whether null results
        // may be cached.
        Pair<Boolean, Boolean> openPair = isOpen(joinPoint);
        boolean isOpen = openPair.getFirst();
        CacheVo cacheVo = null;
        if (isOpen) {
            boolean isCacheNullObject = openPair.getSecond();
            // 这里缓存用于短暂性缓存。
            cacheVo = createCacheVo(joinPoint);
            String region = cacheVo.getRegion();
            String cacheKey = cacheVo.getCacheKey();
            // Key building can throw BaseException before any lookup when the key methods are
            // missing or the prefix is empty.
            CacheObject cacheObject = J2CacheUtil.getChannel().get(region, cacheKey, isCacheNullObject);
            Object value = cacheObject.getValue();
            // A null or empty cached value counts as a miss, so the method runs again and its
            // result is stored again.
            if (BeanUtils.isNotEmpty(value)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("load from cache {}", value);
                }
                return value;
            }
        }
        // Runs on a miss and whenever caching is off; if it throws, nothing is stored.
        retVal = joinPoint.proceed();
        if (isOpen) {
            boolean isCacheNullObject = openPair.getSecond();
            String region = cacheVo.getRegion();
            String cacheKey = cacheVo.getCacheKey();
            // Reuses the region and key built before proceeding, so arguments changed inside the
            // method do not affect the key.
            J2CacheUtil.getChannel().set(region, cacheKey, retVal, isCacheNullObject);
            if (logger.isDebugEnabled()) {
                logger.debug("set cache {}", retVal);
            }
        }
        return retVal;
    }

    /**
     * 是否开启
     *
     * @param joinPoint
     * @return
     */
    private Pair<Boolean, Boolean> isOpen(JoinPoint joinPoint) {
        boolean isCacheOpenning = false;
        boolean isCacheNullObject = false;
        // Rechecked at call time in addition to the bean condition, missing means false.
        boolean isCachable = AppUtil.getProperty("cache.short.enabled", Boolean.class, false);
        // The annotation-level flag is checked before the class-level enabled and null-object
        // flags.
        boolean isShortCachable = isShortCachable(joinPoint);
        // 缓存开关
        if (isCachable && isShortCachable && J2CacheUtil.isCaching()) {
            // Uses the declaring class name, so per-class properties are keyed by the class that
            // declares the annotated method.
            String className = getClassName(joinPoint);
            isCacheOpenning = isCacheOpenning(className);
            isCacheNullObject = isCacheNullObject(className);
        }

		return Pair.of(isCacheOpenning, isCacheNullObject);
	}

	/**
	 * 获取声明方法的类名。
	 * @param joinPoint
	 * @return
	 */
	private String getClassName(JoinPoint joinPoint) {
		MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        Method method = methodSignature.getMethod();
        return method.getDeclaringClass().getName();// 类名
    }

    /**
     * 是否开启短暂性缓存。配置：注解的property，为空时为cache.{类名}.short.enabled
     *
     * @param joinPoint
     * @return
     */
    private boolean isShortCachable(JoinPoint joinPoint) {
    	Cachable annotation = getCachableAnnotation(joinPoint);
        String property = annotation.property();
        if(StringUtil.isBlank(property)) {
        	 String className = getClassName(joinPoint);
        	 property = StringUtil.build("cache" , "." , className , ".short.enabled");
        }

        // A missing property means enabled, e.g. cache.com.example.FooService.short.enabled
        // defaults to true.
        return AppUtil.getProperty(property, Boolean.class, true);
	}

    /**
     * 获取@Cachable注解对象。
     *
     * @param joinPoint
     * @return
     */
    private Cachable getCachableAnnotation(JoinPoint joinPoint) {
    	MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        Method method = methodSignature.getMethod();
        // The method comes from a matched join point, so the annotation is expected to be present
        // here.
        return method.getAnnotation(Cachable.class);
	}

	/**
     * 是否支持空对象的缓存处理。
     * <p>
     * 1.以全局配置(cache—>default—>null-object=true/false)为准，默认不支持。
     * <p>
     * 2.再配置单个接口(cache—>接口全名—>null-object=true/false)，默认不支持。
     *
     * @return true=开启;false=不开启
     */
    private boolean isCacheNullObject(String className) {
		// 获取全局缓存支持
		String defaultNullablePropertyKey = StringUtil.build("cache", ".default.null-object");
		boolean isCacheNullableDefault = AppUtil.getProperty(defaultNullablePropertyKey, Boolean.class, false);
		// 获取单个业务的缓存支持
		String propertyNullableKey = StringUtil.build("cache", ".", className, ".null-object");
		// Per-class value overrides cache.default.null-object, which defaults to false.
		return AppUtil.getProperty(propertyNullableKey, Boolean.class, isCacheNullableDefault);
	}

	/**
     * 是否开启缓存。
     * <p>
     * 1.以全局配置(cache—>default—>enabled=true/false)为准，默认开启。
     * <p>
     * 2.再配置单个接口(cache—>接口全名—>enabled=true/false)，默认开启。
     *
     * @return true=开启;false=不开启
     */
	private boolean isCacheOpenning(String className) {
		// 获取全局缓存支持
		String defaultPropertyKey = StringUtil.build("cache", ".default.enabled");
		boolean isCacheOpenningDefault = AppUtil.getProperty(defaultPropertyKey, Boolean.class, true);
		// 获取单个业务的缓存支持
		String propertyKey = StringUtil.build("cache" , "." , className , ".enabled");
		// Per-class value overrides cache.default.enabled, which defaults to true.
		return AppUtil.getProperty(propertyKey, Boolean.class, isCacheOpenningDefault);
	}

	/**
     * 创建缓存分区、Key与生存时间。
     * @param joinPoint
     * @return
     */
    private CacheVo createCacheVo(JoinPoint joinPoint) {
    	// Region defaults to "default", separate from any region an IBase implementor returns from
    	// getCacheName.
    	Cachable annotation = getCachableAnnotation(joinPoint);
        String region = annotation.region();

        String cacheKey = createCacheKey(joinPoint);
        long timeToLiveInSeconds = annotation.timeToLiveInSeconds();

        return new CacheVo(region, cacheKey, timeToLiveInSeconds);
    }

    /**
     * 创建缓存Key。
     *
     * @param joinPoint
     * @return
     */
    private String createCacheKey(JoinPoint joinPoint) {
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        Method method = methodSignature.getMethod();
        Class<?> declaringClass = method.getDeclaringClass();
        String className = declaringClass.getName();// 类名
        // The key methods are invoked on the Spring bean of the declaring type, so that type must
        // be resolvable as a bean.
        Object bean = AppUtil.getBean(declaringClass);

        Cachable annotation = getCachableAnnotation(joinPoint);

        // 获取Key前缀
        String keyPrefixMethod = annotation.keyPrefixMethod();
        // The prefix method is looked up with no parameters, e.g. IBase.createCachePrefix.
        Method targetKeyPrefixMethod = ReflectionUtils.findMethod(declaringClass, keyPrefixMethod);
        if (BeanUtils.isEmpty(targetKeyPrefixMethod)) {
            throw new BaseException(StateEnum.ILLEGAL_KEY_PREFIX_METHOD.getCode(), String.format(StateEnum.ILLEGAL_KEY_PREFIX_METHOD.getText(), className, keyPrefixMethod), className, keyPrefixMethod);
        }
        Object keyPrefixObject = ReflectionUtils.invokeMethod(targetKeyPrefixMethod, bean);
        if (BeanUtils.isEmpty(keyPrefixObject)) {
            throw new BaseException(StateEnum.ILLEGAL_KEY_REQUIRED.getCode(), StateEnum.ILLEGAL_KEY_REQUIRED.getText());
        }
        // 获取Key
        String keyMethod = annotation.keyMethod();
        // The key method must take one Serializable parameter; IBase.getPKString(PK) matches
        // because PK extends Serializable.
        Method targetKeyMethod = ReflectionUtils.findMethod(declaringClass, keyMethod, Serializable.class);
        if (BeanUtils.isEmpty(targetKeyMethod)) {
            throw new BaseException(StateEnum.ILLEGAL_KEY_PREFIX_METHOD.getCode(), String.format(StateEnum.ILLEGAL_KEY_PREFIX_METHOD.getText(), className, keyMethod), className, keyMethod);
        }
        StringBuilder builder = new StringBuilder();
        builder.append(keyPrefixObject);
        // Arguments are joined after the prefix, e.g. prefix TestPO with args ("a", null, 5) gives
        // "TestPO.a.$$.5".
        Object[] args = joinPoint.getArgs();
        if (BeanUtils.isNotEmpty(args)) {
            for (Object arg : args) {
            	// 空参数以$$占位,参数按toString拼接
            	arg = Optional.ofNullable(arg).orElse("$$");
                builder.append(".").append(arg.toString());
            }
        }
        // With the default getPKString this yields a tenant-scoped key such as
        // "<tenant>.ns.Type.TestPO.a.$$.5".
        Object keyObject = ReflectionUtils.invokeMethod(targetKeyMethod, bean, builder.toString());
        return keyObject.toString();
    }

    /**
     * Holder built for each call that carries the region, key and annotation lifetime from
     * createCacheVo to doAround.
     */
    protected static class CacheVo {
    	/**
    	 * 缓存分区
    	 */
        private String region;
        /**
         * 缓存key
         */
        private String cacheKey;
        /**
         * 生存时间（秒）
         */
        private long timeToLiveInSeconds;

        public CacheVo(String region, String cacheKey, long timeToLiveInSeconds) {
            this.region = region;
            this.cacheKey = cacheKey;
            this.timeToLiveInSeconds = timeToLiveInSeconds;
        }

        public String getRegion() {
            return region;
        }

        public String getCacheKey() {
            return cacheKey;
        }

        public long getTimeToLiveInSeconds() {
			return timeToLiveInSeconds;
		}
    }
}
