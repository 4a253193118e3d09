/*
 * Gives the inherited repository logic the in-memory DemoDao as its query DAO and the same
 * "default" cache region as DemoDomain, and declares convertToTree public so the demo can turn a
 * flat result list into nested nodes.
 */
package com.lc.ibps.example;

import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.base.framework.repository.AbstractRepository;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 示例仓库：经 getQueryDao 接入内存DAO，缓存区与领域相同（default），并公开 convertToTree。
 */
@Component
public class DemoRepository extends AbstractRepository<String, DemoPo, DemoDomain> {

	private final DemoDao dao;

	public DemoRepository(DemoDao dao) {
		this.dao = dao;
	}

	@Override
	protected IQueryDao<String, DemoPo> getQueryDao() {
		return dao;
	}

	@Override
	public Class<DemoPo> getPoClass() {
		return DemoPo.class;
	}

	@Override
	public String getInternalCacheName() {
		return "default";
	}

	@Override
	public List<DemoPo> convertToTree(List<DemoPo> pos) {
		return super.convertToTree(pos);
	}
}
