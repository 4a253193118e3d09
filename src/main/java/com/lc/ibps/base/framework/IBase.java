/*
 * Decides from configuration whether caching applies to the implementing service, builds
 * tenant-scoped cache keys, and sets or evicts entries through the CacheChannel the implementor
 * supplies. Every cache operation first calls isCacheOpenning. That check stays false until
 * getInternalCacheName is overridden with a non-blank region. Keys have the form tenant id,
 * optional namespace, optional internal type, then the key value, all joined by dots. Evicting one
 * key also removes every key that starts with the tenant-scoped PO class-name prefix. The same
 * methods also derive a tenant-suffixed Elasticsearch index name.
 */
package com.lc.ibps.base.framework;

import cn.hutool.core.util.RandomUtil;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.framework.utils.J2CacheUtil;
import com.lc.ibps.base.saas.context.TenantContext;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import net.oschina.j2cache.CacheChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基础接口，提供缓存相关的公共方法。
 *
 * @param <PK>
 * @param <P>
 */
public interface IBase<PK extends Serializable, P extends PO<PK>> {
	/**
	 * As an interface field this logger is implicitly static and shared by every implementor, so
	 * all messages are logged under IBase rather than the implementing class.
	 */
	Logger LOGGER = LoggerFactory.getLogger(IBase.class);

	/**
	 * 获取缓存操作类
	 * @return
	 */
	CacheChannel getCache();

