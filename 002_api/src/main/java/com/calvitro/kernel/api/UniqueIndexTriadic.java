package com.calvitro.kernel.api;

/**
 * A unique index over three attributes of a managed object type, as declared in the domain file. It is passed to
 * {@link PersistenceManager#getByIndex} to load the object with the given attribute values.
 *
 * @param <T>
 *           the managed object type
 */
public class UniqueIndexTriadic<T extends ManagedObject, A1, A2, A3>
{
	private final String name;
	private final Class<T> type;

	/**
	 * @param name
	 *           the name of the index in the domain file
	 * @param type
	 *           the managed object interface
	 */
	public UniqueIndexTriadic(final String name, final Class<T> type)
	{
		this.name = name;
		this.type = type;
	}

	public String name()
	{
		return name;
	}

	public Class<T> type()
	{
		return type;
	}
}
