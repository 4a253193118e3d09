/*
 * Answers a few Elasticsearch HTTP calls from maps held in this process and listens on the
 * loopback address only; handle routes each request to index or search, and search tests every
 * stored document with matches and fieldMatches.
 */
package com.lc.ibps.stubs.elasticsearch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 替身（stand-in）：代替 Elasticsearch 服务器，只实现本模块用到的一小部分 HTTP 接口，数据保存在内存中。
 * <p>
 * 支持：
 * <ul>
 * <li>PUT|POST /{index}/{type}/{id}（含 /{index}/_doc/{id}）：保存文档，请求体即 _source；</li>
 * <li>POST|GET /{index}/{type}/_search 与 /{index}/_search：检索，查询只支持 match_all、bool/filter、term、terms，
 * 以及 from、size、track_total_hits；字段带 .keyword 后缀时按属性值的字符串精确匹配。</li>
 * </ul>
 * 与 ES 6/7 一样，一个索引只有一个类型，类型段不参与区分。其它请求或查询形式回答 400，索引不存在回答 404。
 */
public class ElasticsearchStandInServer {

	private static final String KEYWORD_SUFFIX = ".keyword";
	private static final int MAX_RESULT_WINDOW = 10000;

	private final ObjectMapper mapper = new ObjectMapper();
	/**
	 * 索引 → (文档ID → _source)，按写入顺序
	 */
	private final Map<String, Map<String, JsonNode>> indices = new LinkedHashMap<String, Map<String, JsonNode>>();
	private final int port;
	private HttpServer server;

	/**
	 * @param port 监听端口，0 表示任选一个空闲端口
	 */
	public ElasticsearchStandInServer(int port) {
		this.port = port;
	}

