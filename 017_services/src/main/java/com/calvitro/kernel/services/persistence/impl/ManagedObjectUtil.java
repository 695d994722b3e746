package com.calvitro.kernel.services.persistence.impl;

import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.services.persistence.GenericManagedObject;
import com.calvitro.kernel.services.persistence.GenericManagedObjectHandler;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.springframework.context.ApplicationContext;

/**
 * Utility class provides convenience methods for manipulation on {@link ManagedObject} public API
 * in opposite to routine operations which uses private API exposed by {@link GenericManagedObject}
 * interface.
 *
 */
public final class ManagedObjectUtil
{

	private ManagedObjectUtil()
	{
		// utility class can not be instanciated
		assert false;
	}

	/**
	 * Returns this generic model object from given model object. It could be either target object
	 * directly or we would use handler and retrieve target one.
	 *
	 * @param model
	 * @return
	 */
	public static GenericManagedObject getGenericManagedObject(final ManagedObject model)
	{
		// Null in, null out. getManagedObjectClass has no such guard, so it needs a non-null
		// model.
		if (model == null)
		{
			return null;
		}
		else if (model instanceof GenericManagedObject)
		{
			return (GenericManagedObject) model;
		}
		else if (model instanceof GenericManagedObjectHandler)
		{
			// This covers proxies made by ManagedObjectFactoryImpl and by createSetterSafeProxy,
			// since both add this interface. Any other ManagedObject implementation throws.
			return ((GenericManagedObjectHandler) model).getGenericManagedObject();
		}
		else
		{
			throw new IllegalArgumentException("GenericManagedObject cannot be retrieved from " + model);
		}
	}

	/**
	 * Returns this class of given model object. It uses {@link #getGenericManagedObject(ManagedObject)}
	 * for retrieving it.
	 *
	 * @param model
	 * @return
	 */
	public static Class<? extends ManagedObject> getManagedObjectClass(final ManagedObject model)
	{
		return (ManagedObjectUtil.getGenericManagedObject(model)).getManagedObjectClass();
	}


	/**
	 * Creates a proxy that wraps the given <code>ManagedObject</code> and forbids to set not null
	 * {@link PartOf} entities.
	 *
	 * <p>
	 * The generic model should not be changed after it creation.
	 *
	 * @param <T>
	 * @param modelInterfaceClass
	 * @param objectState
	 * @param typeSystem
	 * @param persistenceManager
	 * @param ctx
	 * @return
	 */
	public static <T extends ManagedObject> T createSetterSafeProxy(final Class<T> modelInterfaceClass,
			final GenericManagedObject objectState, final TypeSystem typeSystem, final PersistenceManager persistenceManager,
			final ApplicationContext ctx)
	{

		final InvocationHandler handler = new SetterSafeGenericManagedObjectHandler(objectState, typeSystem, persistenceManager,
				ctx);

		// The model interface's own class loader is used, so that interface is always visible to
		// the proxy. The interface list matches the factory's, so both kinds of proxy unwrap the
		// same way.
		return (T) Proxy.newProxyInstance(modelInterfaceClass.getClassLoader(),
				new Class[]
				{ modelInterfaceClass, Serializable.class, GenericManagedObjectHandler.class }, handler);
	}

	/**
	 * @param entity
	 * @return
	 */
	public static boolean isPartOfOnly(final ManagedObject entity, final TypeSystem typeSystem)
	{
		// The flag is read from the type, not the instance. A null entity fails here, and an
		// object that cannot be unwrapped throws IllegalArgumentException.
		final GenericManagedObject genericModelObject = getGenericManagedObject(entity);
		final ManagedObjectType managedObjectType = typeSystem.getManagedObjectType(genericModelObject.getTypeCode());
		return managedObjectType.getPersistenceInfo().isPartOfOnly();
	}
}
