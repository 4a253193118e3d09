/*
 * Wraps create, update and delete of one persistent entity type with overridable hooks,
 * transaction registration, cache eviction and optional data-change log events. Each write path
 * calls init, registers every affected id with TransactionHelper under the cache name, calls evict
 * before and after the DAO call, and runs pre and post hooks around an overridable internal step.
 * The DAO and query DAO come from the setters or from the getInternal overrides. When the update
 * log is on, old data is read before the write and a DataLogEvent carrying the current user's
 * context is published after it.
 */
package com.lc.ibps.base.framework.domain;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.api.base.id.IdGenerator;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.builder.Builder;
import com.lc.ibps.base.framework.data.logger.event.DataCommand;
import com.lc.ibps.base.framework.data.logger.event.DataLogEvent;
import com.lc.ibps.base.framework.data.logger.event.DataLogModel;
import com.lc.ibps.base.framework.helper.MapBuilder;
import com.lc.ibps.base.framework.persistence.dao.IDao;
import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.framework.tx.TransactionHelper;
import com.lc.ibps.base.framework.utils.J2CacheUtil;
import com.lc.ibps.base.saas.context.TenantContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.annotation.Resource;

import net.oschina.j2cache.CacheChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;

/**
 * <p>{@link com.lc.ibps.base.framework.domain.AbstractDomain}</p>
 * <p>领域父类</p>
 */
public abstract class AbstractDomain<PK extends Serializable, P extends PO<PK>> implements Domain<PK, P>, Serializable {

    private static final long serialVersionUID = -8423399522870161427L;

    private static final Logger logger = LoggerFactory.getLogger(AbstractDomain.class);

    /**
     * Set through setDao; when null, getDao falls back to getInternalDao.
     */
    private IDao<PK, P> dao;
    private IQueryDao<PK, P> queryDao;

    /**
     * Optional loader that preUpdateLog uses to read old data in place of the query DAO.
     */
    private Function<PK, P> functionGet;

    /**
     * Filled from the application context on the first getIdGenerator call and kept afterwards.
     */
    private IdGenerator idGenerator;

    /**
     * Supplies user, org, position, IP, URI and token for every data log model this class builds.
     */
    @Resource
    @Lazy
    private CurrentContext currentContext;

    /**
     * SPI class name written into every log model; subclasses override it to route their events to
     * another logger.
     */
    public String getDataLoggerClassName() {
        return "com.lc.ibps.base.framework.data.logger.spi.DefaultDataLogger";
    }

    /**
     * Property name the logger treats as the record's unique key; delete logs pair it with the id
     * as the unique value.
     */
    public String getDataUniquePropertyName() {
        return "id";
    }

    private CacheChannel cache;

    @Override
    public CacheChannel getCache() {
        // Fetched from J2CacheUtil on first use and kept in the field, so later calls reuse the
        // same channel.
        if(BeanUtils.isEmpty(cache)){
            cache = J2CacheUtil.getChannel();
        }
        return cache;
    }

    /**
     * Every public write entry calls this first, so a subclass init runs on each call, not only
     * once.
     */
    private void internalInit() {
        this.init();
    }

    /**
     * 初始化，交子类自行实现
     */
    protected void init() {

    }

    /**
     * Both branches run between preSave and postSave, so those hooks fire for inserts and updates
     * alike.
     */
    @Override
    public void save(P p) {
        preSave(p);
        if (isNew(p)) {
            create(p);
        } else {
            update(p);
        }
        postSave(p);
    }

    protected void preSave(P p) {
    }

    protected void postSave(P p) {
    }

    /**
     * A null p gives false. A null id gives true. A String id that is blank gives true; a
     * non-blank one such as "abc" is new only when the query DAO returns nothing for it. An id of
     * any other non-null type gives false, so it is always updated.
     */
    protected boolean isNew(P p) {
        boolean isNew = false;
        if (p != null && p.getId() == null) {
            isNew = true;
        } else if (p != null && p.getId() instanceof String) {
            if (StringUtil.isNotBlank((String) p.getId())) {
                isNew = BeanUtils.isEmpty(this.getQueryDao().get(p.getId()));
            } else {
                isNew = true;
            }
        }
        return isNew;
    }

    protected boolean isUpdate(P p) {
        return !isNew(p);
    }

