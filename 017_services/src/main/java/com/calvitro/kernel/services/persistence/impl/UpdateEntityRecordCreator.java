/*
 * Prepares the value map for an update by stamping a new modification time and rejecting null
 * values for mandatory attributes.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.exceptions.ValidationException;
import com.calvitro.kernel.services.persistence.GenericManagedObject;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;

import java.util.Date;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** collect attributes for the EntityRecord for the update operation */
public class UpdateEntityRecordCreator extends EntityRecordCreator
{
    private static final Logger LOG = LoggerFactory.getLogger(UpdateEntityRecordCreator.class);

    UpdateEntityRecordCreator(final GenericManagedObject model, final String tenant, final TypeSystem typeSystem)
    {
        super(model, tenant, typeSystem);
    }

    // @see com.calvitro.kernel.services.persistence.impl.EntityRecordCreator#prepareValues(java.util.Map)
    @Override
    protected void prepareValues(final Map<String, Object> values)
    {
        final Date now = new Date();

        // make sure updated time differs from the original
        final Date date = (Date) getModel().getAttribute(ManagedObject.MODIFIEDTIME.name());
        if (date != null) {
            // Example: if the stored time is 1000 ms and the clock reads 1000 or 900, the new time
            // becomes 1001, so successive updates get strictly increasing times even with a coarse
            // or lagging clock.
            if (now.equals(date) || now.before(date)) {
                now.setTime(date.getTime()+1);
            }
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("updated time for "+getModel().getId()+
                    " : "+now.getTime()+ ",  old-time="+ (date==null?"null":date.getTime()) );
        }

        // Overwrites any modified time already in the values map.
        values.put(ManagedObject.MODIFIEDTIME.name(), now);
    }

    @Override
    protected void validateValues(final Map<String, Object> values)
    {
        // Only keys present in the map are checked; keys the type does not know are skipped, and a
        // mandatory attribute absent from the map is not reported.
        for (final Entry<String, Object> entry : values.entrySet())
        {
            final Attribute attribute = getType().getAttribute(entry.getKey());
            if (attribute != null && ((attribute.getModifierInfo().isMandatory() && entry.getValue() == null)))
            {
                throw new ValidationException("Mandatory attribute " + getTypeCode() + "." + attribute.getName()
                        + " has NULL value");
            }
        }
    }
}
