/*
 * Tracks one flush over a fixed list of objects: the keys of the new-object map followed by every
 * value of the id map, each with a saved flag at its position. setSaved marks one index, lowers
 * the remaining count and raises a progress counter that startProgress resets. The counter gives
 * the number of saves since the last reset, and isMoreToSave turns false once the count reaches
 * zero. The state also gathers, per object, the relation and collection maps registered during the
 * flush.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.services.persistence.GenericManagedObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class FlushState
{
	private final List<ManagedObject> list;
	private int toSave;
	private final boolean[] saveFlags;
	private final Map<GenericManagedObject, Map<String, Object>> relationsToUpdate;
	private final Map<GenericManagedObject, Map<String, Collection<? extends Serializable>>> collectionsToUpdate;
	private int progress;

	public FlushState(final Map<ManagedObject, ManagedObject> newObjects, final Map<HybrisId, ManagedObject> idMap)
	{
		list = new ArrayList<>(newObjects.keySet());
		// An object present in both maps appears twice and needs two setSaved calls.
		list.addAll(idMap.values());
		toSave = list.size();
		saveFlags = new boolean[toSave];
		relationsToUpdate = new HashMap<>();
		collectionsToUpdate = new HashMap<>();
	}

	public boolean isMoreToSave()
	{
		return toSave > 0;
	}

	public int toSaveCount()
	{
		// Returns the fixed total from construction, not the remaining count kept in toSave.
		return saveFlags.length;
	}

	public boolean isSaved(final int idx)
	{
		return saveFlags[idx];
	}

	public ManagedObject getManagedObject(final int index)
	{
		return list.get(index);
	}

	public void registerCollection(final GenericManagedObject managed, final Map<String, Collection<? extends Serializable>> collections)
	{
		if ((collections != null) && !collections.isEmpty())
		{
			if (collectionsToUpdate.containsKey(managed))
			{
				// For an object already registered, later keys overwrite earlier ones. The map
				// registered first is stored itself and then mutated by putAll, so the caller's
				// map changes too.
				collectionsToUpdate.get(managed).putAll(collections);
			}
			else
			{
				collectionsToUpdate.put(managed, collections);
			}
		}
	}

	public void registerRelation(final GenericManagedObject managed, final Map<String, Object> relations)
	{
		if (relations != null && !relations.isEmpty())
		{
			if (relationsToUpdate.containsKey(managed))
			{
				// Same merge rule as registerCollection: the first map is kept and extended, and a
				// repeated attribute name takes the newest value.
				relationsToUpdate.get(managed).putAll(relations);
			}
			else
			{
				relationsToUpdate.put(managed, relations);
			}
		}
	}

	public void setSaved(final int index)
	{
		saveFlags[index] = true;
		// toSave and progress move together on each call; progress is cleared only by
		// startProgress.
		toSave--;
		progress++;
	}

	public void startProgress()
	{
		this.progress = 0;
	}

	public int getProgress()
	{
		return this.progress;
	}

	public Map<GenericManagedObject, Map<String, Object>> getRelationsToUpdate()
	{
		return relationsToUpdate;
	}

	public Map<GenericManagedObject, Map<String, Collection<? extends Serializable>>> getCollectionsToUpdate()
	{
		return collectionsToUpdate;
	}
}
