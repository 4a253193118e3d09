/*
 * Checks how SpiExceptionBaseException turns an exception into a message, and into a state and
 * message pair. A plain message passes through with its own state, null gives "Non", and a
 * data-too-long message becomes a text that names the column. Matches inside a cause and Activiti
 * script errors are recognized too.
 */
package com.lc.ibps.base.framework.exception.spi;

import static org.assertj.core.api.Assertions.assertThat;

import com.lc.ibps.base.core.exception.BaseException;
import org.junit.jupiter.api.Test;
import org.springframework.data.util.Pair;

class SpiExceptionBaseExceptionTest {

	private static final String TOO_LONG = "Data truncation: Data too long for column 'name_' at row 1";
	private final SpiExceptionBaseException spi = new SpiExceptionBaseException();

	@Test
	void plainMessageAndStateOrNon() {
		BaseException e = new BaseException(6100001, "boom");
		assertThat(spi.doAnalysis(e)).isEqualTo("boom");
		assertThat(spi.doAnalysisWithState(e)).isEqualTo(Pair.of(6100001, "boom"));
		// The null is cast so that the Exception overloads are chosen; it yields "Non", with state
		// 6100009 in the pair.
		assertThat(spi.doAnalysis((Exception) null)).isEqualTo("Non");
		assertThat(spi.doAnalysisWithState((Exception) null)).isEqualTo(Pair.of(6100009, "Non"));
	}

	@Test
	void dataTooLongNamesFieldWithMessageFileTexts() {
		BaseException e = new BaseException(500, TOO_LONG);
		assertThat(spi.doAnalysis(e)).isEqualTo("数据库字段'name_'长度超出限制");
		// The cast to Throwable selects that overload; it gives the same text with state 6100011.
		Pair<Integer, String> p = spi.doAnalysisWithState((Throwable) e);
		assertThat(p.getFirst()).isEqualTo(6100011);
		assertThat(p.getSecond()).isEqualTo("数据库字段'name_'长度超出限制");
	}

	@Test
	void nestedBaseExceptionAnalysedByRegisteredService() {
		BaseException e = new BaseException(500, "outer");
		e.initCause(new BaseException(500, TOO_LONG));
		// When the match sits in the cause, the asserted state is 6100010 rather than the 6100011
		// of the direct case.
		assertThat(spi.doAnalysisWithState(e)).isEqualTo(Pair.of(6100010, "数据库字段'name_'长度超出限制"));
	}

	@Test
	void activitiScriptError() {
		BaseException e = new BaseException(500,
				"x org.activiti.engine.ActivitiException: problem evaluating script: bad groovy");
		assertThat(spi.doAnalysis(e)).isEqualTo("脚本执行错误： bad groovy");
		assertThat(spi.doAnalysisWithState(e)).isEqualTo(Pair.of(6100008, "脚本执行错误： bad groovy"));
		BaseException outer = new BaseException(500, "outer");
		outer.initCause(e);
		// The script error text is also found when the error is only the cause of the outer
		// exception.
		assertThat(spi.doAnalysis(outer)).isEqualTo("脚本执行错误： bad groovy");
	}
}
