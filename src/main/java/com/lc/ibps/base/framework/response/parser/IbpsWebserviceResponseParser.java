/*
 * Parses responses the same way as the IBPS parser, but first reads the full JSON recursively and
 * takes the payload from its "return" entry. State may arrive as text or as a number. data and
 * pageResult may be maps or lists, and for a list only the first element is used. List results are
 * always a PageList, with page data attached only when found. toVariables replaces a missing, null
 * or non-map variables entry with an empty map.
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

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IBPS Webservice返回值解析器
 */
public class IbpsWebserviceResponseParser extends AbstractResponseParser {

	private static final Logger logger = LoggerFactory.getLogger(IbpsWebserviceResponseParser.class);

	@Override
	public String getName() {
		return I18nUtil.getMessage("com.lc.ibps.base.framework.response.parser.IbpsWebserviceResponseParser.getName");
	}

	@Override
	public boolean isSuccess(String response) {
		Map<String, Object> result = toResult(response);
		// Converting through toString accepts both "1" and 1. A missing state throws
		// NullPointerException.
		Integer state = Integer.valueOf(result.get("state").toString());
		return state == StateEnum.SUCCESS.getCode();
	}

	@Override
	public String getCause(String response) {
		Map<String, Object> result = toResult(response);
		return (String) result.get("cause");
	}

	@Override
	protected void doAnalysisForStorage(String prefixKey, String response) {
		Map<String, Object> result = toResult(response);
		Set<String> keys = new HashSet<String>();
		keys.add("root");
		setCache(StringUtil.build(prefixKey, ".", "root"), result);
		// Unlike the IBPS parser's cast, this treats a non-map variables value as empty.
		Map<String, Object> variables = toVariables(result);
		result.putAll(variables);
		result.remove("variables");
		for (Map.Entry<String, Object> entry : result.entrySet()) {
			setSubCache(prefixKey, entry.getKey(), keys, entry.getValue());
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Caching keys => {}", keys);
		}
		setCache(StringUtil.build(prefixKey, ".", "keys"), keys);
	}

	@SuppressWarnings("unchecked")
	private void setSubCache(String prefixKey, String parentKey, Set<String> keys, Object value) {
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
		// Always a PageList, even when no page data is present.
		PageList<Map<String, Object>> result = new PageList<Map<String, Object>>();
		Map<String, Object> responseMap = toResult(response);
		Object data = responseMap.get("data");
		if (data instanceof Map<?, ?>) {
			doAnalysisForData(result, data);
		} else if (data instanceof List<?> && BeanUtils.isNotEmpty(data)) {
			List<Map<String, Object>> dataList = (List<Map<String, Object>>) data;
			Map<String, Object> dataMap = dataList.get(0);
			doAnalysisForData(result, dataMap);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private void doAnalysisForData(PageList<Map<String, Object>> result, Object data) {
		List<Map<String, Object>> dataResult = (List<Map<String, Object>>) ((Map<String, Object>) data).get("dataResult");
		Map<String, Object> pageResultMap = null;
		Object pageResult = ((Map<String, Object>) data).get("pageResult");
		if (pageResult instanceof Map) {
			pageResultMap = (Map<String, Object>) pageResult;
		} else if (pageResult instanceof List && BeanUtils.isNotEmpty(pageResult)) {
			pageResultMap = ((List<Map<String, Object>>) pageResult).get(0);
		}
		if (BeanUtils.isNotEmpty(dataResult)) {
			result.addAll(dataResult);
		}
		if (BeanUtils.isNotEmpty(pageResultMap)) {
			Integer pageNo = MapUtil.getInteger(pageResultMap, "page");
			int limit = MapUtil.getInteger(pageResultMap, "limit");
			int totalCount = MapUtil.getInteger(pageResultMap, "totalCount");
			PageResult page = new PageResult(pageNo, limit, totalCount);
			// Sets the page data on the list that was passed in, so the caller's result carries
			// it.
			result.setPageResult(page);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Object doAnalysisForObject(String response) {
		Map<String, Object> result = toResult(response);
		return result.get("data");
	}

	protected Map<String, Object> toResult(String response) {
		// Returns the map under "return". If that entry is missing, this gives null, and the
		// callers' get calls then throw.
		Map<String, Object> returnMap = JacksonUtil.toMapRecursion(response);
		return (Map<String, Object>) returnMap.get("return");
	}

	protected Map<String, Object> toVariables(String response) {
		// Parses the text anew and reads variables from the payload under "return".
		return toVariables(toResult(response));
	}

	@SuppressWarnings("unchecked")
	protected Map<String, Object> toVariables(Map<String, Object> result) {
		// getOrDefault returns null when the key is present with a null value, so the instanceof
		// check below also covers null.
		Object varObject = result.getOrDefault("variables", new HashMap<String, Object>());
		Map<String, Object> variables;
		if (varObject instanceof Map<?, ?>) {
			variables = (Map<String, Object>) varObject;
		} else {
			variables = new HashMap<String, Object>();
		}
		return variables;
	}
}
