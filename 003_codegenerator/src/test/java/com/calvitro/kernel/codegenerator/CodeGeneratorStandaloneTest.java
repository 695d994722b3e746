/*
 * Checks that generating from a domain file in a test resource directory writes the expected Java
 * sources into a temporary folder, or fails with the expected exception. Each test calls generate,
 * which opens a Spring context from typesystem-spring.xml, takes its ClassPathTypeSystemReader
 * bean and runs CodeGeneratorStandalone with the resource directory as input and the temporary
 * folder as output. The assertions then read the written files by their package path. The context
 * is closed after every run, whether generation succeeds or throws.
 */
package com.calvitro.kernel.codegenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvitro.kernel.typesystem.TypeSystemValidationException;
import com.calvitro.kernel.typesystem.builder.ClassPathTypeSystemReader;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Runs the generation the goal generate runs, on the domain files below src/test/resources/&lt;name&gt;/META-INF.
 */
public class CodeGeneratorStandaloneTest {

  /**
   * Each test gets a fresh, empty folder, so files written by one test's generation cannot satisfy
   * another test's assertions.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void writesInterfaceEnumerationValueTypeAndPackageInfo() throws Exception {
    // Without JPA, the shop domain must produce the interface, the enumeration, the value type and
    // package-info, all under com/example/shop.
    generate("shop", false);

    File dir = new File(folder.getRoot(), "com/example/shop");
    assertTrue(new File(dir, "Color.java").isFile());
    assertTrue(new File(dir, "Price.java").isFile());
    assertTrue(new File(dir, "package-info.java").isFile());
    // Passing the file text as the assertion message prints the whole generated source when a
    // fragment is missing.
    String product = FileUtils.readFileToString(new File(dir, "Product.java"), StandardCharsets.UTF_8);
    assertTrue(product, product.contains("public interface Product extends ManagedObject"));
    assertTrue(product, product.contains("String _TYPECODE = \"Product\";"));
    assertTrue(product, product.contains("AttributeType<Product, String> CODE = new AttributeType<Product, String>(\"code\");"));
    // A localized attribute gets a LocalizedAttributeType constant and accessors that take a
    // Locale, both checked below.
    assertTrue(product, product.contains("LocalizedAttributeType<Product, String> NAME = new LocalizedAttributeType<Product, String>(\"name\");"));
    assertTrue(product, product.contains("CollectionAttributeType<Product, String> TAGS"));
    assertTrue(product, product.contains("MapAttributeType<Product, String, Integer> STOCK"));
    assertTrue(product, product.contains("UniqueIndexSingle<Product, String> UX_PRODUCTS_CODE"));
    assertTrue(product, product.contains("@javax.validation.constraints.NotNull"));
    assertTrue(product, product.contains("String getName(Locale locale);"));
    assertTrue(product, product.contains("void setName(String value, Locale locale);"));
    // The value type attribute's getter uses the fully qualified class name.
    assertTrue(product, product.contains("com.example.shop.Price getPrice();"));
  }

  @Test
  public void failsWithTheValidationMessage() throws Exception {
    // fail sits inside the try, so it is reached only when generate returns normally; any
    // exception type other than TypeSystemValidationException propagates and fails the test.
    try {
      generate("broken", false);
      fail("a localized mandatory attribute must be rejected");
    } catch (TypeSystemValidationException e) {
      // Both the code and the message are checked; the message must name the attribute, its type
      // and its extension.
      assertEquals(TypeSystemValidationException.CODE.ATT_LOC_MND_FBD, e.getCode());
      assertTrue(e.getMessage(), e.getMessage().contains("Attribute text of type Note (extension broken) is localized and cannot be mandatory."));
    }
  }

  @Test(expected = IllegalArgumentException.class)
  public void failsOnADomainFileThatDoesNotMatchTheSchema() throws Exception {
    // A domain file that does not match the schema must surface as an IllegalArgumentException,
    // not as a TypeSystemValidationException.
    generate("invalid", false);
  }

  @Test
  public void writesJpaEntityAndRepositoryWithGenerateJpa() throws Exception {
    // With generateJpa set, the same shop domain also yields files in the entities and
    // repositories subdirectories.
    generate("shop", true);

    File dir = new File(folder.getRoot(), "com/example/shop");
    String entity = FileUtils.readFileToString(new File(dir, "entities/ProductEntity.java"), StandardCharsets.UTF_8);
    // The expected fragments contain a newline and a tab, so this assertion depends on the exact
    // layout of the generated code, not only on its content.
    assertTrue(entity, entity.contains("@Table(name = \"products\")\npublic class ProductEntity extends "));
    // The mandatory code attribute becomes a non-nullable column whose field type is fully
    // qualified.
    assertTrue(entity, entity.contains("@Column(name = \"code\", nullable = false)\n\tprivate java.lang.String code;"));
    assertTrue(entity, entity.contains("public void setCode(final java.lang.String value)"));
    String repository = FileUtils.readFileToString(new File(dir, "repositories/ProductRepository.java"), StandardCharsets.UTF_8);
    assertTrue(repository, repository.contains("interface ProductRepository extends YJpaRepository<com.example.shop.entities.ProductEntity>"));
  }

  /**
   * Only the resource directory and the JPA flag vary between tests; the remaining constructor
   * arguments are always null or false.
   */
  private void generate(String schemaDirectory, boolean generateJpa) throws Exception {
    try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("/META-INF/typesystem-spring.xml")) {
      new CodeGeneratorStandalone(ctx.getBean(ClassPathTypeSystemReader.class), folder.getRoot(),
          new File(getClass().getResource("/" + schemaDirectory).toURI()), null, false, generateJpa, false, false).doExecute();
    }
  }
}
