package com.lc.ibps.api.base.id;

/**
 * 替身（stand-in）：代替厂商模块 ibps-api-base 的主键生成接口。
 */
public interface IdGenerator {

	String getId();
}
