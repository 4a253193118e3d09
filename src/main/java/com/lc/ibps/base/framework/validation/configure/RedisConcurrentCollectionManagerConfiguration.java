/*
 * When Redisson is on the classpath, registers a RedissonCollectionManager as the primary bean
 * named defaultConcurrentCollectionManager. It also starts a single-thread scheduler that calls
 * renewAndRemoveMap once a minute, with the first run one minute after creation. The scheduler
 * threads are daemons, and destroy stops the pool when the container closes.
 */
package com.lc.ibps.base.framework.validation.configure;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;
import com.lc.ibps.base.framework.validation.impl.RedissonCollectionManager;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
@ConditionalOnClass({RedissonClient.class})
public class RedisConcurrentCollectionManagerConfiguration implements DisposableBean {

	// Assigned when the bean method runs; destroy checks for null in case it never did.
	private ScheduledThreadPoolExecutor pool;

	/**
	 * Redis Concurrent Collection Manager
	 * @param redissonClient
	 * @return
	 */
	@Bean(name="defaultConcurrentCollectionManager")
	@Primary // 依赖注入默认采用这个bean。
	@ConditionalOnClass({RedissonClient.class})
	public IConcurrentCollectionManager redissonCollectionManager(RedissonClient redissonClient) {
		IConcurrentCollectionManager concurrentCollectionManager = new RedissonCollectionManager("defaultConcurrentCollectionManager",redissonClient);
		createThreadExecutor(concurrentCollectionManager);
		return concurrentCollectionManager;
	}
	
	private void createThreadExecutor(IConcurrentCollectionManager concurrentCollectionManager) {
		// 线程池。
		ThreadFactory threadFactory = new ThreadFactory() {
			// Numbers thread names in creation order, giving ConcurrentCollectionManager-1, -2 and
			// so on.
			private final AtomicLong threadNumber = new AtomicLong(1);

			@Override
			public Thread newThread(Runnable runnable) {
				ThreadGroup threadGroup = new ThreadGroup("ConcurrentCollectionManager");
				Thread thread = new Thread(threadGroup, runnable, StringUtil.build(threadGroup.getName(), "-", threadNumber.getAndIncrement()));
				// Daemon threads do not keep the JVM alive at shutdown.
				thread.setDaemon(true);
				if (thread.getPriority() != Thread.NORM_PRIORITY) {
					thread.setPriority(Thread.NORM_PRIORITY);
				}
				return thread;
			}
		};
		
		pool = new ScheduledThreadPoolExecutor(1, threadFactory);
		// With a fixed delay, the minute counts from the end of one sweep to the start of the
		// next, so a slow sweep never overlaps the following one. If a run throws, the executor
		// suppresses all later runs.
		pool.scheduleWithFixedDelay(() -> concurrentCollectionManager.renewAndRemoveMap(), 1, 1, TimeUnit.MINUTES);
	}

	/**
	 * 容器关闭时停止续期线程池。
	 */
	@Override
	public void destroy() {
		if (pool != null) {
			// Interrupts a sweep in progress and discards the pending scheduled runs.
			pool.shutdownNow();
		}
	}
}
