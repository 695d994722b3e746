package com.calvitro.kernel.services.persistence.impl;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.PersistenceState;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.services.persistence.GenericManagedObject;
import com.calvitro.kernel.services.persistence.GenericManagedObjectHandler;
import com.calvitro.kernel.services.persistence.ManagedObjectFactory;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Factory class responsible for creating instances of {@link ManagedObject}.
 * <p>
 * Client is unaware of concrete type of instanciated ManagedObject. Refer to target types for
 * details regarding abilities provided by ManagedObject
 * </p>
 *
 */
public class ManagedObjectFactoryImpl implements ManagedObjectFactory, ApplicationContextAware
{

	private TypeSystem typeSystem;
	private ApplicationContext ctx;

	@Override
	public <T extends ManagedObject> T create(final String tenant, final Class<T> modelClass)
	{
		Preconditions.checkArgument(tenant != null);

		// create generic model
		final GenericManagedObject genericModel = createGenericModel(tenant, modelClass);
		// create proxy instance which will be delegate call to generic model
		return createProxy(modelClass, genericModel);
	}

	@Override
	public <T extends ManagedObject> T create(final EntityRecord values)
	{
		Preconditions.checkArgument(values.getTenant() != null);
		// The class comes from the record's type code, not from the caller's T. The cast is
		// unchecked, so a mismatch surfaces as a ClassCastException at the caller.
		final Class<T> modelClass = (Class<T>) typeSystem.getManagedObjectType(values.getTypeCode()).getClazz();
		return createProxy(modelClass, createGenericModel(values));
	}

	@Override
	public GenericManagedObject createGenericModel(final String tenant, final Class<? extends ManagedObject> modelClass)
	{
		// retrieve type code
		final String typeCode = typeSystem.getManagedObjectType(modelClass).getTypeCode();
		// construct record
		final EntityRecord record = new EntityRecord(tenant, typeCode);
		return createGenericModel(record);
	}

	@Override
	public GenericManagedObject createGenericModel(final EntityRecord values)
	{
		if (values == null)
		{
			throw new IllegalArgumentException("Given record is null");
		}
		Preconditions.checkArgument(values.getTenant() != null);
		// create generic model
		final GenericManagedObject model = createGenericManagedObject(values);
		// change state to transient
		model.setCurrentPersistenceState(PersistenceState.TRANSIENT);
		return model;
	}

	private <T extends ManagedObject> T createProxy(final Class<T> modelClass, final GenericManagedObject model)
	{

		// ctx is passed to each handler, so setApplicationContext must run before any create call.
		final InvocationHandler handler = new DefaultGenericManagedObjectHandler(model, ctx);

		// Proxy requires modelClass to be an interface visible to this factory's class loader,
		// otherwise it throws IllegalArgumentException. GenericManagedObjectHandler is included so
		// ManagedObjectUtil.getGenericManagedObject can unwrap the proxy.
		return (T) Proxy.newProxyInstance(this.getClass().getClassLoader(),
				new Class[]
				{ modelClass, Serializable.class, GenericManagedObjectHandler.class, InPackageProxy.class }, handler);
	}

	/**
	 * Not public, so that the proxies are defined in this package: a proxy of public interfaces only
	 * lives in a module of its own (Java 9+) whose fields the validator may not read.
	 */
	interface InPackageProxy
	{
	}

	/**
	 * @param typeSystem
	 *           the typeSystem to set
	 */
	public void setTypeSystem(final TypeSystem typeSystem)
	{
		this.typeSystem = typeSystem;
	}

	/**
	 * @param values
	 * @return
	 */
	protected GenericManagedObject createGenericManagedObject(final EntityRecord values)
	{
		Preconditions.checkArgument(values.getTypeCode() != null);
		Preconditions.checkArgument(values.getTenant() != null);
		final ManagedObjectType type = typeSystem.getManagedObjectType(values.getTypeCode());
		// Abstract types are rejected before any object is built.
		Preconditions.checkArgument(!type.isAbstract(), "Cannot create instance of abstract class " + type);
		return new DefaultManagedObject(values);
	}

	@Required
	@Override
	public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException
	{
		// for application context injection
		this.ctx = applicationContext;
	}
}
