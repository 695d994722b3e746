/*
 * Turns one textual attribute definition into a type-system Attribute: a plain class, a collection
 * or a map, plus its modifiers, persistence settings, constraints and optional relation end. The
 * constructor parses the type expression and registers the builder with the resolver, and fluent
 * setters then collect settings. createData builds the attribute, checks and registers relation
 * declarations, and fills in default table names. updateData links the result to its enclosing
 * type, declaring attribute and relation end, and runs checks against the enclosing managed type.
 * validate() reads the created data, including the relation end supplied in updateData, so it
 * needs both phases done first.
 */
package com.calvitro.kernel.typesystem.builder;

import static com.google.common.base.Preconditions.checkArgument;
import static com.calvitro.kernel.api.PropertyAware.PROPERTY;
import static com.calvitro.kernel.typesystem.builder.BuilderConstants.COLLECTION_TYPE_MAPPING;
import static com.calvitro.kernel.typesystem.builder.BuilderConstants.MAP_TYPE_MAPPING;

import com.calvitro.kernel.typesystem.TypeSystemValidationException;
import com.calvitro.kernel.typesystem.TypeSystemValidationException.CODE;
import com.calvitro.kernel.typesystem.model.AbstractTypeSystemType;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.AttributeConstraint;
import com.calvitro.kernel.typesystem.model.ClassAttribute;
import com.calvitro.kernel.typesystem.model.CollectionAttribute;
import com.calvitro.kernel.typesystem.model.MapAttribute;
import com.calvitro.kernel.typesystem.model.RelationEnd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ClassUtils;

public class AttributeBuilder extends AbstractCreationAwareBuilder<Attribute> {
	private final String extensionName;
	private final String attributeName;
	private final String typeName;
	private final String enclosingTypeCode;
	private final AttributeModifierBuilder attributeModifierBuilder;
	/**
	 * Always this builder; updateData passes its created data as the declaring attribute, so every
	 * attribute built here declares itself.
	 */
	private final AttributeBuilder declaringAttribute;
	private final List<AttributeConstraintBuilder> constraintBuilders;
	private final AttributePersistenceBuilder persistenceInfoBuilder;
	private String description;
	private String defaultValue;
	/**
	 * Null means this attribute declares no relation end itself; updateData then looks for another
	 * attribute that declares a relation pointing here.
	 */
	private Attribute.RelationType relationType;
	private String counterPartAttribute;
	private boolean relationOwner;
	/**
	 * Set only by parseType; at most one of the two flags is true, and neither is set for a plain
	 * class type.
	 */
	private boolean isCollectionType;
	private boolean isMapType;
	private boolean primaryKey;
	/**
	 * Identifiers captured from the type expression: [class] for a plain type, [collection kind,
	 * element type] for a collection, [map kind, key type, value type] for a map.
	 */
	private String[] typeGroups;
	private boolean deprecated;

	public AttributeBuilder(final AbstractCreationAwareBuilder<?> parent, final String extensionName, final String attributeName,
			final String type, final String enclosingTypeCode) {
		super(parent);
		checkArgument(attributeName != null, "attributeName must be not null");

		this.extensionName = extensionName;
		this.attributeName = attributeName;
		this.enclosingTypeCode = enclosingTypeCode;
		// Both sub-builders get this builder as parent and the same extension, type and attribute
		// names, so their data is created alongside this attribute's.
		this.persistenceInfoBuilder = new AttributePersistenceBuilder(this, extensionName, enclosingTypeCode, attributeName);
		this.attributeModifierBuilder = new AttributeModifierBuilder(this, extensionName, enclosingTypeCode, attributeName);
		this.declaringAttribute = this;
		this.constraintBuilders = new ArrayList<AttributeConstraintBuilder>();

		// Stored before parsing so the raw expression is kept for error messages, such as the
		// one-to-many type error in validateRelations.
		typeName = type;
		if (!parseType(type)) {
			throw new TypeSystemValidationException(CODE.ATT_TYP_WRG, type, enclosingTypeCode, attributeName, extensionName);
		}

		// Runs last, so only builders whose type expression parsed are registered with the
		// resolver.
		registerBuilder();
	}