	/**
	 * 是否开启缓存。
	 * <p>
	 * 1.以全局配置(cache—>default—>enabled=true/false)为准，默认开启。
	 * <p>
	 * 2.再配置单个接口(cache—>接口全名—>enabled=true/false)，默认开启。
	 *
	 * @return true=开启;false=不开启
	 */
	default boolean isCacheOpenning() {
		// The default getInternalCacheName returns null, so without an override this returns false
		// and evict, evictByKeyPrefix and caching all do nothing.
		if(StringUtil.isBlank(getInternalCacheName())) {
			return false;
		}

		boolean isCacheOpenning = false;
		// If J2Cache is not running, caching is reported off whatever the properties say.
		if(J2CacheUtil.isCaching()) {
				// 获取全局缓存支持
				String defaultPropertyKey = StringUtil.build("cache" , ".default.enabled");
				boolean isCacheOpenningDefault = AppUtil.getProperty(defaultPropertyKey, Boolean.class, true);

				// 获取单个业务的缓存支持
				String propertyKey = StringUtil.build("cache" , "." , this.getClass().getName() , ".enabled");
				// The per-class key uses the runtime implementation class name, for example
				// cache.com.example.FooServiceImpl.enabled; when absent it falls back to
				// cache.default.enabled, which itself defaults to true.
				isCacheOpenning = AppUtil.getProperty(propertyKey, Boolean.class, isCacheOpenningDefault);

				if(LOGGER.isTraceEnabled()) {
					LOGGER.trace("<==Cache Object==> key {} is open {}." , propertyKey , isCacheOpenning);
				}
		}
		return isCacheOpenning;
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
	default boolean isCacheNullObject() {
		boolean isCacheNullObject = false;
		if(J2CacheUtil.isCaching()) {
				// 获取全局缓存支持
				String defaultPropertyKey = StringUtil.build("cache" , ".default.null-object");
				boolean isCacheNullObjectDefault = AppUtil.getProperty(defaultPropertyKey, Boolean.class, false);

				// 获取单个业务的缓存支持
				String propertyKey = StringUtil.build("cache" , "." , this.getClass().getName() , ".null-object");
				// Same two-level lookup as isCacheOpenning, but the global default is false, so
				// null values are not cached unless configured.
				isCacheNullObject = AppUtil.getProperty(propertyKey, Boolean.class, isCacheNullObjectDefault);

				if(LOGGER.isTraceEnabled()) {
					LOGGER.trace("<==Cache Object==> key {} is allowed null object {}." , propertyKey , isCacheNullObject);
				}
		}
		return isCacheNullObject;
	}

	default boolean isForUpdateOpenning() {
	    String propertyKey = StringUtil.build("cache" , ".for-update");
	    // Reads a single global flag with no per-class override; missing means false.
	    return AppUtil.getProperty(propertyKey, Boolean.class, false);
	}

	/**
	 * 获取缓存区
	 *
	 * @return
	 */
	default String getCacheName() {
		// While caching is open the internal name is non-blank, so every set and evict above uses
		// it; "default" is returned only when caching is off.
		if(StringUtil.isNotBlank(getInternalCacheName())){
			return getInternalCacheName();
		}
		return "default";
	}

	/**
	 * 获取缓存区
	 *
	 * @return
	 */
	default String getInternalCacheName() {
		return null;
	}

    /**
     * 获取索引
     *
     * @return
     */
    default String getElasticsearchIndex() {
    	String index = "ibps";
    	if(StringUtil.isNotBlank(getInternalElasticsearchIndex())){
    		index = getInternalElasticsearchIndex();
		}

		// Only a non-default tenant outside ignore mode gets a suffix, e.g. tenant t1 turns "ibps"
		// into "ibps_t1"; the default tenant shares the bare index.
		if(AppUtil.getProperty("db.tenant.enabled", Boolean.class, false) && !TenantContext.getCurrentTenantId().equals(TenantContext.TENANT_DEFAULT_ID) && !TenantContext.isIgnoreAll() && !TenantContext.isIgnoreOne()) {
			index = StringUtil.build(index, "_", TenantContext.getCurrentTenantId());
		}

		return index;
    }

	/**
	 * 获取索引
	 *
	 * @return
	 */
	default String getInternalElasticsearchIndex() {
		return null;
	}

    /**
     * 获取索引类型
     *
     * @return
     */
    default String getElasticsearchType() {
        // The type name is the same string as the index, including any tenant suffix.
        return getElasticsearchIndex();
    }

	/**
	 * 获取数据库映射实体的类型。
	 *
	 * <pre>
     * {@code
	 *      public class TestPO extends BaseJpaPO<String>{}
	 *
	 *      @Override
	 *      public Class<TestPO> getPoClass() {
	 *           return TestPO.class;
	 *       }
	 *  }
	 * </pre>
	 *
	 * @return
	 */
	Class<P> getPoClass();

	/**
	 * 清除缓存(包括租户ID，如果是SAAS模式)。<br/>
	 * <b>注：</b>这里清除的是租户级别的缓存。
	 */
	default void evict(PK pk) {
		// Uses the current tenant's key, not the default-level or special-id key.
		evict(pk, false, null);
	}

    /**
     * 清除缓存。<br/>
     *
     * @param isDefault 写True为是全局的，默认级别的缓存。false表示租户级别的缓存。
     * @param specId 特殊ID：如：-1，表示全局缓存。注：它优化为最高级别的。
     */
    default void evict(PK pk, boolean isDefault, String specId) {
        if (isCacheOpenning()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("<==Caching==> Evicting <{}> data from cache...", pk);
			}
			// The key comes from getPKString, so a null or blank pk yields a random empty-key that
			// matches no stored entry.
			String cacheKey = getPKString(pk, isDefault, specId);
			if (StringUtil.isNotBlank(cacheKey)) {
				getCache().evict(getCacheName(), cacheKey);
			}

			// 清除key前缀的缓存。其中存在多种情况存在。
			evictByKeyPrefix();
		}
    }

	/**
	 * 创建缓存key前缀。
	 * @return
	 */
	default Serializable createCachePrefix() {
		// 格式：类名
		return getPoClass().getSimpleName();
	}

