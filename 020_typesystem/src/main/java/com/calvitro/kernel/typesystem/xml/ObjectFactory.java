package com.calvitro.kernel.typesystem.xml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.calvitro.kernel.typesystem.xml
 * package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package: com.calvitro.kernel.typesystem.xml
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link Types }
	 * 
	 */
	public Types createTypes() {
		// JAXB finds this class through @XmlRegistry when a context is built from the package
		// name, and each create method makes its return type known to that context. A new bound
		// class that no existing class refers to needs a method here too. Types is the only class
		// here with @XmlRootElement, so it is the document root.
		return new Types();
	}

	/**
	 * Create an instance of {@link EnumerationsType }
	 * 
	 */
	public EnumerationsType createEnumerationsType() {
		// Each method returns a fresh, empty instance: list getters on it yield empty lists,
		// Boolean-backed flags read false, and required attributes stay null until set.
		return new EnumerationsType();
	}

	/**
	 * Create an instance of {@link ValuetypesType }
	 * 
	 */
	public ValuetypesType createValuetypesType() {
		return new ValuetypesType();
	}

	/**
	 * Create an instance of {@link ManagedobjectsType }
	 * 
	 */
	public ManagedobjectsType createManagedobjectsType() {
		return new ManagedobjectsType();
	}

	/**
	 * Create an instance of {@link RelationType }
	 * 
	 */
	public RelationType createRelationType() {
		return new RelationType();
	}

	/**
	 * Create an instance of {@link ManagedObjectPersistenceType }
	 * 
	 */
	public ManagedObjectPersistenceType createManagedObjectPersistenceType() {
		return new ManagedObjectPersistenceType();
	}

	/**
	 * Create an instance of {@link PkAttributeType }
	 * 
	 */
	public PkAttributeType createPkAttributeType() {
		return new PkAttributeType();
	}

	/**
	 * Create an instance of {@link CodegenerationType }
	 * 
	 */
	public CodegenerationType createCodegenerationType() {
		return new CodegenerationType();
	}

	/**
	 * Create an instance of {@link Constraints }
	 * 
	 */
	public Constraints createConstraints() {
		return new Constraints();
	}

	/**
	 * Create an instance of {@link EnumerationvalueType }
	 * 
	 */
	public EnumerationvalueType createEnumerationvalueType() {
		return new EnumerationvalueType();
	}

	/**
	 * Create an instance of {@link TraitsType }
	 * 
	 */
	public TraitsType createTraitsType() {
		return new TraitsType();
	}

	/**
	 * Create an instance of {@link IndexAttributeType }
	 * 
	 */
	public IndexAttributeType createIndexAttributeType() {
		return new IndexAttributeType();
	}

	/**
	 * Create an instance of {@link AttributesType }
	 * 
	 */
	public AttributesType createAttributesType() {
		return new AttributesType();
	}

	/**
	 * Create an instance of {@link AttributeType }
	 * 
	 */
	public AttributeType createAttributeType() {
		return new AttributeType();
	}

	/**
	 * Create an instance of {@link ManyToManyType }
	 * 
	 */
	public ManyToManyType createManyToManyType() {
		return new ManyToManyType();
	}

	/**
	 * Create an instance of {@link EnumerationvaluesType }
	 * 
	 */
	public EnumerationvaluesType createEnumerationvaluesType() {
		return new EnumerationvaluesType();
	}

	/**
	 * Create an instance of {@link ManagedobjectType }
	 * 
	 */
	public ManagedobjectType createManagedobjectType() {
		return new ManagedobjectType();
	}

	/**
	 * Create an instance of {@link RelationMappingType }
	 * 
	 */
	public RelationMappingType createRelationMappingType() {
		return new RelationMappingType();
	}

	/**
	 * Create an instance of {@link VersionAttributeType }
	 * 
	 */
	public VersionAttributeType createVersionAttributeType() {
		return new VersionAttributeType();
	}

	/**
	 * Create an instance of {@link ModifiersType }
	 * 
	 */
	public ModifiersType createModifiersType() {
		return new ModifiersType();
	}

	/**
	 * Create an instance of {@link IndexType }
	 * 
	 */
	public IndexType createIndexType() {
		return new IndexType();
	}

	/**
	 * Create an instance of {@link ValuetypeType }
	 * 
	 */
	public ValuetypeType createValuetypeType() {
		return new ValuetypeType();
	}

	/**
	 * Create an instance of {@link ValuetypeattributesType }
	 * 
	 */
	public ValuetypeattributesType createValuetypeattributesType() {
		return new ValuetypeattributesType();
	}

	/**
	 * Create an instance of {@link EnumerationType }
	 * 
	 */
	public EnumerationType createEnumerationType() {
		return new EnumerationType();
	}

	/**
	 * Create an instance of {@link Constraint }
	 * 
	 */
	public Constraint createConstraint() {
		return new Constraint();
	}

	/**
	 * Create an instance of {@link ValuetypeattributeType }
	 * 
	 */
	public ValuetypeattributeType createValuetypeattributeType() {
		return new ValuetypeattributeType();
	}

	/**
	 * Create an instance of {@link AttributePersistenceType }
	 * 
	 */
	public AttributePersistenceType createAttributePersistenceType() {
		return new AttributePersistenceType();
	}

	/**
	 * Create an instance of {@link PkType }
	 * 
	 */
	public PkType createPkType() {
		// The factory has no fields and its methods take no arguments, so one instance can be
		// shared, and calling order has no effect.
		return new PkType();
	}

}
