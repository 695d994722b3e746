/*
 * Wraps managed-object proxy calls so that setting an already-set attribute to an equal value
 * skips the real setter. For each setter call it first reads the current value through the
 * matching getter. It then reconciles non-owning one-to-many relations: related elements missing
 * from the new collection are removed through the PersistenceManager, and newly added elements get
 * their back-reference set. Any GenericManagedObjectHandler returned by the delegate is wrapped
 * again, so objects reached through the proxy keep this behaviour.
 */
package com.calvitro.kernel.services.conversion;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.services.persistence.GenericManagedObject;
import com.calvitro.kernel.services.persistence.GenericManagedObjectHandler;
import com.calvitro.kernel.services.persistence.impl.DefaultGenericManagedObjectHandler;
import com.calvitro.kernel.services.persistence.impl.ManagedObjectUtil;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;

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

/**
 * A {@link GenericManagedObjectHandler} implementation which skips setter calls that would not change an already set
 * attribute and wraps returned handlers into setter-safe proxies.
 */
public final class SetterSafeGenericManagedObjectHandler extends DefaultGenericManagedObjectHandler
{
	private static final long serialVersionUID = 4552051555714918952L;

	private static final Logger LOG = LoggerFactory.getLogger(SetterSafeGenericManagedObjectHandler.class);

	private final GenericManagedObject model;
	private final TypeSystem ts;
	private final PersistenceManager pm;

	public SetterSafeGenericManagedObjectHandler(GenericManagedObject model, Class<?> modelClass, TypeSystem ts, PersistenceManager pm)
	{
		super(model, modelClass);
		this.model = model;
		this.pm = pm;
		this.ts = ts;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		// Only setter calls with arguments are intercepted; every other call goes straight to the
		// delegate and has its result wrapped.
		if (method.getName().startsWith("set") && args != null)
		{
			String getMethodName = "get" + method.getName().substring(3);
			// The getter's parameters are the setter's parameters after the first, so
			// setName(String, Locale) maps to getName(Locale). If no "get" method exists, the "is"
			// form is tried.
			Method getMethod = resolveMethod(method, args, getMethodName);

			if (getMethod == null)
			{
				getMethodName = "is" + method.getName().substring(3);
				getMethod = resolveMethod(method, args, getMethodName);
			}

			// Passes the setter's extra arguments (such as a locale) to the getter so it reads the
			// same slot that is about to be written.
			final Object original = super.invoke(proxy, getMethod, Arrays.copyOfRange(args, 1, args.length));
			final Object toUpdate = args[0];

			final String propertyName = extractPropertyName(method);
			// Runs before the equality check, so relation cleanup happens even when the setter
			// call itself is skipped.
			handle1toNRelation(original, toUpdate, (ManagedObject) proxy,
					ts.getManagedObjectType(model.getTypeCode())  .getAttribute(propertyName));

			// Skips the delegate only when the attribute was already set and the new value is the
			// same reference or equal. Returning toUpdate keeps the return value the same shape as
			// a real setter call.
			if (model.isAttributeSet(propertyName) && (original == toUpdate || toUpdate != null && toUpdate.equals(original)))
			{
				return toUpdate;
			}
		}

		return setterSafeProxy(super.invoke(proxy, method, args));
	}

	private Object setterSafeProxy(Object obj)
	{
		Object ret = obj;

		if (ret instanceof GenericManagedObjectHandler)
		{
			final GenericManagedObjectHandler gmh = (GenericManagedObjectHandler) ret;
			// Builds a new setter-safe proxy over the handler's generic object, using the class
			// the type system records for its type code; other results are returned unchanged.
			ret = ManagedObjectUtil.createSetterSafeProxy(
					ts.getManagedObjectType(gmh.getGenericManagedObject().getTypeCode()).getClazz(), gmh.getGenericManagedObject(), ts,
					pm);
		}
		return ret;
	}

	private Method resolveMethod(final Method method, final Object[] args, final String getMethodName)
	{
		return BeanUtils.findDeclaredMethod(method.getDeclaringClass(), getMethodName,
				Arrays.copyOfRange(method.getParameterTypes(), 1, args.length));
	}

