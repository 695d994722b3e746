/*
 * Finds every resource with a given name across all classpath roots of one class loader, and turns
 * lookup failures into ResourceNotFound.
 */
package com.calvitro.kernel.utils;

import java.io.IOException;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

public class ClasspathScanningResourceFetcher implements ResourceFetcher {

    private final ResourcePatternResolver resolver;

    public ClasspathScanningResourceFetcher() {
        this(Thread.currentThread().getContextClassLoader());
    }

    public ClasspathScanningResourceFetcher(ClassLoader classLoader) {
        // A null loader falls back to the loader of this class.
        resolver = new PathMatchingResourcePatternResolver(classLoader == null ? getClass().getClassLoader() : classLoader);
    }

    @Override
    public Resource[] fetchResources(String name) {
        try {
            // The classpath*: prefix searches every root, so one name may match several resources.
            return resolver.getResources("classpath*:" + name);
        } catch (IOException e) {
            throw new ResourceNotFound("Fetching of resources " + name + " failed!", e);
        }
    }
}