    @Override
    public void create(P p) {
        // autoId must come before addTransactionData, because a new object may have no id until
        // one is generated here.
        this.internalInit();

        // 自动设置ID
        this.autoId(p);
        // 加事务回调
        this.addTransactionData(p.getId());
        // 前置创建
        this.preCreate(p);
        // 内部创建
        this.createInternal(p);
        // 后置创建
        this.postCreate(p);
        // 日志
        this.postCreateLog(p);
    }

    /**
     * Override point for the actual insert; the default makes a single DAO create call.
     */
    protected void createInternal(P p) {
        this.getDao().create(p);
    }

    protected void preCreate(P p) {
    }

    protected void postCreate(P p) {
    }

    /**
     * Create logs carry only the new object; no old object or unique value is set.
     */
    protected void postCreateLog(P p) {
        if (this.isUpdateLogOpenning()) {
            DataLogModel model = Builder.of(DataLogModel::new).with(DataLogModel::setCommand, DataCommand.CREATE.getCode()) //
                    .with(DataLogModel::setUserId, currentContext.getCurrentUserId()) //
                    .with(DataLogModel::setUserFullName, currentContext.getCurrentUserFullName()) //
                    .with(DataLogModel::setOrgId, currentContext.getCurrentOrgId()) //
                    .with(DataLogModel::setPositionId, currentContext.getCurrentPositionId()) //
                    .with(DataLogModel::setTenantId, TenantContext.getCurrentTenantId()) //
                    .with(DataLogModel::setIp, currentContext.getCurrentUserIp()) //
                    .with(DataLogModel::setUri, currentContext.getCurrentUri()) //
                    .with(DataLogModel::setToken, currentContext.getCurrentAccessToken()) //
                    .with(DataLogModel::setSpiClassName, this.getDataLoggerClassName()) //
                    .with(DataLogModel::setUnique, this.getDataUniquePropertyName()) //
                    .with(DataLogModel::setCreateTime, new Date()) //
                    .with(DataLogModel::setCompareSub, this.isUpdateSubLogOpenning()) //
                    .with(DataLogModel::setNewObject, p) //
                    .build();
            // 发布事件
            AppUtil.publishEvent(new DataLogEvent(model));
        }
    }

    /**
     * 如果未设置ID，则自动生成
     */
    protected void autoId(P p) {
        // Empty input is rejected before any id, hook or DAO work, with the same error code that
        // update uses.
        if (BeanUtils.isEmpty(p)) {
            throw new BaseException(StateEnum.ERROR_DATA_EMPTY_CANNOT_CALL_CREATION_FUNCTION.getCode(),
                    StateEnum.ERROR_DATA_EMPTY_CANNOT_CALL_CREATION_FUNCTION.getText());
        }
        // An id of any type whose text is blank is replaced; this branch casts p to AbstractPo, so
        // P must extend it here.
        if (p.getId() == null || StringUtil.isBlank(p.getId().toString())) {
            ((AbstractPo) p).setId(this.getIdGenerator().getId());
            if (logger.isTraceEnabled()) {
                logger.trace("Auto set id {}. Data is {}.", p.getId(), p);
            }
        } else {
            if (logger.isTraceEnabled()) {
                logger.trace("Out set id {}. Data is {}.", p.getId(), p);
            }
        }
        // fillData runs whether the id was generated or supplied by the caller.
        this.fillData(p);
    }

    protected void addTransactionData(PK id) {
        // A null id, as from the sqlKey update with no id, registers nothing.
        if (Objects.isNull(id)) {
            return;
        }
        TransactionHelper.addTransactionData(this.getCacheName(), this.getPKString(id));
    }

    /**
     * 填充公共数据，交子类自行实现
     *
     * @param p
     */
    protected void fillData(P p) {

    }

    /**
     * Ids are assigned and registered for the whole list before one MyBatis batch insert; there
     * are no per-item create hooks and no log events.
     */
    @Override
    public void createBatch(List<P> ps) {
        this.internalInit();

        for (P p : ps) {
            // 自动设置ID
            this.autoId(p);
            // 加事务回调
            this.addTransactionData(p.getId());
        }

        // 前置创建
        this.preCreateBatch(ps);
        // 内部创建
        this.getDao().createMybatisBatch(ps);
        // 后置创建
        this.postCreateBatch(ps);
    }

