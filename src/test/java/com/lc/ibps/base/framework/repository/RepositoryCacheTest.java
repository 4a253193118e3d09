/*
 * Shares the TestRepository and TestDomain beans, points them at a fresh MemoryDao before each
 * test, and counts DAO reads to tell cache hits from misses. It covers copies returned from the
 * cache, the for-update and skip-cache switches, and findByIds keeping order while filling misses.
 * It also covers reads inside a transaction after a write, tree building, tenant-prefixed keys and
 * prefix eviction. tearDown clears the tenant and the for-update property, which would otherwise
 * carry over into later tests in the shared context.
 */
package com.lc.ibps.base.framework.repository;

import static org.assertj.core.api.Assertions.assertThat;

import com.lc.ibps.base.framework.TestApplication;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.base.framework.support.MemoryDao;
import com.lc.ibps.base.framework.support.TestDomain;
import com.lc.ibps.base.framework.support.TestPo;
import com.lc.ibps.base.framework.support.TestRepository;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 任务3、5、6：带二级缓存的仓库读取、树、缓存键与清除。
 */
@SpringBootTest(classes = TestApplication.class)
class RepositoryCacheTest {

	@Autowired
	private TestRepository repository;
	@Autowired
	private TestDomain domain;
	@Autowired
	private PlatformTransactionManager transactionManager;
	private final MemoryDao dao = new MemoryDao();

	@BeforeEach
	void setUp() {
		repository.use(dao);
		domain.use(dao);
	}

	@AfterEach
	void tearDown() {
		TenantContext.clear();
		System.clearProperty("cache.for-update");
	}

	/**
	 * Creating through the domain gives the row an id and sends it down the normal write path.
	 */
	private TestPo add(String name) {
		TestPo po = new TestPo(null, name, null, 1);
		domain.create(po);
		return po;
	}

	@Test
	void secondGetIsACopyFromTheCache() {
		TestPo po = add("a");
		TestPo first = repository.get(po.getId());
		TestPo second = repository.get(po.getId());
		// Only the first get reached the DAO. The second was a cache hit, yet it returns a new
		// object distinct from both the first result and the created one.
		assertThat(dao.reads.get()).isEqualTo(1);
		assertThat(second).isNotSameAs(first).isNotSameAs(po);
		assertThat(second.getName()).isEqualTo("a");

		// With cache.for-update true, plain gets return the same cached object. After
		// setForUpdate, each get returns a separate object again. The read count stays at 1
		// throughout, so every one of these results came from the cache.
		System.setProperty("cache.for-update", "true");
		assertThat(repository.get(po.getId())).isSameAs(repository.get(po.getId()));
		repository.setForUpdate();
		try {
			assertThat(repository.get(po.getId())).isNotSameAs(repository.get(po.getId()));
		} finally {
			repository.removeForUpdate();
		}
		assertThat(dao.reads.get()).isEqualTo(1);
	}

	@Test
	void findByIdsKeepsTheOrderAndFillsMissesFromTheDao() {
		TestPo a = add("a");
		TestPo b = add("b");
		TestPo c = add("c");
		repository.get(c.getId());
		// c was cached by the get above, so b and a are the misses. The read count rises by only
		// one for both, and afterwards a is in the cache.
		List<TestPo> found = repository.findByIds(Arrays.asList(c.getId(), b.getId(), a.getId()));
		assertThat(found).extracting(TestPo::getName).containsExactly("c", "b", "a");
		assertThat(dao.reads.get()).isEqualTo(2);
		assertThat(repository.getCache(a.getId(), true)).isNotNull();

		// x1 and x2 were never created. Only b and a come back, in input order, whether the input
		// is a plain list or a PageList.
		List<TestPo> mixed = Arrays.asList(new TestPo("x1", "x1", null, 1), b, new TestPo("x2", "x2", null, 1), a);
		for (List<TestPo> list : Arrays.asList(new ArrayList<>(mixed), new PageList<>(mixed, new PageResult(1, 4, 4)))) {
			assertThat(repository.transferPoList(list)).extracting(TestPo::getName).containsExactly("b", "a");
		}
	}

	@Test
	void skipCacheGoesToTheDao() {
		TestPo po = add("a");
		// The skip-cache flag brackets both gets, so both reach the DAO; the finally block clears
		// it for later tests.
		repository.setSkipCache();
		try {
			repository.get(po.getId());
			repository.get(po.getId());
		} finally {
			repository.removeSkipCache();
		}
		assertThat(dao.reads.get()).isEqualTo(2);
	}

	@Test
	void dataWrittenInTheTransactionIsNotReadFromCache() {
		TestPo po = add("a");
		repository.get(po.getId());
		TransactionTemplate template = new TransactionTemplate(transactionManager);
		template.setName("RepositoryCacheTest.tx");
		// Inside the transaction, the row cached before it is still read from the cache, and the
		// read count stays 1. After the domain updates the row, each get goes to the DAO: two gets
		// make two reads.
		template.executeWithoutResult(status -> {
			assertThat(repository.get(po.getId())).isNotNull();
			assertThat(dao.reads.get()).isEqualTo(1);
			domain.update(new TestPo(po.getId(), "b", null, 1));
			int reads = dao.reads.get();
			repository.get(po.getId());
			repository.get(po.getId());
			assertThat(dao.reads.get()).isEqualTo(reads + 2);
		});
	}

	@Test
	void convertToTreeNestsChildrenByDepth() {
		TestPo root = new TestPo("1", "root", null, 1);
		TestPo child = new TestPo("2", "child", "1", 2);
		TestPo leaf = new TestPo("3", "leaf", "2", 3);
		TestPo other = new TestPo("4", "other", null, 1);
		// The input order is leaf, child, other, root. The result keeps only the depth-1 nodes,
		// other then root. child ends up under root (parent "1") and leaf under child (parent
		// "2").
		List<TestPo> tree = repository.convertToTree(Arrays.asList(leaf, child, other, root));
		assertThat(tree).containsExactly(other, root);
		assertThat(root.getSubs()).containsExactly(child);
		assertThat(child.getSubs()).containsExactly(leaf);
	}

	@Test
	void cacheKeysCarryTheTenantAndPrefixEvictionIsScoped() {
		// With tenant t1, keys take the form tenant.TestPo.id, and a blank id gets a key starting
		// with t1.empty.key. Passing true with a null tenant gives -999, while an explicit "-1" is
		// used as given. The Elasticsearch index carries the tenant as well: ibps_t1.
		TenantContext.setCurrentTenantId("t1");
		assertThat(repository.getPKString("x")).isEqualTo("t1.TestPo.x");
		assertThat(repository.getPKString(" ")).startsWith("t1.empty.key.");
		assertThat(repository.getPKString("x", true, null)).isEqualTo("-999.TestPo.x");
		assertThat(repository.getPKString("x", false, "-1")).isEqualTo("-1.TestPo.x");
		assertThat(repository.getElasticsearchIndex()).isEqualTo("ibps_t1");

		TestPo po = new TestPo("k1", "a", null, 1);
		repository.caching("TestPo.list", po);
		repository.caching("k1", po);
		// evictByKeyPrefix drops the TestPo.list entry but leaves the plain id key k1, which needs
		// its own evict call.
		repository.evictByKeyPrefix();
		assertThat(repository.getCache("TestPo.list", true)).isNull();
		assertThat(repository.getCache("k1", true)).isNotNull();
		repository.evict("k1");
		assertThat(repository.getCache("k1", true)).isNull();
	}
}
