/*
 * Parses a JSON response body into a map and reads its state, cause, data and variables entries.
 * isSuccess compares state with StateEnum.SUCCESS. doAnalysisForObject returns data, and
 * doAnalysisForList turns it into rows, paged when page data is present. doAnalysisForStorage
 * caches the whole map under "root", flattens it to dotted keys and caches each leaf, then caches
 * the set of key names under "keys". Each method parses the text anew.
 */
package com.lc.ibps.base.framework.response.parser;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IBPS返回值解析器
 */
public class IbpsResponseParser extends AbstractResponseParser {

	private static final Logger logger = LoggerFactory.getLogger(IbpsResponseParser.class);

	@Override
	public String getName() {
		return I18nUtil.getMessage("com.lc.ibps.base.framework.response.parser.IbpsResponseParser.getName");
	}

	@Override
	public boolean isSuccess(String response) {
		// The cast expects the number to come back from Jackson as an Integer, which it does for
		// values in int range. A missing state gives null.
		Map<String, Object> result = JacksonUtil.getDTO(response, Map.class);
		Integer state = (Integer) result.get("state");
		return state == StateEnum.SUCCESS.getCode();
	}

	@Override
	public String getCause(String response) {
		Map<String, Object> result = JacksonUtil.getDTO(response, Map.class);
		return (String) result.get("cause");
	}

	@Override
	protected void doAnalysisForStorage(String prefixKey, String response) {
		Map<String, Object> result = JacksonUtil.getDTO(response, Map.class);
		Set<String> keys = new HashSet<String>();
		keys.add("root");
		// This is called with the map before the merge below, which then changes that same map
		// object.
		setCache(StringUtil.build(prefixKey, ".", "root"), result);
		// Entries of variables move to the top level and overwrite top-level entries of the same
		// name; for example, variables {id: 7} becomes the top-level key "id". A non-map variables
		// value fails the cast.
		Map<String, Object> variables = (Map<String, Object>) result.getOrDefault("variables", new HashMap<String, Object>());
		result.putAll(variables);
		result.remove("variables");
		for (Map.Entry<String, Object> entry : result.entrySet()) {
			setSubCache(prefixKey, entry.getKey(), keys, entry.getValue());
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Caching keys => {}", keys);
		}
		// Written last, the set holds "root" plus the dotted path of every leaf cached above.
		setCache(StringUtil.build(prefixKey, ".", "keys"), keys);
	}

	@SuppressWarnings("unchecked")
	private void setSubCache(String prefixKey, String parentKey, Set<String> keys, Object value) {
		// Nested maps extend the dotted path, and any non-map value, including a list or null, is
		// a leaf. For example, {data: {user: {name: "a"}}} caches "<prefix>.data.user.name" and
		// adds "data.user.name" to keys. An empty nested map adds nothing.
		if (value instanceof Map<?, ?>) {
			Map<String, Object> entryValueMap = (Map<String, Object>) value;
			for (Map.Entry<String, Object> subEntry : entryValueMap.entrySet()) {
				String subKey = StringUtil.build(parentKey, ".", subEntry.getKey());
				setSubCache(prefixKey, subKey, keys, subEntry.getValue());
			}
		} else {
			keys.add(parentKey);
			setCache(StringUtil.build(prefixKey, ".", parentKey), value);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<?> doAnalysisForList(String response) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		Map<String, Object> responseMap = JacksonUtil.getDTO(response, Map.class);
		Object data = responseMap.get("data");
		if (data instanceof Map<?, ?>) {
			List<Map<String, Object>> dataResult = (List<Map<String, Object>>) ((Map<String, Object>) data).get("dataResult");
			Map<String, Object> pageResultMap = (Map<String, Object>) ((Map<String, Object>) data).get("pageResult");
			if (BeanUtils.isNotEmpty(dataResult)) {
				result.addAll(dataResult);
			}
			// With page data, the rows are wrapped in a PageList; for example, page 2, limit 10
			// and totalCount 35 give a page result over this page's rows.
			if (BeanUtils.isNotEmpty(pageResultMap)) {
				Integer pageNo = MapUtil.getInteger(pageResultMap, "page");
				int limit = MapUtil.getInteger(pageResultMap, "limit");
				int totalCount = MapUtil.getInteger(pageResultMap, "totalCount");
				PageResult page = new PageResult(pageNo, limit, totalCount);
				result = new PageList<Map<String, Object>>(result, page);
			}
		} else if (data instanceof List<?>) {
			result.addAll((List<Map<String, Object>>) data);
		}
		return result;
	}

	@Override
	protected Object doAnalysisForObject(String response) {
		Map<String, Object> result = JacksonUtil.getDTO(response, Map.class);
		return result.get("data");
	}
}