	/**
	 * Chooses the grammar by plain character checks. "(" plus "," selects the map form, "(" alone
	 * the collection form, and anything else the plain form. Each identifier starts with a letter
	 * or underscore and may have whitespace around it. Examples: "String" gives ["String"],
	 * "List(Product)" gives ["List","Product"] and "Map(String, Integer)" gives
	 * ["Map","String","Integer"]. Input such as "List(a,b,c)" contains a comma, fails the
	 * three-group map pattern and returns false.
	 */
	private boolean parseType(final String type) {
		final String typePattern = "\\s*([a-zA-Z_]+[a-z_A-Z0-9]*)\\s*";
		final String collectionElementPattern = "\\s*([a-zA-Z_]+[a-z_A-Z0-9]*)\\s*\\(\\s*([a-zA-Z_]+[a-z_A-Z0-9]*)\\s*\\)\\s*";
		final String mapElementPattern = "\\s*([a-zA-Z_]+[a-z_A-Z0-9]*)\\s*\\(\\s*([a-zA-Z_]+[a-z_A-Z0-9]*)\\s*\\,\\s*([a-zA-Z_]+[a-z_A-Z0-9]*)\\s*\\)\\s*";

		if (type.contains("(")) {
			if (type.contains(",")) {
				typeGroups = parseGroups(mapElementPattern, type, 3);
				isMapType = true;
			} else {
				typeGroups = parseGroups(collectionElementPattern, type, 2);
				isCollectionType = true;
			}
		} else {
			typeGroups = parseGroups(typePattern, type, 1);
		}
		return typeGroups != null;
	}

	/**
	 * matches() requires the whole input to fit the pattern, not just a substring. The group-count
	 * check compares the pattern's fixed number of capture groups with the expected count, and any
	 * mismatch or non-match yields null.
	 */
	private String[] parseGroups(final String regexp, final String input, final int numberOfGroups) {

		final Pattern pattern = Pattern.compile(regexp);
		final Matcher matcher = pattern.matcher(input);

		if (matcher.matches()) {
			if (matcher.groupCount() != numberOfGroups) {
				return null;
			}
			final String[] result = new String[numberOfGroups];
			for (int i = 0; i < numberOfGroups; i++) {
				result[i] = matcher.group(i + 1);
			}
			return result;
		}

		return null;
	}

	public boolean isRelationOwner() {
		return relationOwner;
	}

	/**
	 * The resolver hands back a builder already registered under the same attribute of the same
	 * type. Registering this same builder again is tolerated, but any other builder is a
	 * duplicate, and the error names both extensions.
	 */
	private void registerBuilder() {
		checkArgument(attributeName != null, "Unknown attribute name");
		checkArgument(enclosingTypeCode != null, "Attribute has to belong to type");
		final AttributeBuilder existingBuilder = getResolver().registerAttribute(this);
		if (existingBuilder != null && existingBuilder != this) {
			throw new TypeSystemValidationException(CODE.ATT_QLF_DUP_PAR, enclosingTypeCode, attributeName,
					existingBuilder.extensionName, extensionName);
		}
	}

	/**
	 * A null description is ignored and keeps the earlier value, unlike defaultValue, where null
	 * clears the value.
	 */
	public AttributeBuilder description(final String description) {
		if (description != null) {
			this.description = description;
		}
		return this;
	}

	public AttributeBuilder defaultValue(final String defaultValue) {
		this.defaultValue = defaultValue;
		return this;
	}

	/**
	 * Constraints are appended without checking for duplicates; hasConstraint can be used to test
	 * first.
	 */
	public AttributeBuilder constraint(final String constraintPackage, final String type, final String values) {
		constraintBuilders.add(new AttributeConstraintBuilder(constraintPackage, type, values, this));
		return this;
	}

