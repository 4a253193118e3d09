/*
 * Turns a BaseException into a readable, localized message, and in the doAnalysisWithState methods
 * also pairs it with a numeric state code. Each method returns "Non" for null input and passes any
 * wrapped cause to ExceptionUtil.analysisCause. Otherwise it inspects the exception's own message:
 * a database "data too long" error becomes a localized field-length message naming the column, and
 * an Activiti script error becomes a localized script message. Only the Exception overloads check
 * for the Activiti text; the Throwable overloads skip that branch.
 */
package com.lc.ibps.base.framework.exception.spi;

import cn.hutool.core.util.ReUtil;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.spi.AbstractSpiExceptionService;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

import org.springframework.data.util.Pair;

public class SpiExceptionBaseException extends AbstractSpiExceptionService {


	@Override
	public String getClassName() {
		// Names BaseException, the type every analysis method below casts its argument to.
		return BaseException.class.getName();
	}

	@Override
	public String doAnalysis(Exception e) {
		if (e == null) {
			return "Non";
		}
		StringBuilder message = new StringBuilder();
		// The argument must be a BaseException, or this cast throws ClassCastException.
		BaseException baseException = (BaseException) e;
		if (baseException.getCause() == null) {
			String error = baseException.getMessage();
			// A blank or null message becomes "Non", so the contains checks below never run on
			// null.
			error = StringUtil.isBlank(error) ? "Non" : error;
			if (error.contains("Data truncation: Data too long for column ")) {
				// Group 0 is the first quoted identifier in the message, quotes included. For
				// "Data too long for column 'user_name' at row 1" this gives "'user_name'", which
				// goes between the two localized fragments.
				String fieldName = ReUtil.get("'[a-zA-Z\\_]{1}[a-zA-Z\\d\\_]*'", error, 0);
				message.append(I18nUtil.getMessage("state." + StateEnum.EXCEPTION_SPI_DATABASE_FIELD.getCode()))
						.append(fieldName).append(I18nUtil.getMessage("state." + StateEnum.EXCEPTION_SPI_DATABASE_LONG.getCode()));
			}else if(error.contains("org.activiti.engine.ActivitiException: problem evaluating script:")){
				int idx=error.indexOf("org.activiti.engine.ActivitiException: problem evaluating script:");
				// Keeps only the text after the marker, as the argument for the localized message.
				// For "...problem evaluating script: bad token" the argument is " bad token",
				// leading space kept.
				error=error.substring(idx+"org.activiti.engine.ActivitiException: problem evaluating script:".length());
				message.append(I18nUtil.getMessage("state." + StateEnum.EXCEPTION_SPI_EXCEPTION_ACTIVITI_GROOVY.getCode(), error));
			}
			else {
				message.append(error);
			}

		} else {
			// When a cause is present, the exception's own message is ignored and only the cause
			// is analysed.
			message.append(ExceptionUtil.analysisCause(baseException.getCause()));
		}

		return message.toString();
	}

	@Override
	public String doAnalysis(Throwable throwable) {
		if (throwable == null) {
			return "Non";
		}
		StringBuilder message = new StringBuilder();
		// As in the Exception overload, a non-BaseException argument fails here.
		BaseException baseException = (BaseException) throwable;
		if (baseException.getCause() == null) {
			String error = baseException.getMessage();
			error = StringUtil.isBlank(error) ? "Non" : error;
			// This overload has no Activiti branch, so script errors fall through to the raw
			// message.
			if (error.contains("Data truncation: Data too long for column ")) {
				String fieldName = ReUtil.get("'[a-zA-Z\\_]{1}[a-zA-Z\\d\\_]*'", error, 0);
				message.append(I18nUtil.getMessage("state." + StateEnum.EXCEPTION_SPI_DATABASE_FIELD.getCode()))
						.append(fieldName).append(I18nUtil.getMessage("state." + StateEnum.EXCEPTION_SPI_DATABASE_LONG.getCode()));
			} else {
				message.append(error);
			}

		} else {
			message.append(ExceptionUtil.analysisCause(baseException.getCause()));
		}

		return message.toString();
	}

