package com.calvitro.kernel.typesystem.model;

import java.util.Map;

/**
 * One side of a relation. The counterpart is either given directly or looked up later by type code
 * and attribute name.
 */
public class RelationEnd {
	private final String counterPartAttribute;
	private final String counterPartType;
	private Attribute counterPart;
	private final boolean owner;

	private final Attribute.RelationType relationType;

	/**
	 * @param type The type of the relation
	 * @param owner true if this should be the owner side, false for the slave side.
	 * @param counterPartType The type name of the counter type
	 * @param counterPartAttribute The attribute name of the counter attribute
	 *
	 */
	public RelationEnd(Attribute.RelationType type, boolean owner, String counterPartType,
				String counterPartAttribute) {
		this.counterPartType = counterPartType;
		this.counterPartAttribute = counterPartAttribute;
		this.relationType = type;
		this.owner = owner;
	}

	/**
	 * @param type The type of the relation
	 * @param owner true if this should be the owner side, false for the slave side.
	 * @param counterPart The counterPart of the relation. May be null.
	 *
	 */
	public RelationEnd(Attribute.RelationType type, boolean owner, Attribute counterPart) {
		this.counterPart = counterPart;
		// Derived from the counterpart's enclosing type. It is null if the counterpart or its
		// enclosing type is null.
		this.counterPartType = counterPart==null? null : (counterPart.getEnclosingType() == null) ? null : counterPart
		        .getEnclosingType().getTypeCode();
		// No attribute name is kept. With a null counterPart, updateReferences never resolves one
		// and keeps returning false.
		this.counterPartAttribute = null;
		this.relationType = type;
		this.owner = owner;
	}

	/**
	 * @return The counterPart Attribute of the RelationEnd
	 */
	public Attribute getCounterPart() {
		return counterPart;
	}

	/**
	 * @return true if the relation is a collection, i.e. of type many2many or one2many with isOwner==false
	 */
	public boolean isCollection() {
		// one2many: the owner side is single and the non-owner side is a collection. many2many:
		// both sides are collections.
		return relationType == Attribute.RelationType.many2many
				|| (relationType == Attribute.RelationType.one2many && owner == false);
	}

	/**
	 * @return opposite of isCollection()
	 */
	public boolean isSingle() {
		return !isCollection();
	}

	/**
	 * @return true if this is the owner end
	 */
	public boolean isOwner() {
		return owner;
	}

	/**
	 * @return The cardinality of the RelationEnd
	 */
	public Attribute.RelationType getRelationType() {
		return relationType;
	}

	@Override
	public String toString() {
		return "->" + counterPart;
	}

	/**
	 * @param referenceMap the types by type code
	 * @return true if the update was successful, false otherwise.
	 */
	public boolean updateReferences(Map<String, AbstractTypeSystemType> referenceMap) {
		// Idempotent: a resolved counterpart is kept. The cast throws ClassCastException if the
		// code names a non-managed type.
		if (this.counterPart == null) {
			ManagedObjectType type = (ManagedObjectType) referenceMap.get(counterPartType);
			if (type != null) {
				// Stays null if the type lacks the named attribute, declared or inherited. The
				// method then returns false.
				this.counterPart = type.getAttribute(this.counterPartAttribute);
			}
		}
		return (this.counterPart != null);
	}

	/**
	 * @return The type of the counter partner.
	 * @throws IllegalStateException when counterPart == null and counterPartType is not set.
	 */
	public String getCounterPartType() {
		// The stored type code wins over the resolved counterpart's enclosing type.
		if (counterPartType != null)
			return counterPartType;
		else if (counterPart != null)
			return counterPart.getEnclosingType().getTypeCode();
		else
			throw new IllegalStateException("Cannot resolve relation counterpart");
	}
}
