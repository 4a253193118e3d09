/*
 * Reads the Elasticsearch switch and host list from application properties through AppUtil,
 * returning a default when a property is absent: disabled, and one local host.
 */
package com.lc.ibps.base.framework.utils;

import com.lc.ibps.base.core.util.AppUtil;

/**
 * Elasticsearch 配置工具。
 */
public class ElasticsearchPropertyUtil {

	/**
	 * 全文检索总开关配置项
	 */
	public static final String ELASTICSEARCH_ENABLED = "elasticsearch.enabled";

	/**
	 * Elasticsearch 地址配置项（host:port，多个以逗号分隔）
	 */
	public static final String ELASTICSEARCH_HOSTS = "elasticsearch.hosts";

	/**
	 * 是否开启 Elasticsearch，默认关闭。
	 *
	 * @return
	 */
	public static boolean isElasticsearchEnabled() {
		return AppUtil.getProperty(ELASTICSEARCH_ENABLED, Boolean.class, false);
	}

	/**
	 * 获取 Elasticsearch 地址，默认本机 127.0.0.1:9200。
	 *
	 * @return
	 */
	public static String getElasticsearchHosts() {
		// getRestClient in IbpsElasticsearchRepository splits this value on commas.
		return AppUtil.getProperty(ELASTICSEARCH_HOSTS, String.class, "127.0.0.1:9200");
	}
}