	/**
	 * Handles a 1 to N relation: removes elements no longer related and sets the other side of the relation on newly
	 * added elements.
	 * 
	 * @param original
	 *           original collection which contains objects related to object being updated
	 * @param toUpdate
	 *           collection which should replace elements in an original one
	 * @param mo
	 *           object being updated
	 * @param descriptor
	 *           relation descriptor
	 */
	private void handle1toNRelation(final Object original, final Object toUpdate, final ManagedObject mo,
			final Attribute descriptor)
	{
		// Acts only when a persistence manager is current, the current value is a collection, and
		// this side is the non-owning end of a one2many relation.
		if (model.getCurrentPersistenceManager() != null && descriptor != null && original instanceof Collection
				&& descriptor.getRelationEnd() != null && !descriptor.getRelationEnd().isOwner()
				&& descriptor.getRelationEnd().getRelationType() == Attribute.RelationType.one2many)
		{

			final Collection<? extends ManagedObject> toUpdateObj = (Collection<? extends ManagedObject>) toUpdate;
			if (deleteUnusedRelationElements(model, descriptor, toUpdateObj))
			{
				// Puts the original collection back, because deleteUnusedRelationElements sets the
				// attribute to null when it removes anything.
				model.setAttribute(descriptor.getName(), original);
			}

			final Collection<? extends ManagedObject> toUpdataCollection = toUpdateObj;
			final Collection<Object> originalCollection = (Collection<Object>) original;
			if (toUpdataCollection != null)
			{
				for (ManagedObject managedObject : toUpdataCollection)
				{
					// Elements already in the original collection are left alone. New ones get the
					// counterpart attribute pointed at this object (written only if it differs)
					// and are added to the original.
					if (managedObject != null && !originalCollection.contains(managedObject))
					{
						final GenericManagedObject gmo = ManagedObjectUtil.getGenericManagedObject(managedObject);
						final String name = descriptor.getRelationEnd().getCounterPart().getName();
						if (!mo.equals(gmo.getAttribute(name)))
						{
							gmo.setAttribute(name, mo);
						}
						originalCollection.add(managedObject);
					}
				}
			}

		}
	}


	private boolean deleteUnusedRelationElements(GenericManagedObject gmo, Attribute attribute,
			Collection<? extends ManagedObject> newRelationElements)
	{
		Set<HybrisId> newRelationIds = new HashSet<HybrisId>();
		Set<ManagedObject> newRelationObj = new HashSet<ManagedObject>();
		if (newRelationElements != null)
		{
			for (ManagedObject mo : newRelationElements)
			{
				// An element whose getId throws is logged at trace level and left out of both
				// sets, so it cannot protect a matching existing element from removal.
				try
				{
					final HybrisId hId = mo.getId();
					if (hId != null)
					{
						newRelationIds.add(hId);
					}
					newRelationObj.add(mo);
				}
				catch (Exception e)
				{
					if (LOG.isTraceEnabled())
					{
						LOG.trace("Unable to get hybris id from related object. " + e.getMessage());
					}
				}
			}
		}

		Collection<? extends ManagedObject> relations = (Collection<? extends ManagedObject>) gmo.getAttribute(attribute.getName());
		List<ManagedObject> removed = new LinkedList<>();
		if (relations != null)
		{
			for (ManagedObject ol : relations)
			{
				// An existing element stays if its id or the object itself appears in the new
				// collection; otherwise it is removed from persistence and collected for removal
				// from the collection.
				if (ol != null && !newRelationIds.contains(ol.getId()) && !newRelationObj.contains(ol))
				{

					pm.remove(ol);
					removed.add(ol);
				}
			}
		}
		if (!removed.isEmpty())
		{
			gmo.setAttribute(attribute.getName(), null);
			try
			{
				relations.removeAll(removed);
			}
			catch (Exception e)
			{
				LOG.warn("Cannot clear collection ", e);
			}
		}
		// Returns true only when at least one element was removed, which tells the caller to
		// restore the attribute.
		return !removed.isEmpty();

	}

}
