/*
 * Each test starts from a fresh EsTestRepository whose MemoryDao holds rows named "db-" plus a
 * word. The same ids are PUT into the Elasticsearch server under the bare word, so the name that
 * comes back shows where the repository read from. With Elasticsearch on, get, findByIds,
 * findPaged and query read the index. With elasticsearch.enabled set to false, they read the DAO.
 */
package com.lc.ibps.base.framework.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.api.base.page.DefaultPage;
import com.lc.ibps.api.base.query.DefaultQueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.framework.TestApplication;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.support.MemoryDao;
import com.lc.ibps.base.framework.support.TestPo;
import com.lc.ibps.base.framework.support.TestRepository;
import com.lc.ibps.stubs.elasticsearch.ElasticsearchStandInServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * 仓库的 Elasticsearch 路径：开启时从 Elasticsearch 替身读取索引的文档，关闭时从 DAO 读取。
 */
@SpringBootTest(classes = TestApplication.class)
class ElasticsearchRepositoryTest {

	/**
	 * Id and name pairs; each becomes a DAO row named "db-" plus the name and an index document
	 * named by the bare name.
	 */
	private static final String[][] ROWS = { { "es-1", "alpha" }, { "es-2", "beta" }, { "es-3", "gamma" } };

	@Autowired
	private ElasticsearchStandInServer server;
	private EsTestRepository repository;

	@BeforeEach
	void setUp() throws Exception {
		repository = new EsTestRepository();
		MemoryDao dao = new MemoryDao();
		repository.use(dao);
		for (String[] row : ROWS) {
			dao.create(new TestPo(row[0], "db-" + row[1], null, 1));
			// The document path is index/type/id on the server's bound port, built from the
			// repository's own index and type, so later queries look in the same place.
			String uri = "http://127.0.0.1:" + server.getPort() + "/" + repository.getElasticsearchIndex() + "/" + repository.getElasticsearchType() + "/" + row[0];
			String json = "{\"id\":\"" + row[0] + "\",\"name\":\"" + row[1] + "\",\"depth\":1}";
			HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(uri))
					.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
			// Any status of 300 or more fails setup and reports the response body.
			assertTrue(response.statusCode() < 300, response.body());
		}
	}

	@Test
	void readsIndexedDocumentsFromElasticsearch() {
		assertEquals("beta", repository.get("es-2").getName());
		// Results follow the order of the requested ids, es-3 and then es-1.
		assertEquals(List.of("es-3", "es-1"), ids(repository.findByIds(List.of("es-3", "es-1"))));

		// Page 2 of size 2 over three documents holds only the third one, es-3, while the page
		// result still reports a total of 3.
		List<TestPo> page = repository.findPaged(new DefaultPage(2, 2));
		assertEquals(List.of("es-3"), ids(page));
		assertEquals(3, ((PageList<TestPo>) page).getPageResult().getTotalCount());

		// The filter on name_ matches the document whose name is "alpha".
		assertEquals(List.of("es-1"), ids(repository.query(filter("name_", "alpha"))));

		// Pointing at an index that was never written makes the server reply with
		// index_not_found_exception, and get raises that text as a RuntimeException.
		repository.index = "ibps_missing";
		RuntimeException error = assertThrows(RuntimeException.class, () -> repository.get("es-1"));
		assertTrue(error.getMessage().contains("index_not_found_exception"), error.getMessage());
	}

	@Test
	void readsFromDaoWhenElasticsearchIsOff() {
		// The system property turns Elasticsearch off for this test only; names with the "db-"
		// prefix show that the DAO answered.
		System.setProperty("elasticsearch.enabled", "false");
		try {
			assertEquals("db-beta", repository.get("es-2").getName());
			assertEquals(List.of("es-3"), ids(repository.findByIds(List.of("es-3"))));
			assertEquals(List.of("es-1"), ids(repository.query(filter("name_", "db-alpha"))));
		} finally {
			System.clearProperty("elasticsearch.enabled");
		}
	}

	private static DefaultQueryFilter filter(String field, String value) {
		DefaultQueryFilter filter = new DefaultQueryFilter();
		// An equality filter that passes the value both as the value and as the real value.
		filter.addFilterWithRealValue(field, value, value, QueryOP.EQUAL);
		return filter;
	}

	private static List<String> ids(List<TestPo> pos) {
		return pos.stream().map(TestPo::getId).collect(Collectors.toList());
	}
}

/**
 * 开启 Elasticsearch 的测试仓库（不用缓存），各方法的开关见 application.properties。
 */
class EsTestRepository extends TestRepository {

	/**
	 * Package-visible so that a test can switch to another index, which
	 * getInternalElasticsearchIndex then returns.
	 */
	String index = "ibps_test_po";

	@Override
	public String getInternalElasticsearchIndex() {
		return index;
	}

	/**
	 * A null cache name keeps this repository off the cache, so each read reaches Elasticsearch or
	 * the DAO.
	 */
	@Override
	public String getInternalCacheName() {
		return null;
	}
}
