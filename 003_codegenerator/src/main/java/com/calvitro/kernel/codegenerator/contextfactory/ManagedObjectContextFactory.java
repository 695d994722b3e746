/*
 * Turns a managed object type into the context a template uses to render its class. createContext
 * fills in naming and package data, picks the supertype and its import, and collects the
 * property-aware and trait interfaces. It then converts declared and inherited attributes through
 * AttributeContextFactory and finally builds unique index descriptors from them. createIndexes
 * relies on findIndexTypes to resolve each index column against the declared plus inherited
 * attribute contexts, and a column that cannot be resolved stops generation with a
 * SystemException.
 */
package com.calvitro.kernel.codegenerator.contextfactory;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.calvitro.kernel.api.PropertyAware;
import com.calvitro.kernel.api.exceptions.SystemException;
import com.calvitro.kernel.codegenerator.context.AttributeContext;
import com.calvitro.kernel.codegenerator.context.AttributeTypeContext;
import com.calvitro.kernel.codegenerator.context.ManagedObjectContext;
import com.calvitro.kernel.codegenerator.context.UniqueIndexContext;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.Index;
import com.calvitro.kernel.typesystem.model.IndexAttribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagedObjectContextFactory {
	private final Logger LOG = LoggerFactory.getLogger(ManagedObjectContextFactory.class);
	private final AttributeContextFactory contextAttributeFactory = new AttributeContextFactory();

	public ManagedObjectContextFactory() {
	}

	public ManagedObjectContext createContext(final ManagedObjectType managedObject) {
		final List<String> imports = new ArrayList<>();
		final List<String> superInterfaces = new ArrayList<>();
		final ManagedObjectContext managedObjectContext = new ManagedObjectContext();
		managedObjectContext.setClassName(managedObject.getCodeGenerationInfo().getSimpleClassName());
		managedObjectContext.setCode(managedObject.getTypeCode());
		managedObjectContext.setDescription(managedObject.getDescription() == null ? "" : managedObject.getDescription());
		managedObjectContext.setPackagedef(managedObject.getCodeGenerationInfo().getPackage());
		managedObjectContext.setExtension(managedObject.getExtensionName());
		managedObjectContext.setDeprecated(managedObject.isDeprecated());
		
		// The root type ManagedObject gets no supertype. Any other type without a declared
		// supertype extends ManagedObject. An explicit supertype is referenced by simple name,
		// with its fully qualified name added to the imports.
		if ("ManagedObject".equals(managedObject.getTypeCode())){
			managedObjectContext.setSuperType(null);
		}
		else{
		
		if (managedObject.getSuperType() == null) {
			managedObjectContext.setSuperType("ManagedObject");
		} else {
			managedObjectContext.setSuperType(managedObject.getSuperType().getCodeGenerationInfo().getSimpleClassName());
			imports.add(managedObject.getSuperType().getCodeGenerationInfo().getClassName());
		}}
		
		if (managedObject.isPropertyAware()) {
			superInterfaces.add(PropertyAware.class.getSimpleName());
		}

		//add the traits data
		final Collection<String> declaredTraits = managedObject.getTraits();
		LOG.debug("Declared Traits for {}: {}", managedObject.getTypeCode(), declaredTraits);
		
		// Traits are fully qualified names: each is imported as is and listed as a super interface
		// by the part after the last dot, so a.b.Named gives Named. A name with no dot stays whole
		// because lastIndexOf returns -1.
		imports.addAll(declaredTraits);
		superInterfaces.addAll(Collections2.transform(declaredTraits, new Function<String, String>() {
			@Override
			@Nullable
			public String apply(@Nullable String model) {
				return model.substring(model.lastIndexOf('.') + 1);
			}
		}));
		
		final List<AttributeContext> contextReadableAttributes = new ArrayList<>();
		final List<AttributeContext> contextWritableAttributes = new ArrayList<>();
		final List<AttributeContext> contextInheritedAttributes = new ArrayList<>();

		// Each declared attribute context is the same object in both the readable and the writable
		// list.
		for (final Attribute attribute : managedObject.getDeclaredAttributes()) {
			final AttributeContext valueContext = contextAttributeFactory.createContext(attribute);
			contextReadableAttributes.add(valueContext);
			contextWritableAttributes.add(valueContext);
		}

		for (final Attribute attribute : managedObject.getInheritedAttributes()) {
			final AttributeContext valueContext = contextAttributeFactory.createContext(attribute);
			contextInheritedAttributes.add(valueContext);
		}
		// CollectionUtils.union keeps each element as many times as its largest count in either
		// list, so the shared contexts appear once each, not twice.
		final Collection<AttributeContext> union = CollectionUtils.union(contextReadableAttributes,
				contextWritableAttributes);

		managedObjectContext.setAttributes(union);
		managedObjectContext.setReadableAttributes(contextReadableAttributes);
		managedObjectContext.setWritableAttributes(contextWritableAttributes);
		managedObjectContext.setImports(imports);
		managedObjectContext.setSuperInterfaces(superInterfaces);

		managedObjectContext.setInheritedAttributes(contextInheritedAttributes);
		// Index columns may name inherited attributes, so the lookup runs over declared plus
		// inherited contexts.
		final Collection<AttributeContext> allAttributes = new LinkedList<>(managedObjectContext.getAttributes());
		allAttributes.addAll(managedObjectContext.getInheritedAttributes());
		managedObjectContext.setIndexes(createIndexes(managedObject, allAttributes));

		return managedObjectContext;
	}

	/**
	 * Every index in the persistence info is checked, but only unique ones produce a context. The
	 * persistence info is dereferenced directly, so it must be non-null here.
	 */
	private List<UniqueIndexContext> createIndexes(final ManagedObjectType managedObject,
			final Collection<AttributeContext> attributes) {

		final List<UniqueIndexContext> contextUniqueIndexes = new ArrayList<>();
		for (final Index index : managedObject.getPersistenceInfo().getIndexes()) {
			final List<String> types = findIndexTypes(attributes, index);
			// A size mismatch means at least one column was not found among the attribute
			// contexts.
			if (index.getAttributes().size() != types.size()) {
				throw new SystemException("Unable to generate index types for index " + index.getName());
			}
			if (index.isUnique()) {
				final UniqueIndexContext uniqueIndexContext = new UniqueIndexContext();
				uniqueIndexContext.setExtension(managedObject.getExtensionName());
				// These flags mark indexes of one, two or three columns; four or more columns
				// leave all three flags unset.
				if (index.getAttributes().size() == 1 ){
					uniqueIndexContext.setSingle(true);
				}else if(index.getAttributes().size() == 2){
					uniqueIndexContext.setDiadic(true);
				}else if (index.getAttributes().size() == 3){
					uniqueIndexContext.setTriadic(true);
				}
				uniqueIndexContext.setTypes(types);
				uniqueIndexContext.setName(index.getName());
				// The constant name is the index name upper-cased, so idx_code becomes IDX_CODE.
				uniqueIndexContext.setConstantName(index.getName().toUpperCase());
				contextUniqueIndexes.add(uniqueIndexContext);
			}
		}
		return contextUniqueIndexes;
	}

	/**
	 * Resolves each index column to a non-primitive Java type name, in column order. A dotted name
	 * such as address.zip means member zip of value-type attribute address and resolves to that
	 * member's type; only the first two dot-separated parts are used.
	 */
	private List<String> findIndexTypes(final Collection<AttributeContext> attributes, final Index index) {
		final List<String> types = new ArrayList<>();

		for (final IndexAttribute indexAttribute : index.getAttributes()) {
			String attributeName = indexAttribute.getAttributeName();
			final boolean isVtMember = attributeName.contains(".");
			String vtMember = null;
			if (isVtMember) {
				final String[] split = attributeName.split("\\.");
				attributeName = split[0];
				vtMember = split[1];
			}

			// A plain match breaks at the first attribute of that name. In the value-type branch,
			// the break only leaves the member loop, so every attribute with that name is
			// searched.
			for (final AttributeContext attribute : attributes) {
				if (attribute.getName().equals(attributeName)) {
					if (isVtMember) {
						final List<AttributeTypeContext> valueTypeAttributes = attribute.getValueTypeAttributes();
						for (final AttributeTypeContext vtTypeContext : valueTypeAttributes) {
							if (vtTypeContext.getName().equals(vtMember)) {
								types.add(vtTypeContext.getNonPrimitiveType());
								break;
							}
						}
					} else {
						types.add(attribute.getNonPrimitiveType());
						break;
					}
				}
			}
		}

		return types;
	}

}