	public AttributeModifierBuilder modifiers() {
		return attributeModifierBuilder;
	}

	public AttributePersistenceBuilder persistence() {
		return persistenceInfoBuilder;
	}

	/**
	 * Same effect as persistenceName; both only set the name on the shared persistence builder.
	 */
	public AttributeBuilder persistence(final String name) {
		persistenceInfoBuilder.name(name);
		return this;
	}

	public AttributeBuilder relationEnd(final Attribute.RelationType type, final boolean owner, final String counterpartAttribute) {
		this.relationType = type;
		this.relationOwner = owner;
		this.counterPartAttribute = counterpartAttribute;

		return this;
	}

	@Override
	protected Attribute createData() {
		// The default persistence name has to be set before the persistence builder's data is read
		// in the constructors below. validateRelations also registers this attribute as a relation
		// end, so createData must run once per builder or it reports a duplicate.
		setDefaultPersistenceInfoName(getCounterPartType());
		validateRelations();
		if (isMapType) {
			// An unknown map kind is rejected only here, not while parsing, because the parser
			// accepts any identifier as the kind.
			final Class<Map<Object, Object>> mapType = MAP_TYPE_MAPPING.get(typeGroups[0]);
			if (mapType == null) {
				throw new TypeSystemValidationException(CODE.ATT_TYP_MAP_UNK, typeGroups[0], typeGroups[1],
						typeGroups[2], enclosingTypeCode, attributeName, extensionName);
			}

			return new MapAttribute(attributeName, description, defaultValue, attributeModifierBuilder.getCreatedData(),
					persistenceInfoBuilder.getCreatedData(), mapType, typeGroups[1], typeGroups[2], deprecated);
		}
		if (isCollectionType) {
			final Class<? extends Collection<Object>> collectionType = COLLECTION_TYPE_MAPPING.get(typeGroups[0]);
			if (collectionType == null) {
				throw new TypeSystemValidationException(CODE.ATT_TYP_COL_UNK, typeGroups[0], typeGroups[1], enclosingTypeCode,
						attributeName, extensionName);
			}

			return new CollectionAttribute(attributeName, description, defaultValue, attributeModifierBuilder.getCreatedData(),
					persistenceInfoBuilder.getCreatedData(), collectionType, typeGroups[1], deprecated);
		}
		return new ClassAttribute(attributeName, description, defaultValue, attributeModifierBuilder.getCreatedData(),
				persistenceInfoBuilder.getCreatedData(), typeGroups[0], deprecated);
	}

	/**
	 * Collections and maps cannot be localized; the error code tells which of the two was hit.
	 */
	private void validateLocalizedAbility() {
		if (!(isCollectionType || isMapType) || !attributeModifierBuilder.isLocalized()) {
			return;
		}

		throw new TypeSystemValidationException(isCollectionType ? CODE.ATT_LOC_COL : CODE.ATT_LOC_MAP, enclosingTypeCode,
				attributeName, extensionName);
	}

	/**
	 * A non-owning one-to-many side and either side of a many-to-many must be a collection. A map
	 * attribute has no counterpart type and fails the argument check below with
	 * IllegalArgumentException. Any relation already registered by another builder for the same
	 * mapping raises REL_MAP_DUP.
	 */
	private void validateRelations() {
		if (relationType != null) {
			if (relationType == Attribute.RelationType.one2many && !relationOwner && !isCollectionType) {
				throw new TypeSystemValidationException(CODE.REL_O2M_ATT_WRG_TYP, enclosingTypeCode, attributeName + " [" + typeName
						+ "]", extensionName);
			}
			if (relationType == Attribute.RelationType.many2many && !isCollectionType) {
				throw new TypeSystemValidationException(CODE.REL_M2M_ATT_WRG_TYP, enclosingTypeCode, attributeName, extensionName);
			}
			checkArgument(getCounterPartType() != null,
					"Unable to get counter part type for relation " + getCounterPartType() + " on " + getEnclosingType() + "."
							+ getAttributeName());
			final AttributeBuilder existingBuilder = getResolver().registerRelationAttribute(this);
			if (existingBuilder != null) {
				throw new TypeSystemValidationException(CODE.REL_MAP_DUP, getEnclosingType(), getAttributeName(),
						getCounterPartType(), counterPartAttribute, existingBuilder.extensionName, extensionName);
			}
		}
	}

