/*
 * Carries one data-change record: the command code, who made the change and from which IP and URI,
 * the handler class name, the unique attribute name and value, and the old and new objects. Every
 * field is a plain mutable property without checks, so nothing here enforces which fields must be
 * set for a given command.
 */
package com.lc.ibps.base.framework.data.logger.event;

import java.io.Serializable;
import java.util.Date;

/**
 * 数据变更日志模型。
 */
public class DataLogModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 命令，见 DataCommand
	 */
	private String command;
	/**
	 * 用户ID
	 */
	private String userId;
	/**
	 * 用户姓名
	 */
	private String userFullName;
	/**
	 * 组织ID
	 */
	private String orgId;
	/**
	 * 岗位ID
	 */
	private String positionId;
	/**
	 * 租户ID
	 */
	private String tenantId;
	/**
	 * IP地址
	 */
	private String ip;
	/**
	 * 请求地址
	 */
	private String uri;
	/**
	 * 访问令牌
	 */
	private String token;
	/**
	 * 日志处理类名
	 */
	private String spiClassName;
	/**
	 * 唯一属性名
	 */
	private String unique;
	/**
	 * 创建时间
	 */
	private Date createTime;
	/**
	 * 是否比较子实体
	 */
	private Boolean compareSub;
	/**
	 * 旧数据
	 */
	private Object oldObject;
	/**
	 * 新数据
	 */
	private Object newObject;
	/**
	 * 唯一属性值
	 */
	private Object uniqueValue;

	public String getCommand() {
		return command;
	}

	/**
	 * Accepts any string; the codes DataCommand supplies are create, update and remove, none of
	 * them checked here.
	 */
	public void setCommand(String command) {
		this.command = command;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserFullName() {
		return userFullName;
	}

	public void setUserFullName(String userFullName) {
		this.userFullName = userFullName;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getPositionId() {
		return positionId;
	}

	public void setPositionId(String positionId) {
		this.positionId = positionId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSpiClassName() {
		return spiClassName;
	}

	public void setSpiClassName(String spiClassName) {
		this.spiClassName = spiClassName;
	}

	public String getUnique() {
		return unique;
	}

	public void setUnique(String unique) {
		this.unique = unique;
	}

	public Date getCreateTime() {
		return createTime;
	}

	/**
	 * Keeps the given Date object itself, so a caller that later changes that Date also changes
	 * this record's time.
	 */
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	/**
	 * Boolean rather than boolean, so an unset flag reads as null and any caller unboxing it has
	 * to handle that case.
	 */
	public Boolean getCompareSub() {
		return compareSub;
	}

	public void setCompareSub(Boolean compareSub) {
		this.compareSub = compareSub;
	}

	public Object getOldObject() {
		return oldObject;
	}

	/**
	 * Both objects are typed Object; serializing this model succeeds only if the objects placed
	 * here are themselves serializable.
	 */
	public void setOldObject(Object oldObject) {
		this.oldObject = oldObject;
	}

	public Object getNewObject() {
		return newObject;
	}

	public void setNewObject(Object newObject) {
		this.newObject = newObject;
	}

	/**
	 * Pairs with unique: that field names the attribute, this one holds its value for the changed
	 * record.
	 */
	public Object getUniqueValue() {
		return uniqueValue;
	}

	public void setUniqueValue(Object uniqueValue) {
		this.uniqueValue = uniqueValue;
	}
}
