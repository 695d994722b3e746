/*
 * Checks the DTO generator end to end: it reads the beans files under the test resource folder
 * "merge", writes sources into a temporary folder and returns the paths it wrote. The test then
 * reads the generated PersonDto back as text and looks for a few fragments that only appear if
 * both definitions were combined.
 */
package com.calvitro.kernel.generator.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DtoGeneratorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * PersonDto is defined in two beans files; one class with the fields of both is written.
     */
    @Test
    public void mergesBeanDefinedInTwoFiles() throws Exception {
        File schemaDirectory = new File(getClass().getResource("/merge").toURI());
        File generateDirectory = folder.getRoot();

        // lazyExecute yields the absolute paths of the written files; they are copied into a list
        // so they can be counted and searched.
        List<String> files = Lists.newArrayList(new DtoGenerator(schemaDirectory, generateDirectory).lazyExecute());

        File person = new File(generateDirectory, "com/example/dto/PersonDto.java");
        // Exactly two files: the merged PersonDto counts once, not once per beans file.
        assertEquals(2, files.size());
        assertTrue(files.contains(person.getAbsolutePath()));
        String source = FileUtils.readFileToString(person, StandardCharsets.UTF_8);
        // The generated source is passed as the message, so a failing check shows the whole class.
        assertTrue(source, source.contains("public class PersonDto implements Serializable"));
        assertTrue(source, source.contains("public String getName()"));
        assertTrue(source, source.contains("private List<String> tags = new ArrayList<>();"));
        // The equals code compares name, which shows that the equals flag on that property was
        // kept through the merge.
        assertTrue(source, source.contains("java.util.Objects.equals(name, other.name)"));
    }
}
