/*
 * Drives the test domain's create, update and delete against an in-memory DAO. It checks that
 * writes evict the repository cache and publish data log events with their old and new objects,
 * and that null data or a missing DAO is refused with the matching state. It also checks that
 * deleteByIds splits the ids by the batch limit property.
 */
package com.lc.ibps.base.framework.domain;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.framework.TestApplication;
import com.lc.ibps.base.framework.data.logger.event.DataLogModel;
import com.lc.ibps.base.framework.support.DataLogListener;
import com.lc.ibps.base.framework.support.MemoryDao;
import com.lc.ibps.base.framework.support.TestDomain;
import com.lc.ibps.base.framework.support.TestPo;
import com.lc.ibps.base.framework.support.TestRepository;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * 任务1、2：领域写操作与数据变更日志。
 */
@SpringBootTest(classes = TestApplication.class)
class DomainTest {

	@Autowired
	private TestDomain domain;
	@Autowired
	private TestRepository repository;
	@Autowired
	private DataLogListener listener;
	/**
	 * A fresh MemoryDao for each test instance; setUp points both the domain and the repository at
	 * it, so all reads and writes in a test touch the same rows.
	 */
	private final MemoryDao dao = new MemoryDao();

	@BeforeEach
	void setUp() {
		domain.use(dao);
		repository.use(dao);
		// The listener bean is shared across tests, so its collected models are cleared before
		// each one.
		listener.models.clear();
	}

	@Test
	void createGivesIdUpdateDeleteEvictTheCacheAndPublishDataLogEvents() {
		TestPo po = new TestPo(null, "a", null, 1);
		domain.create(po);
		assertThat(po.getId()).isNotBlank();
		assertThat(dao.rows).containsKey(po.getId());

		repository.get(po.getId());
		repository.get(po.getId());
		// Read count after the row has been cached. If update did not evict the entry, the next
		// get would come from the cache and this count would not grow.
		int reads = dao.reads.get();
		domain.update(new TestPo(po.getId(), "b", null, 1));
		assertThat(repository.get(po.getId()).getName()).isEqualTo("b");
		assertThat(dao.reads.get()).isGreaterThan(reads);

		domain.delete(po.getId());
		assertThat(repository.get(po.getId())).isNull();

		assertThat(listener.models).extracting(DataLogModel::getCommand).containsExactly("create", "update", "remove");
		// The user id comes from TestApplication's context, and "-999" is the tenant id recorded
		// when no tenant has been set.
		assertThat(listener.models).allMatch(m -> TestApplication.USER_ID.equals(m.getUserId()) && "-999".equals(m.getTenantId()));
		// Model 1 is the update: its old object is the row as it was before ("a") and its new
		// object is "b". Model 2 is the remove: its old object is the last state and its unique
		// value is the id.
		assertThat(((TestPo) listener.models.get(1).getOldObject()).getName()).isEqualTo("a");
		assertThat(((TestPo) listener.models.get(1).getNewObject()).getName()).isEqualTo("b");
		assertThat(((TestPo) listener.models.get(2).getOldObject()).getName()).isEqualTo("b");
		assertThat(listener.models.get(2).getUniqueValue()).isEqualTo(po.getId());
	}

	@Test
	void emptyDataAndMissingDaoAreRefused() {
		assertThatThrownBy(() -> domain.update((TestPo) null)).isInstanceOf(BaseException.class)
				.extracting("state").isEqualTo(StateEnum.ERROR_DATA_EMPTY_CANNOT_CALL_CREATION_FUNCTION.getCode());
		// Created with new rather than injected, so it has no DAO and no query DAO. createBatch
		// fails on the DAO check, and save fails on the query DAO check.
		TestDomain noDao = new TestDomain();
		assertThatThrownBy(() -> noDao.createBatch(Arrays.asList(new TestPo())))
				.extracting("state").isEqualTo(StateEnum.ERROR_DAO_NULL.getCode());
		assertThatThrownBy(() -> noDao.save(new TestPo("x", "x", null, 1)))
				.extracting("state").isEqualTo(StateEnum.ERROR_QUERYDAO_NULL.getCode());
	}

	@Test
	void deleteByIdsGoesInBatchesOfTheLimitSetting() {
		// With a limit of 2, five ids become three deleteByKey calls under "ids": [1, 2], [3, 4]
		// and [5]. The property is cleared in finally so that other tests see the default limit.
		System.setProperty("com.lc.sql.batch.limit", "2");
		try {
			domain.deleteByIds("deleteByIds", domain.b().a("ids", null), Arrays.asList("1", "2", "3", "4", "5"), null);
		} finally {
			System.clearProperty("com.lc.sql.batch.limit");
		}
		assertThat(dao.keyCalls).containsExactly("deleteByIds:{ids=[1, 2]}", "deleteByIds:{ids=[3, 4]}", "deleteByIds:{ids=[5]}");
	}
}
