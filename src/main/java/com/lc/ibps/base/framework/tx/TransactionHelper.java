/*
 * Tracks, per thread, which cache keys were written inside each named Spring transaction, and
 * wraps Spring transaction synchronization so callers can run code before commit, after commit or
 * after completion. Keys are stored in a thread-local map from transaction name to cache region to
 * a set of keys. The lookup methods create any missing level on the way, so a read also leaves
 * empty entries behind. Nothing here removes one transaction's entries, so the thread's whole map
 * stays until clearTransactionData is called. The callback registrations only work on a thread
 * where a real transaction and synchronization are both active.
 */
package com.lc.ibps.base.framework.tx;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.Assert;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 事务助手。
 */
public class TransactionHelper {
	private static final Logger log = LoggerFactory.getLogger(TransactionHelper.class);
	/**
	 * 事务范围数据
	 */
	private static final ThreadLocal<Map<String, Map<String, Set<String>>>> transactionData =
			new TransmittableThreadLocal<Map<String, Map<String, Set<String>>>>();
	/**
	 * Used only as the lock object in createOrGetDataMap.
	 */
	private static AtomicBoolean locked = new AtomicBoolean(false);

	/**
	 * 清除事务相关数据。
	 */
	public static void clearTransactionData() {
		// Drops the map for every transaction recorded on this thread, not just the current one.
		transactionData.remove();
	}

	/**
	 * 增加事务数据。
	 *
	 * @param transactionName 当前事务名
	 * @param cacheName 缓存区域
	 * @param cacheId 缓存键
	 */
	public static void addTransactionData(String transactionName, String cacheName, String cacheId) {
		// 缓存当前事务中对应的信息。
		Set<String> cacheIds = createOrGetCacheIds(transactionName, cacheName);
		// When the transaction name is blank, the set is a fresh one that is not stored, so this
		// add is silently lost.
		cacheIds.add(cacheId);
	}

	/**
	 * 增加事务数据。
	 *
	 * @param cacheName 缓存区域
	 * @param cacheId 缓存键
	 */
	public static void addTransactionData(String cacheName, String cacheId) {
		// Outside a named transaction the name is null, so the call records nothing.
		addTransactionData(getCurrentTransactionName(), cacheName, cacheId);
	}

	/**
	 * 创建或者获取键值列表。
	 *
	 * @param transactionName 当前事务名
	 * @param cacheName 缓存区域
	 * @return 保存指定键值的Set
	 */
	private static Set<String> createOrGetCacheIds(String transactionName, String cacheName) {
		// Blank names get an empty set that is not stored, so they never share or keep keys.
		if (StringUtil.isBlank(transactionName)) {
			return new HashSet<String>();
		}
		// 1. 创建或则获取缓存数据
		Map<String, Map<String, Set<String>>> dataMap = createOrGetDataMap();
		// 2. 创建或则获取当前事务范围的缓存数据
		Map<String, Set<String>> transactionDataMap = dataMap.get(transactionName);
		if (Objects.isNull(transactionDataMap)) {
			transactionDataMap = new HashMap<String, Set<String>>();
			// The new map is stored before it is filled, so later calls for the same name find it.
			dataMap.put(transactionName, transactionDataMap);
		}
		// 3. 创建或则获取指定键值列表
		Set<String> cacheIds = transactionDataMap.get(cacheName);
		if (Objects.isNull(cacheIds)) {
			cacheIds = new HashSet<String>();
			transactionDataMap.put(cacheName, cacheIds);
		}
		return cacheIds;
	}

	/**
	 * 是否存在事务范围中。
	 *
	 * @param transactionName 当前事务名
	 * @param cacheName 缓存区域
	 * @param cacheId 缓存键
	 * @return true 指定缓存键在事务范围中，否则不在
	 */
	public static boolean isTransactionData(String transactionName, String cacheName, String cacheId) {
		// A blank key is never reported as present, even if it was added.
		if (StringUtil.isBlank(cacheId)) {
			return false;
		}
		// Example: after adding key "42" to region "user" under transaction "tx1", this returns
		// true for ("tx1","user","42") and false for ("tx2","user","42"). The false lookup still
		// creates an empty entry for "tx2".
		return createOrGetCacheIds(transactionName, cacheName).contains(cacheId);
	}

	/**
	 * 是否存在事务范围中。
	 *
	 * @param transactionName 当前事务名
	 * @param cacheName 缓存区域
	 * @param cacheId 缓存键
	 * @return true 指定缓存键不在事务范围中，否则在
	 */
	public static boolean isNotTransactionData(String transactionName, String cacheName, String cacheId) {
		return !isTransactionData(transactionName, cacheName, cacheId);
	}

