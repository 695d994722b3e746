/*
 * Builds the template context for the JPA entity class of a managed object type, placed in the
 * type's package plus ".entities". extractVersionedSuperTypes must be called over the type set
 * before createContext, because it records in instance state the topmost ancestors of types that
 * have a version attribute. createContext reads that record when it chooses a versioned base
 * class. Attribute contexts come from an EntityAttributeContextFactory, and markVersionAttribute
 * flags the one whose name equals the type's version attribute.
 */
package com.calvitro.kernel.codegenerator.contextfactory;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.calvitro.kernel.codegenerator.context.EntityAttributeContext;
import com.calvitro.kernel.codegenerator.context.ManagedObjectEntityContext;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectPersistence;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class ManagedObjectEntityContextFactory extends AbstractManagedObjectPojoContextFactory {
	/**
	 * Appended to the simple class name by string concatenation and passed to every attribute
	 * context.
	 */
	private static final EntityAttributeContextFactory.BeanSuffix TYPE_SUFFIX = EntityAttributeContextFactory.BeanSuffix.ENTITY;

	private final EntityAttributeContextFactory attributeContextFactory = new EntityAttributeContextFactory(true);
	private final boolean jpaVersionedEntities;
	/**
	 * Filled only by extractVersionedSuperTypes and never cleared, so it builds up across calls on
	 * one instance; membership depends on ManagedObjectType equality.
	 */
	private final Set<ManagedObjectType> topmostVersionedSuperTypes = new HashSet<ManagedObjectType>();

	public ManagedObjectEntityContextFactory(boolean jpaVersionedEntities) {
		this.jpaVersionedEntities = jpaVersionedEntities;
	}

	public ManagedObjectEntityContext createContext(final ManagedObjectType managedObject) {
		final List<String> imports = new ArrayList<>();
		final String packagedef = managedObject.getCodeGenerationInfo().getPackage() + ".entities";
		final ManagedObjectEntityContext managedObjectEntityContext = new ManagedObjectEntityContext();
		managedObjectEntityContext.setClassName(managedObject.getCodeGenerationInfo().getSimpleClassName() + TYPE_SUFFIX);
		// The persistence info is dereferenced here before the null check below, so this method
		// needs it to be non-null.
		managedObjectEntityContext.setTableName(managedObject.getPersistenceInfo().getName());

		managedObjectEntityContext.setEntityName(managedObject.getTypeCode());

		managedObjectEntityContext.setCode(managedObject.getTypeCode());
		managedObjectEntityContext.setDescription(managedObject.getDescription() == null ? ""
				: managedObject.getDescription());
		managedObjectEntityContext.setPackagedef(packagedef);
		managedObjectEntityContext.setExtension(managedObject.getExtensionName());
		managedObjectEntityContext.setDeprecated(managedObject.isDeprecated());
		managedObjectEntityContext.setAbstrakt(managedObject.isAbstract());
		final ManagedObjectPersistence persistenceInfo = managedObject.getPersistenceInfo();
		// A type counts as an entity only if its persistence info has a table name; only then is a
		// repository bean name derived, so class Order gives orderRepository.
		final boolean entity = (persistenceInfo != null)
				&& (persistenceInfo.getName() != null);
		managedObjectEntityContext.setEntity(entity);
		if (entity) {
			managedObjectEntityContext.setRepositoryBean(JpaRepositoryContextFactory.getBeanName(managedObject.getCodeGenerationInfo().getSimpleClassName()
					+ "Repository"));
		}

		final List<EntityAttributeContext> contextReadableAttributes = new ArrayList<>();
		final List<EntityAttributeContext> contextWritableAttributes = new ArrayList<>();
		final List<EntityAttributeContext> contextInheritedAttributes = new ArrayList<>();

		// Property awareness is marked at most once per hierarchy: if hasPropertyAwareAncestor
		// reports true, this type is set to false.
		if (!hasPropertyAwareAncestor(managedObject)) {
			managedObjectEntityContext.setPropertyAware(managedObject.isPropertyAware());
		} else {
			// if one of the ancestors is already marked as property aware, we do not - we can override it only once
			managedObjectEntityContext.setPropertyAware(false);
		}

		Attribute versionAttribute = managedObject.getVersionAttribute();
		// ManagedObject itself and types directly under it extend a fixed mapping base class and
		// do not inherit. Property-aware types get the versioned or plain property-aware base
		// depending on jpaVersionedEntities. Other types get VersionedHybrisManagedObjectEntity
		// only if extractVersionedSuperTypes recorded them.
		if ("ManagedObject".equals(managedObject.getTypeCode()) ||
			"ManagedObject".equals(managedObject.getSuperType().getTypeCode())){
			if (managedObjectEntityContext.isPropertyAware()) {
				if (jpaVersionedEntities) {
					managedObjectEntityContext.setSuperType("PropertyAwareVersionedHybrisManagedObjectEntity<"
							+ managedObjectEntityContext.getClassName() + ">");
					imports.add("com.calvitro.kernel.jpa.persistence.mapping.PropertyAwareVersionedHybrisManagedObjectEntity");
				}
				else {
					managedObjectEntityContext.setSuperType("PropertyAwareHybrisManagedObjectEntity<"
							+ managedObjectEntityContext.getClassName() + ">");
					imports.add("com.calvitro.kernel.jpa.persistence.mapping.PropertyAwareHybrisManagedObjectEntity");
				}
			} else {
				if (topmostVersionedSuperTypes.contains(managedObject)) {
					managedObjectEntityContext.setSuperType("VersionedHybrisManagedObjectEntity");
					imports.add("com.calvitro.kernel.jpa.persistence.mapping.VersionedHybrisManagedObjectEntity");
				}	else  {
					managedObjectEntityContext.setSuperType("HybrisManagedObjectEntity");
					imports.add("com.calvitro.kernel.jpa.persistence.mapping.HybrisManagedObjectEntity");
				}
			}
			managedObjectEntityContext.setInherit(false);
		}
		else{
			// Deeper types extend their supertype's entity class, so package com.x with class Base
			// gives com.x.entities.BaseEntity. If that supertype is persisted, the inherit flag is
			// set; otherwise its declared attributes are added to the readable list only, built
			// with false instead of true.
			if (managedObject.getSuperType() != null) {
				final ManagedObjectType superType = managedObject.getSuperType();
				managedObjectEntityContext.setSuperType(Joiner.on(".").join(managedObject.getSuperType().getCodeGenerationInfo().getPackage(),"entities",
						managedObject.getSuperType().getCodeGenerationInfo().getSimpleClassName())
						+ "Entity");
				final ManagedObjectPersistence superTypePersistenceInfo = superType.getPersistenceInfo();
				final boolean superTypeEntity = (superTypePersistenceInfo != null)
						&& (superTypePersistenceInfo.getName() != null);
				if (superTypeEntity) {
					managedObjectEntityContext.setInherit(true);
				} else {
					for (final Attribute attribute : superType.getDeclaredAttributes()) {
						final EntityAttributeContext valueContext = attributeContextFactory.createContext(attribute, false,
								TYPE_SUFFIX);
						markVersionAttribute(versionAttribute, attribute, valueContext);
						contextReadableAttributes.add(valueContext);
					}
				}
			}

		}
		// Declared attributes go into both the readable and the writable list as the same object;
		// inherited ones stay separate and are not part of the union.
		for (final Attribute attribute : managedObject.getDeclaredAttributes()) {
			final EntityAttributeContext valueContext = attributeContextFactory.createContext(attribute, true, TYPE_SUFFIX);
			markVersionAttribute(versionAttribute, attribute, valueContext);
			contextReadableAttributes.add(valueContext);
			contextWritableAttributes.add(valueContext);
		}

		for (final Attribute attribute : managedObject.getInheritedAttributes()) {
			final EntityAttributeContext valueContext = attributeContextFactory.createContext(attribute, true, TYPE_SUFFIX);
			markVersionAttribute(versionAttribute, attribute, valueContext);
			contextInheritedAttributes.add(valueContext);
		}
		// The union counts each shared declared context once, not twice.
		final Collection<EntityAttributeContext> union = CollectionUtils.union(contextReadableAttributes, contextWritableAttributes);
		managedObjectEntityContext.setAttributes(union);
		managedObjectEntityContext.setReadableAttributes(contextReadableAttributes);
		managedObjectEntityContext.setWritableAttributes(contextWritableAttributes);
		managedObjectEntityContext.setImports(imports);
		managedObjectEntityContext.setInheritedAttributes(contextInheritedAttributes);
		final Collection<EntityAttributeContext> allAttributes = new LinkedList<>(managedObjectEntityContext.getAttributes());
		allAttributes.addAll(managedObjectEntityContext.getInheritedAttributes());

		return managedObjectEntityContext;
	}

	/**
	 * For each non-null type that has a version attribute, records its topmost ancestor; a null
	 * ancestor adds nothing.
	 */
	public void extractVersionedSuperTypes(Collection<ManagedObjectType> managedObjectTypes) {
		for (ManagedObjectType managedObjectType : managedObjectTypes) {
			if (managedObjectType != null) {
				ManagedObjectType topmostAncestor = getTopmostAncestor(managedObjectType);
				if (topmostAncestor != null) {
					Attribute versionedAttribute = managedObjectType.getVersionAttribute();
					if (versionedAttribute != null) {
						topmostVersionedSuperTypes.add(topmostAncestor);
					}
				}
			}
		}
	}

	/**
	 * Recursively walks up the supertypes until it reaches ManagedObject itself or a type whose
	 * direct supertype is ManagedObject, so C extends B extends A extends ManagedObject returns A.
	 */
	protected ManagedObjectType getTopmostAncestor(ManagedObjectType managedObject) {
		Preconditions.checkNotNull(managedObject);

		if ("ManagedObject".equals(managedObject.getTypeCode()) ||
				"ManagedObject".equals(managedObject.getSuperType().getTypeCode())){

			return managedObject;
		}
		else{
			if (managedObject.getSuperType() != null) {
				final ManagedObjectType superType = managedObject.getSuperType();
				return getTopmostAncestor(superType);
			}
		}
		return null;
	}

	/**
	 * Marks the context as the version attribute when the names match; a null version attribute,
	 * attribute or name leaves the context unchanged.
	 */
	private void markVersionAttribute(Attribute versionAttribute, Attribute attribute, EntityAttributeContext valueContext) {
		if (versionAttribute == null || attribute == null || attribute.getName() == null) {
			return;
		}
		if (attribute.getName().equals(versionAttribute.getName())) {
			valueContext.setVersion(true);
		}


	}

}
