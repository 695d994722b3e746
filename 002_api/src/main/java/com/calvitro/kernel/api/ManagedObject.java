package com.calvitro.kernel.api;

import java.util.Date;

/**
 * Represents a Posidtence Managed object. Interface of a data object that contains the actual data for a
 * ManagedObjectType. This is the main data interface for other business modules and the main anchor point for
 * persistence. The fields below uniquely define the persistence identity and every field's setter method contains
 * additional bahavior to provide type safety.
 *
 * Type safety is provided by converting generic datatypes into their concrete types. The kernelGenerator will generate
 * all necessary types for every domain object.
 *
 */
public interface ManagedObject
{

	/**
	 * The type code of ManagedObject itself. The constants below carry the attribute names "id",
	 * "creationTime" and "modifiedTime"; string-based restrictions built with RawRestrictions must
	 * use the same spelling to address these fields.
	 */
	public final static String _TYPECODE = "ManagedObject";

	/**
	 * Represents the Persistence {@link HybrisId}
	 */
	public final static AttributeType<ManagedObject, HybrisId> ID = new AttributeType<ManagedObject, HybrisId>("id");

	/**
	 * Represents the Timestamp when the object was initially stored in persistence. Set by the persistence manager upon
	 * {@link PersistenceManager#create(Class)} and not updated afterwards
	 */
	public final static AttributeType<ManagedObject, Date> CREATIONTIME = new AttributeType<ManagedObject, Date>("creationTime");


	/**
	 * Represents the Timestamp when the object was last modified in persistence. Set by the persistence manager upon
	 * {@link PersistenceManager#create(Class)}
	 */
	public final static AttributeType<ManagedObject, Date> MODIFIEDTIME = new AttributeType<ManagedObject, Date>("modifiedTime");

	/**
	 * returns the persistence unique identifier of this entity.
	 *
	 */
	public HybrisId getId();


	/**
	 * Returns the creation date of this entity.
	 *
	 */
	public Date getCreationTime();


	/**
	 * Returns the last modified date of this entity.
	 *
	 */
	public Date getModifiedTime();
}