	/**
	 * 是否存在当前事务范围中。
	 *
	 * @param cacheName 缓存区域
	 * @param cacheId 缓存键
	 * @return true 指定缓存键在事务范围中，否则不在
	 */
	public static boolean isTransactionData(String cacheName, String cacheId) {
		return isTransactionData(getCurrentTransactionName(), cacheName, cacheId);
	}

	/**
	 * 是否存在当前事务范围中。
	 *
	 * @param cacheName 缓存区域
	 * @param cacheId 缓存键
	 * @return true 指定缓存键不在事务范围中，否则在
	 */
	public static boolean isNotTransactionData(String cacheName, String cacheId) {
		return !isTransactionData(getCurrentTransactionName(), cacheName, cacheId);
	}

	/**
	 * 创建或者获取事务缓存数据map。
	 *
	 * @return Map
	 */
	private static Map<String, Map<String, Set<String>>> createOrGetDataMap() {
		Map<String, Map<String, Set<String>>> dataMap = transactionData.get();
		synchronized (locked) {
			// Checks the value read before the lock, so the lock does not guard this read.
			if (Objects.isNull(dataMap)) {
				transactionData.set(new HashMap<String, Map<String, Set<String>>>());
			}
		}
		// Reads the thread-local again, so the caller gets the map that was just stored.
		return transactionData.get();
	}

	/**
	 * 获取当前事务名称。
	 *
	 * @return 当前事务名称
	 */
	public static String getCurrentTransactionName() {
		// Spring returns null when no transaction name is bound to this thread.
		return TransactionSynchronizationManager.getCurrentTransactionName();
	}

	/**
	 * 打印当前事务名。
	 */
	public static void printCurrentTransactionName() {
		if (log.isDebugEnabled()) {
			log.debug("######Current transaction name is {}.", getCurrentTransactionName());
		}
	}

	/**
	 * 注册一个在事务提交后执行的操作。
	 *
	 * @param action 事务提交后执行的操作
	 */
	public static void doAfterCommit(final Runnable action) {
		Assert.notNull(action, StateEnum.ERROR_PARAMETER_ACTION_REQUIRED.getText(), StateEnum.ERROR_PARAMETER_ACTION_REQUIRED.getCode());
		// Spring only accepts a registration while synchronization is active, so this check fails
		// early with a clear error code.
		Assert.isTrue(inTransactionScope(), StateEnum.ERROR_CURRENT_THREAD_NOT_IN_TRANSACTIONSCOPE.getText(), StateEnum.ERROR_CURRENT_THREAD_NOT_IN_TRANSACTIONSCOPE.getCode());
		TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
			@Override
			public void afterCommit() {
				// Runs only when the transaction commits, never on rollback.
				action.run();
			}
		});
	}

	/**
	 * 注册一个在事务完成后执行的操作。
	 *
	 * @param consumer 事务完成后执行的操作
	 */
	public static void doAfterCompletion(final Consumer<Integer> consumer) {
		Assert.notNull(consumer, StateEnum.ERROR_PARAMETER_CONSUMER_REQUIRED.getText(), StateEnum.ERROR_PARAMETER_CONSUMER_REQUIRED.getCode());
		Assert.isTrue(inTransactionScope(), StateEnum.ERROR_CURRENT_THREAD_NOT_IN_TRANSACTIONSCOPE.getText(), StateEnum.ERROR_CURRENT_THREAD_NOT_IN_TRANSACTIONSCOPE.getCode());
		TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
			@Override
			public void afterCompletion(int status) {
				// The status is Spring's completion code: 0 for committed, 1 for rolled back, 2
				// for unknown.
				consumer.accept(status);
			}
		});
	}

	/**
	 * 注册一个在事务提交前执行的操作。
	 *
	 * @param consumer 事务提交前执行的操作
	 */
	public static void doBeforeCommit(final Consumer<Boolean> consumer) {
		Assert.notNull(consumer, StateEnum.ERROR_PARAMETER_CONSUMER_REQUIRED.getText(), StateEnum.ERROR_PARAMETER_CONSUMER_REQUIRED.getCode());
		Assert.isTrue(inTransactionScope(), StateEnum.ERROR_CURRENT_THREAD_NOT_IN_TRANSACTIONSCOPE.getText(), StateEnum.ERROR_CURRENT_THREAD_NOT_IN_TRANSACTIONSCOPE.getCode());
		TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
			@Override
			public void beforeCommit(boolean readOnly) {
				// Receives whether the transaction is read-only. Any exception thrown here happens
				// before the commit is done.
				consumer.accept(readOnly);
			}
		});
	}

	/**
	 * 是否在事务范围内。
	 *
	 * @return true 当前线程正在执行事务，否则不在事务范围内
	 */
	public static boolean inTransactionScope() {
		// Synchronization can be active with no real transaction, for example under SUPPORTS
		// propagation, so both flags are required.
		return TransactionSynchronizationManager.isActualTransactionActive()
				&& TransactionSynchronizationManager.isSynchronizationActive();
	}
}