    /**
     * 清除KEY前缀的缓存。<br/>
     * <b>建议：</b><br/>
     * 1.如果在保存是手工操作缓存,建议采用<code>PK pk = PK.unique()</code>处理。
     * 2.在删除的时候不考虑这种情况。<br/>
     * <b>示例：</b><br/>
     * 若前提是getNameSpace()=com.lc.ibps.bpm; getInternalType()=BpmDefinition; 当前PK=8ad241a65be3d239015be3d3f4250003<br/>
     * 1.这里清除的代表的是这个业务所有的缓存。<br/>
     * 2.具体格式：getNameSpace()+.+getInternalType()+.+PK，如：com.lc.ibps.bpm.BpmDefinition.* <br/>
     *
     */
    default void evictByKeyPrefix() {
		// The prefix is the PO simple name, e.g. "TestPO", cast to PK so it passes through the
		// same key builder as a real key.
		evictByKeyPrefix((PK)createCachePrefix());
    }

    /**
     * 根据主键批量清除缓存。<br/>
     *
     * @param pks
     */
    default void evict(PK... pks) {
        if (Objects.isNull(pks)) {
            return;
        }
        // Null varargs are ignored; the array is wrapped and handled per element below.
        evict(Arrays.asList(pks));
    }

    /**
     * 根据主键批量清除缓存。<br/>
     *
     * @param pks
     */
    default void evict(List<PK> pks) {
        if (Objects.isNull(pks)) {
            return;
        }
        // Each key triggers its own evict, so the region's key list is scanned once per element.
        for (PK pk : pks) {
            evict(pk);
        }
    }

    /**
     * 清除KEY前缀的缓存。<br/>
     * <b>建议：</b><br/>
     * 1.如果在保存是手工操作缓存,建议采用<code>PK pk = PK.unique()</code>处理。
     * 2.在删除的时候不考虑这种情况。<br/>
     * <b>示例：</b><br/>
     * 若前提是getNameSpace()=com.lc.ibps.bpm; getInternalType()=BpmDefinition; 当前PK=8ad241a65be3d239015be3d3f4250003<br/>
     * 1.这里清除的代表的是这个业务所有的缓存。<br/>
     * 2.具体格式：getNameSpace()+.+getInternalType()+.+PK，如：com.lc.ibps.bpm.BpmDefinition.* <br/>
     *
     */
    default void evictByKeyPrefix(PK keyPrefix) {
        evictByKeyPrefix(keyPrefix, false, null);
    }

