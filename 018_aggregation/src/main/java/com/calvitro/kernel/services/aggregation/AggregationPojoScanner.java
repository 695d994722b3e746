/*
 * Discovers aggregation POJOs, either by scanning packages for @AggregationPojo or from classes
 * listed directly, and turns each one into an AggregationModel. Every @Grouped or @Aggregate field
 * is checked against the type system. afterPropertiesSet drives the whole process: it collects the
 * classes, parses them into models indexed by class and by type code, and then walks each
 * attribute path to record direct and dotted attributes per type code. The getters are only
 * meaningful after that run; before it, aggregationModels is null.
 */
package com.calvitro.kernel.services.aggregation;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.calvitro.kernel.api.AggregateOperator;
import com.calvitro.kernel.api.AggregationGroupDefinition;
import com.calvitro.kernel.api.annotations.AggregationPojo;
import com.calvitro.kernel.api.annotations.Grouped;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ClassAttribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.ValueType;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.reflections.Reflections;
import org.reflections.scanners.Scanner;
import org.reflections.util.ConfigurationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;

/**
 * Scans classpath to detect @AggregationPojo annotated POJO's It populates
 * groups and aggregates by parsing annotations.
 */
public class AggregationPojoScanner implements InitializingBean {

	private static final Logger LOG = LoggerFactory.getLogger(AggregationPojoScanner.class);
	/**
	 * Separator of path segments in attribute names.
	 */
	private static final String DOT = ".";

	/**
	 * Type code to all models targeting that type. Filled as a side effect of
	 * extractAggregationModels, and never cleared.
	 */
	private final SetMultimap<String, AggregationModel> typeAggregationModels = HashMultimap.create();
	/**
	 * Type code to single-segment attribute names, including every intermediate segment of a
	 * dotted path, registered under the type that owns that segment.
	 */
	private final SetMultimap<String, String> aggregationAttributes = HashMultimap.create();
	/**
	 * Type code to dotted paths that start on that type, as built by fillAttributes.
	 */
	private final SetMultimap<String, String> aggregationTransitiveAttributes = HashMultimap.create();
	/**
	 * Set once by afterPropertiesSet to an unmodifiable map; getAllAggregationModels and
	 * getAggregationModel fail with a null pointer before that.
	 */
	private Map<Class<?>, AggregationModel> aggregationModels;

	/**
	 * Source of POJO classes; if it is null, discovery finds nothing and every map stays empty.
	 */
	private Collection<AggregationGroupDefinition> aggregationGroups;

	private final TypeSystem typeSystem;
	private final ConversionService conversionService;

	public AggregationPojoScanner(final TypeSystem typeSystem, final ConversionService conversionService) {
		this.typeSystem = typeSystem;
		this.conversionService = conversionService;
	}

	public AggregationPojoScanner(final TypeSystem typeSystem) {
		this.typeSystem = typeSystem;
		this.conversionService = new DefaultConversionService();
	}

	/**
	 * Wraps the single class into an anonymous definition that has no packages and runs discovery
	 * immediately, so the instance is ready on return.
	 */
	public AggregationPojoScanner(final Class<?> clazz, final TypeSystem typeSystem) {
		this.typeSystem = typeSystem;
		this.conversionService = new DefaultConversionService();
		this.aggregationGroups = Collections.<AggregationGroupDefinition>singletonList(new AggregationGroupDefinition() {
			@Override
			public List<String> getAggregationPackages() {
				return null;
			}

			@Override
			public List<Class<?>> getAggregationClasses() {
				return Collections.<Class<?>>singletonList(clazz);
			}
		});
		afterPropertiesSet();
	}

	public Set<Class<?>> retrieveAggregationPojos() {
		// A HashSet, so a class that is both found by scanning and listed explicitly is parsed
		// only once.
		final Set<Class<?>> aggregationPojos = new HashSet<>();
		if (aggregationGroups != null) {
			for (final AggregationGroupDefinition def : aggregationGroups) {
				if (def.getAggregationPackages() != null) {
					for (final String pack : def.getAggregationPackages()) {
						// Super types are not expanded: Reflections 0.9.11 needs Guava 20 for that step (the
						// build has 19), and annotated classes are found without it.
						final Reflections reflections = new Reflections(
								ConfigurationBuilder.build(pack, new Scanner[0]).setExpandSuperTypes(false));
						aggregationPojos.addAll(reflections.getTypesAnnotatedWith(AggregationPojo.class));
					}
				}

				if (def.getAggregationClasses() != null) {
					for (final Class<?> clazz : def.getAggregationClasses()) {
						// Explicit classes are taken as given, without checking for the
						// annotation; parsePojo later reads @AggregationPojo from them.
						aggregationPojos.add(clazz);
					}
				}
			}
		}
		return aggregationPojos;
	}

