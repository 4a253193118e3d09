package com.lc.ibps.base.framework.response.parser;

import com.lc.ibps.base.framework.utils.J2CacheUtil;

import java.util.List;

/**
 * 返回值解析器父类。
 * <p>
 * 子类解析外部接口的返回值：是否成功、失败原因、列表、对象，以及把展开后的返回值存入缓存区 {@value #CACHE_REGION}。
 */
public abstract class AbstractResponseParser {

	/**
	 * 存放解析结果的缓存区
	 */
	public static final String CACHE_REGION = "response";

	/**
	 * 是否默认解析器
	 *
	 * @return
	 */
	public boolean isDefault() {
		// Defaults to false; a subclass returns true to mark itself as the default parser.
		return false;
	}

	/**
	 * 解析器名称
	 *
	 * @return
	 */
	public abstract String getName();

	/**
	 * 返回值是否表示成功
	 *
	 * @param response
	 * @return
	 */
	public abstract boolean isSuccess(String response);

	/**
	 * 返回值中的失败原因
	 *
	 * @param response
	 * @return
	 */
	public abstract String getCause(String response);

	/**
	 * 解析返回值并存入缓存，键为 前缀.属性路径
	 *
	 * @param prefixKey 键前缀
	 * @param response
	 */
	public void analysisForStorage(String prefixKey, String response) {
		// The public methods only delegate to the do* hooks, so subclasses supply all of the
		// parsing.
		doAnalysisForStorage(prefixKey, response);
	}

	/**
	 * 解析返回值为列表
	 *
	 * @param response
	 * @return
	 */
	public List<?> analysisForList(String response) {
		return doAnalysisForList(response);
	}

	/**
	 * 解析返回值为对象
	 *
	 * @param response
	 * @return
	 */
	public Object analysisForObject(String response) {
		return doAnalysisForObject(response);
	}

	protected abstract void doAnalysisForStorage(String prefixKey, String response);

	protected abstract List<?> doAnalysisForList(String response);

	protected abstract Object doAnalysisForObject(String response);

	/**
	 * 存入缓存区 {@value #CACHE_REGION}
	 *
	 * @param key
	 * @param value
	 */
	protected void setCache(String key, Object value) {
		// All parsers share this one region, so keys need distinct prefixes (for example ibps.a.b
		// and ws.a.b) to avoid overwriting each other.
		J2CacheUtil.getChannel().set(CACHE_REGION, key, value);
	}
}
