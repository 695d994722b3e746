package com.calvitro.kernel.services.migration;

import com.calvitro.kernel.persistence.EntityRecord;

/**
 * Converts records from the system type system to the target type system
 */
public interface DataConverter {
    /**
     * Convert a single record. The EntityRecord contains the record from the underlying system to be migrated, typed
     * with the system type system.
     *
     * @param record           the record to be converted
     * @param migrationService the migration service
     * @return the migrated record, typed with the target type system
     */
    EntityRecord convert(EntityRecord record, MigrationService migrationService);
}