    protected void preCreateBatch(List<P> ps) {

    }

    protected void postCreateBatch(List<P> ps) {
        
    }

    @Override
    public void update(P p) {
        this.internalInit();
        // Checked before the old-data read and the hooks, which would otherwise receive an empty
        // object.
        if (BeanUtils.isEmpty(p)) {
            throw new BaseException(StateEnum.ERROR_DATA_EMPTY_CANNOT_CALL_CREATION_FUNCTION.getCode(),
                    StateEnum.ERROR_DATA_EMPTY_CANNOT_CALL_CREATION_FUNCTION.getText());
        }

        // update log
        this.preUpdateLog(p);
        // tx callback
        this.addTransactionData(p.getId());
        // evict
        this.evict(p.getId());

        // func
        this.preUpdate(p);
        // internal
        this.updateInternal(p);
        // func
        this.postUpdate(p);

        // evict
        this.evict(p.getId());
        // update log.
        this.postUpdateLog(p);
    }

    /**
     * 记录更新对象（旧数据）
     *
     * @param p
     */
    protected void preUpdateLog(P p) {
        // Old data must be read before updateInternal changes the row, so the log holds the state
        // from before the change.
        if (this.isUpdateLogOpenning()) {
            Function<PK, P> func = this.getFunctionGet();
            // Example: with setFunctionGet(cacheLoader) the loader is used; with no loader and no
            // internal function, the query DAO get is called.
            P oldData = BeanUtils.isNotEmpty(func) ? func.apply(p.getId()) : this.getQueryDao().get(p.getId());
            // Stored on p so postUpdateLog can pair it with the new state.
            p.setOldData(oldData);
        }
    }

    protected void preUpdate(P p) {
    }

    protected void postUpdate(P p) {
    }

    /**
     * 更新日志事件发送
     *
     * @param p
     */
    protected void postUpdateLog(P p) {
        if (this.isUpdateLogOpenning()) {
            DataLogModel model = Builder.of(DataLogModel::new).with(DataLogModel::setCommand, DataCommand.UPDATE.getCode()) //
                    .with(DataLogModel::setUserId, currentContext.getCurrentUserId()) //
                    .with(DataLogModel::setUserFullName, currentContext.getCurrentUserFullName()) //
                    .with(DataLogModel::setOrgId, currentContext.getCurrentOrgId()) //
                    .with(DataLogModel::setPositionId, currentContext.getCurrentPositionId()) //
                    .with(DataLogModel::setTenantId, TenantContext.getCurrentTenantId()) //
                    .with(DataLogModel::setIp, currentContext.getCurrentUserIp()) //
                    .with(DataLogModel::setUri, currentContext.getCurrentUri()) //
                    .with(DataLogModel::setToken, currentContext.getCurrentAccessToken()) //
                    .with(DataLogModel::setSpiClassName, this.getDataLoggerClassName()) //
                    .with(DataLogModel::setUnique, this.getDataUniquePropertyName()) //
                    .with(DataLogModel::setCreateTime, new Date()) //
                    .with(DataLogModel::setOldObject, p.getOldData()) //
                    .with(DataLogModel::setNewObject, p) //
                    .with(DataLogModel::setCompareSub, this.isUpdateSubLogOpenning()) //
                    .build();
            // Cleared after the model is built, so p no longer carries the old data once the event
            // is published; the model keeps its own reference.
            p.setOldData(null);
            // 发布事件
            AppUtil.publishEvent(new DataLogEvent(model));
        }
    }

    /**
     * Override point for the actual update; the default makes a single DAO update call.
     */
    protected void updateInternal(P p) {
        this.getDao().update(p);
    }

    /**
     * No per-item update hooks or log events run; only cache eviction and transaction registration
     * are done per id.
     */
    @Override
    public void updateBatch(List<P> ps) {
        this.internalInit();

        // An empty list is rejected before any id is registered or evicted.
        if (BeanUtils.isEmpty(ps)) {
            throw new BaseException(StateEnum.ERROR_DATA_EMPTY_CANNOT_CALL_CREATION_FUNCTION.getCode(),
                    StateEnum.ERROR_DATA_EMPTY_CANNOT_CALL_CREATION_FUNCTION.getText());
        }

        for (P p : ps) {
            // 加事务回调
            this.addTransactionData(p.getId());
            // evict
            this.evict(p.getId());
        }

        // 前置更新
        this.preUpdateBatch(ps);
        // 内部更新
        this.updateBatchInternal(ps);
        // 后置更新
        this.postUpdateBatch(ps);

        // The second eviction drops any entry cached while the batch write and its hooks ran.
        for (P p : ps) {
            // evict
            this.evict(p.getId());
        }
    }

