package com.calvitro.kernel.persistence;

import java.util.Iterator;

import org.springframework.core.convert.converter.Converter;

/**
 * Utility class which uses an {@link Iterator}, and a {@link Converter}
 * to iterate over elements which first are converted to target type.
 * 
 * @param <SOURCE>
 *            Source type of the iterator elements.
 * @param <TARGET>
 *            Target type of the iterator elements.
 */
public class ConvertingIterator<SOURCE, TARGET> implements Iterator<TARGET> {
    
    private final Iterator<SOURCE> backedIterator;

    private final Converter<SOURCE, TARGET> converter;
    
    /**
     * Default constructor for converter iterator.
     * @param backedIterator the iterator to use 
     * @param converter for converting elements
     */
    public ConvertingIterator(final Iterator<SOURCE> backedIterator, final Converter<SOURCE, TARGET> converter) {
        this.backedIterator = backedIterator;
        this.converter = converter;
    }
    
    @Override
    public boolean hasNext() {
        return backedIterator.hasNext();
    }
    
    @Override
    public TARGET next() {
        // Conversion runs lazily, once per next call, and nothing is cached; exceptions from the
        // backing iterator or the converter propagate unchanged.
        return converter.convert(backedIterator.next());
    }
    
    /**
     * Remove is not a supported operation.
     * 
     * @throws UnsupportedOperationException
     */
    @Override
    public void remove() {
        // Removal is refused even when the backing iterator supports it, so the source cannot be
        // changed through this view.
        throw new UnsupportedOperationException("Collection is not modifiable");
    }
}
