/*
 * Converts a type-system model object into its JAXB XML counterpart and carries it together with
 * an extension name, package name and code. Each typed constructor first builds the XML object
 * through the static converters and then hands it to the generic constructor, which rejects a null
 * converted type or a null code with an IllegalArgumentException. The converters call each other
 * to fill nested parts: a managed object gets its persistence, version attribute and
 * code-generation settings, and an enumeration gets its code-generation settings and value codes.
 * The resulting wrapper is read-only.
 */
package com.calvitro.kernel.typesystem.builder;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.CodeGeneration;
import com.calvitro.kernel.typesystem.model.EnumerationType;
import com.calvitro.kernel.typesystem.model.EnumerationValue;
import com.calvitro.kernel.typesystem.model.ManagedObjectPersistence;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.ValueType;
import com.calvitro.kernel.typesystem.xml.CodegenerationType;
import com.calvitro.kernel.typesystem.xml.EnumerationvalueType;
import com.calvitro.kernel.typesystem.xml.EnumerationvaluesType;
import com.calvitro.kernel.typesystem.xml.ManagedObjectPersistenceType;
import com.calvitro.kernel.typesystem.xml.ManagedobjectType;
import com.calvitro.kernel.typesystem.xml.VersionAttributeType;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;

/**
 * T is the XML type produced by the chosen constructor. The managed-object and enumeration
 * constructors cast to T without a check, so a wrong T only fails when getType's result is used.
 */
public class JaxbWrapper<T> {

    private final String extension;
    private final String code;
    private final T type;
    private final String packageName;

    public JaxbWrapper(final String extension, String packageName, final T type, final String code) {
        // A null ManagedObjectType is converted to null, so it is rejected here rather than by the
        // converter.
        Preconditions.checkArgument(type != null, "Type has to have a value");
        Preconditions.checkArgument(code != null, "Code has to have a value");
        this.extension = extension;
        this.type = type;
        this.code = code;
        this.packageName = packageName;
    }

    public JaxbWrapper(final String extensionName, final String packageName, final ManagedObjectType type,
            final String code) {
        this(extensionName, packageName, (T) managedObject(type), code);
    }

    public JaxbWrapper(final String extensionName, final String packageName, final EnumerationType type,
            final String code) {
        this(extensionName, packageName, (T) enumeration(type), code);
    }

    public JaxbWrapper(final String extensionName, final String packageName, final ValueType value,
            final String code) {
        throw new NotImplementedException();
    }

    /**
     * Copies the abstract flag, type code, supertype code, persistence name, version attribute
     * name and code-generation settings. Indexes and other persistence settings are not carried
     * over.
     */
    private static Object managedObject(final ManagedObjectType type) {
        if (type == null) {
            return null;
        }
        final ManagedobjectType mo = new ManagedobjectType();
        mo.setAbstract(type.isAbstract());
        mo.setCode(type.getTypeCode());
        // The XML extends value holds only the supertype's code, or null for a type without a
        // supertype.
        mo.setExtends(type.getSuperType() == null ? null : type.getSuperType().getTypeCode());
        mo.setPersistence(persistence(type.getPersistenceInfo()));
        mo.setVersionattribute(versionAttribute(type.getVersionAttribute()));
        mo.setCodegeneration(codeGeneration(type.getCodeGenerationInfo()));
        return mo;
    }

    /**
     * A null code-generation setting gives a null XML element, so the element is left unset on the
     * parent.
     */
    private static CodegenerationType codeGeneration(final CodeGeneration codeGenerationInfo) {
        if (codeGenerationInfo == null) {
            return null;
        }
        final CodegenerationType ret = new CodegenerationType();
        ret.setClazz(codeGenerationInfo.getClassName());
        ret.setGenerate(codeGenerationInfo.isGenerate());
        return ret;
    }

    /**
     * Only the name of the version attribute is carried over; a null attribute leaves the element
     * unset.
     */
    private static VersionAttributeType versionAttribute(final Attribute attribute) {
        if (attribute == null) {
            return null;
        }
        final VersionAttributeType ret = new VersionAttributeType();
        ret.setName(attribute.getName());
        return ret;
    }

    /**
     * Only the persistence name is copied, so a missing name stays null in the XML.
     */
    private static ManagedObjectPersistenceType persistence(final ManagedObjectPersistence persistenceInfo) {
        final ManagedObjectPersistenceType ret = new ManagedObjectPersistenceType();
        ret.setName(persistenceInfo.getName());
        return ret;
    }

    /**
     * Builds the XML enumeration from the type code, the code-generation settings and the value
     * codes.
     */
    private static Object enumeration(final EnumerationType type) {
        final com.calvitro.kernel.typesystem.xml.EnumerationType ret = new com.calvitro.kernel.typesystem.xml.EnumerationType();
        ret.setCode(type.getTypeCode());
        ret.setCodegeneration(codeGeneration(type.getCodeGenerationInfo()));
        ret.setValues(enumValues(type.getValues()));
        return ret;
    }

    private static EnumerationvaluesType enumValues(final Collection<EnumerationValue> values) {
        final EnumerationvaluesType ret = new EnumerationvaluesType();
        // Codes are added to the list returned by getValue, so the result is filled through that
        // list rather than through a setter. The XML values keep the order in which the collection
        // iterates, and an empty collection gives an empty values element.
        final List<EnumerationvalueType> enumVals = ret.getValue();
        for (EnumerationValue enumerationValue : values) {
            final EnumerationvalueType val = new EnumerationvalueType();
            val.setCode(enumerationValue.getCode());
            enumVals.add(val);
        }
        return ret;
    }

    public String getExtension() {
        return extension;
    }

    public String getCode() {
        return code;
    }

    public T getType() {
        return type;
    }

    public String getPackageName() {
        return packageName;
    }

}
