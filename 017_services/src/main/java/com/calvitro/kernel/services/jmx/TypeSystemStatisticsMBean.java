/*
 * Publishes type-system statistics over JMX as a dynamic MBean whose attributes are all read-only
 * Strings. The attribute list is rebuilt from the provider's parameter names on each getMBeanInfo
 * call. Attribute reads are forwarded to the provider. Writes and operations have no effect.
 */
package com.calvitro.kernel.services.jmx;

import com.calvitro.kernel.services.jmx.typesystem.TypeSystemStatisticsProvider;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "com.calvitro.kernel:name=TypeSystemStatistics", description = "MBean to expose type system related statistics")
public class TypeSystemStatisticsMBean implements DynamicMBean
{
	/**
	 * Injected by field autowiring; every method except the empty setters depends on it.
	 */
	@Autowired
	private TypeSystemStatisticsProvider statisticsProvider;

	@Override
	public Object getAttribute(final String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException
	{
		return statisticsProvider.getParameter(attribute);
	}

	@Override
	public AttributeList getAttributes(final String[] attributes)
	{
		final AttributeList attributeList = new AttributeList();
		if (attributes != null)
		{
			// A null array yields an empty list. Each name is looked up separately, and only
			// non-null values are added, so the result can hold fewer entries than were requested.
			for (final String attrName : attributes)
			{
				final String value = statisticsProvider.getParameter(attrName);
				if (value != null)
				{
					attributeList.add(new Attribute(attrName, value));
				}
			}
		}
		return attributeList;
	}

	@Override
	public void setAttribute(final Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException,
			MBeanException, ReflectionException
	{
		//empty
	}

	@Override
	public AttributeList setAttributes(final AttributeList attributes)
	{
		return null;
	}

	@Override
	public Object invoke(final String actionName, final Object[] params, final String[] signature) throws MBeanException,
			ReflectionException
	{
		return null;
	}

	@Override
	public MBeanInfo getMBeanInfo()
	{
		// The TreeSet sorts names alphabetically and drops duplicates, so attributes appear in a
		// stable order each time the info is built.
		final SortedSet<String> attributeNames = new TreeSet<>();
		for (final String paramName : statisticsProvider.getParameterNames())
		{
			attributeNames.add(paramName);
		}

		final MBeanAttributeInfo[] attrs = new MBeanAttributeInfo[attributeNames.size()];

		final Iterator<String> iterator = attributeNames.iterator();
		// The array is sized from the sorted set, and the iterator advances exactly once per slot,
		// so every name fills exactly one entry.
		for (int i = 0; i < attrs.length; i++)
		{
			final String attributeName = iterator.next();
			// Flags are readable true, writable false and isIs false; the description is the
			// attribute name itself.
			attrs[i] = new MBeanAttributeInfo(attributeName, String.class.getName(), attributeName, true, false, false);
		}

		// Null constructors, operations and notifications mean the MBean exposes attributes only.
		return new MBeanInfo(getClass().getName(), "Type System Statistics", attrs, null, null, null);
	}
}
