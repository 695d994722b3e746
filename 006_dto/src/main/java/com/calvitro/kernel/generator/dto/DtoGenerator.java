/*
 * Generates Java sources from bean definition XML files. resources finds every *-beans.xml under
 * META-INF on the classpath and under schemaDirectory. lazyExecute unmarshals each with JAXB,
 * turns its beans and enums into models paired with the bean or enum template, merges models that
 * share a package and name, and renders each merged model into a .java file under
 * generateDirectory. The templates are compiled once by the constructor, and nothing is read or
 * written until the iterable lazyExecute returns is iterated.
 */
package com.calvitro.kernel.generator.dto;

import com.github.jknack.handlebars.Handlebars;
import com.github.jknack.handlebars.Helper;
import com.github.jknack.handlebars.Options;
import com.github.jknack.handlebars.Template;
import com.github.jknack.handlebars.helper.StringHelpers;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.calvitro.kernel.generator.dto.beans.Beans;
import com.calvitro.kernel.utils.KernelUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Calendar;

import javax.annotation.Nullable;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.commons.io.IOUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

public class DtoGenerator {

    /**
     * Appended to both the classpath and the file prefixes, so a file matches in any subdirectory
     * as long as its name ends in -beans.xml.
     */
    private static final String BEANS_PATTERN = "/**/*-beans.xml";

    private final Template templateBean;
    private final Template templateEnum;
    private final Handlebars handlebars;
    private static final Logger log = LoggerFactory.getLogger(DtoGenerator.class);


    private final File generateDirectory;
    private final File schemaDirectory;


    /**
     * Templates are compiled here, so an IOException while reading a template fails construction
     * as a MojoExecutionException rather than failing during generation.
     */
    public DtoGenerator(File schemaDirectory, File generateDirectory) throws MojoExecutionException {
        this.schemaDirectory = schemaDirectory;
        this.generateDirectory = generateDirectory;

        this.handlebars = createHandlebars();

        try {
            this.templateBean = getTemplate("bean.mustache");
            this.templateEnum = getTemplate("enum.mustache");
        } catch (IOException e) {
            throw new MojoExecutionException(e.getMessage(), e);
        }

    }

    /**
     * The year helper returns the year read once when this method runs, not at render time, so a
     * long-lived instance keeps that year.
     */
    static Handlebars createHandlebars() {
        Handlebars handlebars = new Handlebars();
        handlebars.registerHelper("join", StringHelpers.join);
        handlebars.registerHelper("capitalizeFirst", StringHelpers.capitalizeFirst);

        final String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        handlebars.registerHelper("year", new Helper<Object>() {
            @Override
            public CharSequence apply(Object o, Options options) throws IOException {
                return year;
            }
        });


        return handlebars;
    }


    Template getTemplate(String name) throws IOException {
        return handlebars.compileInline(resourceToString(name));
    }

