/*
 * Checks that maps handed out by IConcurrentCollectionManager are stored in Redis through Redisson
 * and registered by name. Entries hold timestamps: renewal resets those at most 45 seconds old to
 * now, and removal drops those at least a minute old. Each test uses a random map name and deletes
 * it afterwards.
 */
package com.lc.ibps.base.framework.validation;

import static org.assertj.core.api.Assertions.assertThat;

import com.lc.ibps.base.framework.TestApplication;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = TestApplication.class)
class RedissonCollectionManagerTest {

	@Autowired
	private IConcurrentCollectionManager manager;
	@Autowired
	private RedissonClient redissonClient;

	/**
	 * JUnit makes a new instance per test, so each test gets its own name and never meets keys
	 * left in a shared Redis.
	 */
	private final String name = "ccm-" + UUID.randomUUID();

	/**
	 * Both steps are needed: unregistering the name does not remove the map's data from Redis.
	 */
	@AfterEach
	void cleanRedis() {
		manager.removeMapName(name);
		redissonClient.getKeys().delete(name);
	}

	@Test
	void mapsLiveInRedisAndExpireByTimestamp() {
		Map<String, Long> map = manager.getMap(name);
		assertThat(manager.getMapNames()).contains(name);
		long now = System.currentTimeMillis();
		// Ages are 61, 50 and 10 seconds.
		map.put("stale", now - 61_000);
		map.put("old", now - 50_000);
		map.put("young", now - 10_000);
		// Reading through a separate Redisson handle shows the entry was written to Redis.
		assertThat(redissonClient.<String, Long>getMap(name).get("young")).isEqualTo(now - 10_000);

		// Only "young" (10 s) is within 45 seconds and is moved to at least now; "old" (50 s)
		// keeps its value.
		manager.renewIfTimestampLessEqual45Seconds(name);
		assertThat(map.get("young")).isGreaterThanOrEqualTo(now);
		assertThat(map.get("old")).isEqualTo(now - 50_000);

		// "stale" (61 s) reaches the one-minute bound and goes; "old" at 50 s and the renewed
		// "young" stay.
		manager.removeIfTimestampGreatEqual1Minutes(name);
		assertThat(map).containsOnlyKeys("old", "young");

		manager.removeMapName(name);
		assertThat(manager.getMapNames()).doesNotContain(name);
	}
}
