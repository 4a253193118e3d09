/*
 * Boots the Spring context that all tests share and supplies the beans the framework expects a
 * host to provide: a fixed current-user context, a tenant context, a Redisson client and an
 * Elasticsearch server. Because the context is shared, any state a test leaves in these beans is
 * seen by later tests.
 */
package com.lc.ibps.base.framework;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.base.framework.utils.ElasticsearchPropertyUtil;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.stubs.elasticsearch.ElasticsearchStandInServer;

import java.io.IOException;
import java.util.Collections;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * 测试宿主：与宿主应用一样扫描 com.lc.ibps，并提供宿主应交给框架的 Bean。所有 Spring 测试共用此上下文。
 */
@SpringBootApplication(scanBasePackages = "com.lc.ibps")
public class TestApplication {

	/**
	 * The context below returns this user id, and tests compare data log entries against it.
	 */
	public static final String USER_ID = "u-1";

	@Bean
	public CurrentContext currentContext() {
		// Every getter returns a constant, so each record written during tests carries this same
		// user, org, position and address.
		return new CurrentContext() {
			public String getCurrentUserId() { return USER_ID; }
			public String getCurrentUserFullName() { return "测试用户"; }
			public String getCurrentOrgId() { return "org-1"; }
			public String getCurrentPositionId() { return "pos-1"; }
			public String getCurrentUserIp() { return "127.0.0.1"; }
			public String getCurrentUri() { return "/test"; }
			public String getCurrentAccessToken() { return "token-1"; }
		};
	}

	@Bean
	public ITenantContext tenantContext() {
		// Delegates each call to the static TenantContext, so a test that sets or clears a tenant
		// there changes the tenant the framework sees.
		return TenantContext::getCurrentTenantId;
	}

	@Bean(destroyMethod = "shutdown")
	public RedissonClient redissonClient(@Value("${redis.address}") String address) {
		// The address comes from the redis.address property, and the client is shut down together
		// with the context.
		Config config = new Config();
		config.useSingleServer().setAddress(address);
		return Redisson.create(config);
	}

	/**
	 * Elasticsearch 替身服务器，端口取测试配置 elasticsearch.stand-in.port（0 为任选空闲端口），实际地址写入 elasticsearch.hosts
	 */
	@Bean(destroyMethod = "stop")
	public ElasticsearchStandInServer elasticsearchStandInServer(@Value("${elasticsearch.stand-in.port}") int port, ConfigurableEnvironment environment) throws IOException {
		ElasticsearchStandInServer server = new ElasticsearchStandInServer(port);
		server.start();
		// addFirst gives this source precedence over the others, so the hosts property resolves to
		// the port actually bound, including when the configured port is 0.
		environment.getPropertySources().addFirst(new MapPropertySource("elasticsearchStandIn",
				Collections.singletonMap(ElasticsearchPropertyUtil.ELASTICSEARCH_HOSTS, "127.0.0.1:" + server.getPort())));
		return server;
	}
}
