package com.calvitro.kernel.typesystem.model;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.typesystem.TypeSystemValidationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Built in two steps: the constructor sets the flags, then updateReferences wires the type graph
 * once. Sub/super type getters and getNaturalPrimaryKey throw NullPointerException before that,
 * because unmodifiable wrappers reject null.
 */
public class ManagedObjectType extends AbstractTypeSystemType {

	private ManagedObjectType superType;
	private final boolean abstractFlag;
	private final boolean propertyAware;
	private final boolean tracked;
	private Collection<ManagedObjectType> subTypes;
	private Collection<ManagedObjectType>	allSubTypes;
	private Collection<ManagedObjectType>	allNonAbstractSubTypes;	
	private List<ManagedObjectType> superTypes;
	private ManagedObjectPersistence persistenceInfo;
	private CodeGeneration codeGenerationInfo;
	private final Map<String,Attribute>  declaredAttributes;
	private final Map<String,Attribute>  inheritedAttributes;
	private Collection<Attribute> primaryKey;
	private final Collection<String>	traits;
	private Attribute versionAttribute;
	private final boolean deprecated;	
	
	public ManagedObjectType(String extensionName, String code, String description, boolean abstractFlag, boolean propertyAware,	boolean tracked, boolean deprecated,
			Collection<String> traits) {
		super(extensionName, code, description);
		this.abstractFlag = abstractFlag;
		this.propertyAware = propertyAware;
		this.tracked = tracked;
		declaredAttributes = new LinkedHashMap<>();
		inheritedAttributes = new LinkedHashMap<>();
		this.deprecated = deprecated;
		// Kept by reference. getTraits only wraps it, so a null traits argument makes getTraits
		// throw.
		this.traits = traits;
	}
	
	/** @return the super type of this type, may be null*/
	public ManagedObjectType getSuperType() {
		return superType;
	}
	
	/** @return true if the type is abstract*/
	public boolean isAbstract() {
		return abstractFlag;
	}

	/** @return true if instances of this type are property aware*/
	public boolean isPropertyAware() {
		return propertyAware;
	}
	
	/** @return true if instances of this type are change aware, i.e. ChangeSets are produced*/
	public boolean isTracked() {
		return tracked;
	}

	public boolean isDeprecated() {
		return deprecated;
	}

	/** @return the backend specific persistence information*/
	public ManagedObjectPersistence getPersistenceInfo() {
		return persistenceInfo;
	}
	/** @return the attributes locally declared by this type*/
	public Collection<Attribute> getDeclaredAttributes() {
		return Collections.unmodifiableCollection(declaredAttributes.values());
	}
	
	/** @return the attributes declared  or inherited by this type*/
	public Collection<Attribute> getAttributes() {
		// Declared attributes come first, then inherited ones. updateReferences rejects a name in
		// both maps, so no name appears twice.
		final List<Attribute> result=new ArrayList<>(declaredAttributes.values());
		result.addAll(inheritedAttributes.values());
		return Collections.unmodifiableCollection(result);
	}
	
	/** @return the attributes inherited by this type*/
	public Collection<Attribute> getInheritedAttributes() {
		return Collections.unmodifiableCollection(inheritedAttributes.values());
	}

	/**
	 * @param attributeName the attribute name
	 * @return an Attribute if there is a local attribute with the given name otherwise null.
	 */
	public Attribute getDeclaredAttribute(String attributeName) {
		return declaredAttributes.get(attributeName);
	}
	
	/**
	 * @param attributeName the attribute name
	 * @return an Attribute if there is an Attribute declared or inherited by this type with the given name otherwise null.
	 */
	public Attribute getAttribute(String attributeName) {
		Attribute result=declaredAttributes.get(attributeName);
		// Declared attributes are checked first. Since overlaps are rejected, this simply searches
		// both maps.
		if(result==null) return inheritedAttributes.get(attributeName);
		return result;
	}

	/**
	 * @return The Attribute whose ModifierInfo marks it as version attribute or null if none exists.
	 */
	public Attribute getVersionAttribute() {
		return versionAttribute;
	}

	/** @return all super types i.e. the transitive closure of the listed super types
	 * The super types are returned in order, the first element being immediate super type the last element being root
	 *  (neither root Object nor the artificial root HybrisType)*/
	public List<ManagedObjectType> getAllSuperTypes() {
		return Collections.unmodifiableList(superTypes);
	}
	
	/** @return types which have this as super type*/
	public Collection<ManagedObjectType> getSubTypes() {
		return Collections.unmodifiableCollection(subTypes);
	}
	
	/** @return all types which are subtypes i.e. transitive closure of this.getSubTypes()*/
	public Collection<ManagedObjectType> getAllSubTypes() {
		return Collections.unmodifiableCollection(allSubTypes);
	}

