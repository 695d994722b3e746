/*
 * Writes entity records, collection attributes, map attributes and many-to-many relations as
 * comma-separated CSV through CsvWriter, and reads the same layouts back in UTF-8 through
 * CsvReader, passing each result to a DeserializationCallback. Column headers carry the structure:
 * "name_lang" for a localized value, "name.member" for a value-type member and the bare name
 * otherwise, and the read side parses headers by the same rules. Collection, map and relation rows
 * are grouped by owner while reading, and a group ends whenever the owner id changes, so rows of
 * one owner must be adjacent. An optional empty-string marker, configured here or given per call
 * as the "emptyString" directive, stands in for "" because empty cells are read as absent.
 * Dependencies are injected through the setters, and locales must be set before any localized
 * attribute is written or read.
 */
package com.calvitro.kernel.persistence.serialization.impl;

import com.csvreader.CsvReader;
import com.csvreader.CsvWriter;
import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.PropertyAware;
import com.calvitro.kernel.api.exceptions.SystemException;
import com.calvitro.kernel.api.exceptions.TypeCodeNotFoundException;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.ValueTypeCreator;
import com.calvitro.kernel.persistence.conversion.ValueConverter;
import com.calvitro.kernel.persistence.exporting.CollectionData;
import com.calvitro.kernel.persistence.exporting.CsvSerializationService;
import com.calvitro.kernel.persistence.exporting.DeserializationCallback;
import com.calvitro.kernel.persistence.exporting.ManyToManyRelationData;
import com.calvitro.kernel.persistence.exporting.MapData;
import com.calvitro.kernel.persistence.exporting.MapDataEntry;
import com.calvitro.kernel.persistence.exporting.SerializationException;
import com.calvitro.kernel.persistence.metadata.MetadataProvider;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.AbstractTypeSystemType;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.CollectionAttribute;
import com.calvitro.kernel.typesystem.model.DynamicAttribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.MapAttribute;
import com.calvitro.kernel.typesystem.model.ValueType;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.convert.ConversionService;

/**
 * Default implementation for serialize/deserialize model instances.
 */