    /**
     * Each resource yields its classes, then its enums. mapReduce keys every model by package plus
     * name and combines models with the same key in pairs, keeping the first one's template and
     * letting its merge decide the result. Iterating the returned iterable again renders and
     * writes every file again.
     */
    public Iterable<String> lazyExecute() {
        final Iterable<Resource> resources = resources();

        Iterable<TemplateBean> mergedMapBean = KernelUtils.mapReduce(Iterables.concat(
                        Iterables.transform(resources, new Function<Resource, Iterable<TemplateBean>>() {
                            @Override
                            public Iterable<TemplateBean> apply(@Nullable Resource input) {
                                try {
                                    final Beans beans = unmarshall(input);
                                    return Iterables.concat(
                                            Iterables.transform(DtoConverter.extractClasses(beans), new Function<DtoClass, TemplateBean>() {
                                                @Override
                                                public TemplateBean apply(@Nullable DtoClass input) {
                                                    return new TemplateBean<>(getTemplateBean(), input);
                                                }
                                            }),
                                            Iterables.transform(DtoConverter.extractEnums(beans), new Function<DtoEnum, TemplateBean>() {
                                                @Override
                                                public TemplateBean apply(@Nullable DtoEnum input) {
                                                    return new TemplateBean<>(getTemplateEnum(), input);
                                                }
                                            })
                                    );

                                } catch (JAXBException | IOException e) {
                                    // Rewraps a checked JAXB or IO failure as an unchecked
                                    // exception, which surfaces while the result is being
                                    // iterated.
                                    throw Throwables.propagate(e);
                                }
                            }
                        })
                ),
                new Function<TemplateBean, String>() {
                    @Override
                    public String apply(@Nullable TemplateBean input) {
                        // The key concatenates the package with the string form of the name
                        // object, with no separator between them.
                        return input.getBean().getPackageName() + input.getBean().getName();
                    }
                }, new KernelUtils.Function2<TemplateBean, TemplateBean>() {
                    @Override

                    public TemplateBean apply(TemplateBean initial, TemplateBean item) {
                        // Keeps initial's template, so a merged model is rendered with the
                        // template of its first definition.
                        return new TemplateBean(initial.getTemplate(), initial.getBean().merge(item.getBean()));
                    }
                });

        return Iterables.transform(mergedMapBean, new Function<TemplateBean, String>() {
            @Override
            public String apply(@Nullable TemplateBean input) {
                try {
                    return createFile(input.getBean(), input.getTemplate());
                } catch (IOException e) {
                    throw Throwables.propagate(e);
                }
            }
        });
    }

    /**
     * Builds a new JAXBContext for every file and closes the stream when done.
     */
    Beans unmarshall(Resource input) throws IOException, JAXBException {
        log.info("found xml:" + input.getFilename());
        try (InputStream in = input.getInputStream()) {
            return (Beans) JAXBContext.newInstance(Beans.class).createUnmarshaller().unmarshal(in);
        }
    }

    /**
     * Passes the model to the template under the key "bean", writes UTF-8 over any existing file,
     * and returns the written file's absolute path.
     */
    String createFile(DtoType bean, Template template) throws IOException {
        File targetFile = createTargetFile(bean);
        log.info("creating file:" + targetFile.getAbsolutePath());
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(targetFile), Charsets.UTF_8)) {
            template.apply(ImmutableMap.builder().put("bean", bean).build(), writer);
            writer.flush();
            writer.close();
        }
        return targetFile.getAbsolutePath();
    }


    /**
     * Loads the template text through the thread's context class loader; IOUtils.toString without
     * a charset decodes with the platform default.
     */
    private String resourceToString(String name) throws IOException {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name)) {
            return IOUtils.toString(in);
        }
    }

    /**
     * Classpath resources come before schemaDirectory. Their definitions therefore come first in a
     * merge, which decides which name, extend and template are kept and which fields come first.
     */
    Iterable<Resource> resources() {
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        try {
            return Iterables.concat(
                    Arrays.asList(resolver.getResources(ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX + "META-INF" + BEANS_PATTERN)),
                    schemaDirectory != null ? Arrays.asList(resolver.getResources("file:" + schemaDirectory.getPath() + BEANS_PATTERN)) : ImmutableList.<Resource>of());

        } catch (IOException e) {
            throw new RuntimeException("Could not retrieve resources", e);
        }
    }


    /**
     * Maps the package to nested directories and creates them if needed: package com.app.model and
     * class User give generateDirectory/com/app/model/User.java.
     */
    private File createTargetFile(DtoType bean) {
        File targetDir = new File(generateDirectory, bean.getPackageName().replaceAll("\\.", "/"));
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw new RuntimeException("Failed to create folder " + targetDir.getAbsolutePath());
        }

        return new File(targetDir, bean.getName().getClazz() + ".java");
    }

    public Template getTemplateBean() {
        return templateBean;
    }

    public Template getTemplateEnum() {
        return templateEnum;
    }

    /**
     * Keeps each model with the template that renders it, so merging and rendering need no type
     * check on the model.
     */
    private static class TemplateBean<T extends DtoType> {
        private final Template template;
        private final T bean;

        private TemplateBean(Template template, T bean) {
            this.template = template;
            this.bean = bean;
        }

        public Template getTemplate() {
            return template;
        }

        public T getBean() {
            return bean;
        }
    }
}