	/**
	 * Only affects discovery if it is called before afterPropertiesSet.
	 */
	public void setAggregationGroups(final Collection<AggregationGroupDefinition> aggregationGroups) {
		this.aggregationGroups = aggregationGroups;
	}

	/**
	 * Because the model name defaults to the class name, a set that holds only class names also
	 * matches models that have no explicit name.
	 */
	public Collection<AggregationModel> retainAggregationModels(final Set<String> classNameSet) {

		final Collection<AggregationModel> retainedCollection = Lists.newArrayList();
		for (final AggregationModel aggregationModel : getAllAggregationModels()) {
			// Accept by class name or name of this aggregation model (from annotation).
			if (classNameSet.contains(aggregationModel.getName()) ||
					classNameSet.contains(aggregationModel.getPojo().getName())) {
				retainedCollection.add(aggregationModel);
			}
		}
		return retainedCollection;
	}

	public Collection<AggregationModel> getAllAggregationModels() {
		return this.aggregationModels.values();
	}

	public AggregationModel getAggregationModel(final Class<?> pojoClass) {
		return aggregationModels.get(pojoClass);
	}

	/**
	 * HashMultimap returns an empty, live view for an unknown type code rather than null.
	 */
	public Set<AggregationModel> getAggregationModels(final String typeCode) {
		return typeAggregationModels.get(typeCode);
	}

	/**
	 * Order matters: extractAggregationAttributes reads typeAggregationModels, which is only
	 * filled inside extractAggregationModels. The multimaps are not reset, so calling this a
	 * second time adds to them.
	 */
	public final void afterPropertiesSet() {
		LOG.debug("Aggregation discovery started");
		final Set<Class<?>> aggregationPojos = retrieveAggregationPojos();
		aggregationModels = Collections.unmodifiableMap(extractAggregationModels(aggregationPojos));
		extractAggregationAttributes();
		logAggregationClasses();
	}

