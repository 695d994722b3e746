package com.calvitro.kernel.persistence;

import java.util.Iterator;

import org.springframework.core.convert.converter.Converter;

/**
 * Utility class which adds a converting iterable on top of the provided one.
 * 
 * @param <SOURCE>
 *            Source type of the iterable elements.
 * @param <TARGET>
 *            Target type of the iterable elements.
 */
public class ConvertingIterable<SOURCE, TARGET> implements Iterable<TARGET> {
    
    private final Iterable<SOURCE> backedIterable;
    
    private final Converter<SOURCE, TARGET> converter;
    
    /**
     * Default constructor for converter iterable.
     * 
     * @param backedIterable  the iterable to use 
     * @param converter for converting elements
     */
    public ConvertingIterable(final Iterable<SOURCE> backedIterable, final Converter<SOURCE, TARGET> converter) {
        this.backedIterable = backedIterable;
        this.converter = converter;
    }
    
    @Override
    public Iterator<TARGET> iterator() {
        // Each call wraps a fresh iterator of the backing iterable, so the view can be traversed
        // again if the backing iterable allows it.
        return new ConvertingIterator<SOURCE, TARGET>(backedIterable.iterator(), converter);
    }
    
}