    protected void preUpdateBatch(List<P> ps) {

    }

    protected void postUpdateBatch(List<P> ps) {

    }

    protected void updateBatchInternal(List<P> ps) {
        this.getDao().updateMybatisBatch(ps);
    }

    /**
     * The DAO call receives only sqlKey and params, so the id serves only for transaction
     * registration and eviction; params must identify the rows itself.
     */
    @Override
    public void update(String sqlKey, PK id, Object params) {
        this.internalInit();
        // 加事务回调
        this.addTransactionData(id);
        // evict
        this.evict(id);

        // func
        this.preUpdate(sqlKey, id, params);
        // internal
        this.updateInternal(sqlKey, id, params);
        // func
        this.postUpdate(sqlKey, id, params);

        // evict
        this.evict(id);
    }

    protected void preUpdate(String sqlKey, PK id, Object params) {

    }

    protected void postUpdate(String sqlKey, PK id, Object params) {

    }

    /**
     * The id is not passed on; the statement named by sqlKey must take everything it needs from
     * params.
     */
    protected void updateInternal(String sqlKey, PK id, Object params) {
        this.getDao().updateByKey(sqlKey, params);
    }

    /**
     * Same flow as the single-id form, with every id registered and evicted before the write and
     * evicted again after it.
     */
    public void update(String sqlKey, PK[] ids, Object params) {
        this.internalInit();

        for (PK id : ids) {
            // 加事务回调
            this.addTransactionData(id);
            // evict
            this.evict(id);
        }

        // func
        this.preUpdate(sqlKey, ids, params);
        // internal
        this.updateInternal(sqlKey, ids, params);
        // func
        this.postUpdate(sqlKey, ids, params);

        for (PK id : ids) {
            // evict
            this.evict(id);
        }
    }

    protected void preUpdate(String sqlKey, PK[] ids, Object params) {

    }

    protected void postUpdate(String sqlKey, PK[] ids, Object params) {

    }

    /**
     * The ids array is not passed to the DAO; params must carry the ids the statement needs.
     */
    protected void updateInternal(String sqlKey, PK[] ids, Object params) {
        this.getDao().updateByKey(sqlKey, params);
    }

    /**
     * List form of the multi-id update; the flow matches the array form.
     */
    public void update(String sqlKey, List<PK> ids, Object params) {
        this.internalInit();

        for (PK id : ids) {
            // 加事务回调
            this.addTransactionData(id);
            // evict
            this.evict(id);
        }

        // func
        this.preUpdate(sqlKey, ids, params);
        // internal
        this.updateInternal(sqlKey, ids, params);
        // func
        this.postUpdate(sqlKey, ids, params);

        for (PK id : ids) {
            // evict
            this.evict(id);
        }
    }

    protected void preUpdate(String sqlKey, List<PK> ids, Object params) {

    }

    protected void postUpdate(String sqlKey, List<PK> ids, Object params) {
    }

    protected void updateInternal(String sqlKey, List<PK> ids, Object params) {
        this.getDao().updateByKey(sqlKey, params);
    }

    /**
     * Delete by statement key: every id is registered and evicted before the write and evicted
     * again after it; no log event is published.
     */
    public void delete(String sqlKey, PK[] ids, Object params) {
        this.internalInit();
        for (PK id : ids) {
            // 加事务回调
            this.addTransactionData(id);
            // evict
            this.evict(id);
        }

        // func
        this.preDelete(sqlKey, ids, params);
        // internal
        this.deleteInternal(sqlKey, ids, params);
        // func
        this.postDelete(sqlKey, ids, params);

        for (PK id : ids) {
            // evict
            this.evict(id);
        }
    }

    protected void preDelete(String sqlKey, PK[] ids, Object params) {

    }

    protected void postDelete(String sqlKey, PK[] ids, Object params) {

    }

