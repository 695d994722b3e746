/*
 * Wraps one stored entity record in an AttributesHolder and routes each attribute read or write to
 * a handler chosen by the attribute's descriptor: part-of, enum, relation, plain collection, map,
 * value type or plain value. A read resolves the descriptor through TypeHandler, picks the
 * effective locale, lazily loads the value, then dispatches. A write marks the persistence state
 * modified, dispatches, then notifies a parent change listener. All handlers share the one
 * AttributesHolder; they are rebuilt on deserialization and get their services through attach.
 * Records built for saving merge the holder's values with the changes each handler has buffered.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.calvitro.commons.context.LocaleService;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.api.PersistenceState;
import com.calvitro.kernel.api.PropertyAware;
import com.calvitro.kernel.api.exceptions.ServiceException;
import com.calvitro.kernel.api.exceptions.ValidationException;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.PersistenceService;
import com.calvitro.kernel.persistence.RelationService;
import com.calvitro.kernel.services.persistence.GenericManagedObject;
import com.calvitro.kernel.services.persistence.ManagedObjectFactory;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.DynamicAttribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.utils.ChangeListener;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Mutable state is spread across the holder and the handlers, and no method synchronizes, so one
 * instance should be confined to a single thread.
 */
@NotThreadSafe
public class DefaultManagedObject implements GenericManagedObject, PropertyAware, Serializable, ChangeListener
{
    private static final long serialVersionUID = -7064182118161370240L;

    /**
     * The only record state that survives serialization besides the persistence state; each
     * handler is handed this holder on every call rather than keeping its own copy.
     */
    private final AttributesHolder attributesHolder;

    /**
     * Written only in writeObject and read only in readObject; at other times its value may be out
     * of date.
     */
    private PersistenceState serializedPersistentState;
    /**
     * The handlers are transient: init rebuilds them after deserialization, but they have no
     * services until attach is called again.
     */
    private transient LazyLoadHandler lazyLoadHandler;
    private transient TypeHandler typeHandler;
    private transient PersistenceStateHandler persistenceStateHandler;
    private transient LocalizableHandler localizableHandler;
    private transient RelationHandler relationHandler;
    private transient CollectionHandler collectionHandler;
    private transient MapHandler mapHandler;
    private transient ValueTypeHandler valueTypeHandler;
    private transient PartOfHandler partOfHandler;
    private transient ManagedObjectReferenceConverter managedObjectReferenceConverter;
    /**
     * Set only for part-of-only types by setChangeListener and told about changes by
     * notifyChanged.
     */
    private ChangeListener changeListener;

    /**
     * The record's type code picks the TypeHandler, and the record itself seeds the holder.
     */
    public DefaultManagedObject(final EntityRecord record)
    {
        this.attributesHolder=new AttributesHolder(record);
        init(record.getTypeCode());
    }

    /**
     * Shared by the constructor and readObject; every handler it creates starts with no services.
     */
    private void init(final String type)
    {
        this.lazyLoadHandler=new LazyLoadHandler();
        this.typeHandler=new TypeHandler(type);
        this.persistenceStateHandler=new PersistenceStateHandler();
        this.localizableHandler=new LocalizableHandler();
        this.relationHandler=new RelationHandler();
        this.collectionHandler=new CollectionHandler();
        this.mapHandler=new MapHandler();
        this.valueTypeHandler=new ValueTypeHandler();
        this.partOfHandler=new PartOfHandler();
        this.managedObjectReferenceConverter=new ManagedObjectReferenceConverter();
    }

    @Override
    public HybrisId getId()
    {
        return this.attributesHolder.getId();
    }

