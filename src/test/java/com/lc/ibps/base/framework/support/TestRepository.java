/*
 * Repository over TestPo that reads through its own MemoryDao, which is a fresh empty one until
 * use() replaces it. To see the domain's rows, pass the same MemoryDao to this use() and to
 * TestDomain.use().
 */
package com.lc.ibps.base.framework.support;

import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.base.framework.repository.AbstractRepository;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 测试用仓库（调用方的部分），经 getQueryDao 接入内存DAO。
 */
@Component
public class TestRepository extends AbstractRepository<String, TestPo, TestDomain> {

	/**
	 * Default store, so getQueryDao never returns null even before use() is called.
	 */
	private MemoryDao dao = new MemoryDao();

	public void use(MemoryDao dao) {
		this.dao = dao;
	}

	@Override
	protected IQueryDao<String, TestPo> getQueryDao() {
		return dao;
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

	/**
	 * Declared public here, delegating unchanged to the inherited tree conversion.
	 */
	@Override
	public List<TestPo> convertToTree(List<TestPo> pos) {
		return super.convertToTree(pos);
	}
}
