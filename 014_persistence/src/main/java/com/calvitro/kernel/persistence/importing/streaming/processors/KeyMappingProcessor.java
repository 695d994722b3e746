package com.calvitro.kernel.persistence.importing.streaming.processors;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.persistence.importing.streaming.ImportEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Processor responsible for mapping primary keys if incremental import is enabled.
 *
 */
public class KeyMappingProcessor extends AbstractKeyProcessor
{

	private static final Logger LOG = LoggerFactory.getLogger(KeyMappingProcessor.class);

	/**
	 * Mappings for the current tenant and session are cleared on close even after an error and
	 * even for non-incremental imports.
	 */
	@Override
	public void close(final Throwable error)
	{
		// clear key mappings for provided tenant and session
		if (getKeyMappingService() == null)
		{
			LOG.warn("keyMappingService is not available");
		}
		else
		{
			getKeyMappingService().clearKeyMappings(getCurrentTenant(), getSessionId());
		}
	}

	/**
	 * The parent already requires the mapping service for incremental imports. For other imports
	 * its absence only triggers a warning.
	 */
	@Override
	protected void checkConfig()
	{
		super.checkConfig();
		// only warns - keyMappingService is required only for incremental import
		if (getKeyMappingService() == null)
		{
			LOG.warn("keyMappingService is not available");
		}
	}

	@Override
	public ImportEntity<Map<String, Object>> process(final ImportEntity<Map<String, Object>> input)
	{
		if (isIncremental())
		{
			processInputMap(input.getPayload());
		}
		return input;
	}

	private void processInputMap(final Map<String, Object> input)
	{
		final Map<String, Object> changes = new HashMap<>();
		// Replacement values are collected and applied after the loop, so the payload map is never
		// written while its entry set is iterated.
		for (Map.Entry<String, Object> entry : input.entrySet())
		{
			final Object value = entry.getValue();
			// new value
			Object newValue = null;
			// process HybrisId
			if (value instanceof HybrisId)
			{
				newValue = mapId((HybrisId) value);
			}
			// process Collection
			else if (value instanceof Collection)
			{
				newValue = processCollection((Collection) value);
			}
			// process Map
			else if (value instanceof Map)
			{
				// Embedded maps are changed in place, so no replacement value is recorded for
				// them.
				processEmbeddedMap((Map) value);
			}
			if (newValue != null)
			{
				// value has been changed - save to map of changes
				changes.put(entry.getKey(), newValue);
			}
		}
		if (!changes.isEmpty())
		{
			input.putAll(changes);
		}
	}

	private void processEmbeddedMap(final Map<Object, Object> input)
	{
		// changes in map of values and keys
		final Map<Object, Object> changes = new HashMap<>();
		// keys to remove
		final Set<Object> keysToRemove = new HashSet<>();
		// Remapped keys are removed only after the loop and before the changes are added. This
		// keeps a new key that equals another old key from being removed.
		for (final Map.Entry<Object, Object> entry : input.entrySet())
		{
			// changed key
			Object newKey = null;
			// check key
			final Object key = entry.getKey();
			if (key instanceof HybrisId)
			{
				newKey = mapId((HybrisId) key);
				if (newKey != null)
				{
					// key has been changed - mark old key for removal
					keysToRemove.add(key);
				}
			}
			final Object value = entry.getValue();
			// changed value
			Object newValue = null;
			// process HybrisId
			if (value instanceof HybrisId)
			{
				newValue = mapId((HybrisId) value);
			}
			// process Collection
			else if (value instanceof Collection)
			{
				newValue = processCollection((Collection) value);
			}
			// process Map
			else if (value instanceof Map)
			{
				processEmbeddedMap((Map) value);
			}

			if (newKey != null || newValue != null)
			{
				// key or value has been changed - save to map of changes
				final Object changeKey = newKey != null ? newKey : key;
				final Object changeValue = newValue != null ? newValue : value;
				changes.put(changeKey, changeValue);
			}
		}
		// remove keys marked for deletion
		for (final Object key : keysToRemove)
		{
			input.remove(key);
		}

		if (!changes.isEmpty())
		{
			// update input map
			input.putAll(changes);
		}
	}

	private Collection<HybrisId> processCollection(final Collection<Object> input)
	{
		if (!CollectionUtils.isEmpty(input))
		{
			// Only the first element decides how the collection is treated. A later element of
			// another type fails the HybrisId cast.
			final Object testElement = input.iterator().next();
			if (testElement instanceof HybrisId)
			{
				final Collection<HybrisId> result;
				// Sets become a HashSet and lose their ordering. Collections that are neither Set
				// nor List throw.
				if (input instanceof Set)
				{
					result = new HashSet<>();
				}
				else if (input instanceof List)
				{
					result = new ArrayList<>();
				}
				else
				{
					throw new IllegalStateException("Unsupported type of input collection");
				}
				for (final Object element : input)
				{
					final HybrisId sourceId = (HybrisId) element;
					final HybrisId mappedId = mapId(sourceId);
					// Ids that need no mapping, those of natural-key types, are kept as they are.
					result.add(mappedId != null ? mappedId : sourceId);
				}

				return result;
			}
			else if (testElement instanceof Map)
			{
				// might be elements of Map type
				for (final Object element : input)
				{
					processEmbeddedMap((Map<Object, Object>) element);
				}
			}
		}
		// Null means no replacement. Collections of maps have already been changed in place.
		return null;
	}

	private HybrisId mapId(final HybrisId hybrisId)
	{
		if (isMappingRequired(hybrisId))
		{
			return mapHybrisId(hybrisId);
		}
		else
		{
			return null;
		}
	}

	private boolean isMappingRequired(final HybrisId hybrisId)
	{
		// Ids of natural-key types are never remapped. Only surrogate ids go through the mapping
		// service.
		return !hasNaturalPrimaryKey(hybrisId.getTypeCode());
	}

}