    @Override
    public EntityRecord getRecord()
    {
        // Builds a complete record. When the type is known, every attribute, property, relation
        // collection, collection and map is lazily loaded first. Without a type, only the values
        // already held are returned.
        Preconditions.checkState(!this.persistenceStateHandler.isDeleted());
        final ManagedObjectType managedType=this.typeHandler.getManagedObjectType();
        if(null!=managedType)
        {
            this.lazyLoadHandler.loadAllAttributes(managedType,this.attributesHolder);
            this.lazyLoadHandler.loadAllProperties(managedType,this.attributesHolder);
            this.relationHandler.loadAllCollections(managedType,this.attributesHolder);
            this.collectionHandler.loadAllCollections(managedType,this.attributesHolder);
            this.mapHandler.loadAllMaps(managedType,this.attributesHolder);
        }
        return createRecord(this.attributesHolder.getRecord());
    }

    @Override
    public EntityRecord getCurrentRecord()
    {
        Preconditions.checkState(!this.persistenceStateHandler.isDeleted());
        // Same output as getRecord but without any loading, so only values already held are
        // included.
        return createRecord(this.attributesHolder.getRecord());
    }

    private EntityRecord createRecord(final Map<String,Object> values)
    {
        // Steps run in order: converted relation, collection and map changes first, then
        // value-type and part-of changes. For a key that appears more than once, the later put
        // wins.
        values.putAll(this.getConvertedCollectionAndMapChanges());
        this.valueTypeHandler.addChanges(values);
        this.partOfHandler.addConvertedChanges(values);
        return new EntityRecord(this.attributesHolder.getTenant(),this.attributesHolder.getTypeCode(),this.attributesHolder.getId(),values);
    }

    @Override
    public EntityRecord getChangeRecord()
    {
        Preconditions.checkState(!this.persistenceStateHandler.isDeleted());
        return createRecord(this.attributesHolder.getChangeRecord());
    }

    @Override
    public Map<String,Object> getChanges()
    {
        Preconditions.checkState(!this.persistenceStateHandler.isDeleted(),"Trying to save deleted object");
        // Copies the holder's changes so the handlers' additions do not go into the holder's own
        // map. Unlike createRecord, it uses the one-argument relation form, does no reference
        // conversion, and uses the part-of handler's unconverted addChanges.
        final Map<String,Object> changes=new HashMap<String,Object>(this.attributesHolder.getChanges());
        this.relationHandler.addChanges(changes);
        this.collectionHandler.addChanges(changes);
        this.mapHandler.addChanges(changes);
        this.valueTypeHandler.addChanges(changes);
        this.partOfHandler.addChanges(changes);
        return changes;
    }

    private Map<String,Object> getConvertedCollectionAndMapChanges()
    {
        final Map<String,Object> changes=new HashMap<String,Object>();
        // Uses the two-argument relation form with true, and the combined map goes through the
        // reference converter before it is returned.
        this.relationHandler.addChanges(changes,true);
        this.collectionHandler.addChanges(changes);
        this.mapHandler.addChanges(changes);
        return this.managedObjectReferenceConverter.convertValues(changes);
    }

    @Override
    public void modified()
    {
        // The relation, collection, map and part-of handlers are attached with this object as
        // their listener. A change inside them lands here, and notifyChanged then passes it up to
        // a parent part-of owner.
        this.persistenceStateHandler.modified(this.attributesHolder);
        notifyChanged();
    }

    @Override
    public Object getAttribute(final String name)
    {
        return getAttribute(name,null);
    }

    @Override
    public Object getAttribute(final String attributeName,final Locale locale)
    {
        // The ID name is answered from the holder before any type lookup, so it needs no
        // descriptor and never triggers lazy loading.
        if(ID.name().equals(attributeName))
        {
            return getId();
        }
        final Attribute descriptor=this.typeHandler.getAttributeType(attributeName,locale);
        final Locale usedLocale=this.localizableHandler.getLocale(descriptor,locale);
        // The value is loaded for the resolved locale before it is read, so the dispatch below
        // sees stored data and not a missing entry.
        this.lazyLoadHandler.loadAttribute(descriptor,usedLocale,this.attributesHolder);
        return getAttribute(descriptor,usedLocale);
    }