	@Override
	protected void updateData(final Attribute collectedData) {
		// The enclosing type must already be known to the resolver; only managed object types get
		// the extra validation in validate(ManagedObjectTypeBuilder).
		final AbstractCreationAwareBuilder<?> enclosingTypeObject = getResolver().getTypeBuilder(enclosingTypeCode);
		checkArgument(enclosingTypeObject != null, "Could not resolve enclosing type");
		// validate attribute definition against parent managed type
		if (enclosingTypeObject instanceof ManagedObjectTypeBuilder) {
			validate((ManagedObjectTypeBuilder) enclosingTypeObject);
		}

		final RelationEnd relationEnd;
		// If this attribute declares the relation, the relation end comes from its own settings.
		// The counterpart builder is checked only when the resolver can find it by counterpart
		// type and attribute name.
		if (relationType != null) {
			final AttributeBuilder counterPartAttributeBuilder = getResolver().getAttribute(getCounterPartType(),
					counterPartAttribute);
			relationEnd = new RelationEnd(relationType, relationOwner, getCounterPartType(), counterPartAttribute);
			if (counterPartAttributeBuilder != null) {
				validateOwnRelationEnd(counterPartAttributeBuilder);
			}
		} else {
			//resolve foreign side of relation
			final AttributeBuilder counterPartAttributeBuilder = getResolver().getRelationAttribute(enclosingTypeCode,
					attributeName);
			// Otherwise the resolver is asked for a relation attribute registered against this
			// type and attribute name; if there is none, relationEnd stays null.
			relationEnd = resolveForeignRelationEnd(counterPartAttributeBuilder);
		}
		collectedData.updateReferences((AbstractTypeSystemType) enclosingTypeObject.getCreatedData(),
				declaringAttribute.getCreatedData(), relationEnd, attributeModifierBuilder.getCreatedData(),
				persistenceInfoBuilder.getCreatedData(), description, defaultValue, getConstraints());

	}

	/**
	 * Runs the property, unique, mandatory and persistence checks in that order, and the first
	 * failure throws.
	 */
	private void validate(final ManagedObjectTypeBuilder enclosingTypeObject) {
		validatePropertyRedeclaration(enclosingTypeObject);
		validateUniqueOnlyAbstract(enclosingTypeObject);
		validateMandatoryOnlyAbstract(enclosingTypeObject);
		validateAttrPersistenceOnlyWithPersistence();
	}

