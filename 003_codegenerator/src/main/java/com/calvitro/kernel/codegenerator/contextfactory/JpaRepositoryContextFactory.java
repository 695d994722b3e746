package com.calvitro.kernel.codegenerator.contextfactory;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.calvitro.kernel.codegenerator.context.RepositoryContext;
import com.calvitro.kernel.typesystem.model.ManagedObjectPersistence;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;

public class JpaRepositoryContextFactory {
	/**
	 * The JpaRepositoryContextFactory is responsible for creating the repository
	 * context for an entity.
	 */

	public JpaRepositoryContextFactory() {
	}

	/**
	 * Creates the RepositoryContext object from the managedObject and sets all the
	 * appropriate fields
	 */
	public RepositoryContext createContext(final ManagedObjectType managedObject, final String packagePattern) {

		Preconditions.checkNotNull(managedObject, "Managed object type cannot be null here");
		// The pattern is appended after a dot, so package "com.x" with pattern "repo" gives
		// "com.x.repo".
		Preconditions.checkArgument(StringUtils.isNotEmpty(packagePattern), "The package pattern should be specified: [" + packagePattern + "]");

		final ManagedObjectPersistence persistenceInfo = managedObject.getPersistenceInfo();
		// The persistence name is the table name. Its presence is what marks the type as needing a
		// repository.
		final String persistedObjectTable = persistenceInfo == null ? null : persistenceInfo.getName();
		// create a JPA repository only if a requirement for persistence has been
		// specified
		if ((persistenceInfo != null) && (persistedObjectTable != null)) {
			final RepositoryContext repositoryContext = new RepositoryContext();
			repositoryContext.setExtension(managedObject.getExtensionName());
			// add the package and package Suffix

			// add the package by concating the passed in package and the suffix
			repositoryContext.setPackagedef(
					Joiner.on("").join(managedObject.getCodeGenerationInfo().getPackage(), ".", packagePattern));
			// append Repository to the class name
			repositoryContext.setClassName(managedObject.getCodeGenerationInfo().getSimpleClassName() + "Repository");

			repositoryContext.setTargetManagedObject(managedObject.getCodeGenerationInfo().getSimpleClassName());
			// Must match the entity class naming in ManagedObjectEntityContextFactory, e.g.
			// "com.x" and "Order" give "com.x.entities.OrderEntity".
			repositoryContext.setTargetEntity(Joiner.on("").join(
					managedObject.getCodeGenerationInfo().getPackage(), ".","entities", ".",
					managedObject.getCodeGenerationInfo().getSimpleClassName(), "Entity"));
			repositoryContext.setRepositoryBean(
					getBeanName(managedObject.getCodeGenerationInfo().getSimpleClassName() + "Repository"));

			return repositoryContext;
		} else {
			// Types without a persistence name get no repository. Callers receive null rather than
			// an exception and must check for it.
			return null;
		}
	}

	@NotNull
	public static String getBeanName(@NotNull final String seedName) {
		// Lower-cases only the first character, so "OrderRepository" gives "orderRepository". An
		// empty seed throws.
		return Joiner.on("").join(seedName.substring(0, 1).toLowerCase(), seedName.substring(1));
	}
}