    /**
     * Only sqlKey and params reach the DAO, so params must carry the ids to delete.
     */
    protected void deleteInternal(String sqlKey, PK[] ids, Object params) {
        this.getDao().deleteByKey(sqlKey, params);
    }

    /**
     * List form of the keyed delete; deleteByIds(sqlKey, params, ids, limit) calls it once per
     * batch.
     */
    public void delete(String sqlKey, List<PK> ids, Object params) {
        this.internalInit();

        for (PK id : ids) {
            // 加事务回调
            this.addTransactionData(id);
            // evict
            this.evict(id);
        }

        // func
        this.preDelete(sqlKey, ids, params);
        // internal
        this.deleteInternal(sqlKey, ids, params);
        // func
        this.postDelete(sqlKey, ids, params);

        for (PK id : ids) {
            // evict
            this.evict(id);
        }

    }

    protected void preDelete(String sqlKey, List<PK> ids, Object params) {

    }

    protected void postDelete(String sqlKey, List<PK> ids, Object params) {
    }

    protected void deleteInternal(String sqlKey, List<PK> ids, Object params) {
        this.getDao().deleteByKey(sqlKey, params);
    }

    @Override
    public void delete(PK id) {
        this.internalInit();
        // log
        P oldData = this.preDeleteLog(id);
        this.preDelete(id);

        // 加事务回调
        this.addTransactionData(id);
        // evict
        this.evict(id);

        // do
        this.deleteInternal(id);

        // evict
        this.evict(id);

        // postDelete runs after the second eviction, so the cache entry is already gone when the
        // hook runs.
        this.postDelete(id);
        // log
        this.postDeleteLog(id, oldData);
    }

    protected void preDelete(PK id) {
    }

    /**
     * 记录删除对象（旧数据）
     *
     * @param id
     */
    protected P preDeleteLog(PK id) {
        // Stays null when logging is off, and postDeleteLog then does nothing with it.
        P oldData = null;
        if (this.isUpdateLogOpenning()) {
            oldData = this.getQueryDao().get(id);
        }
        return oldData;
    }

    protected void postDelete(PK id) {
    }

    protected void postDeleteLog(PK id, P oldData) {
        if (this.isUpdateLogOpenning()) {
            // Delete logs carry the old object and the id as unique value in place of a new
            // object.
            DataLogModel model = Builder.of(DataLogModel::new).with(DataLogModel::setCommand, DataCommand.REMOVE.getCode()) //
                    .with(DataLogModel::setUserId, currentContext.getCurrentUserId()) //
                    .with(DataLogModel::setUserFullName, currentContext.getCurrentUserFullName()) //
                    .with(DataLogModel::setOrgId, currentContext.getCurrentOrgId()) //
                    .with(DataLogModel::setPositionId, currentContext.getCurrentPositionId()) //
                    .with(DataLogModel::setTenantId, TenantContext.getCurrentTenantId()) //
                    .with(DataLogModel::setIp, currentContext.getCurrentUserIp()) //
                    .with(DataLogModel::setUri, currentContext.getCurrentUri()) //
                    .with(DataLogModel::setToken, currentContext.getCurrentAccessToken()) //
                    .with(DataLogModel::setSpiClassName, this.getDataLoggerClassName()) //
                    .with(DataLogModel::setUnique, this.getDataUniquePropertyName()) //
                    .with(DataLogModel::setOldObject, oldData) //
                    .with(DataLogModel::setUniqueValue, id) //
                    .build();
            // 发布事件
            AppUtil.publishEvent(new DataLogEvent(model));
        }
    }

    /**
     * Override point for the actual delete; the default makes a single DAO delete call by id.
     */
    protected void deleteInternal(PK id) {
        this.getDao().delete(id);
    }

    @Override
    public void deleteByIds(PK... ids) {
        this.internalInit();

        // A null array returns after init without calling either hook.
        if (ids == null) {
            return;
        }

        this.preDeleteByIds(ids);

        // Each id goes through delete(PK) in turn, so every one gets its own hooks, eviction and
        // log event.
        for (PK id : ids) {
            this.delete(id);
        }

        this.postDeleteByIds(ids);
    }

    protected void preDeleteByIds(PK... ids) {
    }

    protected void postDeleteByIds(PK... ids) {
    }

    protected void setQueryDao(IQueryDao<PK, P> queryDao) {
        this.queryDao = queryDao;
    }