	/** @return all types which are non abstract subtypes i.e. transitive closure of this.getSubTypes() filtered by isAbstract*/
	public Collection<ManagedObjectType> getAllSubTypesWithoutAbstract() {
		return Collections.unmodifiableCollection(allNonAbstractSubTypes);
	}

	/**
	 * @return all attribute names of this type.
	 */
	public Set<String>  getAttributeNames() {
		// HashSet, so attribute order is not kept.
		final Set<String> result=new HashSet<>();
		for(final Attribute attribute:getAttributes()) {
			result.add(attribute.getName());
		}
		return Collections.unmodifiableSet(result);
	}

	/**
	 * @param filter restricts the returned relations to that names. If the filter is null all are returned.
	 * @param relationType restricts the returned relations to that type. Only relations of the requested type are returned. If the filter is null relations of all types are returned.
	 * @param owned restricts the returned relations to the owner sites. Only relations of the requested type are returned. If the filter is null relations from the owner and slave side are returned.
	 * @return The relations filtered by the specified filters.
	 */
	public Collection<Attribute>  getRelations(Set<String> filter, Attribute.RelationType relationType, Boolean owned) {
		final Collection<Attribute> result=new ArrayList<>();
		for(final Attribute attribute:getAttributes()) {
			// Only attributes with a RelationEnd qualify. Each null filter argument removes that
			// criterion.
			if(attribute.getRelationEnd()!=null && (filter==null || filter.contains(attribute.getName())) 
					&& ( relationType==null || relationType.equals(attribute.getRelationEnd().getRelationType()) )
					&& ( owned==null || owned.booleanValue()==attribute.getRelationEnd().isOwner() )  ) {
				result.add(attribute);
			}
		}
		return Collections.unmodifiableCollection(result);
	}


	/**
	 * @param filter restricts the returned relations to that names. If the filter is null all are returned.
	 * @param owned restricts the returned relations to the owner sites. Only relations of the requested type are returned. If the filter is null relations from the 
	 * 		  owner and slave side are returned.
	 * @param pure restricts the returned relations to collection. Only collection of the requested type are returned. If the filter is null and not pure are returned.
	 * @return The collections filtered by the specified filters.
	 */
	public Collection<Attribute> getCollections(Set<String> filter, Boolean owned, Boolean pure) {
		final Collection<Attribute> result=new ArrayList<>();
		for(final Attribute attribute:getAttributes()) {
			if(attribute.isCollection() && (filter==null || filter.contains(attribute.getName())) 
					&& (pure==null || pure.booleanValue()==attribute.isPureCollection())
					&& ( owned==null || owned.booleanValue()==(attribute.isPureCollection()||attribute.isOwnedM2NRelation()) ) ) {
				result.add(attribute);
			}
		}
		return Collections.unmodifiableCollection(result);
	}
	
	/**
	 * @return All partOf relations, partOf collections and partOf maps.
	 */
	public Collection<Attribute> getPartOfRelations() {
		// The list is created only on the first match. With no match, the shared immutable empty
		// list is returned.
		List<Attribute> result=null;
		for(final Attribute attribute:getAttributes()) {
			final AttributeModifier modifier=attribute.getModifierInfo();
			if(modifier.isPartOf() && (attribute.isAnyForeignKey()||attribute.isAnyReferenceCollection()||attribute.isAnyReferenceMap()) ) {
				if(result==null) result=new ArrayList<>();
				result.add(attribute);
			}
		}
		return result==null? Collections.emptyList(): Collections.unmodifiableCollection(result);
	}
	
	/**
	 * @param filter restricts the returned Maps to that names. If the filter is null all are returned.
	 * @return The Maps which are filtered.
	 */
	public Collection<MapAttribute>  getMaps(Set<String> filter) {
		final Collection<MapAttribute> result=new ArrayList<>();
		for(final Attribute attribute:getAttributes()) {
			if(attribute.isMap() && (filter==null || filter.contains(attribute.getName())) ) {
				// The cast assumes every attribute reporting isMap() is a MapAttribute.
				result.add((MapAttribute) attribute);
			}
		}
		return Collections.unmodifiableCollection(result);
	}
	
	/**
	 * @return The traits of the ManagedObjectType.
	 */
	public Collection<String>  getTraits() {
		return Collections.unmodifiableCollection(traits);
	}
	
	/**
	 * @param reference The type to evaluate.
	 * @return true if this type is super type of reference or the same.
	 */
	public boolean isAssignableFrom(ManagedObjectType reference) {
		// Uses equals, not identity, so an equal but distinct instance counts as assignable.
		if(equals(reference)) return true;
		// Before updateReferences, only an equal type is assignable.
		if(subTypes==null) return false; // model not finished yet
		return allSubTypes.contains(reference);
	}
	
