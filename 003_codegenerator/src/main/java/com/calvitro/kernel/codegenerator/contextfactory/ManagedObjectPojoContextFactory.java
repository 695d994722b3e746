/*
 * Turns a type-system ManagedObjectType into a ManagedObjectPojoContext for generating a bean
 * class in the type's package plus ".pojo". createContext copies naming and flags, then picks the
 * superclass: HybrisManagedObjectBean at the root, otherwise the supertype's own pojo bean. It
 * then sets property awareness and collects attribute contexts into readable, writable and
 * inherited lists. All attribute contexts come from one EntityAttributeContextFactory built in the
 * constructor.
 */
package com.calvitro.kernel.codegenerator.contextfactory;

import com.google.common.base.Joiner;
import com.calvitro.kernel.codegenerator.context.EntityAttributeContext;
import com.calvitro.kernel.codegenerator.context.ManagedObjectPojoContext;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectPersistence;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Creates context for a {@link ManagedObjectPojoContext}.
 */
public class ManagedObjectPojoContextFactory extends AbstractManagedObjectPojoContextFactory {
	private static final EntityAttributeContextFactory.BeanSuffix TYPE_SUFFIX = EntityAttributeContextFactory.BeanSuffix.BEAN;
	/**
	 * Built once per instance and reused for every attribute this factory converts.
	 */
	private final EntityAttributeContextFactory attributeContextFactory;

	public ManagedObjectPojoContextFactory() {
		attributeContextFactory = new EntityAttributeContextFactory(false);
	}

