/*
 * Static helpers for loading XML domain descriptions and writing DDL output. domains gathers
 * domain files from the classpath and an optional folder, and filterMetadataDomain drops repeated
 * metadata domains. extensions groups resources by extension name, and filterExtensions narrows
 * that grouping. unmarshall lazily validates each file against a schema built by validator and
 * binds it with JAXB. output picks where generated DDL goes, and lines reads a file as a closeable
 * stream of lines. Checked I/O, XML and binding failures are rethrown unchecked.
 */
package com.calvitro.kernel.utils;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.CharsetDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.xml.sax.SAXException;

public class HybrisResourceUtils {

    public static final String METADATA_DOMAIN_XML = "kernel-metadata-domain.xml";

    /**
     * Matches any file ending in -domain.xml at any depth below the base it is joined to.
     */
    private static final String DOMAINS = "/**/*-domain.xml";

    /**
     * The transform is lazy: each resource is read only when iterated, and iterating again repeats
     * validation and binding.
     */
    public static <T> Iterable<T> unmarshall(Iterable<Resource> resources, final Class<T> clazz, final Validator validator) {
        return Iterables.transform(resources, new Function<Resource, T>() {

            @Override
            @Nullable
            public T apply(@Nullable Resource input) {
                // Validation consumes its stream, so binding opens a second one; without a
                // validator, the first stream is just opened and closed.
                try (final InputStream is = input.getInputStream()){
                    if(validator != null) {
                        validator.validate(new StreamSource(is));
                    }
                } catch (IOException | SAXException e) {
                    // Throwables.propagate rethrows the failure, wrapping checked exceptions in a
                    // RuntimeException.
                    Throwables.propagate(e);
                }
                try (final InputStream unmarshalIs = input.getInputStream()) {
                    return (T) JAXBContext.newInstance(clazz).createUnmarshaller().unmarshal(unmarshalIs);
                } catch (IOException | JAXBException e) {
                    Throwables.propagate(e);
                }
                return null;
            }
        });
    }

    public enum OutputType {
        stdout, file
    }

    /**
     * The file case writes to fileName-database.ddl inside outputFolder, with the database type
     * lower-cased, so fileName schema and type X give schema-x.ddl; the caller must close the
     * returned stream.
     */
    public static PrintStream output(final OutputType outputType, final File outputFolder, final String fileName,
                                     final String databaseType) {
        switch (outputType) {
            case file:
                try {
                    File file = new File(outputFolder + File.separator + fileName + "-" +
                            databaseType.toLowerCase() + ".ddl");
                    if (!file.exists()) {
                        file.getParentFile().mkdir();
                        file.createNewFile();
                    }
                    return new PrintStream(file);
                } catch (IOException e) {
                    Throwables.propagate(e);
                    return null;
                }
            case stdout:
            default:
                final PrintStream out = System.out;
                // The real standard output is handed back and System.out is pointed at System.err,
                // so later prints elsewhere do not mix into the returned stream.
                System.setOut(System.err);
                return out;
        }
    }

    /**
     * Resources under META-INF on every classpath root come first, followed by those under
     * inputFolder when it is given; both lookups run at once, and the result is a concatenated
     * view.
     */
    public static Iterable<Resource> domains(@Nullable final File inputFolder) {
        final PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        try {
            return Iterables.concat(
                    Arrays.asList(resolver.getResources(KernelUtils.concat("classpath*:META-INF",DOMAINS).toString())),
                    inputFolder != null ?
                            Arrays.asList(resolver.getResources(KernelUtils.concat("file:",inputFolder.getPath(),DOMAINS).toString()))
                            : ImmutableList.<Resource>of()
            );
        } catch (IOException e) {
            throw new RuntimeException("Could not retrieve resources", e);
        }
    }

    /**
     * Keeps the first resource whose filename contains metadataDomainName, drops any later ones,
     * and keeps every other resource in order, so a, meta, b, meta gives a, meta, b.
     */
    public static Iterable<Resource> filterMetadataDomain(Iterable<Resource> domainResources, final String metadataDomainName) {
        boolean hybrisMetadataPresent = false;
        List<Resource> normalizedDomainResources = new ArrayList<>();
        for (Resource r : domainResources) {
            if (!hybrisMetadataPresent && r.getFilename().contains(metadataDomainName)) {
                normalizedDomainResources.add(r);
                hybrisMetadataPresent = true;
            }
            else if (!r.getFilename().contains(metadataDomainName)) {
                normalizedDomainResources.add(r);
            }
        }

        return normalizedDomainResources;
    }

    public static Validator validator(String xsdFileName) {
        // The XSD is loaded through the context class loader, and its stream is closed once the
        // schema is compiled.
        try (InputStream domainXsdResource = Thread.currentThread().getContextClassLoader().getResourceAsStream(xsdFileName)){
            final SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            final Source schemaSource = new StreamSource(domainXsdResource);
            final Schema schema = factory.newSchema(schemaSource);
            return schema.newValidator();
        } catch (SAXException | IOException e) {
            Throwables.propagate(e);
        }
        return null;
    }

    /**
     * The result is a live filtered view of extensions. A non-empty exclude set takes precedence,
     * and only is then ignored: with only a and exclude b, key c is kept.
     */
    public static Multimap<String, Resource> filterExtensions(Multimap<String, Resource> extensions,
                                                              final Set<String> only, final Set<String> exclude) {
        return Multimaps.filterKeys(extensions, new Predicate<String>() {
            public boolean apply(@Nullable String input) {
                if(!CollectionUtils.isEmpty(exclude)) {
                    return !exclude.contains(input);
                }
                if(!CollectionUtils.isEmpty(only)) {
                    return only.contains(input);
                }
                return true;
            }
        });
    }

    public static Multimap<String, Resource> extensions(Iterable<Resource> resources, final Do<String> log) {
        ImmutableMultimap.Builder<String,Resource> b = KernelUtils.reduce(resources,
                ImmutableMultimap.<String,Resource>builder(), new KernelUtils.Function2<Resource,ImmutableMultimap.Builder<String,Resource>>() {
                    @Override
                    public ImmutableMultimap.Builder<String,Resource> apply(ImmutableMultimap.Builder<String,Resource> initial, Resource item) {
                        // The extension name is the filename without -domain.xml, so
                        // core-domain.xml is stored under core; several files with one name share
                        // a key.
                        final String extName = item.getFilename().replace("-domain.xml", "");
                        try {
                            // Each domain's URL path is passed to the log callback before the
                            // resource is added.
                            log.does("domain: " + item.getURL().getPath());
                        } catch (IOException e) {
                            Throwables.propagate(e);
                        }
                        return initial.put(extName, item);
                    }
                });
        return b.build();
    }

    /**
     * Reads a file as lazy lines using the given decoder; closing the stream closes the underlying
     * reader, and a failure on close surfaces as UncheckedIOException.
     */
    public static Stream<String> lines(Path path, CharsetDecoder decoder) {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(Files.newInputStream(path), decoder));
            try {
                return br.lines().onClose(asUncheckedRunnable(br));
            } catch (Error | RuntimeException e) {
                // close the reader if the stream could not be created
                try {
                    // If building the stream fails, the reader is closed here, and any close
                    // failure is attached as suppressed to the original error.
                    br.close();
                } catch (IOException ex) {
                    try {
                        e.addSuppressed(ex);
                    } catch (Throwable ignore) {}
                }
                throw e;
            }
        } catch (IOException e) {
            Throwables.propagate(e);
        }
        return null;
    }

    private static Runnable asUncheckedRunnable(Closeable c) {
        return () -> {
            try {
                c.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }
}
