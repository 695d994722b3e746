/*
 * Wraps a generic managed object in a proxy handler so that setters skip unchanged values and keep
 * the inverse side of one-to-many relations consistent. invoke catches ChangePropagator calls to
 * store the listener, and answers setters by first reading the current value through the matching
 * getter. For a non-owning one-to-many end, elements missing from the new value are removed from
 * persistence, and elements that were added get their back-reference set. Results that are
 * GenericManagedObjectHandlers are wrapped again, so that objects reached through this proxy use
 * the same setter checks.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.services.persistence.GenericManagedObject;
import com.calvitro.kernel.services.persistence.GenericManagedObjectHandler;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.utils.ChangeListener;
import com.calvitro.kernel.utils.ChangePropagator;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.context.ApplicationContext;

public final class SetterSafeGenericManagedObjectHandler extends DefaultGenericManagedObjectHandler
{
	private static final long serialVersionUID = 4552051555714918952L;
	private static final Logger LOG = LoggerFactory.getLogger(SetterSafeGenericManagedObjectHandler.class);

	private final GenericManagedObject model;
	/**
	 * These fields are transient, so after deserialisation they are null and calls that use them
	 * would fail.
	 */
	private final transient TypeSystem typeSystem;
	private final transient PersistenceManager persistenceManager;
	private final transient ApplicationContext ctx;

	public SetterSafeGenericManagedObjectHandler(final GenericManagedObject model, final TypeSystem typeSystem,
			final PersistenceManager persistenceManager, final ApplicationContext ctx)
	{
		super(model, ctx);
		this.model = model;
		this.persistenceManager = persistenceManager;
		this.typeSystem = typeSystem;
		this.ctx = ctx;
	}

	@Override
	public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable//NOPMD
	{
		// Any ChangePropagator method is taken as a call to set the listener and is not passed to
		// the model.
		if (ChangePropagator.class.equals(method.getDeclaringClass()))
		{
			setChangeListener((ChangeListener) args[0]);

			return null;
		}
		else if (method.getName().startsWith("set") && args != null)
		{
			// The getter is found by replacing "set" with "get", or with "is" if that fails; it
			// receives the setter's extra arguments after the value.
			final String getMethodName = "get" + method.getName().substring(3);
			Method getMethod = resolveMethod(method, args, getMethodName);
			if (getMethod == null)
			{
				final String isMethodName = "is" + method.getName().substring(3);
				getMethod = resolveMethod(method, args, isMethodName);
			}

			// The current value is read through the getter with the setter's trailing arguments.
			// For example, setName(value, locale) reads getName(locale).
			final Object original = super.invoke(proxy, getMethod, Arrays.copyOfRange(args, 1, args.length));
			final Object toUpdate = args[0];

			final String propertyName = extractPropertyName(method);
			handle1toNRelation(original, toUpdate, (ManagedObject) proxy,
					typeSystem.getManagedObjectType(model.getTypeCode()).getAttribute(propertyName));

			// If the attribute is already set and the new value is identical or equal, the setter
			// is skipped and the model is not marked as changed.
			if (model.isAttributeSet(propertyName) && (original == toUpdate || (toUpdate != null && toUpdate.equals(original))))
			{
				return toUpdate;
			}
		}

		// Non-setter calls, and setters whose value differs, reach the model; their result may be
		// wrapped as a setter-safe proxy.
		return setterSafeProxy(super.invoke(proxy, method, args));

	}

	private Object setterSafeProxy(final Object obj)
	{
		Object ret = obj;
		if (ret instanceof GenericManagedObjectHandler)
		{
			final GenericManagedObjectHandler gmh = (GenericManagedObjectHandler) ret;
			ret = ManagedObjectUtil.createSetterSafeProxy((Class<? extends ManagedObject>)
					typeSystem.getManagedObjectType(gmh.getGenericManagedObject().getTypeCode()).getClazz(),
					gmh.getGenericManagedObject(), typeSystem, persistenceManager, ctx);
		}
		return ret;
	}

	/**
	 * Looks for a getter on the setter's declaring class whose parameters are the setter's
	 * parameter types after the first one.
	 */
	private Method resolveMethod(final Method method, final Object[] args, final String getMethodName)
	{
		return BeanUtils.findDeclaredMethod(method.getDeclaringClass(), getMethodName,
				Arrays.copyOfRange(method.getParameterTypes(), 1, args.length));//NOPMD
	}

	private void handle1toNRelation(final Object original, final Object toUpdate, final ManagedObject mObject,
			final Attribute descriptor)
	{
		// Relations are only synchronised while attached, for a collection value on the non-owning
		// end of a one-to-many relation.
		if (model.getCurrentPersistenceManager() != null && descriptor != null && original instanceof Collection
				&& descriptor.getRelationEnd() != null && !descriptor.getRelationEnd().isOwner()
				&& descriptor.getRelationEnd().getRelationType() == Attribute.RelationType.one2many)
		{
			final Collection<? extends ManagedObject> toUpdateObj = (Collection<? extends ManagedObject>) toUpdate;
			// Example: current elements {A,B} and new value {B,C}. A is removed, so the current
			// collection becomes {B} and is set back on the model; C then gets this object as its
			// counterpart, which gives {B,C}.
			if (deleteUnusedRelationElements(model, descriptor, toUpdateObj))
			{
				model.setAttribute(descriptor.getName(), original);
			}
			// The current collection is changed in place, which can make it equal to the new value
			// so that the equality check in invoke skips the setter.
			final Collection<Object> originalCollection = (Collection) original;
			if (toUpdateObj != null)
			{
				for (final ManagedObject managedObject : toUpdateObj)
				{
					if (managedObject != null && !originalCollection.contains(managedObject))
					{
						final GenericManagedObject gmo = ManagedObjectUtil.getGenericManagedObject(managedObject);
						final String name = descriptor.getRelationEnd().getCounterPart().getName();
						// The back-reference is written only when it differs, so objects that
						// already point here are not marked as changed.
						if (!mObject.equals(gmo.getAttribute(name)))
						{
							gmo.setAttribute(name, mObject);
						}
						originalCollection.add(managedObject);
					}
				}
			}
		}
	}

	/**
	 * Removes from persistence each current element that is absent from the new elements, matched
	 * either by id or by object equality, and returns whether any element was removed.
	 */
	private boolean deleteUnusedRelationElements(final GenericManagedObject gmo, final Attribute attribute,
			final Collection<? extends ManagedObject> newRelationElements)
	{
		final Set<HybrisId> newRelationIds = new HashSet<>();
		final Set<ManagedObject> newRelationObj = new HashSet<>();
		if (newRelationElements != null)
		{
			for (final ManagedObject mo : newRelationElements)
			{
				// Reading the id may trigger lazy loading. If it throws, the element is left out
				// of both match sets and only logged at trace level.
				try
				{
					final HybrisId hId = mo.getId(); // may be lazy load
					if (hId != null)
					{
						newRelationIds.add(hId);
					}
					newRelationObj.add(mo);
				}
				catch (final Exception e)
				{
					LOG.trace("Unable to get hybris id from related object. " + e.getMessage());
				}
			}
		}

		final Collection<? extends ManagedObject> relations = (Collection) gmo.getAttribute(attribute.getName());
		final List<ManagedObject> removed = new LinkedList<>();
		if (relations != null)
		{
			for (final ManagedObject ol : relations)
			{
				if (ol != null && !newRelationIds.contains(ol.getId()) && !newRelationObj.contains(ol))
				{
					persistenceManager.remove(ol);
					removed.add(ol);
				}
			}
		}

		if (!removed.isEmpty())
		{
			// When elements were removed, the attribute is first cleared on the model, and the
			// removed objects are then taken out of the collection instance that was read before,
			// which the caller sets back.
			gmo.setAttribute(attribute.getName(), null);

			try
			{
				relations.removeAll(removed);
			}
			catch (final Exception e)
			{
				// A collection that refuses removal is only logged; the persistence removals
				// already done stay in effect.
				LOG.warn("Cannot clear collection ", e);
			}
		}
		return !removed.isEmpty();
	}

}
