/*
 * Models one class to be generated, and combines two definitions of the same class into one. merge
 * starts from a clone of this instance and adds the other's parts. Fields are chained with this
 * object's fields first. Annotations, imports and implemented types are set unions, the abstract
 * flag is set if either side sets it, and custom code is appended. getOverrideEquals picks the
 * fields flagged for equality out of the combined list.
 */
package com.calvitro.kernel.generator.dto;

import ch.lambdaj.Lambda;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.calvitro.kernel.utils.KernelUtils;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hamcrest.Matchers;

public class DtoClass extends DtoType<DtoClass> {

    /**
     * May be a lazy view built by the converter or by merge, so it can be recomputed on each
     * iteration.
     */
    private Iterable<DtoField> fields;
    private ParametricType extend;
    private java.util.Set<String> annotations;
    private java.util.Set<String> imports;
    private String customCode;
    private java.util.Set<ParametricType> implement;
    private boolean abstracted;

    @Override
    DtoClass merge(DtoClass with) {
        log.info("merge with:{}", with.getName().getClazz());
        DtoClass cloned = KernelUtils.cloneObj(this);
        // Fields are not deduplicated: a field named in both definitions appears twice, with this
        // object's copy first.
        cloned.setFields(Iterables.concat(getFields(), with.getFields()));
        cloned.setAnnotations(Sets.union(getAnnotations(), with.getAnnotations()));
        cloned.setImports(Sets.union(getImports(), with.getImports()));
        cloned.setImplement(Sets.union(getImplement(), with.getImplement()));
        cloned.setAbstracted(isAbstracted() || with.isAbstracted());
        // The other custom code is added after a newline only when it is non-empty; an empty or
        // null value leaves this object's code as it was.
        if (!StringUtils.isEmpty(with.getCustomCode())) {
            cloned.setCustomCode(KernelUtils.nil2Empty(cloned.getCustomCode()) + '\n' + with.getCustomCode());
        }
        return cloned;
    }

    /**
     * Keeps, in field order, only the fields whose isEquals is true; lambdaj evaluates the proxied
     * getter on each field.
     */
    public Iterable<DtoField> getOverrideEquals() {
        return Lambda.filter(Lambda.having(Lambda.on(DtoField.class).isEquals(), Matchers.is(true)), fields);
    }

    public Iterable<DtoField> getFields() {
        return fields;
    }

    public void setFields(Iterable<DtoField> fields) {
        this.fields = fields;
    }

    public ParametricType getExtend() {
        return extend;
    }

    public void setExtend(ParametricType extend) {
        this.extend = extend;
    }

    public java.util.Set<String> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(java.util.Set<String> annotations) {
        this.annotations = annotations;
    }

    public java.util.Set<String> getImports() {
        return imports;
    }

    public void setImports(java.util.Set<String> imports) {
        this.imports = imports;
    }

    public String getCustomCode() {
        return customCode;
    }

    public void setCustomCode(String customCode) {
        this.customCode = customCode;
    }

    public boolean isAbstracted() {
        return abstracted;
    }

    public void setAbstracted(boolean abstracted) {
        this.abstracted = abstracted;
    }

    public Set<ParametricType> getImplement() {
        return implement;
    }

    public void setImplement(java.util.Set<ParametricType> implement) {
        this.implement = implement;
    }
}
