/*
 * Describes one enum to generate by package, simple name, constant names and description. merge
 * chains the other definition's constants after these and keeps this package, name and
 * description, and getJoinEnums lists them as "A, B, C".
 */
package com.calvitro.kernel.generator.dto;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

public class DtoEnum  extends DtoType<DtoEnum>{

    private final Iterable<String> enums;

    public DtoEnum(String packageName, String name, Iterable<String> enums, String description) {
        setPackageName(packageName);
        setName(new ParametricType(name));
        this.enums = enums;
        setDescription(description);
    }

    public Iterable<String> getEnums() {
        return enums;
    }

    public String getJoinEnums() {
        return Joiner.on(", ").join(enums);
    }

    @Override
    DtoEnum merge(DtoEnum with) {
        return new DtoEnum(getPackageName(), getName().getClazz(), Iterables.concat(enums, with.getEnums()), getDescription());
    }
}
