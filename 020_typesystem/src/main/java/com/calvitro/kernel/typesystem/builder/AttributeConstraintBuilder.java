package com.calvitro.kernel.typesystem.builder;

import com.calvitro.kernel.typesystem.TypeSystemValidationException;
import com.calvitro.kernel.typesystem.model.AttributeConstraint;

import org.apache.commons.lang.StringUtils;

/**
 * Configures model attribute constraints. Its package and type are used as an indicator if
 * the builder is equal to the builder to be added
 */
public class AttributeConstraintBuilder extends AbstractCreationAwareBuilder<AttributeConstraint> {

    private static final char QUOT = '"';

    private static final char ESCAPE_APOS = '\'';

    public static final String JAVAX_VALIDATION_CONSTRAINT = "javax.validation.constraints";

    private final String constraintPackage;

    private final String type;
    private final String values;
    private final AttributeBuilder attributeBuilder;

    public AttributeConstraintBuilder(final String constraintPackage, final String type, final String values,
            final AttributeBuilder attributeBuilder) {
        super(attributeBuilder);
        // A blank or null package falls back to the javax.validation constraints package.
        this.constraintPackage = StringUtils.isNotBlank(constraintPackage)
                ? constraintPackage : JAVAX_VALIDATION_CONSTRAINT;
        this.type = type;
        this.values = values;
        this.attributeBuilder = attributeBuilder;
    }

    /**
     * An overload, not Object.equals. It matches on package and type only and ignores values.
     * Throws NullPointerException if type is null.
     */
    public boolean equals(final String constraintPackage, final String type) {
        return this.constraintPackage.equals(constraintPackage) && this.type.equals(type);
    }

    @Override
    protected AttributeConstraint createData() {
        Class<?> clazz = null;
        try {
            final ClassLoader classLoader = getClass().getClassLoader();
            // With a null class loader the annotation check is skipped.
            if (classLoader != null) {
                clazz = classLoader.loadClass(this.constraintPackage + "." + this.type);
            }
        } catch (final ClassNotFoundException ignore) {
            // ignore
        }

        // A class missing from the classpath is accepted. Only an existing class that is not an
        // annotation is rejected.
        if (clazz != null && !clazz.isAnnotation()) {
            throw new TypeSystemValidationException(TypeSystemValidationException.CODE.ATT_CNS_INV,
                    this.attributeBuilder.toString(), this.constraintPackage, this.type);
        }

        return new AttributeConstraint(this.constraintPackage, this.type,
                handleEscapes(this.values));
    }

    /**
     * Replace all escaped apos with the "real" apos, check for single apos and replace with quot: Example: "'test' =
     * ''lll'''" will be replaced to "\"test\" = 'lll'\"" - this allows to define apos in annotation values (Strings).
     */
    private String handleEscapes(final String values) {
        // Blank input, including whitespace only, yields null rather than an empty string.
        if (StringUtils.isBlank(values)) {
            return null;
        }
        final StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < values.length(); i++) {
            final char character = values.charAt(i);
            if (character == ESCAPE_APOS) {
                // The bounds check turns a trailing lone apostrophe into a quote, e.g. "a=''b'"
                // becomes "a='b\"".
                if ((i < values.length() - 1) && values.charAt(i + 1) == ESCAPE_APOS) {
                    stringBuilder.append(ESCAPE_APOS);
                    i++;
                } else {
                    stringBuilder.append(QUOT);
                }
            } else {
                stringBuilder.append(character);
            }
        }
        return stringBuilder.toString();
    }

}
