/*
 * Turns repository reads into Elasticsearch search requests: each public search method builds a
 * JSON body with Jackson, search posts it through a lazily created shared RestClient, and toList
 * maps every hit's _source back onto the PO class. Paged calls go through searchPaged, which adds
 * from, size and an exact total and wraps the rows in a PageList. Column-to-attribute maps come
 * from reflection over the PO class, turning field names into snake case with a trailing
 * underscore, and query uses such a map to turn filter column names back into attribute names.
 * destroy closes the client when the container shuts down.
 */
package com.lc.ibps.base.framework.repository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryField;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.framework.utils.ElasticsearchPropertyUtil;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Repository;

/**
 * Elasticsearch 全文检索仓库。
 * <p>
 * 通过 Elasticsearch 低级 REST 客户端访问其 HTTP 接口（ES 6/7 的 /{index}/{type}/_search），
 * 地址取配置项 elasticsearch.hosts。客户端在第一次检索时才创建，未开启 Elasticsearch 时本 Bean
 * 只提供列名与属性名的映射，不会连接服务器。
 */
@Repository
public class IbpsElasticsearchRepository implements DisposableBean {
	private static final Logger logger = LoggerFactory.getLogger(IbpsElasticsearchRepository.class);

	/**
	 * 不分页检索时一次取回的最大条数（Elasticsearch 默认的 max_result_window）
	 */
	public static final int MAX_RESULT_SIZE = 10000;

	/**
	 * 精确匹配的子字段后缀
	 */
	public static final String KEYWORD_SUFFIX = ".keyword";

	/**
	 * 主键属性名
	 */
	private static final String ID_ATTRIBUTE = "id";

	/**
	 * Unknown properties are ignored so _source fields the PO does not declare cannot make a hit
	 * unreadable.
	 */
	private final ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * Null until the first search and again after destroy; both paths are synchronized on this
	 * bean, so only one client exists at a time.
	 */
	private RestClient restClient;

	/******************************** Field Attribute Setting Begin ********************************/

