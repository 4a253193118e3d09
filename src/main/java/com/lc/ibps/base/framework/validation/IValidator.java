package com.lc.ibps.base.framework.validation;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.framework.repository.IRepository;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.springframework.data.util.Pair;

/**
 * 数据验证接口。
 */
public interface IValidator<TValidation extends Validation> {
	/**
	 * 可变参数获取待校验数据。
	 * 
	 * <pre>
	 * 	Code Example:
	 * 		@Autowired
	 * 		private IRepository<XXXEo> repository;
	 * 		private IValidator validator = ValidatorFactroy.createValidator()
	 * 			.setValidation(new NotNullValidation("id"))
	 * 			.setValidation(new NotNullValidation("value"));
	 * 		...
	 * 		ValidationErrors errors = validator.validate(dataObject);
	 * </pre>
	 * 
	 * @param dataObjects 待校验数据。
	 * 		可以通过父类指针传入不同子类对象，也可以传入同种对象列表。
	 */
	default ValidationErrors validate(final Object... dataObjects) {
		// A List as the first argument is validated as the whole batch, and any further arguments
		// are ignored. Otherwise every argument becomes one element; no arguments gives an empty
		// list.
		if(BeanUtils.isNotEmpty(dataObjects) && BeanUtils.isNotEmpty(dataObjects[0]) && BeanUtils.isInherit(dataObjects[0].getClass(), List.class)){
			return validate((List) dataObjects[0]);
		}
		return validate(Arrays.asList(dataObjects));
	}

	/**
	 * 校验数据列表。
	 * 
	 * @param dataObjects 待校验数据。
	 * 			列表类型表示每一个对象只有一种属性。
	 * @return 验证错误信息。
	 */
	default ValidationErrors validate(final List<Object> dataObjects) {
		// Default does nothing and returns the shared NO_ERROR, which discards anything added to
		// it. Implementations that validate must override this and return their own
		// ValidationErrors.
		return ValidationErrors.NO_ERROR;
	}
	
	/**
	 * 调用去重程序后的事件处理。
	 */
	default void processAfterInvoke() {
		//nothing。
	}
	
	/**
	 * 获取校验规则
	 * @return
	 */
	TValidation getValidation();
	
	/**
	 * 添加校验规则。
	 * 
	 * @param validation 校验规则。
	 * @return
	 */
	IValidator<?> setValidation(TValidation validation);
	
	String getFullEntityName();

	void setFullEntityName(String fullEntityName);

	boolean isUpdate();

	void setUpdate(Boolean isUpdate);

	/**
	 * 返回是否单一字段值唯一。
	 * 
	 * @return {@link Boolean}
	 */
	Boolean getSingleUniqueValue();

	/**
	 * 设置单一字段值唯一。
	 * 
	 * @param singleUniqueValue true 表示唯一
	 */
	void setSingleUniqueValue(Boolean singleUniqueValue);

	/**
	 * 当{@link #getSingleUniqueValue()}返回true时，使用该map来检测
	 * 字段值的唯一：字段或字段组合值 = 系统时间戳 (毫秒时间戳)
	 * @return
	 */
	Map<String, Long> getUniqueValueMap();
	
	/**
	 * 创建用于去重的map。
	 */
	void createUniqueValueMap();

	/**
	 * 返回上下文中需要唯一的字段值的Set集合。
	 * 
	 * @return
	 */
	Set<String> getContextUniqueValueSet();

	/**
	 * 添加上下文中需要唯一的字段值Set集合。
	 * 
	 * @param contextUniqueValueSet
	 */
	void setContextUniqueValueSet(Set<String> contextUniqueValueSet);

	/**
	 * 返回当前数据是否与实体表存在相同的字段值，当更新时使用。
	 * <p>
	 * 使用 repository操作{@link IRepository}。最好使用数据库特有语句，避免扫库。例如：
	 * {@code 
	 * public boolean checkIfExist(Object existInDbExecution) {
	 * 		BaseEo baseEo = (BaseEo) existInDbExecution;
	 * 		int count = 0;
	 * 		// 当有id值时使用所有字段值一起验证
	 * 		if (StringUtil.isNotBlank(baseEo.getId())) {
	 * 			count = this.repository.getOne("isExistByIdAndSubjection", baseEo);
	 * 		} else {
	 * 			// 当无id时使用id以外的所有字段值一起验证
	 * 			count = this.repository.getOne("isExistBySubjection", baseEo);
	 * 		}
	 * 		return count <= 0;
	 * 	}
	 * }
	 * @see com.lc.ibps.base.framework.validation.validation.FieldUniqueValueValidation
	 * @see com.lc.ibps.base.framework.validation.validation.FieldsUniqueValueValidation
	 * @return 判断函数
	 */
	Function<Object, Pair<Boolean, Object>> getExistInDBExecutionForUpdate();

	/**
	 * 设置函数。
	 * 
	 * @param existInDBExecutionForUpdate 查询函数
	 */
	void setExistInDBExecutionForUpdate(Function<Object, Pair<Boolean, Object>> existInDBExecutionForUpdate);
	
	/**
	 * 返回当前数据是否与实体表存在相同的字段值，当新增时使用。
	 * <p>
	 * 使用 repository操作{@link IRepository}。最好使用数据库特有语句，避免扫库。例如：
	 * {@code 
	 * public boolean checkIfExist(Object existInDbExecution) {
	 * 		BaseEo baseEo = (BaseEo) existInDbExecution;
	 * 		int count = 0;
	 * 		// 当有id值时使用所有字段值一起验证
	 * 		if (StringUtil.isNotBlank(baseEo.getId())) {
	 * 			count = this.repository.getOne("isExistByIdAndSubjection", baseEo);
	 * 		} else {
	 * 			// 当无id时使用name + code字段值一起验证
	 * 			count = this.repository.getOne("isExistBySubjection", baseEo);
	 * 		}
	 * 		return count <= 0;
	 * 	}
	 * }
	 * @see com.lc.ibps.base.framework.validation.validation.FieldUniqueValueValidation
	 * @see com.lc.ibps.base.framework.validation.validation.FieldsUniqueValueValidation
	 * @return 判断函数
	 */
	Function<Object, Pair<Boolean, Object>> getExistInDBExecutionForInsert();

	/**
	 * 设置函数。
	 * 
	 * @param existInDBExecutionForInsert 查询函数
	 */
	void setExistInDBExecutionForInsert(Function<Object, Pair<Boolean, Object>> existInDBExecutionForInsert);
	
	String getUniqueValueMapKey();
	
	/**
	 * 获取map中的key。
	 * 
	 * @return
	 */
	String genValueMapKey();
	
	/**
	 * 添加仓库。
	 * 
	 * @param repository
	 */
	void setRepository(IRepository repository);
	
	/**
	 * 获取仓库。
	 * 
	 * @return
	 */
	IRepository getRepository();
	
	/**
	 * 获取租户相关验证是否与租户相关
	 * @return
	 */
	boolean isTenantUnique();
	
	/**
	 * 设置是否相同租户下的唯一验证。
	 * @param isTenantUnique
	 */
	void setTenantUnique(Boolean isTenantUnique);
	
	/**
	 * 跳过验证。
	 * @return
	 */
	default boolean isSkipValidation(){
		// Default never skips. Only implementations that override this can honour
		// setSkipValidation.
		return false;
	}
	
	/**
	 * 设置跳过验证。
	 */
	IValidator<?> setSkipValidation();
	
	/**
	 * 禁用跳过验证。
	 */
	void removeSkipValidation();
}
