/*
 * Boots a Spring context over com.lc.ibps with the CurrentContext and RedissonClient beans the
 * framework asks for, then drives DemoDomain and DemoRepository through create, two reads, update,
 * batch read, tree building and delete. After each step it prints DemoDao's read counter; if the
 * counter stays still between two gets, the second one was answered without the DAO. The context
 * is closed in a finally block and the JVM is stopped afterwards.
 */
package com.lc.ibps.example;

import com.lc.ibps.api.base.context.CurrentContext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * 示例宿主应用：扫描 com.lc.ibps，交给框架当前上下文与 RedissonClient，
 * 经领域与仓库走一遍创建、读取（二级缓存）、更新、批量读取、组树与删除。
 * <p>
 * 运行：mvn -q -Pexample compile exec:java（需 Redis，地址为配置项 redis.address，默认本机 127.0.0.1:6379）
 */
@SpringBootApplication(scanBasePackages = "com.lc.ibps")
public class ExampleApplication {

	public static void main(String[] args) {
		SpringApplication app = new SpringApplication(ExampleApplication.class);
		app.setBannerMode(Banner.Mode.OFF);
		// These are defaults only, so command-line arguments or other property sources still
		// override them; j2cache.enabled is the switch that J2CacheUtil.isCaching reads.
		app.setDefaultProperties(Map.of("j2cache.enabled", "true", "logging.level.root", "warn",
				"spring.main.log-startup-info", "false"));
		ConfigurableApplicationContext context = app.run(args);
		try {
			run(context.getBean(DemoDomain.class), context.getBean(DemoRepository.class), context.getBean(DemoDao.class));
		} finally {
			SpringApplication.exit(context);
		}
		// 上下文已关闭；保险起见直接退出，不让残留的非守护线程使 exec:java 一直等待
		System.exit(0);
	}

	private static void run(DemoDomain domain, DemoRepository repository, DemoDao dao) {
		DemoPo root = new DemoPo("Root", null, 1);
		domain.create(root);
		DemoPo child = new DemoPo("Child", root.getId(), 2);
		domain.create(child);
		System.out.println("create:        " + root.getName() + " id=" + root.getId() + ", " + child.getName() + " id=" + child.getId()
				+ " parentId=" + child.getParentId());

		System.out.println("get #1:        " + repository.get(root.getId()) + " (DAO reads: " + dao.getReads() + ")");
		// Snapshot taken after the first get, so the comparison printed below is true only when
		// the second get added no DAO read.
		int reads = dao.getReads();
		DemoPo again = repository.get(root.getId());
		System.out.println("get #2:        " + again + " (DAO reads: " + dao.getReads() + ", from cache: " + (dao.getReads() == reads) + ")");

		// Renames only the caller's own object; DemoDao keeps the old name until update stores a
		// new copy.
		root.setName("Root v2");
		domain.update(root);
		System.out.println("update + get:  " + repository.get(root.getId()) + " (DAO reads: " + dao.getReads() + ")");

		List<DemoPo> found = repository.findByIds(Arrays.asList(root.getId(), child.getId()));
		System.out.println("findByIds:     " + found + " (DAO reads: " + dao.getReads() + ")");
		System.out.println("convertToTree: " + repository.convertToTree(found));

		// Child goes before root; the printout then shows what get returns for the removed root
		// and how many rows DemoDao still holds.
		domain.deleteByIds(child.getId(), root.getId());
		System.out.println("delete:        get -> " + repository.get(root.getId()) + ", rows left: " + dao.countAll());
	}

	@Bean
	public CurrentContext currentContext() {
		// Fixed identity for the demo: user "demo" at URI /example, with no organisation, position
		// or access token.
		return new CurrentContext() {
			public String getCurrentUserId() { return "demo"; }
			public String getCurrentUserFullName() { return "示例用户"; }
			public String getCurrentOrgId() { return null; }
			public String getCurrentPositionId() { return null; }
			public String getCurrentUserIp() { return "127.0.0.1"; }
			public String getCurrentUri() { return "/example"; }
			public String getCurrentAccessToken() { return null; }
		};
	}

	/**
	 * The address comes from redis.address when set, otherwise from the placeholder default;
	 * destroyMethod shuts the client down when the context closes.
	 */
	@Bean(destroyMethod = "shutdown")
	public RedissonClient redissonClient(@Value("${redis.address:redis://127.0.0.1:6379}") String address) {
		Config config = new Config();
		config.useSingleServer().setAddress(address);
		return Redisson.create(config);
	}
}
