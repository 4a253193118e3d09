/*
 * Test bean whose @Cachable methods append a shared call counter to their argument, so an
 * unchanged result on a repeat call means the body did not run.
 */
package com.lc.ibps.base.framework.support;

import com.lc.ibps.base.framework.cache.Cachable;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

/**
 * 测试用 Bean（宿主的部分），带 @Cachable 方法与其缓存KEY方法。
 */
@Component
public class Greeter {
	private final AtomicInteger calls = new AtomicInteger();
	private String prefix = "Greeter";

	public int calls() {
		return calls.get();
	}

	public void prefix(String prefix) {
		this.prefix = prefix;
	}

	@Cachable
	public String greet(String name) {
		// The first run of greet("a") gives "a1" and a second run of the body gives "a2"; calls()
		// reads the same counter.
		return name + calls.incrementAndGet();
	}

	@Cachable(timeToLiveInSeconds = 60)
	public String greetBriefly(String name) {
		return name + calls.incrementAndGet();
	}

	/**
	 * Names "missing", a method this class does not declare.
	 */
	@Cachable(keyMethod = "missing")
	public String noKeyMethod() {
		return "x";
	}

	public Serializable createCachePrefix() {
		return prefix;
	}

	public String getPKString(Serializable key) {
		return "k." + key;
	}
}