    protected Function<PK, P> getFunctionGet() {
        // An explicitly set loader wins; otherwise getInternalFunctionGet is asked only when an
        // internal query DAO exists, and null is returned otherwise.
        if (BeanUtils.isNotEmpty(functionGet)) {
            return functionGet;
        }
        if (BeanUtils.isNotEmpty(this.getInternalQueryDao())) {
            return this.getInternalFunctionGet();
        }
        return null;
    }

    protected Function<PK, P> getInternalFunctionGet() {
        return null;
    }

    protected void setFunctionGet(Function<PK, P> functionGet) {
        this.functionGet = functionGet;
    }

    protected IQueryDao<PK, P> getQueryDao() {
        // A DAO set through setQueryDao wins over getInternalQueryDao; with neither present this
        // throws ERROR_QUERYDAO_NULL.
        if (BeanUtils.isNotEmpty(this.queryDao)) {
            return this.queryDao;
        }
        if (BeanUtils.isNotEmpty(this.getInternalQueryDao())) {
            return this.getInternalQueryDao();
        }
        throw new BaseException(StateEnum.ERROR_QUERYDAO_NULL.getCode(), StateEnum.ERROR_QUERYDAO_NULL.getText());
    }

    protected IQueryDao<PK, P> getInternalQueryDao() {
        return null;
    }

    protected void setDao(IDao<PK, P> dao) {
        this.dao = dao;
    }


    protected IDao<PK, P> getDao() {
        // A DAO set through setDao wins over getInternalDao; with neither present this throws
        // ERROR_DAO_NULL, so every write path fails at its DAO call.
        if (BeanUtils.isNotEmpty(this.dao)) {
            return this.dao;
        }
        if (BeanUtils.isNotEmpty(this.getInternalDao())) {
            return this.getInternalDao();
        }
        throw new BaseException(StateEnum.ERROR_DAO_NULL.getCode(), StateEnum.ERROR_DAO_NULL.getText());
    }

    protected IDao<PK, P> getInternalDao() {
        return null;
    }

    public IdGenerator getIdGenerator() {
        if (this.idGenerator == null) {
            this.idGenerator = AppUtil.getBean(IdGenerator.class);
        }
        return this.idGenerator;
    }

    protected MapBuilder b() {
        return new MapBuilder();
    }

    /**
     * 按批次大小分组删除，每批的主键以 ids 放入参数
     *
     * @param sqlKey
     * @param params 参数Map，每批复制后放入 ids
     * @param ids
     * @param limit 为空时取 com.lc.sql.batch.limit
     */
    protected void deleteByIds(String sqlKey, Object params, List<PK> ids, Integer limit) {
        // When limit is null it is read from com.lc.sql.batch.limit, defaulting to 100; a limit of
        // zero makes the modulo below throw ArithmeticException.
        if (null == limit) {
            limit = AppUtil.getProperty("com.lc.sql.batch.limit", Integer.class, 100);
        }
        int size = ids.size();
        List<PK> list = new ArrayList<PK>();
        for (int i = 0; i < size; i++) {
            list.add(ids.get(i));
            // Example: limit 100 and 250 ids flush at i=99 and i=199, and the last 50 go out after
            // the loop.
            if (i % limit == limit - 1) {
                this.delete(sqlKey, list, this.batchParams(params, list));
                // A fresh list is needed because the previous one was handed to the batch and
                // placed into its params.
                list = new ArrayList<PK>();
            }
        }
        // Sends the partial last batch; an empty ids list sends nothing.
        if (list.size() > 0) {
            this.delete(sqlKey, list, this.batchParams(params, list));
        }
    }

    /**
     * 一批的参数：复制参数Map并放入本批主键 ids；参数不是Map时原样返回
     */
    @SuppressWarnings("unchecked")
    private Object batchParams(Object params, List<PK> ids) {
        // A Map params is copied into a new builder, so the caller's map is left unchanged and
        // each batch gets its own ids entry. A non-Map params is returned as is, without ids. A
        // null params yields a map holding only ids.
        MapBuilder builder = this.b();
        if (params instanceof Map) {
            builder.putAll((Map<String, Object>) params);
        } else if (null != params) {
            return params;
        }
        return builder.a("ids", ids);
    }
}
