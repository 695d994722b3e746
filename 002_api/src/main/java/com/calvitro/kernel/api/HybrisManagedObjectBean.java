package com.calvitro.kernel.api;

import java.util.Date;

/**
 * Base class of the POJO beans that the code generator creates for managed object types (goal
 * {@code generate-test-pojo}): holds the attributes every managed object has.
 */
public abstract class HybrisManagedObjectBean implements ManagedObject
{
	private HybrisId id;
	private Date creationTime;
	private Date modifiedTime;

	@Override
	public HybrisId getId()
	{
		return id;
	}

	public void setId(final HybrisId id)
	{
		this.id = id;
	}

	@Override
	public Date getCreationTime()
	{
		return creationTime;
	}

	public void setCreationTime(final Date creationTime)
	{
		this.creationTime = creationTime;
	}

	@Override
	public Date getModifiedTime()
	{
		return modifiedTime;
	}

	public void setModifiedTime(final Date modifiedTime)
	{
		this.modifiedTime = modifiedTime;
	}
}