	/**
	 * @see com.calvitro.kernel.typesystem.model.AbstractTypeSystemType#toString()
	 */
	@Override
	public String toString() {
		return getTypeCode();
	}
	
	
	public void updateReferences(ManagedObjectType superType, Collection<Attribute>  attributes, Collection<Attribute>  inheritedAttributes, Collection<Attribute> primaryKey,
			Collection<ManagedObjectType> subTypes, List<ManagedObjectType> superTypes, ManagedObjectPersistence persistence,
			CodeGeneration codeGeneration,	Collection<ManagedObjectType> allSubTypes, Collection<ManagedObjectType> allNonAbstractSubTypes) {
		// subTypes doubles as the initialised flag, so the guard blocks a second call only if a
		// non-null subTypes was passed.
		if (this.subTypes != null)		//Already initialised?
			throw new IllegalStateException("Object can not be modified anymore");
		this.superType=superType;
		// A repeated name within attributes overwrites the earlier entry. At most one version
		// attribute may exist across declared and inherited together; a second fails checkArgument
		// with IllegalArgumentException.
		for(final Attribute attribute:attributes) {
			declaredAttributes.put(attribute.getName(), attribute);
			if(attribute.getModifierInfo().isVersion()) {
				Preconditions.checkArgument(versionAttribute==null, "VersionAttribute redeclared for type "+getTypeCode());
				versionAttribute=attribute;
			}
		}
		for(final Attribute attribute:inheritedAttributes) {
			this.inheritedAttributes.put(attribute.getName(), attribute);
			final Attribute redeclared=declaredAttributes.get(attribute.getName());
			// The version check runs before the redeclaration check. So a version attribute both
			// declared and inherited fails with the precondition message, not ATT_RED_FBD.
			if( attribute.getModifierInfo().isVersion() ) {
				Preconditions.checkArgument(versionAttribute==null, "VersionAttribute redeclared for type "+getTypeCode());
				versionAttribute=attribute;
			}
			if(redeclared!=null) {
				throw new TypeSystemValidationException(TypeSystemValidationException.CODE.ATT_RED_FBD, getTypeCode(), attribute.getName(), getExtensionName());
			}
		}
		// Assigned after both loops, so a failure above leaves subTypes null.
		this.subTypes=subTypes;
		this.superTypes=superTypes;
		this.persistenceInfo=persistence;
		this.primaryKey=primaryKey;
		this.codeGenerationInfo=codeGeneration;
		this.allSubTypes=allSubTypes;
		this.allNonAbstractSubTypes=allNonAbstractSubTypes;
	}

	public CodeGeneration getCodeGenerationInfo() {
		return codeGenerationInfo;
	}

	public Collection<Attribute> getNaturalPrimaryKey()
	{
		return Collections.unmodifiableCollection(primaryKey);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (abstractFlag ? 1231 : 1237);
		result = prime * result + ((getTypeCode() == null) ? 0 : getTypeCode().hashCode());
		result = prime * result + ((getExtensionName() == null) ? 0 : getExtensionName().hashCode());
		// persistenceInfo and versionAttribute change in updateReferences, so the hash changes
		// too. Instances placed in hashed collections before that are lost to lookup.
		result = prime * result + ((persistenceInfo == null) ? 0 : persistenceInfo.hashCode());
		result = prime * result + ((versionAttribute == null) ? 0 : versionAttribute.hashCode());
		// Only the super type's code is used, so hashing and equality do not walk up the
		// hierarchy.
		result = prime * result + ((superType == null) ? 0 : superType.getTypeCode().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ManagedObjectType other = (ManagedObjectType) obj;
		if (abstractFlag != other.abstractFlag) {
			return false;
		}
		if (getTypeCode() == null) {
			if (other.getTypeCode() != null) {
				return false;
			}
		} else if (!getTypeCode().equals(other.getTypeCode())) {
			return false;
		}
		if (!Objects.equals(getExtensionName(), other.getExtensionName())) {
			return false;
		}
		if (persistenceInfo == null) {
			if (other.persistenceInfo != null) {
				return false;
			}
		} else if (!persistenceInfo.equals(other.persistenceInfo)) {
			return false;
		}
		if (versionAttribute == null) {
			if (other.versionAttribute != null) {
				return false;
			}
		} else if (!versionAttribute.equals(other.versionAttribute)) {
			return false;
		}
		if (superType == null) {
			if (other.superType != null) {
				return false;
			}
		} else if (other.superType == null || !superType.getTypeCode().equals(other.superType.getTypeCode())) {
			return false;
		}

		return true;
	}

	@Override
	public Class<?> getClazz() {
		// Requires updateReferences, since codeGenerationInfo is set only there.
		return getCodeGenerationInfo().getClazz();
	}

	@Override
	public String getFullClassName() {
		return getCodeGenerationInfo().getClassName();
	}

	@Override
	public Class<?> getBackingClazz() {
		// Instances are backed by HybrisId, whatever the generated class is.
		return HybrisId.class;
	}

}
