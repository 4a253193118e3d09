/*
 * Drives TransactionHelper through Spring TransactionTemplate transactions. Inside one, the
 * transaction name and per-transaction data are visible and registered actions fire at their
 * phases, while a rollback skips the after-commit action. Outside a transaction, or with a null
 * action, registration throws an exception whose state is a StateEnum code.
 */
package com.lc.ibps.base.framework.tx;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.framework.TestApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 任务8：事务助手。
 */
@SpringBootTest(classes = TestApplication.class)
class TransactionHelperTest {

	@Autowired
	private PlatformTransactionManager transactionManager;

	@Test
	void actionsRunAtTheirPhaseAndOnlyAfterACommit() {
		List<String> done = new ArrayList<>();
		TransactionTemplate template = new TransactionTemplate(transactionManager);
		// This name is what getCurrentTransactionName returns inside the callback.
		template.setName("TransactionHelperTest.commit");
		template.executeWithoutResult(status -> {
			assertThat(TransactionHelper.getCurrentTransactionName()).isEqualTo("TransactionHelperTest.commit");
			TransactionHelper.addTransactionData("region", "key");
			assertThat(TransactionHelper.isTransactionData("region", "key")).isTrue();
			// The three-argument form with "other.tx" in front finds nothing for the same region
			// and key, so the data is tied to the current transaction.
			assertThat(TransactionHelper.isTransactionData("other.tx", "region", "key")).isFalse();
			TransactionHelper.doBeforeCommit(readOnly -> done.add("before"));
			TransactionHelper.doAfterCommit(() -> done.add("commit"));
			TransactionHelper.doAfterCompletion(state -> done.add("completion"));
		});
		// Actions run in phase order, before commit, then after commit, then after completion, not
		// in the order they were registered.
		assertThat(done).containsExactly("before", "commit", "completion");

		done.clear();
		template.executeWithoutResult(status -> {
			TransactionHelper.doAfterCommit(() -> done.add("commit"));
			TransactionHelper.doAfterCompletion(state -> done.add("completion" + state));
			// Marking rollback-only makes the template roll back instead of commit.
			status.setRollbackOnly();
		});
		// Only completion ran, and it received 1, the value of Spring's
		// TransactionSynchronization.STATUS_ROLLED_BACK.
		assertThat(done).containsExactly("completion1");
	}

	@Test
	void refusedOutsideATransactionOrWithoutAction() {
		// No transaction is open here because the test method is not transactional.
		assertThat(TransactionHelper.inTransactionScope()).isFalse();
		// extracting("state") reads the thrown exception's state property.
		assertThatThrownBy(() -> TransactionHelper.doAfterCommit(() -> {
		})).extracting("state").isEqualTo(StateEnum.ERROR_CURRENT_THREAD_NOT_IN_TRANSACTIONSCOPE.getCode());
		// Also outside a transaction, yet the consumer code is expected, so the null argument is
		// checked before the scope.
		assertThatThrownBy(() -> TransactionHelper.doBeforeCommit(null)).extracting("state")
				.isEqualTo(StateEnum.ERROR_PARAMETER_CONSUMER_REQUIRED.getCode());
	}
}
