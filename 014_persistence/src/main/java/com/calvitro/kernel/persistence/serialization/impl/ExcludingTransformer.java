/*
 * Serializes a bean into a JSON object through flexjson, writing each readable property except
 * those named at construction, and hands each value to the transformer the context picks for it. A
 * visit set, chained once per level of object nesting, stops cycles. The JSON path is pushed and
 * popped for each property, so path-based include rules still match.
 */
package com.calvitro.kernel.persistence.serialization.impl;

import flexjson.BeanAnalyzer;
import flexjson.BeanProperty;
import flexjson.ChainedSet;
import flexjson.JSONContext;
import flexjson.JSONException;
import flexjson.Path;
import flexjson.TypeContext;
import flexjson.transformer.AbstractTransformer;
import flexjson.transformer.TransformerWrapper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Writes an object as flexjson's object transformer does, leaving out the named properties (e.g.
 * the tenant, which is taken from the importing context when the data is read back).
 */
public class ExcludingTransformer extends AbstractTransformer {

    private final Set<String> excludedFields;

    public ExcludingTransformer(final String... excludedFields) {
        // Names are matched exactly against bean property names; duplicates collapse, and passing
        // no names excludes nothing.
        this.excludedFields = new HashSet<>(Arrays.asList(excludedFields));
    }

    @Override
    public void transform(final Object object) {
        final JSONContext context = getContext();
        final Path path = context.getPath();
        final ChainedSet visits = context.getVisits();
        try {
            // An object already on the current path is skipped, so cycles are not followed.
            if (!visits.contains(object)) {
                // A child set chained to the caller's visits records this object while its
                // properties are written; the parent set is restored after the closing brace.
                context.setVisits(new ChainedSet(visits));
                context.getVisits().add(object);
                final BeanAnalyzer analyzer = BeanAnalyzer.analyze(object.getClass());
                final TypeContext typeContext = context.writeOpenObject();
                for (final BeanProperty property : analyzer.getProperties()) {
                    final String name = property.getName();
                    if (excludedFields.contains(name)) {
                        // The property is skipped before the path is pushed, so no pop is needed
                        // and it never reaches the include rules.
                        continue;
                    }
                    path.enqueue(name);
                    if (context.isIncluded(property)) {
                        final Object value = property.getValue(object);
                        // This is checked before the comma and name are written, so a value
                        // pointing back up the path leaves no dangling name.
                        if (!context.getVisits().contains(value)) {
                            final TransformerWrapper transformer = (TransformerWrapper) context.getTransformer(value);
                            if (!transformer.isInline()) {
                                if (!typeContext.isFirst()) {
                                    context.writeComma();
                                }
                                typeContext.setFirst(false);
                                context.writeName(name);
                            }
                            typeContext.setPropertyName(name);
                            transformer.transform(value);
                        }
                    }
                    path.pop();
                }
                context.writeCloseObject();
                context.setVisits((ChainedSet) context.getVisits().getParent());
            }
        } catch (final JSONException e) {
            throw e;
        } catch (final Exception e) {
            throw new JSONException("Error trying to serialize", e);
        }
    }
}
