/*
 * Registers a Spring bean named "validator": a Bean Validation Validator built explicitly from the
 * Apache BVal provider rather than through default provider discovery.
 */
package com.calvitro.kernel.services.config;

import javax.validation.Validation;
import javax.validation.Validator;

import org.apache.bval.jsr303.ApacheValidationProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ValidatorConfig
{

	@Bean(name = "validator")
	public Validator validator()
	{

		return Validation.byProvider(ApacheValidationProvider.class).configure().buildValidatorFactory()
				.getValidator();
	}


}
