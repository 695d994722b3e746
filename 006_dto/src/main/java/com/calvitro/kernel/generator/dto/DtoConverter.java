/*
 * Turns the unmarshalled beans model into DtoClass and DtoEnum models ready for templates.
 * extractClasses and extractEnums walk the root's own beans or enums, then each nested package's,
 * and build a qualified name from the root package, the package name and the item name. convert
 * maps a bean's fields, implemented types, annotations, extend, custom code and abstract flag.
 * organizeImports then rewrites every dotted class name found in them to its simple name and
 * gathers the dotted names as imports. The iterables returned by extractClasses and extractEnums
 * are lazy, so conversion reruns each time they are iterated.
 */
package com.calvitro.kernel.generator.dto;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.calvitro.kernel.generator.dto.beans.Annotation;
import com.calvitro.kernel.generator.dto.beans.Bean;
import com.calvitro.kernel.generator.dto.beans.Beans;
import com.calvitro.kernel.generator.dto.beans.Field;
import com.calvitro.kernel.utils.KernelUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class DtoConverter {
    /**
     * Finds dotted class names: one or more segments each ending in a dot, then a last segment
     * that starts with an uppercase letter or $ followed by at least one lowercase letter. In
     * "java.util.Map<java.lang.String, com.x.Item>" it finds java.util.Map, java.lang.String and
     * com.x.Item. An all-capitals last segment such as java.net.URL is not found, so it stays
     * qualified and is not imported.
     */
    private final static Pattern fullClassName = Pattern.compile("([a-zA-Z_$][a-zA-Z\\d]*\\.)+[A-Z$][a-z]+[a-zA-Z\\d]*");



    /**
     * Builds the class model for one bean. packages are the enclosing package names, outermost
     * first, and null entries are skipped. The result passes through organizeImports, so generics,
     * extend, fields and implemented types hold simple names and the dotted ones end up in the
     * imports set.
     */
    static DtoClass convert(final Bean bean, String... packages) {
        DtoClass dtoClass = new DtoClass();

        FullParametricType fullType = fullType(bean.getName(), bean.getNameGeneric(), packages);
        dtoClass.setName(fullType);
        dtoClass.setPackageName(fullType.getPackageName());
        dtoClass.setDescription(bean.getDescription());
        // Lazy transform: each field becomes a DtoField with its own trimmed annotations,
        // description, equality flag and initial value, rebuilt whenever the fields are iterated.
        dtoClass.setFields(Iterables.transform(bean.getProperty(), new Function<Field, DtoField>() {
            @Override
            public DtoField apply(@Nullable Field input) {
                return new DtoField(input.getName(), new ParametricType(input.getType(), input.getGeneric()), annotations(input), input.getDescription(), input.isEquals(), input.getInitValue());
            }
        }));
        ImmutableSet.Builder<ParametricType> implementBuilder = new ImmutableSet.Builder<>();
        // Serializable is always added first, and the builder drops a repeat if the bean lists it
        // too. The single implement attribute and the implements list can both contribute.
        implementBuilder.add(new ParametricType("java.io.Serializable"));
        if (!StringUtils.isEmpty(bean.getImplement())) implementBuilder.add(new ParametricType(bean.getImplement()));
        if (bean.getImplements() != null) {
            implementBuilder.addAll(Iterables.transform(bean.getImplements().getValue(), new Function<Bean.Implements.Value, ParametricType>() {
                @Nullable
                @Override
                public ParametricType apply(@Nullable Bean.Implements.Value input) {
                    return new ParametricType(input.getValue(), input.getGeneric());
                }
            }));
        }
        dtoClass.setImplement(implementBuilder.build());
        dtoClass.setAnnotations(annotations(bean));

        // Extend stays null when the attribute is empty; organizeImports and packageToSet treat
        // null as no superclass.
        if (!StringUtils.isEmpty(bean.getExtend())) {
            dtoClass.setExtend(new ParametricType(bean.getExtend(), bean.getExtendGeneric()));
        }
        dtoClass.setCustomCode(bean.getCustomCode());
        dtoClass.setAbstracted(bean.isAbstract());
        return organizeImports(dtoClass);
    }

    /**
     * Top-level beans go in the root package, and beans under a package element go in the root
     * package plus that package's name. For root "com.app" and package "model", bean "User"
     * becomes com.app.model.User. Top-level classes come before packaged ones.
     */
    public static Iterable<DtoClass> extractClasses(final Beans root) {

        return Iterables.concat(
                Iterables.transform(root.getBean(), new Function<Bean, DtoClass>() {
                    @Override
                    public DtoClass apply(@Nullable Bean input) {
                        return convert(input, root.getPackageName());
                    }
                }),
                Iterables.concat(Iterables.transform(root.getPackage(), new Function<com.calvitro.kernel.generator.dto.beans.Package, Iterable<DtoClass>>() {
                    @Nullable
                    @Override
                    public Iterable<DtoClass> apply(@Nullable final com.calvitro.kernel.generator.dto.beans.Package pack) {
                        return Iterables.transform(pack.getBean(), new Function<Bean, DtoClass>() {
                            @Nullable
                            @Override
                            public DtoClass apply(@Nullable Bean bean) {
                                return convert(bean, root.getPackageName(), pack.getName());
                            }
                        });
                    }
                }))
        );
    }

    /**
     * Reads every full name from the incoming dto and writes simplified values into the object
     * returned by KernelUtils.cloneObj. Imports must therefore be gathered from dto, because the
     * clone's names are already shortened. For a field of type java.util.List with generic
     * com.x.Item, the imports gain java.util.List and com.x.Item, and the field type becomes List
     * with generic Item.
     */
    private static DtoClass organizeImports(DtoClass dto) {
        DtoClass newDtoClass = KernelUtils.cloneObj(dto);
        if (newDtoClass.getExtend() != null) {
            newDtoClass.setExtend(new ParametricType(
                    simpleClassName(dto.getExtend().getClazz()),
                    simpleClassName(dto.getExtend().getGeneric())
            ));
        }
        // Only the generic is shortened; the clazz is kept, and the plain ParametricType replaces
        // the FullParametricType because the package name is held apart from the name.
        newDtoClass.setName(new ParametricType(dto.getName().getClazz(), simpleClassName(dto.getName().getGeneric())));
        newDtoClass.setAnnotations(optimizeAnnotationName(dto.getAnnotations()));
        // Collected into a HashSet, so duplicate imports collapse and their order is unspecified.
        // Initial values are scanned too, so a value like com.x.Status.ACTIVE imports com.x.Status
        // and is later shortened to Status.ACTIVE.
        newDtoClass.setImports(Sets.newHashSet(Iterables.concat(
                packageToSet(dto.getExtend()),
                packageToSet(dto.getName().getGeneric()),
                Iterables.concat(Iterables.transform(dto.getImplement(), new Function<ParametricType, Iterable<String>>() {
                    @Nullable
                    @Override
                    public Iterable<String> apply(@Nullable ParametricType input) {
                        return Iterables.concat(packageToSet(input.getClazz()), packageToSet(input.getGeneric()));
                    }
                })),
                Iterables.concat(Iterables.transform(dto.getFields(), new Function<DtoField, Iterable<String>>() {
                    @Override
                    public Iterable<String> apply(@Nullable DtoField input) {
                        return Iterables.concat(packageToSet(input.getType()), packageToSet(input.getInitValue()));
                    }
                })),
                extractAnnotationImports(dto)
        )));
        newDtoClass.setFields(Iterables.transform(dto.getFields(), new Function<DtoField, DtoField>() {
            @Nullable
            @Override
            public DtoField apply(@Nullable DtoField input) {
                return new DtoField(
                        input.getName(),
                        new ParametricType(simpleClassName(input.getType().getClazz()), simpleClassName(input.getType().getGeneric())),
                        optimizeAnnotationName(input.getAnnotations()),
                        input.getDescription(),
                        input.isEquals(),
                        simpleClassName(input.getInitValue()));
            }
        }));
        newDtoClass.setImplement(Sets.newHashSet(Iterables.transform(dto.getImplement(), new Function<ParametricType, ParametricType>() {
            @Override
            @Nullable
            public ParametricType apply(@Nullable ParametricType input) {
                return new ParametricType(
                        simpleClassName(input.getClazz()),
                        simpleClassName(input.getGeneric()));
            }
        })));
        return newDtoClass;
    }

    /**
     * Null or dot-free text yields an empty set, since hasPackage is false for both; otherwise it
     * returns whatever dotted names the pattern finds.
     */
    private static Set<String> packageToSet(String extend) {
        return hasPackage(extend) ? extractFullClassNames(extend) : ImmutableSet.<String>of();
    }

    /**
     * Combines the names found in a type's class and its generic; a null type gives an empty set.
     */
    private static Set<String> packageToSet(ParametricType ptype) {
        return ptype != null ? Sets.union(packageToSet(ptype.getClazz()), packageToSet(ptype.getGeneric())) : ImmutableSet.<String>of();
    }

    private static Set<String> optimizeAnnotationName(Iterable<String> annotations) {
        return Sets.newHashSet(Iterables.transform(annotations, new Function<String, String>() {
            @Override
            @Nullable
            public String apply(@Nullable String input) {
                String ret = input;
                for (String fullClass : extractFullClassNames(input)) {
                    if (org.apache.commons.lang3.StringUtils.contains(fullClass, ".")) {
                        ret = ret.replaceAll(fullClass, StringUtils.substringAfterLast(fullClass, "."));
                    }
                }
                return ret;
            }
        }));
    }

    /**
     * Gathers dotted names from the class annotations and from every field's annotations before
     * they are shortened, so each annotation type gets an import.
     */
    private static Set<String> extractAnnotationImports(DtoClass dto) {
        return Sets.newHashSet(Iterables.concat(
                Iterables.transform(Iterables.concat(
                        dto.getAnnotations(),
                        Iterables.concat(Iterables.transform(dto.getFields(), new Function<DtoField, Iterable<String>>() {
                            @Nullable
                            @Override
                            public Iterable<String> apply(@Nullable DtoField input) {
                                return input.getAnnotations();
                            }
                        }))
                ), new Function<String, Iterable<String>>() {
                    @Override
                    @Nullable
                    public Iterable<String> apply(@Nullable String input) {
                        return extractFullClassNames(input);
                    }
                })
        ));
    }

    /**
     * Returns every match in order of appearance with repeats dropped; input must not be null,
     * which packageToSet and simpleClassName check before calling.
     */
    private static Set<String> extractFullClassNames(String input) {

        Matcher m = fullClassName.matcher(input);
        ImmutableSet.Builder<String> ret = new ImmutableSet.Builder<>();
        while (m.find()) {
            ret.add(m.group());
        }
        return ret.build();
    }


    /**
     * Joins the non-null package names and the item name with dots, then splits at the last dot.
     * Packages "com.app" and "model" with name "User" give class User in package com.app.model. A
     * dotted name adds its own segments to the package, and with no dot at all the package is the
     * empty string.
     */
    private static FullParametricType fullType(String name, String generic, String... packages) {
        String fullName = packages != null ? Joiner.on('.').join(Iterables.concat(Iterables.filter(Arrays.asList(packages), Predicates.notNull()), Arrays.asList(name))) : name;
        return new FullParametricType(
                hasPackage(fullName) ? StringUtils.substringAfterLast(fullName, ".") : fullName,
                generic,
                hasPackage(fullName) ? org.apache.commons.lang3.StringUtils.substringBeforeLast(fullName, ".") : "");
    }

    /**
     * Merges the single annotation attribute, which is only trimmed, with each entry of the
     * annotations list, whose tabs and line breaks are removed before trimming. An empty single
     * attribute adds nothing, and the set union drops duplicates.
     */
    private static Set<String> annotations(Annotation annotation) {
        return Sets.union(
                !StringUtils.isEmpty(annotation.getAnnotation()) ? Sets.newHashSet(org.apache.commons.lang3.StringUtils.trim(annotation.getAnnotation())) : Collections.<String>emptySet(),
                Sets.newHashSet(Iterables.transform(null2Empty(annotation.getAnnotations()).getValue(), new Function<String, String>() {
                    @Override
                    @Nullable
                    public String apply(@Nullable String input) {
                        return org.apache.commons.lang3.StringUtils.trim(input.replaceAll("[\\t\\n\\r]+","")); //force single line annotation
                    }
                }))
        );
    }

    /**
     * Lets a bean or field without an annotations element be handled like one with an empty list.
     */
    private static Annotation.Annotations null2Empty(Annotation.Annotations annotations) {
        return annotations == null ? new Annotation.Annotations() : annotations;
    }

    private static boolean hasPackage(String className) {
        return org.apache.commons.lang3.StringUtils.contains(className, '.');
    }


    /**
     * Folds over the dotted names found in the text, replacing each with its last segment, so
     * "java.util.Map<java.lang.String, com.x.Item>" becomes "Map<String, Item>". Null or empty
     * text is returned as given.
     */
    private static String simpleClassName(final String name) {
        if (!StringUtils.isEmpty(name)) {
            return KernelUtils.reduce(extractFullClassNames(name), name, new KernelUtils.Function2<String, String>() {
                @Override
                public String apply(String initial, String item) {
                    return initial.replaceAll(item, org.apache.commons.lang3.StringUtils.substringAfterLast(item, "."));
                }
            });
        }
        return name;
    }

    /**
     * Uses the same package scheme as extractClasses; enums carry no generic, and they are not
     * passed through import organizing.
     */
    public static Iterable<DtoEnum> extractEnums(final Beans beans) {
        return Iterables.concat(
                Iterables.transform(beans.getEnum(), new Function<com.calvitro.kernel.generator.dto.beans.Enum, DtoEnum>() {
                    @Override
                    public DtoEnum apply(@Nullable com.calvitro.kernel.generator.dto.beans.Enum input) {
                        FullParametricType fullType = fullType(input.getName(), null, beans.getPackageName());
                        return new DtoEnum(fullType.getPackageName(), fullType.getClazz(), input.getValue(), input.getDescription());
                    }
                }),
                Iterables.concat(Iterables.transform(beans.getPackage(), new Function<com.calvitro.kernel.generator.dto.beans.Package, Iterable<DtoEnum>>() {
                    @Override
                    public Iterable<DtoEnum> apply(@Nullable final com.calvitro.kernel.generator.dto.beans.Package pack) {
                        return (Iterables.transform(pack.getEnum(), new Function<com.calvitro.kernel.generator.dto.beans.Enum, DtoEnum>() {
                            @Override
                            public DtoEnum apply(@Nullable com.calvitro.kernel.generator.dto.beans.Enum input) {
                                FullParametricType fullType = fullType(input.getName(), null, beans.getPackageName(), pack.getName());
                                return new DtoEnum(fullType.getPackageName(), fullType.getClazz(), input.getValue(), input.getDescription());
                            }
                        }));
                    }
                }))
        );
    }

    /**
     * A ParametricType that also carries the package split off by fullType; only the
     * three-argument constructor sets it, and the other constructors leave it null.
     */
    static class FullParametricType extends ParametricType {

        private final String packageName;

        public FullParametricType(String clazz, String generic, String packageName) {
            super(clazz, generic);
            this.packageName = packageName;
        }

        public FullParametricType(String clazz, String generic) {
            super(clazz, generic);
            packageName = null;
        }

        public FullParametricType(String clazz) {
            super(clazz);
            packageName = null;
        }

        public String getPackageName() {
            return packageName;
        }
    }


}
