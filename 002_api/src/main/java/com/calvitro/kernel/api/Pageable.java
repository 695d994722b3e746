package com.calvitro.kernel.api;

/**
 * Abstract interface for pagination information.
 *
 *
 */
public interface Pageable {
    
    /**
     * Returns the page to be returned. Index starts with <b>0</b> ({@link #getPageSize()} is greater than zero) or
     * <b>-1</b> (if {@link #getPageSize()} is equal to zero).
     *
     * @return the page number to be returned.
     */
    int getPageNumber();

    /**
     * Returns the number of items to be returned. This can be any value that is greater or equal to zero.
     *
     * @return the number of items to be returned.
     */
    int getPageSize();
    
}
