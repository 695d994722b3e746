/*
 * Holds one generated field: its type, annotations, description, an equality flag and an optional
 * initial value text. Only name and description can change after construction. The equality flag
 * decides whether DtoClass.getOverrideEquals includes the field, and DtoConverter builds each
 * field twice, first with dotted names and then with shortened ones.
 */
package com.calvitro.kernel.generator.dto;

public class DtoField {

    private final ParametricType type;
    private final Iterable<String> annotations;
    private final boolean equals;
    private final String initValue;
    private String name;
    private String description;


    public DtoField(String name, ParametricType type, Iterable<String> annotations, String description, boolean equals, String initValue) {
        this.equals = equals;
        this.initValue = initValue;
        setName(name);
        this.type = type;
        this.annotations = annotations;
        setDescription(description);
    }

    public ParametricType getType() {
        return type;
    }

    public Iterable<String> getAnnotations() {
        return annotations;
    }

    public boolean isEquals() {
        return equals;
    }

    public String getInitValue() {
        return initValue;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }


}