    private Object getAttribute(final Attribute descriptor,final Locale locale)
    {
        // Dispatch order matters: part-of is tested first, so an attribute it handles never
        // reaches the enum, relation or collection branches even if those flags are also set.
        if(this.partOfHandler.handles(descriptor))
        {
            return this.partOfHandler.getAttribute(descriptor,this.attributesHolder);
        }
        if(descriptor.isEnum())
        {
            // Enums are held as their raw stored value, and the type handler turns that into the
            // enum value on each read.
            return this.typeHandler.getEnumAttribute(descriptor,this.attributesHolder.getAttribute(descriptor,locale));
        }
        // Foreign keys and collection-valued relation ends go to the relation handler; a
        // single-valued relation end without a foreign key falls through to the later checks.
        if(descriptor.isForeignKey()||(descriptor.getRelationEnd()!=null&&descriptor.getRelationEnd().isCollection()))
        {
            return this.relationHandler.getAttribute(descriptor,this.attributesHolder);
        }
        if(descriptor.isPureCollection())
        {
            return this.collectionHandler.getAttribute(descriptor,this.attributesHolder);
        }
        if(descriptor.isMap())
        {
            return this.mapHandler.getAttribute(descriptor,this.attributesHolder);
        }
        if(descriptor.isValueType())
        {
            return this.valueTypeHandler.getAttribute(descriptor,this.attributesHolder);
        }
        return this.attributesHolder.getAttribute(descriptor,locale);
    }

    @Override
    public void setAttribute(final String name,final Object value)
    {
        setAttribute(name,value,null);
    }

    @Override
    public void setAttribute(final String attributeName,final Object value,final Locale locale)
    {
        final Attribute descriptor=this.typeHandler.getAttributeType(attributeName,locale);
        final Locale usedLocale=this.localizableHandler.getLocale(descriptor,locale);
        // Persistence state is marked modified before the value is written, and the listener is
        // notified only after the write returns.
        this.persistenceStateHandler.modified(this.attributesHolder);
        setAttribute(descriptor,value,usedLocale);
        notifyChanged();
    }



    @Override
    public void setId(final HybrisId id)
    {
        // The id can be set only while it is null; setting null while it is unset leaves it unset,
        // so a later call can still assign one.
        if(this.attributesHolder.getId()!=null)
        {
            throw new ServiceException("Cannot change managed object id when it is already set");
        }
        this.attributesHolder.setId(id);
    }

