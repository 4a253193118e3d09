/*
 * Runs the IBPS parser and the IBPS Webservice parser over the same JSON body, given directly or
 * under a return field. It checks success, the paged list, the data object and storage into the
 * response cache region. It also checks failure causes and how the default parser handles blank
 * and plain-text responses.
 */
package com.lc.ibps.base.framework.response.parser;

import static org.assertj.core.api.Assertions.assertThat;

import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.utils.J2CacheUtil;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

@SuppressWarnings("unchecked")
class ResponseParserTest {

	/**
	 * A successful body with two rows, a paging total of 5 and a nested variables entry a.b; the
	 * shared assertions read these paths.
	 */
	private static final String JSON = "{\"state\":200,\"data\":{\"dataResult\":[{\"id\":1},{\"id\":2}],"
			+ "\"pageResult\":{\"page\":1,\"limit\":2,\"totalCount\":5}},\"variables\":{\"a\":{\"b\":1}}}";

	/**
	 * Reads straight from the J2Cache channel in the parser region, where analysisForStorage
	 * writes.
	 */
	private static Object cached(String key) {
		return J2CacheUtil.getChannel().get(AbstractResponseParser.CACHE_REGION, key).getValue();
	}

	/**
	 * The list is a PageList that holds two rows but reports a total of 5, and the object is the
	 * data map. Storage writes prefix.root with the whole body, the variables value as prefix.a.b,
	 * and prefix.keys listing paths such as data.pageResult.totalCount.
	 */
	private static void assertParses(AbstractResponseParser parser, String response, String prefix) {
		assertThat(parser.isSuccess(response)).isTrue();
		List<?> list = parser.analysisForList(response);
		assertThat(list).hasSize(2).isInstanceOf(PageList.class);
		assertThat(((PageList<?>) list).getPageResult().getTotalCount()).isEqualTo(5);
		assertThat((Map<Object, Object>) parser.analysisForObject(response)).containsKeys("dataResult", "pageResult");
		parser.analysisForStorage(prefix, response);
		assertThat((Map<Object, Object>) cached(prefix + ".root")).containsEntry("state", 200);
		assertThat(cached(prefix + ".a.b")).isEqualTo(1);
		assertThat((Iterable<Object>) cached(prefix + ".keys")).contains("root", "a.b", "data.pageResult.totalCount");
	}

	@Test
	void ibpsParsesJson() {
		IbpsResponseParser parser = new IbpsResponseParser();
		assertThat(parser.getName()).isEqualTo("IBPS返回值解析器");
		assertParses(parser, JSON, "ibps");
	}

	@Test
	void webserviceParsesJsonUnderReturnAlsoAsString() {
		IbpsWebserviceResponseParser parser = new IbpsWebserviceResponseParser();
		assertThat(parser.getName()).isEqualTo("IBPS Webservice返回值解析器");
		assertParses(parser, "{\"return\":" + JSON + "}", "ws");
		// Escaping the quotes embeds the same JSON as the string value of return, and the parser
		// must give the same results as for the nested object.
		String quoted = JSON.replace("\"", "\\\"");
		assertParses(parser, "{\"return\":\"" + quoted + "\"}", "wsString");
	}

	@Test
	void failedStateGivesCause() {
		// A state of 500 makes isSuccess false, and getCause returns the cause text for both
		// parsers.
		String failed = "{\"state\":500,\"cause\":\"bad\"}";
		IbpsResponseParser ibps = new IbpsResponseParser();
		assertThat(ibps.isSuccess(failed)).isFalse();
		assertThat(ibps.getCause(failed)).isEqualTo("bad");
		IbpsWebserviceResponseParser ws = new IbpsWebserviceResponseParser();
		assertThat(ws.isSuccess("{\"return\":" + failed + "}")).isFalse();
		assertThat(ws.getCause("{\"return\":" + failed + "}")).isEqualTo("bad");
	}

	@Test
	void defaultParserTreatsBlankAsSuccess() {
		DefaultResponseParser parser = new DefaultResponseParser();
		// A blank response counts as success but "error" does not, and a non-JSON body comes back
		// as a one-element list.
		assertThat(parser.isSuccess(" ")).isTrue();
		assertThat(parser.isSuccess("error")).isFalse();
		assertThat(parser.getName()).isEqualTo("默认返回值解析器");
		assertThat((List<Object>) parser.analysisForList("text")).containsExactly("text");
	}
}
