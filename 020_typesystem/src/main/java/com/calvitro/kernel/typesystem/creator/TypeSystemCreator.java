/*
 * Builds the starting type-system definition: one Types root holding a single empty
 * managed-objects node and a single empty enumerations node, with the mandatory ManagedObject type
 * added to the managed-objects node. All the work happens in the constructor: createTypes builds
 * the root, createManagedObject builds a type with every child node present, createAttribute adds
 * its attributes, and the root is stored in typesCollection. createTypeSystem and build both only
 * return that stored collection.
 */
package com.calvitro.kernel.typesystem.creator;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.typesystem.model.AbstractTypeSystemType;
import com.calvitro.kernel.typesystem.xml.AttributeType;
import com.calvitro.kernel.typesystem.xml.AttributesType;
import com.calvitro.kernel.typesystem.xml.CodegenerationType;
import com.calvitro.kernel.typesystem.xml.EnumerationsType;
import com.calvitro.kernel.typesystem.xml.ManagedObjectPersistenceType;
import com.calvitro.kernel.typesystem.xml.ManagedobjectType;
import com.calvitro.kernel.typesystem.xml.ManagedobjectsType;
import com.calvitro.kernel.typesystem.xml.ModifiersType;
import com.calvitro.kernel.typesystem.xml.PkType;
import com.calvitro.kernel.typesystem.xml.Types;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;

public class TypeSystemCreator {

    private static final String TYPE_SYSTEM_TYPE = "TypeSystemType";

    /**
     * Holds exactly one Types root, added at the end of the constructor and never replaced.
     */
    private final Collection<Types> typesCollection = new LinkedList<>();


    public TypeSystemCreator() {
        final Types types = createTypes();

        // Index 0 always exists because createTypes has just added exactly one managed-objects
        // node.
        final ManagedobjectsType managedObjects = types.getManagedobjects().get(0);

        // add mandatory object for type system
        final ManagedobjectType managedObjectType = createManagedObject("ManagedObject");
        // getCodegeneration is non-null here because createManagedObject always sets it. The class
        // name it built from the model package is replaced by ManagedObject's own class name.
        managedObjectType.getCodegeneration().setClazz(ManagedObject.class.getName());
        // Clears the TypeSystemType parent that createManagedObject set, so ManagedObject is
        // declared with no supertype.
        managedObjectType.setExtends(null);

        // Attribute types are stored as simple names, for example "HybrisId" and "Date" rather
        // than "java.util.Date". The names come from ManagedObject's ID, CREATIONTIME and
        // MODIFIEDTIME constants, and none of the three attributes is localized.
        managedObjectType.getAttributes().getAttribute()
                        .add(createAttribute(ManagedObject.ID.name(), HybrisId.class.getSimpleName(), false));
        managedObjectType.getAttributes().getAttribute()
                        .add(createAttribute(ManagedObject.CREATIONTIME.name(), Date.class.getSimpleName(), false));
        managedObjectType.getAttributes().getAttribute()
                        .add(createAttribute(ManagedObject.MODIFIEDTIME.name(), Date.class.getSimpleName(), false));

        // The type is added only after its attributes are filled in, so the tree holds it in its
        // finished form.
        managedObjects.getManagedobject().add(managedObjectType);
        typesCollection.add(types);
    }


    /**
     * @return the root elements of the created type system
     */
    public Collection<Types> createTypeSystem() {
        // Returns the same collection instance as build, with no copy, so a change made through
        // either method is seen by the other.
        return typesCollection;
    }


    public Collection<Types> build() {
        return typesCollection;
    }


    /**
     * The constructor reads these lists by index 0, so each must receive exactly one node here.
     */
    private Types createTypes() {
        final Types types = new Types();
        // add an empty 'managedobjects' node
        final ManagedobjectsType managedObjects = new ManagedobjectsType();
        types.getManagedobjects().add(managedObjects);

        final EnumerationsType enums = new EnumerationsType();
        types.getEnumerations().add(enums);

        return types;
    }


    /**
     * Every type created here is abstract, not generated, and extends TypeSystemType. Its
     * persistence, attributes and pk nodes are empty but never null, so callers can add to them
     * directly. For example, code "Foo" gives class com.calvitro.kernel.typesystem.model.Foo.
     */
    private ManagedobjectType createManagedObject(final String code) {
        final ManagedobjectType type = new ManagedobjectType();
        type.setCode(code);
        type.setAbstract(Boolean.TRUE);
        // The constructor overrides this parent for the root ManagedObject type.
        type.setExtends(TYPE_SYSTEM_TYPE);

        final CodegenerationType codeGeneration = new CodegenerationType();
        codeGeneration.setGenerate(Boolean.FALSE);
        codeGeneration.setClazz(AbstractTypeSystemType.class.getPackage().getName() + "." + code);

        type.setCodegeneration(codeGeneration);

        final ManagedObjectPersistenceType persistence = new ManagedObjectPersistenceType();
        type.setPersistence(persistence);

        final AttributesType attributes = new AttributesType();
        type.setAttributes(attributes);

        final PkType pkType = new PkType();
        type.setPk(pkType);
        return type;
    }


    /**
     * The modifiers node is created empty but always set, so later code can fill it without a null
     * check. The type is a simple name, for example "Date".
     */
    private AttributeType createAttribute(final String attributeName, final String type, final boolean localized) {
        final AttributeType attribute = new AttributeType();
        attribute.setName(attributeName);
        attribute.setType(type);
        attribute.setLocalized(localized);

        final ModifiersType modifiers = new ModifiersType();
        attribute.setModifiers(modifiers);
        return attribute;
    }

}
