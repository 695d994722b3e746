package com.calvitro.kernel.persistence.exporting;

import java.util.Set;

/**
 * The two-argument form exports every type. The three-argument form limits the export to the given
 * type codes. Both return the directory that holds the exported data.
 */
public interface ExportService
{
    /**
     * Exports data of given language for all types.
     * @param languageIsoCode language to be exported
     * @param targetDirectory path to the target root directory
     * @return path to the directory containing exported data
     */
    String exportData(String languageIsoCode, String targetDirectory);

    /**
     * Exports data of given language for given types.
     * @param languageIsoCode language to be exported
     * @param targetDirectory path to the target root directory
     * @param typeCodes set of type codes to be exported
     * @return path to the directory containing exported data
     */
    String exportData(String languageIsoCode, String targetDirectory, Set<String> typeCodes);
}
