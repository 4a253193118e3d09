/*
 * Treats the raw response text as the result itself. Blank text means success, and non-blank text
 * is returned whole as the failure cause. Storage caches the text under "<prefix>.root", a list
 * holds the text as its single element, and the object form is the text.
 */
package com.lc.ibps.base.framework.response.parser;

import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 默认返回值解析器
 */
public class DefaultResponseParser extends AbstractResponseParser {

	@Override
	public boolean isDefault() {
		return true;
	}

	@Override
	public String getName() {
		return I18nUtil.getMessage("com.lc.ibps.base.framework.response.parser.DefaultResponseParser.getName");
	}

	@Override
	public boolean isSuccess(String response) {
		// Any non-blank body, including one that reports success in its own format, counts as
		// failure.
		return StringUtils.isBlank(response);
	}

	@Override
	public String getCause(String response) {
		return response;
	}

	@Override
	protected void doAnalysisForStorage(String prefixKey, String response) {
		setCache(StringUtil.build(prefixKey, ".", "root"), response);
	}

	@Override
	protected List<?> doAnalysisForList(String response) {
		List<String> list = new ArrayList<String>();
		list.add(response);
		return list;
	}

	@Override
	protected Object doAnalysisForObject(String response) {
		return response;
	}

}
