package com.calvitro.kernel.persistence;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.exceptions.SystemException;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Utility class for converting primaryKey into a String without loosing information.
<pre><code>
{@link #join(Object[])}
[column1Value,column2Value,....]=[val1,val2,val3] => val1--val2--val3
{@link #join(Object[], String)}
[column1Value,column2Value,....]=[val1,val2,val3],join_with="==" => val1==val2==val3

{@link #split(String)} 
[column1Value,column2Value,....] = val1--val2--val3 => [val1,val2,val3]

{@link #split(String, String)}
[column1Value,column2Value,....],with="==" = val1==val2==val3 => [val1,val2,val3]
</code></pre>
 * 
 * 
 */
public final class PrimaryKeyUtils {
	
	/**
	 * Must consist of two or more copies of one character; the static block checks this at class
	 * load.
	 */
	private final static String SEPARATOR = "--";
	
	// the single character of the separator, escaped inside string values
	private final static String PART_SEPARATOR;
	
	static {
		isValidSeparator(SEPARATOR);
		// The last character of SEPARATOR. Strings escape every occurrence of this character, not
		// only the full separator.
		PART_SEPARATOR = SEPARATOR.substring(SEPARATOR.length() - 1);
	}
	
	private PrimaryKeyUtils() {
		assert false;
	}
	
	
	/**
	 * Returns nothing. It throws NullPointerException for null and IllegalArgumentException for a
	 * single character or mixed characters.
	 */
	private static void isValidSeparator(final String separator) {
		Preconditions.checkNotNull(separator, "separator cannot be null!");
		Preconditions.checkArgument(separator.length() > 1, "Separator must have more than one character!");
		// ensure all characters are identical with the first
		final char pattern = separator.charAt(0);
		for (final char character : separator.toCharArray()) {
			Preconditions.checkArgument(character == pattern, "Separator must contain the same characters!");
		}
		
	}
	
	/**
	 * Concatenates array of object values into a string, using separator {@value #SEPARATOR} and escaping characters if found in {@code values}.
	 * 
	 * @param values array of values to join. Must not be null or empty
	 * 
	 * @return joined string
	 *  
	 */
	public static String join(final Object[] values) {
		return join(values, SEPARATOR);
	}
	
	/**
	 * Concatenates array of object values into a string, using {@code separator} and escaping characters if found in {@code values}.
	 * 
	 * @param values array of values to join. Must not be null or empty
	 * @param separator a string separator. Must not be null or empty.
	 * 
	 * @return joined string
	 *  
	 */
	public static String join(final Object[] values, final String separator) {
		Preconditions.checkArgument(values != null && values.length != 0, "values cannot be null and empty!");
		isValidSeparator(separator);
		final StringBuilder keyBuilder = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			Object value = values[i];
			// Dates are written as epoch milliseconds, so split yields the number rather than a
			// Date.
			if (value instanceof Date) {
				final Date date = (Date) value;
				final long time = date.getTime();
				keyBuilder.append(time);
			} else 
			if (value instanceof String) {
				// escape only strings
				final String toEscapeString = separator.substring(separator.length() - 1);
				keyBuilder.append(escape((String) value, toEscapeString));
			} else {
				// Other values are appended as text, so null becomes "null" and is not escaped.
				keyBuilder.append(value);
			}
			
			// No trailing separator: n values give n-1 separators.
			if (i < values.length - 1) {
				keyBuilder.append(separator);
			}
		}
		return keyBuilder.toString();
	}
	
	/**
	 * Splits the string in parts using {@value #SEPARATOR} as separator.
	 */
	public static String[] split(final String string) {
		return split(string, SEPARATOR);
	}
	
	/**
	 * Splits the string in parts - preserving trailing empty parts - using {@code separator}
	 * as separator.
	 */
	public static String[] split(final String string, final String separator) {
		isValidSeparator(separator);
		// Limit -1 keeps trailing empty parts, so "a--" gives ["a", ""]. The separator is used as
		// a regular expression, and parts stay escaped until unescape is called.
		return string.split(separator, -1);
	}
	
	public static String escape(final String string) {
		return escape(string, PART_SEPARATOR);
	}
	
	/**
	 * Replaces the separator sequences with an escaped equivalent, using a backslash as escape character.<br>
	 * Escape character is inserted left and right from the separator string. 
	 */
	public static String escape(final String string, final String toEscapeString) {
		// Both arguments are regular-expression strings. toEscapeString is matched as a pattern,
		// and each "\\\\" in the replacement emits one backslash.
		return string.replaceAll(toEscapeString, "\\\\" + toEscapeString + "\\\\");
	}
	
	public static String unescape(final String escapedString) {
		return unescape(escapedString, PART_SEPARATOR);
	}
	
	/**
	 * Replaces the escaped sequences with an non escaped equivalent.
	 */
	public static String unescape(final String escapedString, final String toUnescapeString) {
		// Reverses escape for one character; for example, "a\-\b" becomes "a-b" again.
		return escapedString.replaceAll("\\\\" + toUnescapeString + "\\\\", toUnescapeString);
	}

	/**
	 * Creates {@link HybrisId} for the specified {@link ManagedObjectType} based on the specified attributes values. Returns <code>null</code> if
	 * the specified type doesn't have a natural PK.
	 */
	public static HybrisId createNaturalKey(final ManagedObjectType objectType, final String tenant, final Map<String, Object> values) {
		Preconditions.checkNotNull(objectType, "object's type cannot be null");
		Preconditions.checkNotNull(tenant, "tenant cannot be null");
		Preconditions.checkNotNull(values, "values cannot be null");

		// Null means the type has no natural primary key; a missing attribute throws
		// SystemException instead.
		String key = createNaturalKeyFromValues(objectType, values);

		return key != null ? HybrisId.valueOf(key, objectType.getTypeCode(), tenant) : null;
	}

	/**
	 * Same as {@link #createNaturalKey(ManagedObjectType, String, Map)} with the record's tenant and values.
	 */
	public static HybrisId createNaturalKey(final ManagedObjectType objectType, final EntityRecord record) {
		Preconditions.checkNotNull(record, "record cannot be null");
		return createNaturalKey(objectType, record.getTenant(), record.getValuesMap());
	}

	/**
	 * Verifies if specified key for the specified type is valid based on passed attributes values.
	 * 
	 * @param type
	 *            managed object type; can't be <code>null</code>
	 * @param key
	 *            key
	 * @param values
	 *            values used to create key; can't be <code>null</code>
	 * @return <code>true</code> if key is equal to system generated key based on passed values
	 * @throws SystemException
	 *             is thrown if not enough values specified or the type has no natural primary key
	 */
	public static boolean isNaturalKeyValid(final ManagedObjectType type, final String key, final Map<String, Object> values) {
		Preconditions.checkNotNull(type, "type cannot be null");
		Preconditions.checkNotNull(key, "key cannot be null");
		Preconditions.checkNotNull(values, "values cannot be null");

		String expectedKey = createNaturalKeyFromValues(type, values);
		if (expectedKey == null) {
			// A type without a natural key throws instead of returning false.
			throw new SystemException(type.getTypeCode() + " doesn't have natural primary key");
		}

		// Exact string comparison, so escaping and date milliseconds must match too.
		return expectedKey.equals(key);
	}

	private static String createNaturalKeyFromValues(final ManagedObjectType type, final Map<String, Object> values) {
		// The order of key parts follows the iteration order of getNaturalPrimaryKey; a different
		// order gives a different key string.
		Collection<Attribute> naturalPkAttributes = type.getNaturalPrimaryKey();
		if (naturalPkAttributes.isEmpty()) {
			// doesn't have a natural primary key, return null
			return null;
		}

		List<Object> keyValues = new ArrayList<>();
		for (Attribute attribute : naturalPkAttributes) {
			Object value = values.get(attribute.getName());
			// An absent key and a null value are treated alike and rejected.
			if (value == null) {
				throw new SystemException("Mandatory attributes must be already set when creation of the "
						+ HybrisId.class.getSimpleName() + " is executed. Missing attribute name: \""
						+ attribute.getName() + "\"");
			}
			keyValues.add(value);
		}

		// Always joins with SEPARATOR; for example, values "x" and 42 give "x--42".
		return PrimaryKeyUtils.join(keyValues.toArray());
	}
}
