/*
 * Declares a persistence-side managed object that keeps its state in entity records: a base
 * record, a change record, a current view and an original view. Attributes are read and written by
 * name, and optionally per locale. It is at once a change listener, change-aware and a change
 * propagator, so edits can be recorded and passed on. Before persistence work it is attached to
 * the type system, persistence manager, locale, persistence and relation services and a factory,
 * and detach is declared as the counterpart.
 */
package com.calvitro.kernel.services.persistence;

import com.calvitro.commons.context.LocaleService;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.api.PersistenceState;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.PersistenceService;
import com.calvitro.kernel.persistence.RelationService;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.utils.ChangeAware;
import com.calvitro.kernel.utils.ChangeListener;
import com.calvitro.kernel.utils.ChangePropagator;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * The annotation marks instances as not thread-safe, so callers must confine each one to a single
 * thread or guard access themselves.
 */
@NotThreadSafe
public interface GenericManagedObject extends ManagedObject, ChangeListener, ChangeAware, ChangePropagator
{
	EntityRecord getRecord();

	EntityRecord getChangeRecord();

	EntityRecord getCurrentRecord();

	EntityRecord getOriginalRecord();

	void setAttribute(String attribute, Object value);

	void setAttribute(String attribute, Object value, Locale locale);

	void setId(HybrisId id);

	Object getAttribute(String attributeName);

	Object getAttribute(String attributeName, Locale locale);

	Map<Locale, Object> getLocalizedAttribute(String attributeName);

	void reset(EntityRecord entityRecord);

	/**
	 * As reset, and the cached collection and map values are dropped, so they are read from the record again.
	 */
	void refresh(EntityRecord entityRecord);

	void touch();

	/**
	 * All six collaborators are handed over in this one call, so none of them is available to the
	 * object until it has been attached.
	 */
	void attach(TypeSystem typeSystem, PersistenceManager persistenceManager, LocaleService localeService,
			PersistenceService persistenceService, RelationService relationService, ManagedObjectFactory managedObjectFactory);

	void detach();

	PersistenceState getPersistenceState();

	void setCurrentPersistenceState(PersistenceState newState);

	PersistenceManager getCurrentPersistenceManager();

	String getTypeCode();

	Map<String, Object> getChanges();

	boolean isAttributeSet(String name);

	Class<? extends ManagedObject> getManagedObjectClass();

	void populateMissingAttributes(Set<String> attributes);

	void merge(EntityRecord entityRecord);

	void update(final EntityRecord record);

	public String getTenant();
}
