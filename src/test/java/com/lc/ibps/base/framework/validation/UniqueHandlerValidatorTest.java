/*
 * Checks UniqueHandlerValidator against a Redis-backed map of held values. A value held by one
 * validator is rejected by another until processAfterInvoke releases it, and a rejected batch
 * holds none of its values. Inside a transaction, the release waits until the transaction
 * completes.
 */
package com.lc.ibps.base.framework.validation;

import static org.assertj.core.api.Assertions.assertThat;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.framework.TestApplication;
import com.lc.ibps.base.framework.tx.TransactionHelper;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidator;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@SpringBootTest(classes = TestApplication.class)
class UniqueHandlerValidatorTest {

	@Autowired
	private IConcurrentCollectionManager manager;
	@Autowired
	private RedissonClient redissonClient;
	@Autowired
	private PlatformTransactionManager txManager;

	private final String name = "proc-" + UUID.randomUUID();
	/**
	 * Processor name is random per test; the action is "deploy".
	 */
	private final UniqueHandlerValidation validation = UniqueHandlerValidation.createUniqueHandlerValidation(name, "deploy");

	/**
	 * Each call builds a new validator, so the only state shared between validators is the map in
	 * Redis.
	 */
	private UniqueHandlerValidator validator() {
		return new UniqueHandlerValidator(manager).setValidation(validation);
	}

	@AfterEach
	void cleanRedis() {
		// The held values live under the manager's name, a colon, the processor name and
		// ".deploy".
		redissonClient.getKeys().delete(manager.getName() + ":" + name + ".deploy");
	}

	@Test
	void rejectsHeldValueUntilReleased() {
		UniqueHandlerValidator first = validator();
		// The first validator now holds "a" and "b".
		assertThat(first.validate(List.of("a", "b")).hasError()).isFalse();

		HandlerValidationErrors errors = validator().validate(List.of("b", "c"));
		assertThat(errors.getState()).isEqualTo(StateEnum.ILLEGAL_HANDLER_VALIDATE.getCode());
		// The message fills the text's %s slots with the value, the processor name and the action.
		assertThat(errors).hasToString(String.format(
				StateEnum.ERROR_DATA_EXECUTES_PROCESSOR_OPERATION_ALREADY_EXISTS.getText(), "b", name, "deploy"));
		assertThat(errors.getErrorObjects()).containsExactly("b");
		// "c" was not held by the rejected batch, so it validates cleanly, and this new validator
		// now holds it.
		assertThat(validator().validate(List.of("c")).hasError()).isFalse();
		assertThat(validator().validate(List.of("d", "a")).getErrorObjects()).containsExactly("a");
		// The rejected batch did not hold "d" either.
		assertThat(first.getUniqueValueMap()).doesNotContainKey("d");

		// Releases what the first validator holds, which frees "b".
		first.processAfterInvoke();
		assertThat(validator().validate(List.of("b")).hasError()).isFalse();
	}

	@Test
	void releaseWaitsForTransactionCompletion() {
		UniqueHandlerValidator v = validator();
		new TransactionTemplate(txManager).executeWithoutResult(status -> {
			assertThat(TransactionHelper.inTransactionScope()).isTrue();
			assertThat(v.validate(List.of("t")).hasError()).isFalse();
			v.processAfterInvoke();
			// The value is still held while the transaction is open, even though release was
			// already asked for.
			assertThat(v.getUniqueValueMap()).containsKey("t");
		});
		// Released once the transaction completed.
		assertThat(v.getUniqueValueMap()).doesNotContainKey("t");
	}
}