	public synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/**
	 * 实际监听的端口（启动后有效）
	 */
	public synchronized int getPort() {
		if (server == null) {
			throw new IllegalStateException("Elasticsearch stand-in server is not started");
		}
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status;
		JsonNode answer;
		try {
			String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
			List<String> path = new ArrayList<String>();
			for (String segment : exchange.getRequestURI().getPath().split("/")) {
				if (!segment.isEmpty()) {
					path.add(segment);
				}
			}
			String body = readBody(exchange.getRequestBody());
			boolean search = !path.isEmpty() && "_search".equals(path.get(path.size() - 1));
			if (search && (path.size() == 2 || path.size() == 3) && ("POST".equals(method) || "GET".equals(method))) {
				answer = search(path.get(0), body.trim().isEmpty() ? mapper.createObjectNode() : mapper.readTree(body));
			} else if (!search && path.size() == 3 && ("PUT".equals(method) || "POST".equals(method))) {
				answer = index(path.get(0), path.get(1), path.get(2), mapper.readTree(body));
			} else {
				// GET /{index}/_doc/{id} also ends here with 400, whereas Elasticsearch returns
				// the stored document.
				throw new EsException(400, "illegal_argument_exception", "no handler for " + method + " " + exchange.getRequestURI().getPath());
			}
			status = answer.path("result").asText().equals("created") ? 201 : 200;
		} catch (EsException e) {
			status = e.status;
			answer = error(e.status, e.type, e.getMessage());
		} catch (IOException e) {// 请求体不是 JSON
			status = 400;
			answer = error(400, "parse_exception", String.valueOf(e.getMessage()));
		} catch (RuntimeException e) {
			status = 500;
			answer = error(500, "exception", String.valueOf(e));
		}
		byte[] bytes = mapper.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized JsonNode index(String index, String type, String id, JsonNode source) {
		if (source == null || !source.isObject()) {
			throw new EsException(400, "mapper_parsing_exception", "document body must be a JSON object");
		}
		Map<String, JsonNode> documents = indices.computeIfAbsent(index, k -> new LinkedHashMap<String, JsonNode>());
		// A written document can be found by the very next search, whereas Elasticsearch shows it
		// to search only after a refresh.
		boolean created = documents.put(id, source) == null;
		ObjectNode answer = mapper.createObjectNode();
		// The answer echoes the type segment from the path and leaves out _version, _seq_no and
		// _shards, which Elasticsearch includes.
		answer.put("_index", index).put("_type", type).put("_id", id).put("result", created ? "created" : "updated");
		return answer;
	}

	private synchronized JsonNode search(String index, JsonNode request) {
		Map<String, JsonNode> documents = indices.get(index);
		if (documents == null) {
			throw new EsException(404, "index_not_found_exception", "no such index [" + index + "]");
		}
		for (Iterator<String> names = request.fieldNames(); names.hasNext();) {
			String name = names.next();
			if (!Arrays.asList("query", "from", "size", "track_total_hits").contains(name)) {
				throw new EsException(400, "parsing_exception", "Unknown key [" + name + "] in search request");
			}
		}
		int from = request.path("from").asInt(0);
		int size = request.path("size").asInt(10);
		if (from < 0 || size < 0 || from + size > MAX_RESULT_WINDOW) {
			throw new EsException(400, "illegal_argument_exception", "Result window is too large, from + size must be less than or equal to: [" + MAX_RESULT_WINDOW + "]");
		}
		JsonNode query = request.has("query") ? request.get("query") : mapper.createObjectNode().set("match_all", mapper.createObjectNode());
		List<Map.Entry<String, JsonNode>> matched = new ArrayList<Map.Entry<String, JsonNode>>();
		for (Map.Entry<String, JsonNode> document : documents.entrySet()) {
			if (matches(query, document.getValue())) {
				matched.add(document);
			}
		}
		ObjectNode answer = mapper.createObjectNode();
		// took is always 0, and _shards and max_score, which Elasticsearch answers carry, are left
		// out.
		answer.put("took", 0).put("timed_out", false);
		ObjectNode hits = answer.putObject("hits");
		// The total is always exact with relation eq, and track_total_hits is accepted but never
		// read; Elasticsearch 7 by default stops counting at 10000 and then reports gte.
		hits.putObject("total").put("value", matched.size()).put("relation", "eq");
		ArrayNode hitArray = hits.putArray("hits");
		// Hits come in order of first write and carry no _score, whereas Elasticsearch orders hits
		// by score.
		for (Map.Entry<String, JsonNode> document : matched.subList(Math.min(from, matched.size()), Math.min(from + size, matched.size()))) {
			ObjectNode hit = hitArray.addObject();
			hit.put("_index", index).put("_id", document.getKey());
			hit.set("_source", document.getValue());
		}
		return answer;
	}

	/**
	 * 文档是否满足查询（只认本模块发送的查询形式）
	 */
	private boolean matches(JsonNode query, JsonNode source) {
		if (query == null || !query.isObject() || query.size() != 1) {
			throw new EsException(400, "parsing_exception", "a query must be an object with exactly one query type: " + query);
		}
		String kind = query.fieldNames().next();
		JsonNode clause = query.get(kind);
		switch (kind) {
		case "match_all":
			return true;
		case "bool":
			for (Iterator<String> names = clause.fieldNames(); names.hasNext();) {
				if (!"filter".equals(names.next())) {
					throw new EsException(400, "parsing_exception", "only [filter] is supported in [bool]: " + clause);
				}
			}
			JsonNode filters = clause.path("filter");
			for (JsonNode filter : filters.isArray() ? filters : Arrays.asList(filters)) {
				if (!filter.isMissingNode() && !matches(filter, source)) {
					return false;
				}
			}
			return true;
		case "term":
		case "terms":
			if (!clause.isObject() || clause.size() != 1) {
				throw new EsException(400, "parsing_exception", "[" + kind + "] query must name exactly one field: " + clause);
			}
			String field = clause.fieldNames().next();
			JsonNode expected = clause.get(field);
			if ("term".equals(kind) && expected.isObject()) {
				expected = expected.path("value");
			}
			if ("terms".equals(kind) != expected.isArray() || expected.isMissingNode()) {
				throw new EsException(400, "parsing_exception", "malformed [" + kind + "] query: " + clause);
			}
			for (JsonNode value : expected.isArray() ? expected : Arrays.asList(expected)) {
				if (fieldMatches(source, field, value)) {
					return true;
				}
			}
			return false;
		default:
			throw new EsException(400, "parsing_exception", "unknown query [" + kind + "]");
		}
	}

	/**
	 * 字段是否等于某值：.keyword 为字符串精确匹配；否则文本按小写分词后匹配其中一个词，数字按数值比较。
	 */
	private boolean fieldMatches(JsonNode source, String field, JsonNode value) {
		boolean keyword = field.endsWith(KEYWORD_SUFFIX);
		JsonNode actual = source.get(keyword ? field.substring(0, field.length() - KEYWORD_SUFFIX.length()) : field);
		if (actual == null || actual.isNull() || value.isNull() || value.isContainerNode()) {
			return false;
		}
		for (JsonNode item : actual.isArray() ? actual : Arrays.asList(actual)) {
			if (item.isContainerNode()) {
				continue;
			}
			if (keyword) {
				// Numbers, and strings of any length, can match here; Elasticsearch dynamic
				// mapping gives a .keyword subfield only to strings and leaves strings longer than
				// 256 characters out of it.
				if (item.asText().equals(value.asText())) {
					return true;
				}
			} else if (item.isTextual()) {
				// Lowercasing and splitting at every character that is neither letter nor digit
				// only approximates the Elasticsearch standard analyzer.
				if (Arrays.asList(item.asText().toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")).contains(value.asText())) {
					return true;
				}
			} else if (item.isNumber()) {
				try {
					if (item.decimalValue().compareTo(new BigDecimal(value.asText())) == 0) {
						return true;
					}
				} catch (NumberFormatException e) {
					throw new EsException(400, "query_shard_exception", "failed to create query: For input string: \"" + value.asText() + "\"");
				}
			} else if (item.asText().equals(value.asText())) {
				return true;
			}
		}
		return false;
	}

	private String readBody(InputStream in) throws IOException {
		try (InputStream input = in) {
			return new String(input.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private JsonNode error(int status, String type, String reason) {
		ObjectNode answer = mapper.createObjectNode();
		ObjectNode error = answer.putObject("error");
		error.putArray("root_cause").addObject().put("type", type).put("reason", reason);
		error.put("type", type).put("reason", reason);
		answer.put("status", status);
		return answer;
	}

	/**
	 * 以 Elasticsearch 错误格式回答的异常
	 */
	private static class EsException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		private final int status;
		private final String type;

		EsException(int status, String type, String reason) {
			super(reason);
			this.status = status;
			this.type = type;
		}
	}
}
