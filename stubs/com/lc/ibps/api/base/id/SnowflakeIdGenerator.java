/*
 * Gives hutool Snowflake IDs as strings.
 */
package com.lc.ibps.api.base.id;

import cn.hutool.core.lang.Snowflake;
import cn.hutool.core.util.IdUtil;

import org.springframework.stereotype.Component;

/**
 * 替身（stand-in）：代替厂商模块 ibps-api-base 的主键生成实现，用 hutool 的雪花算法生成唯一ID。
 */
@Component
public class SnowflakeIdGenerator implements IdGenerator {

	private final Snowflake snowflake = IdUtil.getSnowflake();

	@Override
	public String getId() {
		return snowflake.nextIdStr();
	}
}