    /**
     * 清除KEY前缀的缓存。<br/>
     * <b>建议：</b><br/>
     * 1.如果在保存是手工操作缓存,建议采用<code>PK pk = PK.unique()</code>处理。
     * 2.在删除的时候不考虑这种情况。<br/>
     * <b>示例：</b><br/>
     * 若前提是getNameSpace()=com.lc.ibps.bpm; getInternalType()=BpmDefinition; 当前PK=8ad241a65be3d239015be3d3f4250003<br/>
     * 1.这里清除的代表的是这个业务所有的缓存。<br/>
     * 2.具体格式：getNameSpace()+.+getInternalType()+.+PK，如：com.lc.ibps.bpm.BpmDefinition.* <br/>
     *
     * @param isDefault 写True为是全局的，默认级别的缓存。false表示租户级别的缓存。
     * @param specId 特殊ID：如：-1，表示全局缓存。注：它优化为最高级别的。
     *
     */
    default void evictByKeyPrefix(PK keyPrefix, boolean isDefault, String specId) {
        if (isCacheOpenning()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("<==Caching==> Evicting <{}> data from cache...", keyPrefix);
			}
			// With tenant scoping applied, a prefix of "TestPO" becomes something like
			// "<tenant>.ns.Type.TestPO".
			String cacheKey = getPKString(keyPrefix, isDefault, specId);
			if (StringUtil.isNotBlank(cacheKey)) {
				// Every key in the region is listed and compared, so cost grows with the region
				// size.
				Collection<String> keys = getCache().keys(getCacheName());
				if(BeanUtils.isNotEmpty(keys)) {
				    for(String key : keys) {
				        // This is a plain string prefix test, so it matches the exact key and any
				        // key with extra text after it, such as "<tenant>.ns.Type.TestPO.a.5".
				        if(key.startsWith(cacheKey)) {
				            getCache().evict(getCacheName(), key);
				        }
				    }
				}
			}
		}
    }

	/**
	 * 手动缓存PO对象,目前需要另外一个接口重新查询的涉及需要手动提供。
	 */
	default void caching(PK pk, P data) {
		if(isCacheOpenning()) {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("<==Caching==> Setting <{}> data to cache..." , pk);
			}
			// Always uses the current tenant's key; a null pk stores the data under a fresh random
			// empty-key.
			String cacheKey = getPKString(pk);
			if(StringUtil.isNotBlank(cacheKey)) {
				// The null-object flag is passed to J2Cache, which decides whether a null data
				// value is written.
				getCache().set(getCacheName(), cacheKey, data, isCacheNullObject());
			}

		}
	}

	/**
	 * 获取命名空间。 实则为包路径，如：com.lc.ibps.bpm
	 *
	 * @return
	 */
	default String getNameSpace() {
		// A blank namespace is skipped entirely in getPKString, not written as an empty segment.
		return "";
	}

	/**
	 * <pre>
	 * 获取内部类型。 表名分类,如: BpmDefinition
	 * </pre>
	 *
	 * @return
	 */
	default String getInternalType() {
		return "";
	}

	/**
	 * 获取主键字符串
	 *
	 * @param pk
	 * @return
	 */
	default String getPKString(PK pk) {
		return getPKString(pk, false, null);
	}

	/**
	 * 获取主键字符串
	 *
	 * @param pk
	 * @return
	 */
	default String getPKString(PK pk, boolean isDefault, String specId) {
		// Null and blank keys get a random suffix so that separate sets do not overwrite one
		// another.
		if (null == pk) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("PK is null, cannot to evict cache.");
			}

			// 空的Key给一个随机的键,用于SET缓存的时候使用
			return StringUtil.build(getCurrentTenantId(isDefault, specId), ".empty.key.", RandomUtil.randomInt());
		}

		if (pk instanceof String && StringUtil.isBlank((String) pk)) {
			// 空的Key给一个随机的键,用于SET缓存的时候使用
			return StringUtil.build(getCurrentTenantId(isDefault, specId), ".empty.key.", RandomUtil.randomInt());
		}
		// Example: namespace com.lc.ibps.bpm, type BpmDefinition and pk abc give
		// "<tenant>.com.lc.ibps.bpm.BpmDefinition.abc".
		StringBuilder pkBuilder = new StringBuilder();
		pkBuilder.append(getCurrentTenantId(isDefault, specId));
		if (StringUtil.isNotBlank(getNameSpace())) {
			pkBuilder.append(".").append(getNameSpace());
		}
		if (StringUtil.isNotBlank(getInternalType())) {
			pkBuilder.append(".").append(getInternalType());
		}
		pkBuilder.append(".").append(pk.toString());
		return pkBuilder.toString();
	}

    /**
     * 获取当前租户ID。
     *
     * @param isDefault 写True为是全局的，默认级别的缓存。false表示租户级别的缓存。
     * @param specId 特殊ID：如：-1，表示全局缓存。注：它优化为最高级别的。
     *
     * @return 当前租户ID
     */
    default String getCurrentTenantId(boolean isDefault, String specId) {
        // Precedence: a non-blank specId wins, then isDefault forces the default tenant, then the
        // live tenant when multi-tenancy is enabled.
        if (StringUtil.isNotBlank(specId)) {
            return specId;
        }
        if (isDefault) {
            return TenantContext.TENANT_DEFAULT_ID;
        }
        boolean tenantEnabled = AppUtil.getProperty("db.tenant.enabled", Boolean.class, false);
        if (tenantEnabled) {
            ITenantContext tenantContext = AppUtil.getBean(ITenantContext.class);
            // 租户ID
            String currentTenantId = tenantContext.getCurrentTenantId();
            // A blank current tenant falls back to the default id, so the key never begins with an
            // empty segment.
            return StringUtil.isBlank(currentTenantId) ? TenantContext.TENANT_DEFAULT_ID : currentTenantId;
        }
        return TenantContext.TENANT_DEFAULT_ID;
    }

}
