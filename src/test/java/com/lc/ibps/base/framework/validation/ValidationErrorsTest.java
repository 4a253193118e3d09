/*
 * Checks the three error holders: errors record the objects they wrap, filtering removes those
 * objects from a data list, and toString joins the messages. The NO_ERROR constants ignore
 * additions. A proxy checks that IValidator's non-list validate forms pass their input to the list
 * form.
 */
package com.lc.ibps.base.framework.validation;

import static org.assertj.core.api.Assertions.assertThat;

import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.framework.validation.map.MapValidationErrors;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.validation.ObjectError;

class ValidationErrorsTest {

	private final List<Object> data = List.of("x", "y", "z");

	/**
	 * ObjectError.wrap attaches the failing object, which the holders use to map an error back to
	 * its data item.
	 */
	private static ObjectError error(String message, Object source) {
		ObjectError error = new ObjectError("obj", message);
		error.wrap(source);
		return error;
	}

	@Test
	void holdersReportWrappedObjects() {
		ValidationErrors errors = new ValidationErrors();
		errors.addError(error("m1", "x"));
		errors.addError(error("m2", "y"));
		assertThat(errors.hasError()).isTrue();
		assertThat(errors.getErrorObjects()).containsExactly("x", "y");
		// x and y carry errors, so only z of x, y, z is left.
		assertThat(errors.filterValidObjects(data)).containsExactly("z");
		assertThat(errors.getErrors("y")).extracting(ObjectError::getDefaultMessage).containsExactly("m2");
		assertThat(errors.getErrors("z")).isEmpty();
		// Messages are joined by a comma and a line separator, with no closing mark.
		assertThat(errors).hasToString("m1," + System.lineSeparator() + "m2");

		MapValidationErrors map = new MapValidationErrors();
		map.addError(error("m1", "x"));
		// A single message gets a full-width "！"; with two, the join matches ValidationErrors.
		assertThat(map).hasToString("m1！");
		map.addError(error("m2", "y"));
		assertThat(map).hasToString("m1," + System.lineSeparator() + "m2");
		assertThat(map.filterValidObjects(data)).containsExactly("z");

		UniqueHandlerValidation validation = UniqueHandlerValidation.createUniqueHandlerValidation("proc", "deploy");
		HandlerValidationErrors handler = new HandlerValidationErrors();
		handler.addError(validation.createUniqueHandlerConcurrentError("x"));
		handler.addError(validation.createUniqueHandlerConcurrentError("y"));
		// The errors made for x and y remove those values, which leaves z.
		assertThat(handler.filterValidUniqueValues(List.of("x", "y", "z"))).containsExactly("z");
		assertThat(handler.getValidationErrors()).hasSize(2);
		// Lookup is by the wrapped value, and only x's own error is returned.
		assertThat(handler.getErrors("x")).hasSize(1);
	}

	@Test
	void noErrorIgnoresAdds() {
		// The constants are shared, so discarding adds keeps them empty for every other test.
		ValidationErrors.NO_ERROR.addError(error("m", "x"));
		MapValidationErrors.NO_ERROR.addError(error("m", "x"));
		HandlerValidationErrors.NO_ERROR.addError(error("m", "x"));
		assertThat(ValidationErrors.NO_ERROR.hasError()).isFalse();
		// The input list itself is returned, not a copy.
		assertThat(ValidationErrors.NO_ERROR.filterValidObjects(data)).isSameAs(data);
		assertThat(MapValidationErrors.NO_ERROR).hasToString("NO ERROR");
		assertThat(HandlerValidationErrors.NO_ERROR.getErrorObjects()).isEmpty();
	}

	@Test
	void validateDispatchesListAndVarargs() {
		List<List<Object>> seen = new ArrayList<>();
		// Proxy over IValidator: calls to the list form are recorded; any other method runs its
		// interface default body on the proxy through a special lookup. asFixedArity passes the
		// varargs array as the single trailing argument instead of collecting it again.
		IValidator<?> validator = (IValidator<?>) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IValidator.class }, (proxy, method, args) -> {
					if (method.getParameterTypes()[0] == List.class) {
						seen.add((List<Object>) args[0]);
						return ValidationErrors.NO_ERROR;
					}
					return MethodHandles.privateLookupIn(IValidator.class, MethodHandles.lookup())
							.unreflectSpecial(method, IValidator.class).asFixedArity().bindTo(proxy).invokeWithArguments(args);
				});
		List<Object> list = new ArrayList<>(data);
		// Casting to Object keeps the call off the list overload, so a default method runs and
		// hands the list on.
		assertThat(validator.validate((Object) list)).isSameAs(ValidationErrors.NO_ERROR);
		validator.validate("a", "b");
		// The varargs call arrives as a list equal to List.of("a", "b").
		assertThat(seen).containsExactly(list, List.of("a", "b"));
		// The list is passed through as the same instance, not copied.
		assertThat(seen.get(0)).isSameAs(list);
	}
}
