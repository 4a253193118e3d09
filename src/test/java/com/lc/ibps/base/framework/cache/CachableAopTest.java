/*
 * Checks that the Cachable aspect runs a method only once for equal arguments and that the default
 * region's time to live equals the annotation value. It also checks that a missing key method and
 * an empty key prefix are refused with their own states.
 */
package com.lc.ibps.base.framework.cache;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.framework.TestApplication;
import com.lc.ibps.base.framework.support.Greeter;
import com.lc.ibps.base.framework.utils.J2CacheUtil;

import net.oschina.j2cache.CacheChannel.Region;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * 任务7：@Cachable 方法短暂性缓存。
 */
@SpringBootTest(classes = TestApplication.class)
class CachableAopTest {

	@Autowired
	private Greeter greeter;

	@Test
	void equalCallsRunOnce() throws Exception {
		// nanoTime makes the name unique, so no entry left by an earlier run can answer the first
		// call.
		String name = "n" + System.nanoTime();
		assertThat(greeter.greet(name)).isEqualTo(greeter.greet(name));
		greeter.greet(name + "-other");
		// Only two real calls happened, one for name and one for the other name; the repeated
		// greet was served from the cache.
		assertThat(greeter.calls()).isEqualTo(2);
		assertThat(greeter.greetBriefly(name + "-brief")).isEqualTo(greeter.greetBriefly(name + "-brief"));
		// The third call is the first greetBriefly, and its repeat is cached as well.
		assertThat(greeter.calls()).isEqualTo(3);
		long ttl = Greeter.class.getMethod("greet", String.class).getAnnotation(Cachable.class).timeToLiveInSeconds();
		assertThat(J2CacheUtil.getChannel().regions()).filteredOn(r -> "default".equals(r.getName()))
				.extracting(Region::getTtl).containsExactly(ttl);
	}

	@Test
	void missingKeyMethodAndEmptyPrefixAreRefused() {
		assertThatThrownBy(() -> greeter.noKeyMethod()).extracting("state").isEqualTo(StateEnum.ILLEGAL_KEY_PREFIX_METHOD.getCode());
		// This empties the prefix on the shared Greeter bean, so the finally block restores
		// "Greeter" for the other tests in the same context.
		greeter.prefix("");
		try {
			assertThatThrownBy(() -> greeter.greet("y")).extracting("state").isEqualTo(StateEnum.ILLEGAL_KEY_REQUIRED.getCode());
		} finally {
			greeter.prefix("Greeter");
		}
	}
}
