/*
 * Plugs the in-memory DemoDao in as both write and query DAO of the inherited domain logic and
 * names its cache region "default", matching DemoRepository.
 */
package com.lc.ibps.example;

import com.lc.ibps.base.framework.domain.AbstractDomain;

import org.springframework.stereotype.Component;

/**
 * 示例领域：经 setDao/setQueryDao 接入内存DAO，缓存区 default。
 */
@Component
public class DemoDomain extends AbstractDomain<String, DemoPo> {

	private static final long serialVersionUID = 1L;

	public DemoDomain(DemoDao dao) {
		setDao(dao);
		setQueryDao(dao);
	}

	@Override
	public Class<DemoPo> getPoClass() {
		return DemoPo.class;
	}

	@Override
	public String getInternalCacheName() {
		return "default";
	}
}