	@Override
	public Pair<Integer, String> doAnalysisWithState(Exception e) {
		if (e == null) {
			return Pair.of(StateEnum.EXCEPTION_SPI_NON.getCode(), "Non");
		}
		StringBuilder message = new StringBuilder();
		BaseException baseException = (BaseException) e;
		int state;
		if (baseException.getCause() == null) {
			String error = baseException.getMessage();
			error = StringUtil.isBlank(error) ? "Non" : error;
			if (error.contains("Data truncation: Data too long for column ")) {
				String fieldName = ReUtil.get("'[a-zA-Z\\_]{1}[a-zA-Z\\d\\_]*'", error, 0);
				message.append(I18nUtil.getMessage("state." + StateEnum.EXCEPTION_SPI_DATABASE_FIELD.getCode()))
						.append(fieldName).append(I18nUtil.getMessage("state." + StateEnum.EXCEPTION_SPI_DATABASE_LONG.getCode()));
				// A truncation error reports this fixed state, not the exception's own state.
				state = StateEnum.EXCEPTION_SPI_DATABASE_FIELD_NOT_ENOUGH_LONG_FILENAME.getCode();
			} else if(error.contains("org.activiti.engine.ActivitiException: problem evaluating script:")){
				// The state code also forms the i18n key "state.<code>" used on the next lines.
				state= StateEnum.EXCEPTION_SPI_EXCEPTION_ACTIVITI_GROOVY.getCode();
				int idx=error.indexOf("org.activiti.engine.ActivitiException: problem evaluating script:");
				error=error.substring(idx+"org.activiti.engine.ActivitiException: problem evaluating script:".length());
				message.append(I18nUtil.getMessage("state." + state, error));
			}
			else {
				// Any other message keeps the state the exception already carries.
				state = baseException.getState();
				message.append(error);
			}

		} else {
			message.append(ExceptionUtil.analysisCause(baseException.getCause()));
			// A wrapped cause always reports this generic state, whatever the cause's own state.
			state = StateEnum.EXCEPTION_SPI_BASE_EXCEPTION.getCode();
		}

		return Pair.of(state, message.toString());
	}

	@Override
	public Pair<Integer, String> doAnalysisWithState(Throwable throwable) {
		if (throwable == null) {
			return Pair.of(StateEnum.EXCEPTION_SPI_NON.getCode(), "Non");
		}
		StringBuilder message = new StringBuilder();
		BaseException baseException = (BaseException) throwable;
		int state;
		if (baseException.getCause() == null) {
			String error = baseException.getMessage();
			error = StringUtil.isBlank(error) ? "Non" : error;
			if (error.contains("Data truncation: Data too long for column ")) {
				String fieldName = ReUtil.get("'[a-zA-Z\\_]{1}[a-zA-Z\\d\\_]*'", error, 0);
				message.append(I18nUtil.getMessage("state." + StateEnum.EXCEPTION_SPI_DATABASE_FIELD.getCode()))
						.append(fieldName).append(I18nUtil.getMessage("state." + StateEnum.EXCEPTION_SPI_DATABASE_LONG.getCode()));
				state = StateEnum.EXCEPTION_SPI_DATABASE_FIELD_NOT_ENOUGH_LONG_FILENAME.getCode();
			} else {
				// Like its Exception twin, but an Activiti script error lands here with the
				// exception's own state and raw message.
				state = baseException.getState();
				message.append(error);
			}

		} else {
			message.append(ExceptionUtil.analysisCause(baseException.getCause()));
			// A wrapped cause reports the generic state here as well, so the two overloads agree.
			state = StateEnum.EXCEPTION_SPI_BASE_EXCEPTION.getCode();
		}

		return Pair.of(state, message.toString());
	}
}
