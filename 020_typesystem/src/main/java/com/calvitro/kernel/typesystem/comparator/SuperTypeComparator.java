package com.calvitro.kernel.typesystem.comparator;

import com.calvitro.kernel.typesystem.builder.ManagedObjectTypeBuilder;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link Comparator} implementation for {@link ManagedObjectTypeBuilder} that allows sorting based on the super types.
 * Only types within the same collection are considered for sorting purposes.
 */
public class SuperTypeComparator implements Comparator<ManagedObjectTypeBuilder>
{

	private final Map<String, Tuple> map = new HashMap<>();

	public SuperTypeComparator(final Collection<ManagedObjectTypeBuilder> managedObjects)
	{
		for (final ManagedObjectTypeBuilder mob : managedObjects)
		{
			this.map.put(mob.getCode(), new Tuple(mob.getCode(), mob.getSuperType()));
		}
	}

	@Override
	public int compare(final ManagedObjectTypeBuilder o1, final ManagedObjectTypeBuilder o2)
	{
		final int level1 = this.getLevel(o1.getCode());
		final int level2 = this.getLevel(o2.getCode());
		// Sorts shallower types first, so supertypes precede subtypes. For example, a root is 0,
		// its child 1 and its grandchild 2.
		return level1 - level2;
	}

	private int getLevel(final String code)
	{
		if (code == null)
		{
			return 0;
		}

		final Tuple t = this.map.get(code);
		if (t == null)
		{
			// type not in the collection
			return 0;
		}

		// Level 0 with a supertype means not yet computed, so the result is cached on first use. A
		// supertype outside the collection counts as 0, so its subtype gets 1.
		if (t.superCode != null && t.level <= 0)
		{
			t.level = 1 + this.getLevel(t.superCode);
			return t.level;
		}
		else
		{
			return t.level;
		}

	}

	/**
	 * Per-code entry holding the supertype code and the cached depth.
	 */
	private static class Tuple
	{
		private final String code;
		private final String superCode;
		private int level;

		public Tuple(final String code, final String superType)
		{
			this.code = code;
			this.superCode = superType;
		}
	}

}
