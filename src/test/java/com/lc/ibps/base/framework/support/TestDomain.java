/*
 * Domain bean over TestPo; use() hands one MemoryDao to both DAO setters. Its cache name "default"
 * and type "TestPo" are the same values that TestRepository returns.
 */
package com.lc.ibps.base.framework.support;

import com.lc.ibps.base.framework.domain.AbstractDomain;

import org.springframework.stereotype.Component;

/**
 * 测试用领域（调用方的部分），经 setDao/setQueryDao 接入内存DAO，与 TestRepository 共用缓存区与命名空间。
 */
@Component
public class TestDomain extends AbstractDomain<String, TestPo> {

	private static final long serialVersionUID = 1L;

	/**
	 * Both setters get the same instance, so the rows that writes put into the map are the rows
	 * that queries read back.
	 */
	public void use(MemoryDao dao) {
		setDao(dao);
		setQueryDao(dao);
	}

	@Override
	public Class<TestPo> getPoClass() {
		return TestPo.class;
	}

	@Override
	public String getInternalCacheName() {
		return "default";
	}

	@Override
	public String getInternalType() {
		return "TestPo";
	}
}