	private void logAggregationClasses() {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Aggregation definitions found:");
			for (final Class<?> pojo : aggregationModels.keySet()) {
				LOG.debug(pojo.getName());
			}
		}

	}

	/**
	 * Parses each class, failing on the first invalid POJO, and indexes the result both by class
	 * and, through typeAggregationModels, by type code.
	 */
	private Map<Class<?>, AggregationModel> extractAggregationModels(final Set<Class<?>> aggregationPojos) {
		final Map<Class<?>, AggregationModel> models = new HashMap<>();
		for (final Class<?> clazz : aggregationPojos) {
			final AggregationModel model = parsePojo(clazz);
			models.put(clazz, model);
			LOG.info("Registering aggregation class " + clazz.getCanonicalName());
			typeAggregationModels.put(model.getTypeCode(), model);
		}
		return models;
	}

	private void extractAggregationAttributes() {
		// Paths from all models of one type code are merged first, so a path shared by several
		// models is resolved only once.
		for (final String key : typeAggregationModels.keySet()) {
			final Set<String> attributes = new HashSet<>();
			for (final AggregationModel model : typeAggregationModels.get(key)) {
				attributes.addAll(model.getAttributes());
			}
			fillAttributes(key, attributes);
		}
	}

	/**
	 * A dotted path is resolved one segment at a time, and the current type moves to the
	 * referenced type after each step. Example: "customer.name" on type T looks up customer on T,
	 * registers it as a direct attribute of T, moves to the customer's type, then checks that name
	 * exists and is final there and registers it under that type; T finally receives the
	 * transitive path "customer.name".
	 */
	private void fillAttributes(final String typeCode, final Set<String> attributeNames) {
		for (final String attributeName : attributeNames) {
			if (attributeName.contains(DOT)) {
				String type = typeCode;
				final String[] attributes = attributeName.split("\\.");
				final StringBuilder transitiveAttribute = new StringBuilder();
				for (int i = 0; i < attributes.length; i++) {
					final Attribute attr = typeSystem.getManagedObjectType(type).getAttribute(attributes[i]);
					// The error message shows the path only up to the failing segment, e.g.
					// T.customer.nme when the second segment is missing.
					Preconditions.checkArgument(attr != null, "Aggregation definition error: " + "Attribute "
							+ typeCode + "." + Joiner.on('.').join(Arrays.copyOf(attributes, i + 1)) + " does not exist.");
					if (i != 0) {
						// The first segment may be mutable, but every later segment must be final.
						Preconditions.checkArgument(attr.getModifierInfo().isFinal(), "Aggregation definition error: "
								+ typeCode + "." + Joiner.on('.').join(Arrays.copyOf(attributes, i + 1)) + " is not final.");
						transitiveAttribute.append(DOT);
					}
					addAggregationAttribute(type, attributes[i]);
					type = getReferenceType(type, attr);
					transitiveAttribute.append(attributes[i]);
					// A value-type segment ends the walk, and any remaining segments are dropped.
					// Example: "price.amount", where price is a value type, stops after "price";
					// the built string has no dot, so T gets only the direct attribute "price".
					if (attr.isValueType()) {
						break;
					}
				}
				addAggregationAttribute(typeCode, transitiveAttribute.toString());
			} else {
				addAggregationAttribute(typeCode, attributeName);
			}
		}
	}

	/**
	 * Routes by the presence of a dot: dotted names go to the transitive map, all others to the
	 * direct map.
	 */
	private void addAggregationAttribute(final String typeCode, final String attributeName) {
		if (attributeName.contains(DOT)) {
			aggregationTransitiveAttributes.put(typeCode, attributeName);
		} else {
			aggregationAttributes.put(typeCode, attributeName);
		}
	}

	/**
	 * Foreign keys move to the referenced type; attributes without a relation end keep the current
	 * type; relations move to the type of the relation.
	 */
	private String getReferenceType(final String typeCode, final Attribute attr) {
		if (attr.isForeignKey()) {
			// simple available foreign key
			return attr.getReferencedType().getTypeCode();
		} else if (attr.getRelationEnd() == null) {
			// value type
			return typeCode;
		} else {
			// relation
			return attr.getTypeForRelation();
		}
	}

	private AggregationModel parsePojo(final Class<?> pojo) {
		final AggregationPojo aggregationPojo = pojo.getAnnotation(AggregationPojo.class);
		final String typeCode = aggregationPojo.typeCode();
		final String cronExpression = aggregationPojo.cronExpression();
		// An empty annotation name falls back to the fully qualified class name, which
		// retainAggregationModels also matches.
		final String name = aggregationPojo.name().isEmpty() ? pojo.getName() : aggregationPojo.name();
		// Rejects a type code that does not resolve to a ManagedObjectType before any field is
		// inspected.
		Preconditions.checkArgument(
				typeSystem.getTypeForCode(typeCode) instanceof ManagedObjectType,
				"AggregationPojo defined for not existing type code: " + aggregationPojo.typeCode()
						+ ", pojo: " + pojo);
		final AggregationModel model = new AggregationModel(aggregationPojo.typeCode(), pojo, name, cronExpression, aggregationPojo.live(), aggregationPojo.sendEvent());
		// Only fields declared on the class itself are read, not inherited ones; a single field
		// may carry both @Grouped and @Aggregate.
		for (final Field field : pojo.getDeclaredFields()) {
			final Grouped grouped = field.getAnnotation(Grouped.class);
			if (grouped != null) {
				// Schemaless attributes skip type-system validation but are still added to the
				// model and so reach getAttributes and fillAttributes.
				if (!grouped.schemaless()) {
					validateAttribute(typeCode, grouped.attribute(), field);
				}
				model.group(grouped.priority(), grouped.attribute(), field, grouped.operation());
			}
			final com.calvitro.kernel.api.annotations.Aggregate aggregate = field
					.getAnnotation(com.calvitro.kernel.api.annotations.Aggregate.class);
			if (aggregate != null) {
				if (!aggregate.schemaless()) {
					validateAttribute(typeCode, aggregate.attribute(), field, aggregate.operator());
				}
				model.aggregate(aggregate.operator(), aggregate.attribute(), field);
			}
		}
		// Runs after all fields are read, because position continuity can only be checked once the
		// whole group set is known.
		model.validate();
		return model;
	}

	private void validateAttribute(final String typeCode, final String attributeName, final Field field) {
		// A missing attribute already fails inside getAttributeClass; the null check only catches
		// an attribute whose class resolves to null.
		final Class<?> attributeClass = getAttributeClass(typeCode, attributeName);
		if (attributeClass == null) {
			throw new IllegalArgumentException("Unresolved attribute type: '" + typeCode + "." + attributeName);
		}
		Preconditions.checkArgument(!Collection.class.isAssignableFrom(field.getType()),
				"Collections are not allowed as grouped elements. Field: " + field + ", attribute: " + attributeClass);
		// The field must be able to hold the attribute value: a String attribute fits an Object or
		// String field, but a Long attribute does not fit a String field.
		Preconditions.checkArgument(field.getType().isAssignableFrom(attributeClass),
				"Field type has to be assignable from attribute type. Field: " + field + ", attribute: " + attributeClass);
	}

	private void validateAttribute(final String typeCode, final String attributeName, final Field field,
								   final AggregateOperator operator) {
		// Resolved before the switch, so an unknown attribute fails even for operators that only
		// check the field type.
		final Class<?> attributeClass = getAttributeClass(typeCode, attributeName);
		switch (operator) {
			// COUNT is held to the same numeric field rule as the arithmetic operators.
			case AVG:
			case COUNT:
			case SUM:
			case MIN:
			case MAX:
				validateNumericType(field);
				break;
			case DISTINCT:
				Preconditions.checkArgument(Set.class.isAssignableFrom(field.getType()),
						"Field for DISTINCT aggregate has to be of type Set: " + field);
				validateSetElement(field, attributeClass);
				break;
			default:
				throw new IllegalStateException("Unsupported aggregate operator: " + operator);
		}
	}

	private void validateNumericType(final Field field) {
		// Primitive float and double are not in this list and do not pass the Number check, so
		// they are rejected; boxed Double and Float pass as Number subclasses.
		final Class<?>[] allowed = {long.class, int.class, byte.class, short.class};
		if (Arrays.asList(allowed).contains(field.getType())) {
			return;
		} else if (Number.class.isAssignableFrom(field.getType())) {
			return;
		}
		throw new IllegalArgumentException("Only numeric types are allowed for field: " + field);
	}

	private void validateSetElement(final Field field, final Class<?> attributeClass) {
		final Type type = field.getGenericType();
		// A raw Set has no type argument to check and is accepted without a conversion check.
		if (type instanceof ParameterizedType) {
			final Type[] args = ((ParameterizedType) type).getActualTypeArguments();
			// Passes only when the conversion service can convert the attribute class to the Set
			// element class, e.g. Long attribute to Set<String> when such a converter is
			// registered.
			if (args.length != 1 || !conversionService.canConvert(attributeClass, (Class<?>) args[0])) {
				throw new IllegalArgumentException("Cannot convert attribute type to Set element type: " +
						attributeClass + " to " + args[0] + ". Field " + "name: " + field);
			}
		}
	}

	/**
	 * Returns class of the attribute specified with its path.
	 */
	private Class<?> getAttributeClass(final String typeCode, final String path) {
		// The path is split at the first dot only. Example: "customer.name" on T gives dotIndex 8
		// and name "customer". A value-type attribute resolves the rest as a single name on the
		// value type; a foreign key recurses on the referenced type with "name". Any other
		// non-final segment fails.
		final int dotIndex = path.indexOf(DOT);
		final String name = dotIndex > 0 ? path.substring(0, dotIndex) : path;
		final Attribute attribute = typeSystem.getManagedObjectType(typeCode).getAttribute(name);
		Preconditions.checkArgument(attribute != null,
				"Aggregation attribute not found: %s.%s", typeCode, name);
		if (dotIndex == -1) {
			return attribute.getClazz();
		} else if (attribute.isValueType()) {
			final String subPath = path.substring(dotIndex + 1);
			// The whole remaining subPath is looked up as one attribute name, so value types are
			// resolved only one level deep.
			final ClassAttribute valueAttribute = ((ValueType) (Object) attribute.getReferencedType()).getAttribute(subPath);
			Preconditions.checkArgument(valueAttribute != null,
					"Not existing value type attribute: %s:%s.%s", typeCode, name, subPath);
			return ((Attribute) (Object) valueAttribute).getClazz();
		} else {
			Preconditions.checkArgument(attribute.isForeignKey(),
					"Aggregation attribute not found: %s.%s", typeCode, path);
			return getAttributeClass(attribute.getReferencedType().getTypeCode(), path.substring(dotIndex + 1));
		}
	}

	/**
	 * These getters return the live internal multimaps, not copies.
	 */
	public SetMultimap<String, AggregationModel> getTypeAggregationModels() {
		return typeAggregationModels;
	}

	public SetMultimap<String, String> getAggregationAttributes() {
		return aggregationAttributes;
	}

	public SetMultimap<String, String> getAggregationTransitiveAttributes() {
		return aggregationTransitiveAttributes;
	}
}
