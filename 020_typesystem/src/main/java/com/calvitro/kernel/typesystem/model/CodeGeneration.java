/*
 * Holds a generate flag and a class name. The Java class is loaded by name on the first getClazz
 * call and cached after that. updateReferences allows the flag and name to be replaced exactly
 * once.
 */
package com.calvitro.kernel.typesystem.model;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

public class CodeGeneration {
    private boolean generate;
    private String className;
    /**
     * Set by the first updateReferences call, which blocks any later call.
     */
    private boolean initialized;
    private Class<?> clazz;

    public CodeGeneration(final boolean generate, final String className) {
        this.generate = generate;
        this.className = className;
    }


    public boolean isGenerate() {
        return generate;
    }


    public String getClassName() {
        return className;
    }


    /**
     * Uses Class.forName on the first call and returns the cached class on later calls. A missing
     * class throws IllegalStateException that wraps the ClassNotFoundException.
     */
    public Class<?> getClazz() {
        String clazzName = this.getClassName();
        if (clazz != null) {
            return clazz;
        }
        try {
            return clazz = Class.forName(clazzName);
        } catch(ClassNotFoundException e) {
            throw new IllegalStateException("Cannot find class: " + clazzName, e);
        }
    }
    
    
    public String getSimpleClassName() {
        // "a.b.Foo" gives "Foo". A name without a dot is returned whole.
        return StringUtils.contains(getClassName(), '.') ? StringUtils.substringAfterLast(getClassName(), ".") : getClassName();
    }


    /**
     * Examples: null gives "", "a.b.Foo" gives "a.b", and "Foo" gives "" because it has no dot.
     */
    public String getPackage() {
        final String clazz = getClassName();
        if (clazz == null) {
            return "";
        }
        String pckg = StringUtils.substringBeforeLast(clazz, ".");
        if ("null".equals(pckg) || clazz.indexOf('.') < 0)
            return "";
        else
            return pckg;
    }


    /**
     * The first call succeeds and a second call throws IllegalStateException. Values set through
     * the constructor do not count as that first call.
     */
    public void updateReferences(final boolean generate, final String className) {
        if (initialized) {
            throw new IllegalStateException("Object can not be modified anymore");
        }
        initialized = true;
        this.generate = generate;
        this.className = className;
    }


    @Override
    public String toString() {
        return new ToStringBuilder(this).append("generate", generate).append("className", className).toString();
    }
}
