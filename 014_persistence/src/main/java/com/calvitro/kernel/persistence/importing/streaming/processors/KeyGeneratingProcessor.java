/*
 * Ensures every imported record carries a HybrisId under the ID key before it is persisted, and
 * drops or rejects records that cannot be keyed. A missing ID is generated only for creates: it is
 * built from the payload for types with a natural primary key, or generated by the type's engine
 * otherwise, and in incremental imports it is also registered with the key mapping service. A
 * non-HybrisId ID is converted with the current tenant, and creates that arrive with an ID are
 * validated. IllegalArgumentException is the failure that ignore-errors mode turns into a dropped
 * record.
 */
package com.calvitro.kernel.persistence.importing.streaming.processors;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.persistence.CrudEnum;
import com.calvitro.kernel.persistence.EngineFeature;
import com.calvitro.kernel.persistence.PrimaryKeyUtils;
import com.calvitro.kernel.persistence.importing.streaming.ImportEntity;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Processor responsible for generating and validating primary keys of imported objects.
 */
public class KeyGeneratingProcessor extends AbstractKeyProcessor
{

	private static final Logger LOG = LoggerFactory.getLogger(KeyGeneratingProcessor.class);

	@Override
	public ImportEntity<Map<String, Object>> process(final ImportEntity<Map<String, Object>> input)
	{
		try
		{
			// A blank type code raises IllegalArgumentException, so in ignore-errors mode the
			// record is dropped rather than failing the import.
			if (!StringUtils.hasText(input.getTypeCode()))
			{
				throw new IllegalArgumentException("type code cannot by null or empty");
			}
			// Non-create records that already have a HybrisId are returned unchanged; only creates
			// with an ID go on to be validated.
			final Object id = input.getPayload().get(ManagedObject.ID.name());
			if (id == null)
			{
				processInputWithoutId(input);
			}
			else if (id instanceof HybrisId)
			{
				// update with id - no operation required
				if (input.getOperation() == CrudEnum.CREATE)
				{
					processInputWithId(input);
				}
			}
			else
			{
				// id is not null, but not HybrisId - need to convert
				final HybrisId hybrisId = convertId(id, input.getTypeCode());
				// overwrite id with converted one
				input.getPayload().put(ManagedObject.ID.name(), hybrisId);
				// update with id - no operation required
				if (input.getOperation() == CrudEnum.CREATE)
				{
					processInputWithId(input);
				}
			}
			return input;
		}
		catch (final IllegalArgumentException ex)
		{
			// Only IllegalArgumentException is caught here; the IllegalStateException thrown for
			// unsupported engine features ends the import even when errors are ignored.
			if (isIgnoreErrors())
			{
				LOG.error("Illegal input ignored because of: " + ex.getMessage());
				// exclude illegal input from processing - returns null
				return null;
			}
			else
			{
				throw ex;
			}
		}
	}

	private void processInputWithoutId(final ImportEntity<Map<String, Object>> input)
	{
		// id is null - need to generate one
		if (input.getOperation() == CrudEnum.CREATE)
		{
			input.getPayload().put(ManagedObject.ID.name(), newId(input));
		}
		else
		{
			// UPDATE, DELETE or any other non-create operation cannot name its target without an
			// ID, so the record is rejected.
			throw new IllegalArgumentException("Cannot perform operation " + input.getOperation() + " without ID");
		}
	}

	private HybrisId newId(final ImportEntity<Map<String, Object>> input)
	{
		// A natural key is derived from the payload values, so the same values give the same ID;
		// other types get a fresh key from their persistence engine.
		if (hasNaturalPrimaryKey(input.getTypeCode()))
		{
			// checks if engine supports generating natural primary key
			if (isCompositePrimaryKeySupported(input.getTypeCode()))
			{
				return createNaturalPrimaryKey(input.getTypeCode(), input.getPayload());
			}
			else
			{
				throw new IllegalStateException("Cannot generate natural primary key for engine that doesn't support it");
			}
		}
		else
		{
			final HybrisId generatedId = generateHybrisId(input.getTypeCode());
			// if import is incremental -> save mapping
			if (isIncremental())
			{
				// HybrisId is the same
				return addKeyMapping(generatedId, generatedId);
			}
			else
			{
				return generatedId;
			}
		}
	}

	protected boolean isCompositePrimaryKeySupported(final String typeCode)
	{
		return getEngineForTypeCode(typeCode).supports(EngineFeature.COMPOSITE_PRIMARY_KEY);
	}

	protected HybrisId createNaturalPrimaryKey(final String typeCode, final Map<String, Object> values)
	{
		return PrimaryKeyUtils.createNaturalKey(getTypeSystem().getManagedObjectType(typeCode), getCurrentTenant(), values);
	}

	private void processInputWithId(final ImportEntity<Map<String, Object>> input)
	{
		final HybrisId hybrisId = (HybrisId) input.getPayload().get(ManagedObject.ID.name());
		// A supplied ID on a type with a natural key must agree with the payload; for other types
		// a non-incremental import needs an engine that supports composite primary keys.
		if (hasNaturalPrimaryKey(input.getTypeCode()))
		{
			validateNaturalPrimaryKey(hybrisId, input.getPayload());
		}
		else if (!isIncremental() && !isCompositePrimaryKeySupported(input.getTypeCode()))
		{
			throw new IllegalStateException("Cannot generate new primary key for engine that doesn't support it");
		}
	}

	protected void validateNaturalPrimaryKey(final HybrisId hybrisId, final Map<String, Object> values)
	{
		// The type is taken from the ID's own type code, which may differ from the record's type
		// code.
		final ManagedObjectType managedObjectType = getTypeSystem().getManagedObjectType(hybrisId.getTypeCode());
		if (!PrimaryKeyUtils.isNaturalKeyValid(managedObjectType, hybrisId.getKey(), values))
		{
			throw new IllegalArgumentException(
					"Invalid natural primary key for " + hybrisId.getTypeCode() + " - " + hybrisId.getKey());
		}
	}

	private HybrisId convertId(final Object id, final String typeCode)
	{
		// The tenant comes from the tenant context service, not from the record, so converted IDs
		// always belong to the current tenant.
		return HybrisId.valueOf(id.toString(), typeCode, getCurrentTenant());
	}
}