    private void setAttribute(final Attribute descriptor,final Object value,final Locale locale)
    {
        // Final attributes are rejected only in the PERSISTENT_CLEAN and PERSISTENT_DIRTY states;
        // in any other state, such as before the first save, they can still be written.
        if(descriptor.getModifierInfo().isFinal()&&this.persistenceStateHandler!=null)
        {
            switch(this.persistenceStateHandler.getPersistenceState())
            {
                case PERSISTENT_CLEAN:
                case PERSISTENT_DIRTY:
                    throw new ValidationException("Attribute "+descriptor.getName()+" is final, hence cannot be modified.");
            }
        }
        if(this.partOfHandler.handles(descriptor))
        {
            this.partOfHandler.setAttribute(descriptor,value);
        }
        else
        {
            if(descriptor.isEnum())
            {
                // Enums are stored by their toString text, matching the raw form that
                // getEnumAttribute converts back on read.
                this.attributesHolder.addChange(descriptor,value==null?null:value.toString(),locale);
            }
            else
            {
                if(descriptor.isForeignKey()||(descriptor.getRelationEnd()!=null&&descriptor.getRelationEnd().isCollection()))
                {
                    this.relationHandler.setAttribute(descriptor,value);
                }
                else
                {
                    if(descriptor.isPureCollection())
                    {
                        this.collectionHandler.setAttribute(descriptor,value);
                    }
                    else
                    {
                        if(descriptor.isMap())
                        {
                            this.mapHandler.setAttribute(descriptor,value);
                        }
                        else
                        {
                            if(descriptor.isValueType())
                            {
                                this.valueTypeHandler.setAttribute(descriptor,value);
                            }
                            else
                            {
                                // Managed objects may not be stored as plain values; they must go
                                // through the relation or part-of paths, which know how to
                                // reference them.
                                Preconditions.checkArgument(!(value instanceof GenericManagedObject),"Invalid value for "+descriptor);
                                this.attributesHolder.addChange(descriptor,value,locale);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void reset(final EntityRecord record)
    {
        // The type code may not change. All buffered handler changes are dropped before the holder
        // takes the new record, so no stale relation or collection change outlives the reset.
        Preconditions.checkArgument(record!=null,"EntityRecord cannot be NULL.");
        Preconditions.checkArgument(this.attributesHolder.getTypeCode().equals(record.getTypeCode()),"Cannot change type code for managed object.");
        this.relationHandler.reset();
        this.collectionHandler.reset();
        this.mapHandler.reset();
        this.valueTypeHandler.reset();
        this.partOfHandler.reset();
        this.attributesHolder.reset(record);
    }

    @Override
    public void refresh(final EntityRecord record)
    {
        // Unlike a plain reset, this also empties the collection and map caches, so the next read
        // loads them again.
        this.collectionHandler.getCache().clear();
        this.mapHandler.getCache().clear();
        reset(record);
    }


    @Override
    public void merge(final EntityRecord record)
    {
        // The record goes to the holder even when it is null; the property map, stored under the
        // PROPERTY key, is merged only for a non-null record.
        this.attributesHolder.mergeAttributes(record);
        if(null!=record)
        {
            final Map<String,? extends Serializable> propertyMap=(Map<String,? extends Serializable>)record.getValuesMap().get(PROPERTY.name());
            this.attributesHolder.mergeProperties(propertyMap);
        }
    }

    @Override
    public void update(final EntityRecord record)
    {
        // Same two-step order as merge, using the holder's update methods in place of its merge
        // methods.
        this.attributesHolder.updateAttributes(record);
        if(null!=record)
        {
            final Map<String,? extends Serializable> propertyMap=(Map<String,? extends Serializable>)record.getValuesMap().get(PROPERTY.name());
            this.attributesHolder.updateProperties(propertyMap);
        }
    }

    @Override
    public String getTenant()
    {
        // A tenant carried by the id takes priority; the holder's own tenant is used only while no
        // id is set.
        if(this.attributesHolder.getId()!=null)
        {
            return this.attributesHolder.getId().getTenant();
        }
        return this.attributesHolder.getTenant();
    }

    @Override
    public void attach(final TypeSystem typeSystem,final PersistenceManager modelResolver,final LocaleService localeService,final PersistenceService persistenceService,
            final RelationService relationService,final ManagedObjectFactory managedObjectFactory)
    {
        this.lazyLoadHandler.attach(persistenceService);
        // The type handler gets the type system before the persistence state handler is attached,
        // because the version attribute is read from the type handler in the very next step.
        this.typeHandler.attach(typeSystem);
        this.persistenceStateHandler.attach(modelResolver,this.typeHandler.getVersionAttribute());
        this.localizableHandler.attach(localeService);
        this.relationHandler.attach(modelResolver,persistenceService,relationService,this);
        this.collectionHandler.attach(modelResolver,persistenceService,this);
        this.mapHandler.attach(modelResolver,persistenceService,this);

        this.partOfHandler.attach(modelResolver,persistenceService,typeSystem,this);
    }

    @Override
    public void detach()
    {
        this.persistenceStateHandler.detach();
        this.lazyLoadHandler.detach();
        this.typeHandler.detach();
        this.localizableHandler.detach();
        this.relationHandler.detach();
        this.collectionHandler.detach();
        this.mapHandler.detach();
        this.partOfHandler.detach();
    }

    @Override
    public PersistenceState getPersistenceState()
    {
        return this.persistenceStateHandler.getPersistenceState();
    }

    @Override
    public void setCurrentPersistenceState(final PersistenceState currentPersistenceState)
    {
        this.persistenceStateHandler.setCurrentPersistenceState(currentPersistenceState);
    }

    @Override
    public PersistenceManager getCurrentPersistenceManager()
    {
        return this.persistenceStateHandler.getCurrentPersistenceManager();
    }

    private void writeObject(final ObjectOutputStream out)throws IOException
    {
        // The detached state is worked out right before default serialization so that the stream
        // carries it in serializedPersistentState.
        this.serializedPersistentState=this.persistenceStateHandler.calculateDetachedState();
        out.defaultWriteObject();
    }

    private void readObject(final ObjectInputStream in)throws IOException,ClassNotFoundException
    {
        in.defaultReadObject();
        // Default reading restores the holder, the handlers are rebuilt from its type code, and
        // the saved state is put back. The handlers still lack services until attach is called
        // again.
        init(this.attributesHolder.getTypeCode());
        this.persistenceStateHandler.setCurrentPersistenceState(this.serializedPersistentState);
    }

    public Date getCreationTime()
    {
        return (Date)getAttribute(CREATIONTIME.name());
    }

    public Date getModifiedTime()
    {
        return (Date)getAttribute(MODIFIEDTIME.name());
    }

    @Override
    public String getTypeCode()
    {
        return this.attributesHolder.getTypeCode();
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Two objects are equal when they are the same instance or when both have equal non-null
        // ids; an object with no id equals only itself.
        return obj==this||((obj instanceof ManagedObject&&getId()!=null)&&Objects.equal(getId(),((ManagedObject)obj).getId()));
    }

    @Override
    public int hashCode()
    {
        // The hash follows the id, so it changes once setId assigns one; a hash set that held the
        // object before that would look in the wrong bucket.
        return Objects.hashCode(getId());
    }

    //============= Property handling======================

    public Object getProperty(final String attributeName)
    {
        return getProperty(attributeName,(Locale)null);
    }

    @Override
    public Object getProperty(final String attributeName,final Locale locale)
    {
        // Properties resolve their descriptor through getPropertyType and are lazily loaded before
        // being read, the same way as attributes.
        final Attribute attributeType=this.typeHandler.getPropertyType(attributeName,locale);
        this.lazyLoadHandler.loadProperty(attributeType,locale,this.attributesHolder);
        return this.attributesHolder.getProperty(attributeType,locale);
    }

    public <T>T getProperty(final String attributeName,final Class<T> clazz)
    {
        // The cast is unchecked and clazz is not consulted, so a type mismatch shows up only as a
        // ClassCastException where the caller uses the result.
        return (T)getProperty(attributeName);
    }

    public <T>T getProperty(final String attributeName,final Locale locale,final Class<T> clazz)
    {
        return (T)getProperty(attributeName,locale);
    }

    public void setProperty(final String attributeName,final Object value)
    {
        setProperty(attributeName,value,null);
    }

    @Override
    public void setProperty(final String attributeName,final Object value,final Locale locale)
    {
        // A null name passes the dot check. Unlike getRecord, this check assumes a managed type is
        // present.
        if(attributeName!=null&&attributeName.contains("."))
        {
            throw new IllegalArgumentException("Property name can not contain '.'");
        }
        else if(this.typeHandler.getManagedObjectType().getAttribute(attributeName)!=null)
        {
            throw new IllegalArgumentException("Property name can not be the same as attribute name: "+attributeName);
        }

        final Attribute attributeType=this.typeHandler.getPropertyType(attributeName,locale);
        // Marks the object modified like setAttribute does, but does not call notifyChanged, so a
        // parent listener is not told about property changes.
        this.persistenceStateHandler.modified(this.attributesHolder);
        this.attributesHolder.addPropertyChange(attributeType,value,locale);
    }

    /*
     * @see PropertyAware#getAllProperties()
     */
    @Override
    public Map<String,Object> getAllProperties()
    {
        // All properties live in one map held under the property attribute. When none are held, a
        // new empty map is returned that is not stored back, so entries put into it are lost.
        this.lazyLoadHandler.loadProperties(this.attributesHolder);
        final Attribute propertyAttribute=this.typeHandler.getPropertyType(null,null);
        final Object attribute=this.attributesHolder.getAttribute(propertyAttribute);
        return (Map)(attribute==null?new HashMap<String,Object>():attribute);
    }

    /*
     * @see PropertyAware#getAllPropertyAttributeNames()
     */
    @Override
    public Collection<String> getAllPropertyAttributeNames()
    {
        return getAllProperties().keySet();
    }

    //============= Localized Handling======================

    @Override
    public Map<Locale,Object> getLocalizedAttribute(final String attributeName)
    {
        // Without a managed type, a DynamicAttribute is built for the name. For a non-localized
        // attribute the method returns null rather than an empty map.
        final Attribute descriptor=this.typeHandler.getManagedObjectType()==null?new DynamicAttribute(attributeName,true):this.typeHandler.getManagedObjectType()
                .getAttribute(attributeName);
        Map<Locale,Object> values=null;
        if(descriptor.getModifierInfo().isLocalized())
        {
            this.lazyLoadHandler.loadAttribute(descriptor,null,this.attributesHolder);
            values=(Map)this.attributesHolder.getAttribute(descriptor);
        }
        return values;
    }

    //============= MISC======================

    @Override
    public boolean isAttributeSet(final String attributeName)
    {
        // The getAttribute call is made only for its lazy-loading side effect, so the holder
        // lookup that follows sees loaded data.
        getAttribute(attributeName);
        return this.attributesHolder.contains(attributeName);
    }

    @Override
    public EntityRecord getOriginalRecord()
    {
        return this.attributesHolder.getOriginalRecord();
    }

    @Override
    public Class<? extends ManagedObject> getManagedObjectClass()
    {
        return (Class<? extends ManagedObject>) this.typeHandler.getManagedObjectType().getClazz();
    }

    @Override
    public void populateMissingAttributes(final Set<String> attributeNames)
    {
        this.attributesHolder.populateMissingAttributes(attributeNames);
    }

    @Override
    public void setChangeListener(final ChangeListener changeListener)
    {
        // Ignored for types that are not part-of-only. A null argument clears the listener, but
        // replacing one non-null listener with another throws.
        if(this.typeHandler.isPartOfOnly())
        {
            if(this.changeListener!=null&&changeListener!=null)
            {
                throw new IllegalStateException("Cannot re-attach managed object "+this.attributesHolder.getTypeCode()+" already attached to "+this.changeListener);
            }
            this.changeListener=changeListener;
        }
    }

    @Override
    public boolean isChanged()
    {
        return this.persistenceStateHandler.isChanged();
    }

    public boolean isOverwrite()
    {
        // Always false for this class.
        return false;
    }

    @Override
    public void touch()
    {
        this.attributesHolder.touch();
    }

    public Object unwrap()
    {
        return this;
    }

    @Override
    public String toString()
    {
        return "ManagedObject<"+this.attributesHolder.getTypeCode()+"> "+this.attributesHolder.getId();
    }

    @Override
    public void untouch()
    {
        // Always throws; touch has no inverse here.
        throw new IllegalStateException("Unable to untouch managed object");
    }

    private void notifyChanged()
    {
        // Only part-of-only objects with a listener pass changes upward; for all other objects
        // this does nothing.
        if(this.changeListener!=null&&this.typeHandler.isPartOfOnly())
        {
            this.changeListener.modified();
        }
    }
}
