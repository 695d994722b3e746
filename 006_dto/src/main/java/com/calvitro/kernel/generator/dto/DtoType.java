package com.calvitro.kernel.generator.dto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What a generated class and a generated enum share: package, name and description. Definitions of the same
 * package and name found in several beans files are combined through merge.
 */
public abstract class DtoType<T extends DtoType<T>> {

    protected static final Logger log = LoggerFactory.getLogger(DtoType.class);

    private ParametricType name;
    private String packageName;
    private String description;

    /**
     * Returns a new definition that combines this one, which comes first, with the given later one.
     */
    abstract T merge(T with);

    /**
     * The simple class name with its optional generic; the file is named after its class part.
     */
    public ParametricType getName() {
        return name;
    }

    public void setName(ParametricType name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