	/**
	 * 创建 PO 类（含父类）所有非静态、非瞬态字段的列名—属性名映射，父类字段在前。
	 * <p>
	 * 列名为属性名的下划线形式再加“_”，如 id → id_，createTime → create_time_。
	 *
	 * @param poClass
	 * @return 列名 → 属性名
	 */
	public Map<String, String> createFieldAttributeSetting(Class<?> poClass) {
		List<Class<?>> hierarchy = new ArrayList<Class<?>>();
		// Walks from the PO class up to, but not including, Object.
		for (Class<?> clazz = poClass; clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
			hierarchy.add(clazz);
		}
		Collections.reverse(hierarchy);// 父类字段在前，主键（通常在父类）排第一
		Map<String, String> setting = new LinkedHashMap<String, String>();
		for (Class<?> clazz : hierarchy) {
			for (Field field : clazz.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				// Static fields such as serialVersionUID, transient ones such as oldData, and
				// synthetic fields get no column.
				if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
					continue;
				}
				// putIfAbsent keeps the first mapping per column, so a subclass field whose name
				// yields a column already taken by a superclass field is ignored; for DemoPo the
				// result is id_→id, name_→name, parent_id_→parentId, depth_→depth,
				// children_→children.
				setting.putIfAbsent(toColumn(field.getName()), field.getName());
			}
		}
		return setting;
	}

	/**
	 * 创建 PO 类主键的列名—属性名映射（id_ → id）；没有主键字段时为空。
	 *
	 * @param poClass
	 * @return 列名 → 属性名
	 */
	public Map<String, String> createIdFieldAttributeSetting(Class<?> poClass) {
		Map<String, String> idSetting = new LinkedHashMap<String, String>();
		// Only the entry whose attribute is exactly id counts, and the break keeps the result to
		// at most one entry.
		for (Map.Entry<String, String> entry : createFieldAttributeSetting(poClass).entrySet()) {
			if (ID_ATTRIBUTE.equals(entry.getValue())) {
				idSetting.put(entry.getKey(), entry.getValue());
				break;
			}
		}
		return idSetting;
	}

	/**
	 * 属性名转列名：驼峰转下划线并加“_”后缀，如 createTime → create_time_，userID → user_id_。
	 *
	 * @param attribute
	 * @return
	 */
	public static String toColumn(String attribute) {
		StringBuilder column = new StringBuilder();
		int length = attribute.length();
		for (int i = 0; i < length; i++) {
			char c = attribute.charAt(i);
			// An uppercase letter after the first position starts a new word when the letter
			// before it is not uppercase or a lowercase letter follows, so an acronym stays whole
			// until its last capital begins the next word: URLValue becomes url_value_.
			if (Character.isUpperCase(c) && i > 0) {
				char previous = attribute.charAt(i - 1);
				boolean nextIsLower = i + 1 < length && Character.isLowerCase(attribute.charAt(i + 1));
				if (!Character.isUpperCase(previous) || nextIsLower) {
					column.append('_');
				}
			}
			column.append(Character.toLowerCase(c));
		}
		// The underscore is added for every attribute, so even a one-word name such as id becomes
		// id_.
		return column.append('_').toString();
	}

	/******************************** Field Attribute Setting End ********************************/

	/******************************** Search Begin ********************************/

	/**
	 * 检索索引中的所有数据（最多 {@value #MAX_RESULT_SIZE} 条）。
	 *
	 * @param index 索引
	 * @param type 索引类型
	 * @param poClass PO 类
	 * @param fieldAttributeSetting 列名 → 属性名
	 * @param method 调用的仓库方法，仅用于日志
	 * @param keyword 是否使用 .keyword 子字段精确匹配
	 * @return
	 */
	public <PK extends Serializable, P extends PO<PK>> List<P> findAll(String index, String type, Class<P> poClass, Map<String, String> fieldAttributeSetting, String method, boolean keyword) {
		// Starts at offset 0 and asks for MAX_RESULT_SIZE hits; documents beyond that count are
		// not returned.
		ObjectNode body = createBody(matchAll(), 0, MAX_RESULT_SIZE);
		return toList(search(index, type, body, method), poClass);
	}

	/**
	 * 分页检索索引中的数据。
	 *
	 * @param index 索引
	 * @param type 索引类型
	 * @param page 分页
	 * @param poClass PO 类
	 * @param fieldAttributeSetting 列名 → 属性名
	 * @param method 调用的仓库方法，仅用于日志
	 * @param keyword 是否使用 .keyword 子字段精确匹配
	 * @return 带分页结果的列表
	 */
	public <PK extends Serializable, P extends PO<PK>> List<P> findPaged(String index, String type, Page page, Class<P> poClass, Map<String, String> fieldAttributeSetting, String method, boolean keyword) {
		return searchPaged(index, type, matchAll(), page, poClass, method);
	}

	/**
	 * 根据主键列表检索，结果按主键列表的顺序排列。
	 *
	 * @param index 索引
	 * @param type 索引类型
	 * @param ids 主键列表
	 * @param poClass PO 类
	 * @param fieldAttributeSetting 列名 → 属性名
	 * @param method 调用的仓库方法，仅用于日志
	 * @param keyword 是否使用 .keyword 子字段精确匹配
	 * @return
	 */
	public <PK extends Serializable, P extends PO<PK>> List<P> findByIds(String index, String type, List<PK> ids, Class<P> poClass, Map<String, String> fieldAttributeSetting, String method, boolean keyword) {
		// Null or empty ids give a new empty list without contacting Elasticsearch.
		if (BeanUtils.isEmpty(ids)) {
			return new ArrayList<P>();
		}
		String idAttribute = getIdAttribute(poClass);
		ArrayNode values = objectMapper.createArrayNode();
		for (PK id : ids) {
			// With keyword set the ids are sent as strings against the .keyword subfield,
			// otherwise in their JSON form against the plain attribute.
			values.add(keyword ? objectMapper.valueToTree(String.valueOf(id)) : objectMapper.valueToTree(id));
		}
		ObjectNode terms = objectMapper.createObjectNode();
		terms.putObject("terms").set(keyword ? idAttribute + KEYWORD_SUFFIX : idAttribute, values);
		// size equals the number of ids, capped at MAX_RESULT_SIZE.
		ObjectNode body = createBody(boolFilter(Collections.<JsonNode> singletonList(terms)), 0, Math.min(ids.size(), MAX_RESULT_SIZE));
		List<P> hits = toList(search(index, type, body, method), poClass);

		// Hits are keyed by the string form of their id so they can be matched against ids of any
		// PK type.
		Map<String, P> hitMap = new LinkedHashMap<String, P>();
		for (P p : hits) {
			hitMap.put(String.valueOf(p.getId()), p);
		}
		List<P> datas = new ArrayList<P>();
		// Rebuilds the list in the order of ids: ids [3, 1, 2] give rows 3, 1, 2 whatever order
		// Elasticsearch returned; an id without a hit is dropped and a repeated id yields its row
		// again.
		for (PK id : ids) {
			P p = hitMap.get(String.valueOf(id));
			if (p != null) {
				datas.add(p);
			}
		}
		return datas;
	}

	/**
	 * 根据查询过滤器检索：每个条件为一个 term 查询（bool/filter），过滤器带分页时分页检索。
	 *
	 * @param index 索引
	 * @param type 索引类型
	 * @param queryFilter 查询过滤器，条件的字段为列名
	 * @param poClass PO 类
	 * @param fieldAttributeSetting 列名 → 属性名
	 * @param method 调用的仓库方法，仅用于日志
	 * @param keyword 是否使用 .keyword 子字段精确匹配
	 * @return 过滤器带分页时为带分页结果的列表
	 */
	public <PK extends Serializable, P extends PO<PK>> List<P> query(String index, String type, QueryFilter queryFilter, Class<P> poClass, Map<String, String> fieldAttributeSetting, String method, boolean keyword) {
		JsonNode query = matchAll();
		// Each query field becomes one term clause inside bool/filter, so every condition must
		// match; with no filter or no fields the query matches everything.
		if (queryFilter != null && BeanUtils.isNotEmpty(queryFilter.getQueryFields())) {
			List<JsonNode> filters = new ArrayList<JsonNode>();
			for (QueryField queryField : queryFilter.getQueryFields()) {
				filters.add(term(queryField, fieldAttributeSetting, keyword));
			}
			query = boolFilter(filters);
		}
		// A page on the filter switches to searchPaged and a PageList; otherwise up to
		// MAX_RESULT_SIZE rows come back in a plain list.
		if (queryFilter != null && queryFilter.getPage() != null) {
			return searchPaged(index, type, query, queryFilter.getPage(), poClass, method);
		}
		return toList(search(index, type, createBody(query, 0, MAX_RESULT_SIZE), method), poClass);
	}

	private JsonNode term(QueryField queryField, Map<String, String> fieldAttributeSetting, boolean keyword) {
		String attribute = queryField.getField();
		// A field that is a column in the map, such as create_time_, becomes its attribute,
		// createTime; names not in the map are used unchanged.
		if (fieldAttributeSetting != null && fieldAttributeSetting.containsKey(attribute)) {
			attribute = fieldAttributeSetting.get(attribute);
		}
		Object value = queryField.getRealValue();
		ObjectNode term = objectMapper.createObjectNode();
		if (keyword) {
			// Keyword matching compares strings, so the value goes through String.valueOf, while a
			// null value stays JSON null.
			term.putObject("term").set(attribute + KEYWORD_SUFFIX, objectMapper.valueToTree(value == null ? null : String.valueOf(value)));
		} else {
			term.putObject("term").set(attribute, objectMapper.valueToTree(value));
		}
		return term;
	}

	private String getIdAttribute(Class<?> poClass) {
		// Returns the attribute of the first id mapping when there is one and falls back to id
		// otherwise.
		for (String attribute : createIdFieldAttributeSetting(poClass).values()) {
			return attribute;
		}
		return ID_ATTRIBUTE;
	}

	private ObjectNode matchAll() {
		ObjectNode query = objectMapper.createObjectNode();
		query.putObject("match_all");
		return query;
	}

	private ObjectNode boolFilter(List<JsonNode> filters) {
		ObjectNode query = objectMapper.createObjectNode();
		query.putObject("bool").putArray("filter").addAll(filters);
		return query;
	}

	private ObjectNode createBody(JsonNode query, int from, int size) {
		ObjectNode body = objectMapper.createObjectNode();
		body.set("query", query);
		body.put("from", from);
		body.put("size", size);
		return body;
	}

	private <PK extends Serializable, P extends PO<PK>> PageList<P> searchPaged(String index, String type, JsonNode query, Page page, Class<P> poClass, String method) {
		int pageNo = page.getPageNo();
		int pageSize = page.getPageSize();
		// from counts the rows on earlier pages: page 3 of size 20 gives from 40 and size 20.
		ObjectNode body = createBody(query, (pageNo - 1) * pageSize, pageSize);
		// Asks for an exact hit count instead of a capped estimate.
		body.put("track_total_hits", true);
		JsonNode response = search(index, type, body, method);
		JsonNode total = response.path("hits").path("total");
		// Handles both shapes of total: a plain number, or an object whose value field holds the
		// count.
		long totalCount = total.isObject() ? total.path("value").asLong() : total.asLong();
		return new PageList<P>(toList(response, poClass), new PageResult(pageNo, pageSize, (int) totalCount));
	}

	/**
	 * 把命中结果的 _source 读回 PO。
	 */
	private <PK extends Serializable, P extends PO<PK>> List<P> toList(JsonNode response, Class<P> poClass) {
		List<P> datas = new ArrayList<P>();
		// A response without hits yields an empty list, since path returns missing nodes that
		// iterate as empty.
		for (JsonNode hit : response.path("hits").path("hits")) {
			try {
				datas.add(objectMapper.treeToValue(hit.get("_source"), poClass));
			} catch (JsonProcessingException e) {
				throw new RuntimeException("Failed to read Elasticsearch hit " + hit.path("_id").asText() + " as " + poClass.getName() + ": " + e.getOriginalMessage(), e);
			}
		}
		return datas;
	}

	/**
	 * 执行检索：POST /{index}/{type}/_search。
	 *
	 * @return 响应 JSON
	 */
	private JsonNode search(String index, String type, ObjectNode body, String method) {
		// A blank type gives /{index}/_search, otherwise /{index}/{type}/_search; index demo with
		// type doc gives /demo/doc/_search.
		String endpoint = StringUtil.isBlank(type) ? StringUtil.build("/", index, "/_search") : StringUtil.build("/", index, "/", type, "/_search");
		String json = body.toString();
		if (logger.isDebugEnabled()) {
			logger.debug("<==Elasticsearch==> {} POST {} {}", method, endpoint, json);
		}
		Request request = new Request("POST", endpoint);
		request.setJsonEntity(json);
		String responseText;
		try {
			// Transport errors and error statuses that surface as IOException are rethrown
			// unchecked, with method and endpoint in the message.
			Response response = getRestClient().performRequest(request);
			responseText = EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(StringUtil.build("Elasticsearch ", method, " POST ", endpoint, " failed: ", e.getMessage()), e);
		}
		try {
			// A body that is not JSON is reported along with the raw response text.
			return objectMapper.readTree(responseText);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(StringUtil.build("Elasticsearch ", method, " POST ", endpoint, " answered no JSON: ", responseText), e);
		}
	}

	/**
	 * 获取 REST 客户端：第一次使用时按 elasticsearch.hosts 创建。
	 */
	private synchronized RestClient getRestClient() {
		if (restClient != null) {
			return restClient;
		}
		String hosts = ElasticsearchPropertyUtil.getElasticsearchHosts();
		List<HttpHost> httpHosts = new ArrayList<HttpHost>();
		// Hosts are comma separated; blank entries are skipped and each entry is trimmed, so
		// "h1:9200, h2:9200" yields two hosts.
		for (String host : hosts.split(",")) {
			if (StringUtil.isNotBlank(host)) {
				httpHosts.add(HttpHost.create(host.trim()));
			}
		}
		logger.info("<==Elasticsearch==> Creating rest client for {}.", httpHosts);
		restClient = RestClient.builder(httpHosts.toArray(new HttpHost[0])).build();
		return restClient;
	}

	/**
	 * 容器关闭时关闭 REST 客户端。
	 */
	@Override
	public synchronized void destroy() {
		if (restClient == null) {
			return;
		}
		try {
			// A failure on close is only logged, and the field is cleared either way, so a later
			// search would build a new client.
			restClient.close();
		} catch (IOException e) {
			logger.warn("<==Elasticsearch==> Failed to close rest client: {}", e.getMessage());
		}
		restClient = null;
	}

	/******************************** Search End ********************************/
}
