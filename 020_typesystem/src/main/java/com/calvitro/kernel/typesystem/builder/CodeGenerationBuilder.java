/*
 * Collects whether code is generated for a type and under which class name, builds a
 * CodeGeneration from these values, and later refreshes that object with the current values.
 */
package com.calvitro.kernel.typesystem.builder;

import com.calvitro.kernel.typesystem.model.CodeGeneration;

public class CodeGenerationBuilder extends AbstractCreationAwareBuilder<CodeGeneration> {

	private boolean generate = true;
	private String className;

	public CodeGenerationBuilder(final AbstractCreationAwareBuilder<?> parent, final String rootPackage, String type)
	{
		super(parent);
		// The default class name joins package and type code: rootPackage "a.b" and type "Color"
		// give "a.b.Color".
		this.className = rootPackage + "." + type;
	}

	public CodeGenerationBuilder generate(final Boolean generate)
	{
		// A null argument keeps the current value, so generation stays at its default of true.
		if (generate != null){
			this.generate = generate;
		}

		return this;
	}

	public CodeGenerationBuilder className(final String className)
	{
		if (className != null){
			this.className = className;
		}
		return this;
	}

	@Override
	protected CodeGeneration createData()
	{
		return new CodeGeneration(generate, className);
	}

	@Override
	protected void updateData(final CodeGeneration collectedData)
	{
		collectedData.updateReferences(generate, className);
	}

	public boolean isGenerate()
	{
		return generate;
	}
}