	public boolean hasConstraint(final String constraintPackage, final String type) {
		for (final AttributeConstraintBuilder constraintBuilder : constraintBuilders) {
			// Uses the constraint builder's two-argument equals overload, not Object.equals.
			if (constraintBuilder.equals(constraintPackage, type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null rather than an empty list when no constraints were added, so updateReferences
	 * receives null in that case.
	 */
	private List<AttributeConstraint> getConstraints() {
		List<AttributeConstraint> constraints = null;

		for (final AttributeConstraintBuilder constraintBuilder : constraintBuilders) {
			if (constraints == null) {
				constraints = new ArrayList<AttributeConstraint>();
			}
			constraints.add(constraintBuilder.getCreatedData());
		}
		return constraints;

	}

	/**
	 * A many-to-many owner gets enclosing type, counterpart type and attribute name, for example
	 * Order, Product and items giving "Order_Product_items". A collection without a relation gets
	 * "Order_items", and so does a map. The first two cases cannot both apply, because one
	 * requires a relation type and the other forbids it.
	 */
	private void setDefaultPersistenceInfoName(final String counterPartAttributeType) {
		if (relationType == Attribute.RelationType.many2many && relationOwner) {
			persistenceInfoBuilder.setDefaultName(enclosingTypeCode + "_" + counterPartAttributeType + "_" + attributeName);
		}
		if (isCollectionType && relationType == null) {
			persistenceInfoBuilder.setDefaultName(enclosingTypeCode + "_" + attributeName);
		}
		if (isMapType) {
			persistenceInfoBuilder.setDefaultName(enclosingTypeCode + "_" + attributeName);
		}
	}

	/**
	 * Each check reads getCreatedData(), so this only works after the attribute has been created
	 * and its references updated.
	 */
	public void validate() {
		validateO2M();
		validateGenerated();
		validateDefaultValues();
		validateLocalizedAbility();
		validatePK();
		validatePartOfOnly();
	}

	private void validatePartOfOnly() {
		// An attribute flagged part-of-only may not carry any relation end, whether it declared
		// the relation or received it from the other side.
		if (getCreatedData().isPartOfOnly() && getCreatedData().getRelationEnd() != null) {
			throw new TypeSystemValidationException(CODE.PARTOFONLY_RELATION, getEnclosingType(), getAttributeName());
		}

	}

	/**
	 * A primary key must be mandatory and of an atomic or enum type; the mandatory check runs
	 * first.
	 */
	private void validatePK() {
		if (!primaryKey) {
			return;
		}
		if (!attributeModifierBuilder.isMandatory()) {
			throw new TypeSystemValidationException(CODE.ATT_PK_MAN, enclosingTypeCode, attributeName);
		}
		final Attribute attribute = getCreatedData();
		if (!(attribute.isAtomicType() || attribute.isEnum())) {
			throw new TypeSystemValidationException(CODE.ATT_PK_TYP_WRG, enclosingTypeCode, attributeName);
		}
	}

	/**
	 * A default value is refused on localized attributes and on any attribute that is neither
	 * atomic nor an enum; both cases raise DEF_VAL_FBD.
	 */
	private void validateDefaultValues() {
		if (defaultValue != null) {
			if (modifiers().isLocalized()) {
				throw new TypeSystemValidationException(CODE.DEF_VAL_FBD, enclosingTypeCode, attributeName);
			}
			if (!getCreatedData().isAtomicType() && !getCreatedData().isEnum()) {
				throw new TypeSystemValidationException(CODE.DEF_VAL_FBD, enclosingTypeCode, attributeName);
			}
		}
	}

	/**
	 * A generated attribute must not be localized and must be atomic with a numeric class.
	 * primitiveToWrapper maps int to Integer, which is a Number, so it passes; String stays String
	 * and fails with ATT_GEN_NUM_REQ.
	 */
	private void validateGenerated() {
		if (modifiers().isGenerated()) {
			final Attribute attribute = getCreatedData();
			if (modifiers().isLocalized()) {
				throw new TypeSystemValidationException(CODE.ATT_GEN_LOC, enclosingTypeCode, attribute.getName(), extensionName);
			} else if (attribute.isAtomicType()) {
				final Class<?> attributeClass = ClassUtils.primitiveToWrapper(attribute.getClazz());
				if (Number.class.isAssignableFrom(attributeClass)) {
					return;
				}
			}
			throw new TypeSystemValidationException(CODE.ATT_GEN_NUM_REQ, enclosingTypeCode, attribute.getName(), extensionName);
		}
	}

	/**
	 * For one-to-many, the owning side itself must be a foreign key. For the non-owning side the
	 * counterpart attribute must be one, and the error then names the counterpart's type and
	 * extension.
	 */
	private void validateO2M() {
		final RelationEnd relationEnd = getCreatedData().getRelationEnd();

		if (relationEnd != null) {
			if (relationEnd.getRelationType() == Attribute.RelationType.one2many) {
				if (relationEnd.isOwner()) {
					if (!getCreatedData().isForeignKey()) {
						throw new TypeSystemValidationException(CODE.REL_O2M_MAP_WRG_TYP, enclosingTypeCode, attributeName,
								getExtensionName());
					}
				} else {
					final Attribute attr = relationEnd.getCounterPart();
					if (!attr.isForeignKey()) {
						throw new TypeSystemValidationException(CODE.REL_O2M_MAP_WRG_TYP, attr.getEnclosingType().getTypeCode(),
								attr.getName(), attr.getEnclosingType().getExtensionName());
					}
				}
			}
		}
	}

	/**
	 * If the super type resolves and has a deployment name that differs from this type's,
	 * including when this type has none, a unique attribute is rejected.
	 */
	private void validateUniqueOnlyAbstract(final ManagedObjectTypeBuilder enclosingTypeObject) {
		// unique not allowed on a subtype deployed apart from its super type:
		if (attributeModifierBuilder.isUnique()) {
			final ManagedObjectTypeBuilder superType = getResolver().getManagedObject(enclosingTypeObject.getSuperType());
			final String superDeployment = superType == null ? null : superType.persistence().resolveNameAttribute();
			final String currentDeployment = enclosingTypeObject.persistence().resolveNameAttribute();
			if (superDeployment != null && !superDeployment.equals(currentDeployment)) {
				throw new TypeSystemValidationException(CODE.MOB_UNIQ_IDX_SUBTYPE, enclosingTypeObject.getCode());
			}
		}
	}

	/**
	 * A mandatory attribute is rejected on a non-abstract type whose resolved super type has a
	 * deployment name.
	 */
	private void validateMandatoryOnlyAbstract(final ManagedObjectTypeBuilder enclosingTypeObject) {
		// mandatory + non-abstract child types not allowed:
		if (attributeModifierBuilder.isMandatory()) {
			final ManagedObjectTypeBuilder superType = getResolver().getManagedObject(enclosingTypeObject.getSuperType());
			final String superDeployment = superType == null ? null : superType.persistence().resolveNameAttribute();
			if (superDeployment != null && !(enclosingTypeObject.isAbstract())) {
				throw new TypeSystemValidationException(CODE.ATT_CHI_MAN, enclosingTypeObject.getCode(), attributeName,
						enclosingTypeObject.getSuperType(), extensionName);
			}
		}
	}

	private void validatePropertyRedeclaration(final ManagedObjectTypeBuilder enclosingTypeObject) {

		// is any super type property aware
		boolean propertyAware = enclosingTypeObject.isPropertyAware();
		ManagedObjectTypeBuilder superObject = enclosingTypeObject;
		// Walks up the super type chain until a property-aware type is found or the resolver
		// returns null for the next super type.
		while (!propertyAware && null != (superObject = getResolver().getManagedObject(superObject.getSuperType()))) {
			if (superObject.isPropertyAware()) {
				propertyAware = true;
				break;
			}
		}

		// if any super type is property aware PROPERTY attribute is allowed only for super type
		if (propertyAware && PROPERTY.name().equals(getAttributeName())) {
			throw new TypeSystemValidationException(CODE.PROP_ATTR_DUPL, enclosingTypeObject.getCode(), attributeName,
					enclosingTypeObject.getSuperType(), extensionName);
		}

	}

	/**
	 * Explicit persistence settings on the attribute need a persistence name on the enclosing type
	 * or on one of its ancestors. The loop stops at the first name found, at an unresolved super
	 * type or at the top of the chain.
	 */
	private void validateAttrPersistenceOnlyWithPersistence() {
		if (persistenceInfoBuilder.isModified()) {
			ManagedObjectTypeBuilder type = getResolver().getRequiredManagedObject(enclosingTypeCode);
			boolean hasPersistence = type.getPersistenceBuilder().getName() != null;
			while (!hasPersistence && type != null && type.getSuperType() != null) {
				type = ResolverUtil.resolveSuperType(type.getSuperType(), type.getCode(), type.getExtensionName(), getResolver());
				if (type != null) {
					hasPersistence = type.getPersistenceBuilder().getName() != null;
				}
			}
			if (!hasPersistence) {
				throw new TypeSystemValidationException(CODE.ATT_PST_FBD, enclosingTypeCode, attributeName, extensionName);
			}
		}
	}

	/**
	 * The counterpart must sit on the type this attribute points to, or REL_MAP_WRG_TYP is thrown.
	 * Ownership is inverted, so if the declaring side is not the owner, this end becomes the
	 * owner, and the end carries the counterpart's created attribute.
	 */
	private RelationEnd resolveForeignRelationEnd(final AttributeBuilder counterPartAttributeBuilder) {

		if (counterPartAttributeBuilder == null) {
			return null;
		}

		if (!getCounterPartType().equals(counterPartAttributeBuilder.enclosingTypeCode)) {
			throw new TypeSystemValidationException(CODE.REL_MAP_WRG_TYP, enclosingTypeCode, attributeName, extensionName);
		}

		return new RelationEnd(counterPartAttributeBuilder.relationType,
				!counterPartAttributeBuilder.isRelationOwner(), counterPartAttributeBuilder.getCreatedData());
	}

	/**
	 * An owning counterpart must belong to a managed object type. Neither side may be localized,
	 * and this side may not be unique, although that error is reported with the counterpart's
	 * names.
	 */
	private void validateOne2Many(final AttributeBuilder counterPartAttributeBuilder) {
		if (counterPartAttributeBuilder.isRelationOwner()) {
			if (getResolver().getManagedObject(counterPartAttributeBuilder.getEnclosingType()) == null) {
				throw new TypeSystemValidationException(CODE.REL_O2M_MAP_WRG_TYP, counterPartAttributeBuilder.getEnclosingType(),
						counterPartAttributeBuilder.getAttributeName(), counterPartAttributeBuilder.getExtensionName());
			}
		}
		if (attributeModifierBuilder.isLocalized()) {
			throw new TypeSystemValidationException(CODE.REL_O2M_LOC_FBD, enclosingTypeCode, attributeName, extensionName);
		}
		if (counterPartAttributeBuilder.attributeModifierBuilder.isLocalized()) {
			throw new TypeSystemValidationException(CODE.REL_O2M_MAP_LOC_FBD, counterPartAttributeBuilder.getEnclosingType(),
					counterPartAttributeBuilder.getAttributeName(), counterPartAttributeBuilder.getExtensionName());
		}
		if (attributeModifierBuilder.isUnique()) {
			throw new TypeSystemValidationException(CODE.REL_O2M_UNI_FBD, counterPartAttributeBuilder.getEnclosingType(),
					counterPartAttributeBuilder.getAttributeName(), counterPartAttributeBuilder.getExtensionName());
		}

	}

	/**
	 * The counterpart of a many-to-many must itself be a collection declared as many-to-many, and
	 * this side may not be unique.
	 */
	private void validateMany2Many(final AttributeBuilder counterPartAttributeBuilder) {
		if (!counterPartAttributeBuilder.isCollectionType) {
			throw new TypeSystemValidationException(CODE.REL_M2M_MAP_WRG_TYP, counterPartAttributeBuilder.getEnclosingType(),
					counterPartAttributeBuilder.getAttributeName(), counterPartAttributeBuilder.getExtensionName());
		}
		if (counterPartAttributeBuilder.relationType != Attribute.RelationType.many2many) {
			throw new TypeSystemValidationException(CODE.REL_M2M_MAP_NOT_M2M, counterPartAttributeBuilder.getEnclosingType(),
					counterPartAttributeBuilder.getAttributeName(), counterPartAttributeBuilder.getExtensionName());
		}
		if (attributeModifierBuilder.isUnique()) {
			throw new TypeSystemValidationException(CODE.REL_M2M_UNI_FBD, counterPartAttributeBuilder.getEnclosingType(),
					counterPartAttributeBuilder.getAttributeName(), counterPartAttributeBuilder.getExtensionName());
		}
	}

	private void validateOwnRelationEnd(final AttributeBuilder counterPartAttributeBuilder) {
		if (relationType == Attribute.RelationType.one2many) {
			validateOne2Many(counterPartAttributeBuilder);
		}
		if (relationType == Attribute.RelationType.many2many) {
			validateMany2Many(counterPartAttributeBuilder);
		}
	}

	public String getAttributeName() {
		return attributeName;
	}

	@Override
	public String toString() {
		return "Builder " + enclosingTypeCode + "." + attributeName + " (" + super.toString() + ")";
	}

	public String getEnclosingType() {
		return enclosingTypeCode;
	}

	public String getExtensionName() {
		return extensionName;
	}

	public String getCounterPartAttribute() {
		return counterPartAttribute;
	}

	/**
	 * Returns the element type for a collection, for example "Product" from "List(Product)", null
	 * for a map and the class name for a plain type.
	 */
	public String getCounterPartType() {
		if (isCollectionType) {
			return typeGroups[1];
		} else if (isMapType) {
			return null;
		} else {
			return typeGroups[0];
		}
	}

	/**
	 * Sets all three relation fields at once; the one-argument overload below declares the
	 * non-owning side.
	 */
	public AttributeBuilder many2many(final boolean owner, final String mappedBy) {
		this.relationOwner = owner;
		this.counterPartAttribute = mappedBy;
		this.relationType = Attribute.RelationType.many2many;
		return this;

	}

	public AttributeBuilder persistenceName(final String name) {
		persistenceInfoBuilder.name(name);
		return this;
	}

	public AttributeBuilder many2many(final String mappedBy) {
		return many2many(false, mappedBy);
	}

	/**
	 * These shortcuts update the same modifier builder returned by modifiers() and return this
	 * builder, so chains stay on the attribute.
	 */
	public AttributeBuilder unique(final boolean unique) {
		modifiers().unique(unique);
		return this;
	}

	public AttributeBuilder indexed(final boolean index) {
		modifiers().indexed(index);
		return this;
	}

	public AttributeBuilder mandatory(final boolean mandatory) {
		modifiers().mandatory(mandatory);
		return this;
	}

	public AttributeBuilder tracked(final boolean tracked) {
		modifiers().tracked(tracked);
		return this;
	}

	public AttributeBuilder localized(final boolean localized) {
		modifiers().localized(localized);
		return this;
	}

	/**
	 * Always the non-owning side; an owning one-to-many end can only be declared through
	 * relationEnd.
	 */
	public AttributeBuilder one2many(final String mappedBy) {
		this.relationOwner = false;
		this.counterPartAttribute = mappedBy;
		this.relationType = Attribute.RelationType.one2many;
		return this;
	}

	public Attribute.RelationType getRelationType() {
		return relationType;
	}

	public String getType() {
		return typeName;
	}

	public String getPersistenceName() {
		return persistenceInfoBuilder.getName();
	}

	/**
	 * Continues the fluent definition with a new attribute on the managed type looked up by this
	 * attribute's enclosing type code.
	 */
	public AttributeBuilder attribute(final String attrName, final String attributeType) {
		return getResolver().getManagedObject(enclosingTypeCode).attribute(attrName, attributeType);
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Only marks the flag; validatePK later requires the attribute to be mandatory and atomic or
	 * an enum.
	 */
	protected AttributeBuilder primaryKey() {
		this.primaryKey = true;
		return this;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public boolean isDeprecated()
	{
		return deprecated;
	}

	/**
	 * The flag is passed to the attribute constructors in createData, so it has to be set before
	 * then to reach the created attribute.
	 */
	public void setDeprecated(boolean deprecated)
	{
		this.deprecated = deprecated;
	}

}