@SuppressWarnings({ "PMD.ExcessiveImports" })
public class DefaultCsvSerializationService
		implements CsvSerializationService {

	// Joins an attribute name and a locale language in a header, e.g. "description_en". On read,
	// any header containing "_" is taken as localized and must split into exactly two parts.
	private static final String LOCALE_SEP = "_";
	// Joins an attribute, key or value name and a value-type member in a header, e.g.
	// "price.amount". On read it is wrapped as "[.]" because String.split takes a regex, and a
	// bare "." would match every character.
	private static final String VALUE_TYPE_MEMBER_SEP = ".";
	// Key in the per-row values map that collects raw value-type member strings until
	// deserializeValueTypes converts them. The key is removed before the EntityRecord is built.
	private static final String VALUE_TYPES_INTERNAL_MAP = "!valueTypesMap!";

	// Written as the owner column header only. On read the owner column is found by position 0,
	// not by this name.
	private static final String MAP_OWNER_COLUMN_HEADER = "ownerId";
	private static final String COLLECTION_OWNER_COLUMN_HEADER = "id";

	// One null element, so a null non-value-type attribute still yields exactly one empty cell and
	// the row stays aligned with its header.
	private static final String[] NULL_STRING_ARR = { null }; // NOPMD

	private ValueConverter valueConverter;
	private ConversionService conversionService;

	private TypeSystem typeSystem;
	private MetadataProvider metadataProvider;
	private TenantContextService tenantContextService;
	// Iteration order fixes the order of locale columns. The header and every row walk this same
	// collection, so their columns line up.
	private Collection<Locale> locales;

	// Marker written in place of an empty String. On read, a cell equal to it becomes "" again,
	// unless a directive overrides it.
	private String emptyStringValue;

	// Turns the marker on. When false, an empty String is written as an empty cell and read back
	// as absent.
	private boolean emptyStringActive;

	private ValueTypeCreator valueTypeCreator;

	@Required
	public void setValueTypeCreator(final ValueTypeCreator valueTypeCreator)
	{
		this.valueTypeCreator = valueTypeCreator;
	}

	// Reads the header first, then builds one EntityRecord per remaining row and hands it to the
	// callback before reading the next row. An IOException becomes a SystemException. Any other
	// failure is rethrown as a SerializationException that names the headers, the file line
	// (record index plus 2, to account for the header) and the raw row text.
	@Override
	public void deserialize(final DeserializationCallback<EntityRecord> callback, final String typeCode, // NOPMD
			final InputStream inputStream, final Map<String, String> directives) throws IOException
	{

		final ManagedObjectType managedObject;
		try
		{
			// The type is resolved before the reader is created, so an unknown type code fails
			// without touching the stream.
			managedObject = typeSystem.getManagedObjectType(typeCode);
		}
		catch (final TypeCodeNotFoundException e)
		{
			throw new SerializationException("Cannot deserialize for type " + typeCode + " as type is unknown", e);
		}
		@SuppressWarnings("resource")
		final CsvReader reader = new CsvReader(inputStream, Charset.forName("UTF-8"));

		try
		{
			// The header row is the only mapping from columns to attributes.
			// deserializeSingleCsvLine interprets every row against these names.
			final boolean hasHeaders = reader.readHeaders();
			if (!hasHeaders)
			{
				throw new SerializationException("You must provide a header in csv file");
			}
			while (reader.readRecord())
			{
				callback.handleDeserializedData(deserializeSingleCsvLine(managedObject, reader, directives));
			}
		}
		catch (final IOException ex)
		{
			throw new SystemException("I/O Exception while creating cvs reader: " + ex);
		}
		catch (final Exception e)
		{
			throw new SerializationException(
					"headers " + Arrays.toString(reader.getHeaders()) + " line [" + (reader.getCurrentRecord() + 2) + "] content ["
							+ reader.getRawRecord() + "]\nCaused by: " + e.getMessage(), e);

		}
		finally
		{
			reader.close();
		}
	}

	private Object convert(final ValueType valueType, final Map<String, Object> sourceMap)
	{
		return valueConverter.convertRawValueToTarget(valueType, sourceMap);
	}

	private Object convert(final Attribute typeOfValue, final String value)
	{
		return valueConverter.convertRawValueToTarget(typeOfValue, value);
	}

	// Only an exact String instance equal to "" is swapped for the marker, and only when
	// emptyStringActive is true. With a marker such as "<empty>", an empty name is written as
	// "<empty>" and read back as "".
	private String[] convertToString(final Attribute typeOfvalue, final Object value)
	{

		final boolean isEmptyString = value != null && value.getClass() == String.class && emptyStringActive && "".equals(value);
		final Object resultValue = isEmptyString ? emptyStringValue : value;

		final String[] ret = convertTargetToRawValue(typeOfvalue, resultValue);
		if (ret == null)
		{
			// A null result (a null non-value-type value) becomes a single null cell.
			return NULL_STRING_ARR;
		}
		return ret;
	}

	// Returns one cell per column the attribute occupies. The checks run in a fixed order: foreign
	// keys first as HybrisId.toStingNoTenant text, then atomic types via conversionService, then
	// enums by toString, then value types split into member cells. Any failure, including the
	// "Unsupported" case, is rethrown as IllegalArgumentException with the descriptor and the
	// value.
	private String[] convertTargetToRawValue(final Attribute descriptor, final Object value)
	{
		final boolean isValueType = descriptor.isValueType();
		if (value == null)
		{
			// A null value type still needs one cell per member, so a three-member value type
			// yields three null cells.
			if (isValueType)
			{
				final ValueType type = (ValueType) descriptor.getReferencedType();
				return new String[type.getAttributes().size()];
			}
			return null;
		}

		final boolean isEnumerationType = descriptor.isEnum();
		try
		{
			if (descriptor.isAnyForeignKey())
			{
				return toArray(HybrisId.toStingNoTenant((HybrisId) value));
			}
			else if (descriptor.isAtomicType())
			{
				return toArray(conversionService.convert(value, String.class));
			}
			else if (isEnumerationType)
			{
				return toArray(value.toString());
			}
			else if (isValueType)
			{
				final ValueType valueType = (ValueType) descriptor.getReferencedType();
				return convertFromValueType(valueType, value);
			}
			else
			{
				throw new IllegalArgumentException("Unsupported " + descriptor + " : " + value);
			}
		}
		catch (final Exception e)
		{
			throw new IllegalArgumentException("Unable to convert value " + descriptor + " : " + value, e);
		}
	}

	private String[] toArray(final String value)
	{
		return new String[]
		{ value };
	}

	// Member values come from valueTypeCreator in its own order, and each is converted to String.
	// The cells line up with serializeValueTypeHeader only while that order matches
	// valueType.getAttributes().
	protected String[] convertFromValueType(final ValueType valueType, final Object value)
	{
		final Object[] valueTypeMembers = valueTypeCreator.retrieveValueTypeValues(valueType.getTypeCode(), value);
		final String[] result = new String[valueTypeMembers.length];
		for (int i = 0; i < valueTypeMembers.length; i++)
		{
			result[i] = conversionService.convert(valueTypeMembers[i], String.class);
		}
		return result;
	}




	// Writes a single record as one row, optionally preceded by the header row. A null record
	// writes nothing. Map and collection attributes are skipped here and are written by
	// serializeMap and serializeCollection. An IOException becomes a SystemException.
	@Override
	public void serialize(final String typeCode, final EntityRecord record, // NOPMD
			final boolean withHeaders, final Writer writer)
	{
		try
		{
			if (record == null)
			{
				return;
			}

			final ManagedObjectType managedObjectType = typeSystem.getManagedObjectType(typeCode);
			final CsvWriter csvWriter = new CsvWriter(writer, ',');
			if (withHeaders)
			{
				serializeCSVHeader(managedObjectType, csvWriter);
				csvWriter.endRecord();
			}

			// Each row must belong to typeCode, because the header and the column order come from
			// that type.
			if (!typeCode.equals(record.getHybrisId().getTypeCode()))
			{
				throw new SerializationException("Export of models of different types is not supported");
			}

			// Must walk attributes with the same skip and locale rules as serializeCSVHeader,
			// otherwise cells shift under the wrong headers.
			for (final Attribute attribute : managedObjectType.getAttributes())
			{
				if (attribute.isMap() || attribute.isCollection())
				{
					// maps and collections are serialized separately
					continue;
				}
				if (attribute.getModifierInfo().isLocalized())
				{
					// One cell per configured locale, in the order of locales, matching the
					// "name_lang" header columns.
					for (final Locale locale : locales)
					{
						writeValue(csvWriter, record, attribute, locale);
					}
				}
				else
				{
					writeValue(csvWriter, record, attribute, null);
				}
			}

			csvWriter.endRecord();

		}
		catch (final IOException e)
		{
			throw new SystemException(e);
		}
	}

	// Builds the header in attribute order. Localized attributes get one column per locale, e.g.
	// "name_en" and "name_de". Value types get one column per member, e.g. "price.amount" and
	// "price.currency". Everything else gets its name.
	private void serializeCSVHeader(final ManagedObjectType managedObjectType, final CsvWriter csvWriter) throws IOException
	{
		for (final Attribute attribute : managedObjectType.getAttributes())
		{
			if (attribute.isMap() || attribute.isCollection())
			{
				// maps and collections are serialized separately
				continue;
			}
			// The localized check comes before the value-type check, so a localized attribute
			// always gets locale columns.
			if (attribute.getModifierInfo().isLocalized())
			{
				for (final Locale locale : locales)
				{
					csvWriter.write(attribute.getName() + LOCALE_SEP + locale.getLanguage(), true);
				}
			}
			else if (attribute.isValueType())
			{
				final ValueType valueType = (ValueType) attribute.getReferencedType();
				serializeValueTypeHeader(valueType, attribute.getName() + VALUE_TYPE_MEMBER_SEP, csvWriter);
			}
			else
			{
				csvWriter.write(attribute.getName(), true);
			}
		}
	}

	// Writes prefix plus member name for each member, in valueType.getAttributes() order. Both
	// entity headers and collection and map headers use it.
	private void serializeValueTypeHeader(final ValueType valueType, final String prefix, final CsvWriter csvWriter)
			throws IOException
	{
		for (final Attribute member : valueType.getAttributes())
		{
			csvWriter.write(prefix + member.getName(), true);
		}
	}

	// Writes one row per counterpart id, repeating the owner id in every row. The columns are
	// "<ownerType>.id" and "<counterPartType>.id". An empty counterpart list writes only the
	// optional header.
	@Override
	public void serializeMany2ManyRelation(final String owningSideTypeCode, final String counterPartSideTypeCode,
			final ManyToManyRelationData relationData, final boolean withHeaders,
			final Writer writer)
	{
		try
		{
			if (relationData == null)
			{
				return;
			}

			final CsvWriter csvWriter = new CsvWriter(writer, ',');
			if (withHeaders)
			{
				csvWriter.write(owningSideTypeCode + VALUE_TYPE_MEMBER_SEP + "id", true);
				csvWriter.write(counterPartSideTypeCode + VALUE_TYPE_MEMBER_SEP + "id", true);
				csvWriter.endRecord();
			}

			final HybrisId owningSideHybrisId = relationData.getOwnerId();
			// Only the owner's type is checked. Counterpart ids are written as they are.
			if (!owningSideTypeCode.equals(owningSideHybrisId.getTypeCode()))
			{
				throw new SerializationException("Type of owner: " + owningSideHybrisId.getTypeCode() + " was found, but only export of type: " +
						owningSideTypeCode + " is allowed");
			}

			for (final HybrisId counterPartEntityId : relationData.getCounterPartIds())
			{
				csvWriter.write(HybrisId.toStingNoTenant(owningSideHybrisId), true);
				csvWriter.write(HybrisId.toStingNoTenant(counterPartEntityId), true);
				csvWriter.endRecord();
			}

		}
		catch (final IOException e)
		{
			throw new SystemException(e);
		}
	}

	// Writes one row per element, with the owner id in the "id" column followed by either the
	// element or one cell per value-type member. A null collectionData writes nothing, not even a
	// header.
	@Override
	public void serializeCollection(final CollectionData collectionData, final CollectionAttribute attribute, final boolean withHeaders,
			final Writer writer)
	{
		try
		{
			if (collectionData == null)
			{
				return;
			}

			final CsvWriter csvWriter = new CsvWriter(writer, ',');
			if (withHeaders) // is first
			{
				csvWriter.write(COLLECTION_OWNER_COLUMN_HEADER, true);
				if (attribute.getElementType() instanceof ValueType)
				{
					final ValueType valueType = (ValueType) attribute.getElementType();
					serializeValueTypeHeader(valueType, attribute.getName() + VALUE_TYPE_MEMBER_SEP, csvWriter);
				}
				else
				{
					csvWriter.write(attribute.getName(), true);
				}
				csvWriter.endRecord();
			}

			// The owner id is converted once and repeated on every row, which is what lets
			// deserializeCollection group the rows again.
			final String ownerId = HybrisId.toStingNoTenant(collectionData.getOwnerId());
			for (final Object value : collectionData.getValues())
			{
				csvWriter.write(ownerId, true);
				if (attribute.getElementType() instanceof ValueType)
				{
					final String[] convertedValue = convertFromValueType((ValueType) attribute.getElementType(), value);
					for (final String element : convertedValue)
					{
						// Null member values become empty cells.
						csvWriter.write(writeAsString(element), true);
					}
				}
				else
				{
					csvWriter.write(conversionService.convert(value, String.class), true);
				}
				csvWriter.endRecord();
			}

		}
		catch (final IOException e)
		{
			throw new SystemException(e);
		}
	}

	// Columns are read by position: column 0 is the owner, and the following columns hold either
	// one value or as many value-type members as the element type has. A header with fewer columns
	// fails with an index error, which is wrapped as a SerializationException. Rows are grouped
	// into CollectionData by consecutive owner id, and each group goes to the callback.
	@Override
	public void deserializeCollection(final DeserializationCallback<CollectionData> collectionCallback,
			final CollectionAttribute attribute, final Class<?> typeOfValue, final InputStream inputStream,
			final Map<String, String> directives) throws IOException
	{
		CsvReader reader = null;
		try
		{
			reader = new CsvReader(inputStream, Charset.forName("UTF-8"));
			final boolean hasHeaders = reader.readHeaders();
			if (!hasHeaders)
			{
				throw new SerializationException("You must provide a header in csv file");
			}

			final boolean isValueType = attribute.getElementType() instanceof ValueType;
			final String owningSideHeader = reader.getHeaders()[0];
			String[] valueHeaders = null;
			if (isValueType)
			{
				final ValueType valueType = (ValueType) attribute.getElementType();
				valueHeaders = new String[valueType.getAttributes().size()];
				for (int i = 0; i < valueHeaders.length; i++)
				{
					valueHeaders[i] = reader.getHeaders()[i + 1];
				}
			}
			else
			{
				valueHeaders = new String[]
				{ reader.getHeaders()[1] };
			}

			CollectionData collectionData = null;

			while (reader.readRecord())
			{
				// The owner id takes the enclosing type's code and the current tenant, since the
				// file stores neither.
				final HybrisId ownerId = createHybrisId(reader.get(owningSideHeader), attribute.getEnclosingType().getTypeCode());

				final Object value;
				// Value-type members are gathered by member name and then converted together.
				// Empty member cells are left out of the map.
				if (isValueType)
				{
					final Map<String, Object> valueTypeMembers = new HashMap<>();
					for (final String columnHeader : valueHeaders)
					{
						deserializeCollectionValueTypeAttribute((ValueType) attribute.getElementType(), reader, valueTypeMembers,
								columnHeader, directives);
					}
					value = convert((ValueType) attribute.getElementType(), valueTypeMembers);
				}
				else
				{
					value = convertFromString(reader.get(valueHeaders[0]), typeOfValue, directives);
				}

				// Groups follow adjacency. Owners A, A, B, A yield three callbacks: A with 2
				// values, B with 1 and A with 1.
				if (collectionData == null)
				{
					collectionData = new CollectionData(ownerId, attribute.getName());
				}
				else if (!collectionData.getOwnerId().equals(ownerId))
				{
					collectionCallback.handleDeserializedData(collectionData);
					collectionData = new CollectionData(ownerId, attribute.getName());
				}
				collectionData.getValues().add(value);
			}

			// Flushes the last group. A file with only a header produces no callback.
			if (collectionData != null)
			{
				collectionCallback.handleDeserializedData(collectionData);
			}

		}
		catch (final Exception e)
		{

			// The reader is null only when its construction failed, in which case there are no
			// headers or line to report.
			if (reader != null)
			{
				throw new SerializationException(
						"headers " + Arrays.toString(reader.getHeaders()) + " line [" + (reader.getCurrentRecord() + 2) + "] content ["
								+ reader.getRawRecord() + "]", e);
			}
			else
			{
				throw new SerializationException(e);
			}
		}
		finally
		{
			if (reader != null)
			{
				reader.close();
			}
		}

	}

	// Rebuilds ManyToManyRelationData by grouping consecutive rows with the same owner. Column 0
	// is the owner and column 1 is the counterpart, whatever their names. Each group carries
	// relationAttributeAttributeName as its owning attribute name.
	@Override
	public void deserializeMany2ManyRelation(final DeserializationCallback<ManyToManyRelationData> callback, final String ownerType,
			final String counterPartType, final String relationAttributeAttributeName, final InputStream inputStream)
			throws IOException
	{

		CsvReader reader = null;
		try
		{
			reader = new CsvReader(inputStream, Charset.forName("UTF-8"));
			final boolean hasHeaders = reader.readHeaders();
			if (!hasHeaders)
			{
				throw new SerializationException("You must provide a header in csv file");
			}

			final String owningSideHeader = reader.getHeaders()[0];
			final String counterPartSideHeader = reader.getHeaders()[1];

			HybrisId previousId = null;
			Collection<HybrisId> counterPartIds = new ArrayList<>();

			// The first row is read apart so that previousId is set before the loop compares
			// owners.
			if (reader.readRecord())
			{
				previousId = createHybrisId(reader.get(owningSideHeader), ownerType);
				counterPartIds.add(createHybrisId(reader.get(counterPartSideHeader), counterPartType));
			}

			while (reader.readRecord())
			{
				final HybrisId owningSideId = createHybrisId(reader.get(owningSideHeader), ownerType);
				final HybrisId counterPartId = createHybrisId(reader.get(counterPartSideHeader), counterPartType);

				// An owner change closes the previous group. The counterpart list is then cleared
				// and refilled for the new owner.
				if (!owningSideId.equals(previousId))
				{
					final ManyToManyRelationData data = new ManyToManyRelationData(previousId, counterPartIds);
					data.setOwningAttributeName(relationAttributeAttributeName);
					callback.handleDeserializedData(data);
					counterPartIds.clear();
					previousId = owningSideId;
				}
				counterPartIds.add(counterPartId);

			}

			// A file with only a header produces no callback.
			if (previousId != null)
			{
				final ManyToManyRelationData data = new ManyToManyRelationData(previousId, counterPartIds);
				data.setOwningAttributeName(relationAttributeAttributeName);
				callback.handleDeserializedData(data);
			}

		}
		catch (final Exception e)
		{

			if (reader != null)
			{
				throw new SerializationException(
						"headers " + Arrays.toString(reader.getHeaders()) + " line [" + (reader.getCurrentRecord() + 2) + "] content ["
								+ reader.getRawRecord() + "]", e);
			}
			else
			{
				throw new SerializationException(e);
			}
		}
		finally
		{
			if (reader != null)
			{
				reader.close();
			}
		}

	}

	// Writes one row per map entry: the owner id, then the key and then the value, each as one
	// cell or as value-type member cells. With a value-type value of members a and b, the header
	// is "ownerId,key,value.a,value.b". A null map writes nothing.
	@Override
	public <K, V> void serializeMap(final HybrisId id, final Map<K, V> map, final MapAttribute mapAttribute,
			final boolean withHeaders,
			final Writer writer)
	{
		try
		{
			if (map == null)
			{
				return;
			}

			final AbstractTypeSystemType typeOfKey = mapAttribute.getKeyReference();
			final AbstractTypeSystemType typeOfValue = mapAttribute.getValueReference();

			final CsvWriter csvWriter = new CsvWriter(writer, ',');
			if (withHeaders)
			{
				csvWriter.write(MAP_OWNER_COLUMN_HEADER, true);
				if (typeOfKey instanceof ValueType)
				{
					serializeValueTypeHeader((ValueType) typeOfKey, "key" + VALUE_TYPE_MEMBER_SEP, csvWriter);
				}
				else
				{
					csvWriter.write("key", true);
				}
				if (typeOfValue instanceof ValueType)
				{
					serializeValueTypeHeader((ValueType) typeOfValue, "value" + VALUE_TYPE_MEMBER_SEP, csvWriter);
				}
				else
				{
					csvWriter.write("value", true);
				}
				csvWriter.endRecord();
			}

			// The same owner id is repeated in every row so that deserializeMap can group the rows
			// again.
			final String ownerId = HybrisId.toStingNoTenant(id);
			for (final Map.Entry<K, V> mapEntry : map.entrySet())
			{
				csvWriter.write(ownerId, true);
				if (typeOfKey instanceof ValueType)
				{
					final String[] convertedValue = convertFromValueType((ValueType) typeOfKey, mapEntry.getKey());
					for (final String element : convertedValue)
					{
						csvWriter.write(writeAsString(element), true);
					}
				}
				else
				{
					csvWriter.write(conversionService.convert(mapEntry.getKey(), String.class), true);
				}

				if (typeOfValue instanceof ValueType)
				{
					final String[] convertedValue = convertFromValueType((ValueType) typeOfValue, mapEntry.getValue());
					for (final String element : convertedValue)
					{
						csvWriter.write(writeAsString(element), true);
					}
				}
				else
				{
					csvWriter.write(conversionService.convert(mapEntry.getValue(), String.class), true);
				}

				csvWriter.endRecord();
			}

		}
		catch (final IOException e)
		{
			throw new SystemException(e);
		}
	}

	// Sorts the header columns after column 0 by prefix into key and value columns, rejects any
	// other header, then converts each row's key and value and groups consecutive rows of the same
	// owner into MapData. The owner type comes from the map attribute's enclosing type. The file
	// keeps key and value columns in the order they appear.
	@Override
	public <K, V> void deserializeMap(final DeserializationCallback<MapData<K, V>> callback, final MapAttribute mapAttribute,
			final InputStream inputStream,
			final Map<String, String> directives) throws IOException
	{

		final AbstractTypeSystemType typeOfKey = mapAttribute.getKeyReference();
		final AbstractTypeSystemType typeOfValue = mapAttribute.getValueReference();

		final boolean isKeyMultiColumn = typeOfKey instanceof ValueType;
		final boolean isValueMultiColumn = typeOfValue instanceof ValueType;

		final String ownerTypecode = mapAttribute.getEnclosingType().getTypeCode();

		CsvReader reader = null;
		try
		{
			reader = new CsvReader(inputStream, Charset.forName("UTF-8"));
			final boolean hasHeaders = reader.readHeaders();
			if (!hasHeaders)
			{
				throw new SerializationException("You must provide a header in csv file for Map");
			}

			final String ownerColumnHeader = reader.getHeaders()[0];
			final List<String> keyColumnHeaders = new ArrayList<>();
			final List<String> valueColumnHeaders = new ArrayList<>();

			for (int i = 1; i < reader.getHeaderCount(); i++)
			{
				final String header = reader.getHeader(i);
				// Only the prefix is checked, so "key" and "key.amount" both count as key columns.
				if (header.startsWith("key"))
				{
					keyColumnHeaders.add(header);
				}
				else if (header.startsWith("value"))
				{
					valueColumnHeaders.add(header);
				}
				else
				{
					throw new SerializationException("Unknown header for a Map: " + header);
				}
			}

			HybrisId previousId = null;
			final List<MapDataEntry<K, V>> values = new ArrayList<>();

			while (reader.readRecord())
			{

				final String ownerIdNoTenant = reader.get(ownerColumnHeader);
				final K key;
				if (isKeyMultiColumn)
				{
					key = deserializedValueTypeMapElement((ValueType) typeOfKey, keyColumnHeaders, reader, directives);
				}
				else
				{
					// A single-column key reads only the first key header. Any further key columns
					// are ignored.
					final String asString = reader.get(keyColumnHeaders.iterator().next());
					key = (K) convertFromString(asString, typeOfKey.getBackingClazz(), directives);
				}

				final V value;
				if (isValueMultiColumn)
				{
					value = deserializedValueTypeMapElement((ValueType) typeOfValue, valueColumnHeaders, reader, directives);
				}
				else
				{
					final String asString = reader.get(valueColumnHeaders.iterator().next());
					value = (V) convertFromString(asString, typeOfValue.getBackingClazz(), directives);
				}

				final HybrisId ownerId = createHybrisId(ownerIdNoTenant, ownerTypecode);

				// The first row sets previousId, so the comparison below starts a new group only
				// on a real owner change.
				if (previousId == null)
				{
					previousId = ownerId;
				}
				if (!ownerId.equals(previousId))
				{
					callback.handleDeserializedData(new MapData<>(previousId, values));
					values.clear();
					previousId = ownerId;
				}

				values.add(new MapDataEntry<>(key, value));
			}
			// A file with only a header produces no callback.
			if (previousId != null)
			{
				callback.handleDeserializedData(new MapData<>(previousId, values));
			}
		}
		catch (final Exception e)
		{
			if (reader != null)
			{
				throw new SerializationException(
						"headers " + Arrays.toString(reader.getHeaders()) + " line [" + (reader.getCurrentRecord() + 2) + "] content ["
								+ reader.getRawRecord() + "]", e);
			}
			else
			{
				throw new SerializationException(e);
			}
		}
		finally
		{
			if (reader != null)
			{
				reader.close();
			}
		}
	}

	// Builds one value-type instance from the listed columns. "key.amount" splits into "key" and
	// "amount", and the cell is stored under "amount". A header with no "." has no second part and
	// fails on the index. Unlike entity columns, empty cells are kept, and the marker is turned
	// into "" for every member whatever its type.
	private <T> T deserializedValueTypeMapElement(final ValueType valueType, final List<String> headers, final CsvReader reader,
			final Map<String, String> directives)
			throws IOException
	{
		final Map<String, Object> memberMap = new HashMap<>();

		for (final String header : headers)
		{

			final String splitter = "[" + VALUE_TYPE_MEMBER_SEP + "]";
			final String[] headerParts = header.split(splitter);
			final String memberName = headerParts[1];
			final String memberValue = reader.get(header);
			memberMap.put(memberName, customizeEmptyStringValue(memberValue, directives));
		}

		return (T) convert(valueType, memberMap);
	}

	// Types that are managed objects or HybrisId are read as ids with no type code and the current
	// tenant, and an empty or null cell becomes null. Only String targets get the empty-string
	// marker mapping. Everything else goes through conversionService.
	private <T> T convertFromString(final String value, final Class<T> clazz, final Map<String, String> directives)
	{
		if (ManagedObject.class.isAssignableFrom(clazz) || HybrisId.class.isAssignableFrom(clazz))
		{
			if (value == null || value.isEmpty())
			{
				return null;
			}
			return (T) createHybrisId(value, null);
		}

		final String customizedValue = String.class == clazz ? customizeEmptyStringValue(value, directives) : value;

		return conversionService.convert(customizedValue, clazz);
	}

	// Writes the cells for one attribute, and for a localized one the cells for one locale. The
	// "id" attribute is taken from the record's HybrisId rather than its attribute map. A missing
	// locale map or locale entry gives null, which convertToString turns into empty cells.
	private void writeValue(final CsvWriter writer, final EntityRecord record, final Attribute attribute, final Locale locale)
			throws IOException
	{

		final Object value;
		if (locale == null)
		{
			if (ManagedObject.ID.name().equals(attribute.getName()))
			{
				value = record.getHybrisId();
			}
			else
			{
				value = record.getAttribute(attribute.getName());
			}

		}
		else
		{
			final Map<Locale, Object> localeMap = (Map<Locale, Object>) record.getAttribute(attribute.getName());
			if (localeMap != null)
			{
				value = localeMap.get(locale);
			}
			else
			{
				value = null;
			}
		}
		final String[] convertedValue = convertToString(attribute, value);
		for (final String element : convertedValue)
		{
			// Each cell goes through writeAsString, so null cells are written as "".
			writer.write(writeAsString(element)); // NOPMD
		}
	}

	// Null becomes "". Anything else uses String.valueOf.
	private String writeAsString(final Object value)
	{
		return value == null ? "" : String.valueOf(value);
	}

	@Required
	public void setMetadataProvider(final MetadataProvider metadataProvider) // NOPMD
	{
		this.metadataProvider = metadataProvider;
	}

	@Required
	public void setTypeSystem(final TypeSystem typeSystem)
	{
		this.typeSystem = typeSystem;
	}

	// Each string becomes a Locale, e.g. "en". Headers use getLanguage(), and reading compares new
	// Locale(part) against this list.
	public void setLocales(final Collection<String> locales)
	{
		this.locales = new ArrayList<>();
		for (final String locale : locales)
		{
			this.locales.add(new Locale(locale));
		}
	}

	@Required
	public void setValueConverter(final ValueConverter valueConverter)
	{
		this.valueConverter = valueConverter;
	}

	/**
	 * @param tenantContextService
	 *           the tenantContextService to set
	 */
	public void setTenantContextService(final TenantContextService tenantContextService)
	{
		this.tenantContextService = tenantContextService;
	}

	@Required
	public void setConversionService(final ConversionService conversionService)
	{
		this.conversionService = conversionService;
	}

	// Sends each header to a handler by its separators. "_" is tested first, so a header with both
	// "_" and "." is treated as localized. Value-type members are collected raw and converted
	// after all columns are read. The record gets the current tenant and the type's code.
	private EntityRecord deserializeSingleCsvLine(final ManagedObjectType managedObject, final CsvReader reader,
			final Map<String, String> directives) // NOPMD
			throws IOException
	{

		final Map<String, Object> values = new HashMap<>();

		for (final String columnHeader : reader.getHeaders())
		{
			if (columnHeader.contains(LOCALE_SEP))
			{
				deserializeLocalizedAttribute(managedObject, reader, values, columnHeader, directives);
			}
			else if (columnHeader.contains(VALUE_TYPE_MEMBER_SEP))
			{
				deserializeValueTypeAttribute(managedObject, reader, values, columnHeader, directives);
			}
			else
			{
				deserializeSimpleAttribute(managedObject, reader, values, columnHeader, directives);
			}
		}

		deserializeValueTypes(managedObject.getTypeCode(), values);

		return new EntityRecord(tenantContextService.getCurrentTenant(), managedObject.getTypeCode(), values);
	}

	// Splits "name_lang" into exactly two parts, resolves the attribute (which may be dynamic) and
	// rejects locales not configured. An empty cell adds nothing. A non-empty one goes either into
	// the property map or into a Locale-to-value map stored under the attribute name.
	private void deserializeLocalizedAttribute(final ManagedObjectType managedObject, final CsvReader reader,
			final Map<String, Object> values,
			final String columnHeader, final Map<String, String> directives) throws IOException
	{
		final String[] columnHeaderParts = columnHeader.split(LOCALE_SEP);
		if (columnHeaderParts.length != 2)
		{
			throw new IllegalArgumentException("Cannot parse column header as Localized Attribute: \"" + columnHeader + "\"");
		}

		final Locale locale = new Locale(columnHeaderParts[1]);
		final Attribute attribute = getAttribute(managedObject, columnHeaderParts[0]);

		if (!locales.contains(locale))
		{
			throw new SerializationException("Unsupported locale " + locale + ", supported locales are: " + locales);
		}

		String value = reader.get(columnHeader);
		if (!value.isEmpty())
		{
			// The marker is mapped only for String attributes, so "<empty>" in a numeric column
			// reaches the converter unchanged.
			value = isStringValue(attribute) ? customizeEmptyStringValue(value, directives) : value;
			if (attribute.isProperty())
			{
				deserializeProperty(attribute, locale, value, values);
			}
			else
			{
				Map<Locale, Object> locValues = (Map<Locale, Object>) values.get(columnHeaderParts[0]);
				if (locValues == null)
				{
					locValues = new HashMap<>();
					values.put(columnHeaderParts[0], locValues);
				}
				locValues.put(locale, convert(attribute, value));
			}
		}

	}

	// Stores the raw member string under attribute name and member name in the internal map.
	// Schemaless (property) attributes are rejected. If every member cell of an attribute is
	// empty, no entry is made and the attribute is absent from the record.
	private void deserializeValueTypeAttribute(final ManagedObjectType managedObjectType, final CsvReader reader,
			final Map<String, Object> values,
			final String columnHeader, final Map<String, String> directives) throws IOException
	{
		final String splitter = "[" + VALUE_TYPE_MEMBER_SEP + "]";
		final String[] columnHeaderParts = columnHeader.split(splitter);
		if (columnHeaderParts.length != 2)
		{
			throw new IllegalArgumentException("Cannot deserialize column: " + columnHeader);
		}

		final String attributeName = columnHeaderParts[0];
		final String valueTypeMember = columnHeaderParts[1];

		final Attribute attribute = getAttribute(managedObjectType, attributeName);
		if (attribute.isProperty())
		{
			throw new SerializationException("Schemaless attributes do not support ValueTypes");
		}

		final ValueType valueType = (ValueType) attribute.getReferencedType();// todo: possible class cast exception, what if
		// its not a value type but a String

		final Attribute member = valueType.getAttribute(valueTypeMember);

		String value = reader.get(columnHeader);
		if (!value.isEmpty())
		{
			final Map<String, Map<String, Object>> valueTypesInternalMap = getValueTypesInternalMap(values);
			Map<String, Object> valueTypeMap = valueTypesInternalMap.get(attributeName);
			if (valueTypeMap == null)
			{
				valueTypeMap = new HashMap<>();
				valueTypesInternalMap.put(attributeName, valueTypeMap);
			}

			// The marker is mapped only for String members, judged by the member's clazz.
			value = String.class.equals(member.getClazz()) ? customizeEmptyStringValue(value, directives) : value;
			valueTypeMap.put(valueTypeMember, value);
		}

	}

	// Same parsing as for entity value types, but into the flat member map of one collection
	// element. Only the member part of the header is used, so the prefix before "." is not checked
	// against the attribute name.
	private void deserializeCollectionValueTypeAttribute(final ValueType valueType, final CsvReader reader,
			final Map<String, Object> values,
			final String columnHeader, final Map<String, String> directives) throws IOException
	{
		final String splitter = "[" + VALUE_TYPE_MEMBER_SEP + "]";
		final String[] columnHeaderParts = columnHeader.split(splitter);
		if (columnHeaderParts.length != 2)
		{
			throw new IllegalArgumentException("Cannot deserialize column: " + columnHeader);
		}
		final String valueTypeMember = columnHeaderParts[1];
		String value = reader.get(columnHeader);
		final Attribute member = valueType.getAttribute(valueTypeMember);
		if (!value.isEmpty())
		{
			value = String.class.equals(member.getClazz()) ? customizeEmptyStringValue(value, directives) : value;
			values.put(valueTypeMember, value);
		}

	}

	// Handles a plain header. A localized attribute without a locale suffix is rejected. An empty
	// cell is skipped, so the attribute stays absent from the record. A property attribute goes
	// into the property map, and anything else is converted and stored under the header name.
	private void deserializeSimpleAttribute(final ManagedObjectType managedObject, final CsvReader reader,
			final Map<String, Object> values,
			final String columnHeader, final Map<String, String> directives) throws IOException
	{
		final Attribute attribute = getAttribute(managedObject, columnHeader);
		if (attribute.getModifierInfo().isLocalized())
		{
			throw new SerializationException("You must specify a locale for localized attribute " + attribute);
		}
		String value = reader.get(columnHeader);
		if (!value.isEmpty())
		{
			value = isStringValue(attribute) ? customizeEmptyStringValue(value, directives) : value;
			if (attribute.isProperty())
			{
				deserializeProperty(attribute, value, values);
			}
			else
			{
				values.put(columnHeader, convert(attribute, value));
			}
		}
	}

	// Turns each collected member map into its value-type object, looking the attribute up again
	// through typeSystem. The internal key is then removed so the record holds only attribute
	// names.
	private void deserializeValueTypes(final String typeCode, final Map<String, Object> values)
	{
		if (values.containsKey(VALUE_TYPES_INTERNAL_MAP))
		{
			final Map<String, Map<String, Object>> valueTypesInternalMap = (Map<String, Map<String, Object>>) values
					.get(VALUE_TYPES_INTERNAL_MAP);
			for (final Map.Entry<String, Map<String, Object>> stringMapEntry : valueTypesInternalMap.entrySet())
			{
				final Map<String, Object> valueTypeMembers = stringMapEntry.getValue();
				values.put(stringMapEntry.getKey(),
						convert((ValueType) typeSystem.getManagedObjectType(typeCode).getAttribute(stringMapEntry.getKey())
								.getReferencedType(), valueTypeMembers));
			}

			values.remove(VALUE_TYPES_INTERNAL_MAP);
		}
	}

	private void deserializeProperty(final Attribute attribute, final String propertyValue, final Map<String, Object> values)
	{
		deserializeProperty(attribute, null, propertyValue, values);
	}

	// Converts the text with the attribute's converter and files it under the attribute name in
	// the property map, nested by locale when a locale is given.
	private void deserializeProperty(final Attribute attribute, final Locale locale, final String propertyValue,
			final Map<String, Object> values)
	{
		final Object convertedValue = convert(attribute, propertyValue);
		addProperty(attribute.getName(), locale, convertedValue, values);
	}

	// Properties live in one map stored under PropertyAware.PROPERTY.name(). Localized ones hold a
	// further Locale-to-value map, created on first use.
	private void addProperty(final String propertyName, final Locale locale, final Object propertyValue,
			final Map<String, Object> values)
	{
		final Map<String, Object> properties = getProperties(values);
		if (locale != null)
		{
			Map<Locale, Object> locValues = (Map<Locale, Object>) properties.get(propertyName);
			if (locValues == null)
			{
				locValues = new HashMap<>();
				properties.put(propertyName, locValues);
			}
			locValues.put(locale, propertyValue);
		}
		else
		{
			properties.put(propertyName, propertyValue);
		}
	}

	// Creates and stores the property map the first time a row needs it.
	private Map<String, Object> getProperties(final Map<String, Object> values)
	{
		Map<String, Object> properties = (Map<String, Object>) values.get(PropertyAware.PROPERTY.name());
		if (properties == null)
		{
			properties = new HashMap<>();
			values.put(PropertyAware.PROPERTY.name(), properties);
		}
		return properties;
	}

	// Creates and stores the internal value-type map the first time a row has a value-type member.
	private Map<String, Map<String, Object>> getValueTypesInternalMap(final Map<String, Object> values)
	{
		Map<String, Map<String, Object>> valueTypesInternalMap = (Map<String, Map<String, Object>>) values
				.get(VALUE_TYPES_INTERNAL_MAP);
		if (valueTypesInternalMap == null)
		{
			valueTypesInternalMap = new HashMap<>();
			values.put(VALUE_TYPES_INTERNAL_MAP, valueTypesInternalMap);
		}
		return valueTypesInternalMap;
	}

	// Declared attributes win. An unknown name fails unless the type is property-aware. Otherwise
	// a DynamicAttribute is built from metadataProvider, and with no metadata it defaults to
	// non-localized String.
	private Attribute getAttribute(final ManagedObjectType managedObjectType, final String attributeName)
	{
		Attribute attribute = managedObjectType.getAttribute(attributeName);
		if (attribute == null)
		{
			if (!managedObjectType.isPropertyAware())
			{
				throw new SerializationException("Unknown attribute " + attributeName);
			}

			final MetadataProvider.MetadataDefinition metadataDefinition = metadataProvider
					.getMetadataDefinition(managedObjectType.getTypeCode(), attributeName);
			if (metadataDefinition == null)
			{
				// locale not supported as this information is not in CSV
				attribute = new DynamicAttribute(attributeName, false, String.class);
			}
			else
			{
				attribute = new DynamicAttribute(attributeName, metadataDefinition.isLocalized(),
						metadataDefinition.getPropertyType());
			}
		}
		return attribute;
	}

	private boolean isStringValue(final Attribute attribute)
	{
		return String.class.equals(attribute.getClazz());
	}

	// Returns "" when the value equals the marker, and otherwise returns the value unchanged. A
	// declared "emptyString" directive replaces the configured marker entirely: with the directive
	// "NULL", the cell "NULL" becomes "" and the configured marker is ignored for that call. With
	// neither a directive nor an active marker, values pass through.
	private String customizeEmptyStringValue(final String value, final Map<String, String> directives)
	{
		final boolean isEmptyStringDirectiveDeclared = directives != null && directives.get("emptyString") != null;

		final boolean isEmptyString;
		if (isEmptyStringDirectiveDeclared)
		{
			// a declared directive takes precedence over the configured marker
			isEmptyString = directives.get("emptyString").equals(value);
		}
		else
		{
			isEmptyString = emptyStringActive && emptyStringValue.equals(value);
		}

		return isEmptyString ? "" : value;
	}

	// Every id read from a file is bound to the current tenant from tenantContextService, since
	// written ids carry no tenant.
	private HybrisId createHybrisId(final String key, final String typeCode)
	{
		return HybrisId.valueOf(key, typeCode, tenantContextService.getCurrentTenant());
	}

	public void setEmptyStringValue(final String emptyStringValue)
	{
		this.emptyStringValue = emptyStringValue;
	}

	public String getEmptyStringValue()
	{
		return emptyStringValue;
	}

	public void setEmptyStringActive(final boolean emptyStringActive)
	{
		this.emptyStringActive = emptyStringActive;
	}

	public boolean isEmptyStringActive()
	{
		return emptyStringActive;
	}

}
