package com.calvitro.kernel.persistence.exporting;

import java.util.Set;

/**
 * Writes the data of a tenant to a directory: a csv file per type and per relation, map and collection
 * attribute, and the mcsv file listing them, in the form the import reads back.
 */
public interface ExportService
{
    /**
     * Exports the data of a tenant for all types, in the configured languages.
     * @param tenantId tenant to be exported
     * @param targetDirectory path to the target root directory
     * @return path to the mcsv file of the exported data
     */
    String exportData(String tenantId, String targetDirectory);

    /**
     * Exports the data of a tenant for all types, in the given languages.
     * @param tenantId tenant to be exported
     * @param targetDirectory path to the target root directory
     * @param languages iso codes of the languages of localized values to be exported
     * @return path to the mcsv file of the exported data
     */
    String exportData(String tenantId, String targetDirectory, Set<String> languages);
}
