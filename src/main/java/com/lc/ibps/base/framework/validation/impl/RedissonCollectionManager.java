/*
 * Lets the abstract manager keep its String-to-Long maps outside the JVM: createMap returns the
 * Redisson map with the given name, so each read and write of that map goes to Redis.
 */
package com.lc.ibps.base.framework.validation.impl;

import com.lc.ibps.base.framework.validation.AbstractConcurrentCollectionManager;

import java.util.Map;

import org.redisson.api.RedissonClient;

/**
 * 基于 Redis（Redisson）的并发集合管理器，map 即 Redis 中同名的 map。
 */
public class RedissonCollectionManager extends AbstractConcurrentCollectionManager {

	private final RedissonClient redissonClient;

	public RedissonCollectionManager(String name, RedissonClient redissonClient) {
		super(name);
		this.redissonClient = redissonClient;
	}

	@Override
	public Map<String, Long> createMap(String name) {
		return redissonClient.getMap(name);
	}
}
