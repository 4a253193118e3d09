/*
 * Declares the write contract for one entity type and decides from configuration properties
 * whether changes are logged. Main update logging needs both the global switch and a per-class
 * key, or its default, to be true. Sub-entity logging is read from its own per-class key and
 * ignores the global switch.
 */
package com.lc.ibps.base.framework.domain;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.IBase;
import com.lc.ibps.base.framework.persistence.entity.PO;

import java.io.Serializable;
import java.util.List;

/**
 * 领域接口对象
 * <pre>
 * 用于处理原子业务
 * 业务关注点：无；技术关注点：仅处理缓存。
 * </pre>
 */
public interface Domain<PK extends Serializable, P extends PO<PK>> extends IBase<PK, P> {

    /**
     * Prefix for every logging key; the per-class keys insert the runtime class name after it.
     */
    static final String DATA_LOG_KEY_PREFIX = "com.lc.data.log";
    static final String DATA_LOG_KEY_ENABLED = DATA_LOG_KEY_PREFIX + ".enabled";
    static final String DATA_LOG_KEY_DEFAULT_ENABLED = DATA_LOG_KEY_PREFIX + ".default.enabled";
    static final String DATA_LOG_KEY_SUB_DEFAULT_ENABLED = DATA_LOG_KEY_PREFIX + ".sub.default.enabled";

    /**
     * 实体是否开启了更新日志
     * <pre>
     * 1、全局开关是否打开：com.lc.data.log.enabled默认为false
     * 2、如果全局开关未打开，数据的更新日志永远为false。
     * 3、如果全局开关打开，数据的更新日志由com.lc.data.log.{implClass}.enabled确定，该默认为com.lc.data.log.default.enabled
     * </pre>
     */
    default boolean isUpdateLogOpenning() {
        boolean enabled = AppUtil.getProperty(DATA_LOG_KEY_ENABLED, Boolean.class, false);
        // Uses the runtime class, so a subclass is configured as com.lc.data.log.<its fully
        // qualified name>.enabled.
        String propertyKey = StringUtil.build(DATA_LOG_KEY_PREFIX, ".", this.getClass().getName(), ".enabled");
        boolean defaultEnabled = AppUtil.getProperty(DATA_LOG_KEY_DEFAULT_ENABLED, Boolean.class, false);
        // The per-class key falls back to the default switch when it is absent.
        boolean isLogOpenning = AppUtil.getProperty(propertyKey, Boolean.class, defaultEnabled);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("<==Data update log==> key {} is open {}.", propertyKey, isLogOpenning);
        }
        // Example: global false gives false whatever the class key says; global true, class key
        // absent and default true gives true.
        return enabled && isLogOpenning;
    }

    /**
     * 默认关闭
     * 子实体是否开启更新
     */
    default boolean isUpdateSubLogOpenning() {
        // Not combined with the global switch; the caller also checks isUpdateLogOpenning before
        // using this value.
        String propertyKey = StringUtil.build(DATA_LOG_KEY_PREFIX, ".", this.getClass().getName(), ".sub.enabled");
        boolean defaultEnabled = AppUtil.getProperty(DATA_LOG_KEY_SUB_DEFAULT_ENABLED, Boolean.class, false);
        boolean isSubLogOpenning = AppUtil.getProperty(propertyKey, Boolean.class, defaultEnabled);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("<==Data sub update log==> key {} is open {}.", propertyKey, isSubLogOpenning);
        }
        return isSubLogOpenning;
    }

    /**
     * 保存实体,插入或更新,根据实体的ID是否为空或数据库中是否存在 如果ID为空则执行插入操作 如果ID不为空则判断数据库中是否存在,如果存在则执行更新操作,反之执行插入操作
     *
     * @param p 可序列化的对象
     */
    public void save(P p);

    /**
     * 创建实体
     *
     * @param p 可序列化的对象
     */
    public void create(P p);

    /**
     * 修改实体
     *
     * @param p 可序列化的对象
     */
    public void update(P p);

    /**
     * 批量创建实体
     *
     * @param ps 可序列化的对象
     */
    public void createBatch(List<P> ps);

    /**
     * 批量修改实体
     *
     * @param ps 可序列化的对象
     */
    public void updateBatch(List<P> ps);
    /**
     * 根据sqlKey更新
     */
    public void update(String sqlKey, PK id, Object params);


    /**
     * 删除对象
     *
     * @param id
     */
    public void delete(PK id);


    /**
     * 批量删除对象
     *
     * @param ids
     */
    public void deleteByIds(PK... ids);
}