	/**
	 * Create ManagedObjectPojoContext from ManagedObjectType
	 *
	 * @param managedObject the type system managed object
	 * @return the managed object pojo context
	 */
	@Override
	public ManagedObjectPojoContext createContext(final ManagedObjectType managedObject) {
		List<String> imports = new ArrayList<String>();
		// For a package "com.x", packagedef becomes "com.x.pojo".
		final String packagedef = managedObject.getCodeGenerationInfo().getPackage() + ".pojo";
		final ManagedObjectPojoContext managedObjectPojoContext = new ManagedObjectPojoContext();
		managedObjectPojoContext.setClassName(managedObject.getCodeGenerationInfo().getSimpleClassName() + TYPE_SUFFIX);
		managedObjectPojoContext.setManagedObjectType(managedObject.getCodeGenerationInfo().getSimpleClassName());
		managedObjectPojoContext.setEntityName(managedObject.getTypeCode());
		managedObjectPojoContext.setCode(managedObject.getTypeCode());
		managedObjectPojoContext.setDescription(managedObject.getDescription() == null ? "" : managedObject.getDescription());
		managedObjectPojoContext.setPackagedef(packagedef);
		managedObjectPojoContext.setManagedObjectDefPackage(managedObject.getCodeGenerationInfo().getPackage());
		managedObjectPojoContext.setExtension(managedObject.getExtensionName());
		managedObjectPojoContext.setDeprecated(managedObject.isDeprecated());
		managedObjectPojoContext.setAbstract(managedObject.isAbstract());
		final ManagedObjectPersistence persistenceInfo = managedObject.getPersistenceInfo();
		// Only a type whose persistence info carries a name counts as an entity; a missing
		// persistence info or a null name both give false.
		final boolean entity = persistenceInfo != null && persistenceInfo.getName() != null;
		managedObjectPojoContext.setEntity(entity);
		List<EntityAttributeContext> contextReadableAttributes = new ArrayList<>();
		List<EntityAttributeContext> contextWritableAttributes = new ArrayList<>();
		List<EntityAttributeContext> contextInheritedAttributes = new ArrayList<>();

		// The type itself or its direct parent being "ManagedObject" makes the bean extend
		// HybrisManagedObjectBean directly, with no inheritance flag.
		if ("ManagedObject".equals(managedObject.getTypeCode()) || "ManagedObject".equals(managedObject.getSuperType().getTypeCode())) {
			managedObjectPojoContext.setSuperType("HybrisManagedObjectBean");
			imports.add("com.calvitro.kernel.api.HybrisManagedObjectBean");
			managedObjectPojoContext.setInherit(false);
		}
		else {
			final ManagedObjectType superType = managedObject.getSuperType();
			if (superType != null) {
				// For a supertype in package "com.x" with class "Base", this builds
				// "com.x.pojo.Base" followed by the suffix.
				managedObjectPojoContext.setSuperType(Joiner.on(".")
						.join(managedObject.getSuperType().getCodeGenerationInfo().getPackage(), "pojo",
								managedObject.getSuperType().getCodeGenerationInfo().getSimpleClassName()) + TYPE_SUFFIX);

				final ManagedObjectPersistence superTypePersistenceInfo = superType.getPersistenceInfo();
				if (superTypePersistenceInfo != null && superTypePersistenceInfo.getName() != null) {
					// A persistent supertype keeps its attributes through inheritance, so none of
					// them are copied here.
					managedObjectPojoContext.setInherit(true);
				}
				else {
					// For a non-persistent supertype, its declared attributes are copied into the
					// readable list only, not the writable one.
					for (final Attribute attribute : superType.getDeclaredAttributes()) {
						final EntityAttributeContext valueContext = attributeContextFactory.createContext(attribute, false,
								EntityAttributeContextFactory.BeanSuffix.EMPTY);
						contextReadableAttributes.add(valueContext);
					}
				}
			}
		}

		if (hasPropertyAwareAncestor(managedObject)) {
			// With a property-aware ancestor, only a concrete type whose ancestors are all abstract is property aware
			if (!managedObject.isAbstract() && allAncestorsAreAbstract(managedObject)) {
				managedObjectPojoContext.setPropertyAware(true);
				// In this branch the MapUtils import is added only when the type ends up property
				// aware.
				imports.add(MapUtils.class.getCanonicalName());
			}
			else {
				managedObjectPojoContext.setPropertyAware(false);
			}

		}
		else {
			managedObjectPojoContext.setPropertyAware(managedObject.isPropertyAware());
			// Without a property-aware ancestor, the type's own flag is used, and MapUtils is
			// imported whether that flag is true or false.
			imports.add(MapUtils.class.getCanonicalName());
		}

		// Each declared attribute's single context object goes into both the readable and the
		// writable list.
		for (final Attribute attribute : managedObject.getDeclaredAttributes()) {
			final EntityAttributeContext valueContext = attributeContextFactory.createContext(attribute, true, EntityAttributeContextFactory.BeanSuffix.EMPTY);
			contextReadableAttributes.add(valueContext);
			contextWritableAttributes.add(valueContext);
		}

		for (final Attribute attribute : managedObject.getInheritedAttributes()) {
			final EntityAttributeContext valueContext = attributeContextFactory.createContext(attribute, true, EntityAttributeContextFactory.BeanSuffix.EMPTY);
			contextInheritedAttributes.add(valueContext);
		}

		// CollectionUtils.union keeps each element as many times as the list holding it most
		// often. Declared attributes, present in both lists, therefore appear once and are not
		// doubled.
		Collection<EntityAttributeContext> union = CollectionUtils.union(contextReadableAttributes, contextWritableAttributes);
		managedObjectPojoContext.setAttributes(union);
		managedObjectPojoContext.setReadableAttributes(contextReadableAttributes);
		managedObjectPojoContext.setWritableAttributes(contextWritableAttributes);

		managedObjectPojoContext.setImports(imports);
		managedObjectPojoContext.setInheritedAttributes(contextInheritedAttributes);

		final Collection<EntityAttributeContext> allAttributes = new LinkedList<>(managedObjectPojoContext.getAttributes());
		allAttributes.addAll(managedObjectPojoContext.getInheritedAttributes());

		return managedObjectPojoContext;
	}
}
