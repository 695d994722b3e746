/*
 * Turns the type system's managed-object, enumeration and value types into generated sources by
 * building one parameter map per type and passing each batch, with a template path, to the
 * strategy. generate runs fixed stages in order: managed objects, JPA entities, JPA repositories,
 * enumerations, value types, then package-info. It concatenates the names each strategy call
 * returns. Every type stage keeps a type only if its code generation info says to generate it and
 * its extension name is in the requested list; the entity and repository stages also require
 * generateJpa. Package-info contexts are derived from the managed-object and enumeration contexts,
 * so those two must be built first. Each map carries "package", "className" and "year" plus one
 * type-specific key.
 */
package com.calvitro.kernel.codegenerator;

import com.google.common.base.Joiner;
import com.calvitro.kernel.codegenerator.context.RepositoryContext;
import com.calvitro.kernel.codegenerator.context.ValueTypeContext;
import com.calvitro.kernel.codegenerator.contextfactory.EnumerationContextFactory;
import com.calvitro.kernel.codegenerator.contextfactory.JpaRepositoryContextFactory;
import com.calvitro.kernel.codegenerator.contextfactory.ManagedObjectContextFactory;
import com.calvitro.kernel.codegenerator.contextfactory.ManagedObjectEntityContextFactory;
import com.calvitro.kernel.codegenerator.contextfactory.ValueTypeContextFactory;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.EnumerationType;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.ValueType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the library for code generation. It will generate code for a given list of extensions
 * based on the typesystem.
 *
 * It uses {@link CodeGenerationStrategy}. Based on the chosen strategy a particular set of
 * templates is applied to the given extensions.
 */
public class CodeGenerator {

  private static final Logger LOG = LoggerFactory.getLogger(CodeGenerator.class);

  private final TypeSystem typeSystem;
  /**
   * Built in the constructor because it needs the versioned-entities flag; the other factories are
   * created with their defaults.
   */
  private final ManagedObjectEntityContextFactory managedObjectEntityContextFactory;
  private final ManagedObjectContextFactory managedObjectContextFactory = new ManagedObjectContextFactory();
  private final EnumerationContextFactory enumerationContextFactory = new EnumerationContextFactory();
  private final ValueTypeContextFactory valueTypeContextFactory = new ValueTypeContextFactory();
  private final JpaRepositoryContextFactory jpaRepositoryContextFactory = new JpaRepositoryContextFactory();
  private final CodeGenerationStrategy strategy;
  /**
   * Gates the entity and repository stages and is also handed to the value type factory.
   */
  private final boolean generateJpa;
  private final boolean jpaQuoteReservedWords;

  /**
   * jpaVersionedEntities is not kept as a field; it only configures the entity context factory.
   */
  public CodeGenerator(TypeSystem typeSystem, CodeGenerationStrategy strategy, boolean generateJpa, boolean jpaQuoteReservedWords,
                       boolean jpaVersionedEntities) {
    this.typeSystem = typeSystem;
    this.strategy = strategy;
    this.generateJpa = generateJpa;
    this.jpaQuoteReservedWords = jpaQuoteReservedWords;
    managedObjectEntityContextFactory = new ManagedObjectEntityContextFactory(jpaVersionedEntities);
  }

  /**
   * With every JPA option off, the entity and repository stages always return empty lists.
   */
  public CodeGenerator(TypeSystem typeSystem, CodeGenerationStrategy strategy) {
    this(typeSystem, strategy, false, false, false);
  }

  /**
   * Generate classes for the given extensions
   * 
   * @param extensionsToGenerate The list of extensions to generate
   */
  public List<String> generate(final List<String> extensionsToGenerate) {
    LOG.info("Generating classes for extensions " + extensionsToGenerate);
    // Kept in a local because the package-info stage reuses these contexts.
    final List<Map<String, Object>> managedObjectContexts = createContextsForManagedObjects(extensionsToGenerate);
    // Copied into a new ArrayList so the later addAll calls work whatever list type the strategy
    // returns.
    final List<String> classNamesList = new ArrayList<>(strategy.generate(managedObjectContexts, "/managedobject.vm"));
    final List<Map<String, Object>> managedObjectEntityContexts =
        createContextsForManagedObjectEntities(extensionsToGenerate, jpaQuoteReservedWords);
    classNamesList.addAll(strategy.generate(managedObjectEntityContexts, "/managedobjectentity.vm"));
    // Repositories go into a "repositories" subpackage of the type's package and name
    // "YJpaRepository" as their super interface.
    final List<Map<String, Object>> jpaRepositoryContexts = createContextsForJpaRepositories(extensionsToGenerate, "repositories",
        "YJpaRepository");
    classNamesList.addAll(strategy.generate(jpaRepositoryContexts, "/jparepository.vm"));
    final List<Map<String, Object>> enumerationContexts = createContextsForEnumerations(extensionsToGenerate);
    classNamesList.addAll(strategy.generate(enumerationContexts, "/enumeration.vm"));
    final List<Map<String, Object>> valueTypeContexts = createContextsForValueTypes(extensionsToGenerate);
    classNamesList.addAll(strategy.generate(valueTypeContexts, "/valuetype.vm"));
    // Only managed-object and enumeration packages get a package-info; value type, entity and
    // repository packages are not included.
    final List<Map<String, Object>> packageInfoContexts = createContextsForPackageInfos(managedObjectContexts, enumerationContexts);
    classNamesList.addAll(strategy.generate(packageInfoContexts, "/package-info.vm"));
    LOG.info("Class generation finished");
    return classNamesList;
  }

  private List<Map<String, Object>> createContextsForEnumerations(List<String> extensionsToGenerate) {
    final List<Map<String, Object>> result = new ArrayList<>();
    for (EnumerationType curEnum : this.typeSystem.getEnumerationTypes()) {
      // A type passes only if generation is enabled for it and its extension was requested; an
      // empty request list therefore yields no contexts.
      if (curEnum.getCodeGenerationInfo().isGenerate() && extensionsToGenerate.contains(curEnum.getExtensionName())) {
        Map<String, Object> params = new HashMap<>();
        params.put("enumeration", enumerationContextFactory.createContext(curEnum));
        params.put("package", curEnum.getCodeGenerationInfo().getPackage());
        params.put("className", curEnum.getCodeGenerationInfo().getSimpleClassName());
        // The year is recomputed for each context as the current calendar year in text form.
        params.put("year", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));

        result.add(params);
      }
    }
    return result;
  }

  private List<Map<String, Object>> createContextsForManagedObjects(final List<String> extensionsToGenerate) {
    final List<Map<String, Object>> result = new ArrayList<>();
    final Collection<ManagedObjectType> managedObjectTypes = this.typeSystem.getManagedObjectTypes();
    for (ManagedObjectType managedObject : managedObjectTypes) {
      if (managedObject.getCodeGenerationInfo().isGenerate()
          && extensionsToGenerate.contains(managedObject.getExtensionName())) {
        Map<String, Object> params = new HashMap<>();
        params.put("managedobject", managedObjectContextFactory.createContext(managedObject));
        params.put("package", managedObject.getCodeGenerationInfo().getPackage());
        params.put("className", managedObject.getCodeGenerationInfo().getSimpleClassName());
        params.put("year", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));

        result.add(params);
      }
    }
    return result;
  }

  private List<Map<String, Object>> createContextsForManagedObjectEntities(final List<String> extensionsToGenerate,
                                                                           boolean jpaQuoteReservedWords) {
    final List<Map<String, Object>> result = new ArrayList<>();
    final Collection<ManagedObjectType> managedObjectTypes = this.typeSystem.getManagedObjectTypes();
    // Runs over the full unfiltered collection, so it sees types from every extension, and it runs
    // even when generateJpa is false.
    managedObjectEntityContextFactory.extractVersionedSuperTypes(managedObjectTypes);
    for (ManagedObjectType managedObject : managedObjectTypes) {
      // generateJpa is checked inside the loop, so with it off the loop still iterates but adds
      // nothing.
      if (generateJpa && managedObject.getCodeGenerationInfo().isGenerate()
          && extensionsToGenerate.contains(managedObject.getExtensionName())) {
        Map<String, Object> params = new HashMap<>();
        params.put("managedobjectentity", managedObjectEntityContextFactory.createContext(managedObject));
        // Package "a.b" becomes "a.b.entities" and class "Foo" becomes "FooEntity", keeping
        // entities apart from the plain managed-object classes.
        params.put("package", managedObject.getCodeGenerationInfo().getPackage() + ".entities");
        params.put("className", managedObject.getCodeGenerationInfo().getSimpleClassName() + "Entity");
        params.put("year", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
        // The flag is passed as a parameter rather than read from the field; generate passes the
        // field, so both hold the same value.
        params.put("quoteReservedWords", jpaQuoteReservedWords);
        result.add(params);
      }
    }
    return result;
  }

  private List<Map<String, Object>> createContextsForJpaRepositories(final List<String> extensionsToGenerate,
                                                                     String packagePattern, String superInterfaceName) {
    final List<Map<String, Object>> result = new ArrayList<>();
    final Collection<ManagedObjectType> managedObjectTypes = this.typeSystem.getManagedObjectTypes();
    for (ManagedObjectType managedObject : managedObjectTypes) {
      if (generateJpa && managedObject.getCodeGenerationInfo().isGenerate()
          && extensionsToGenerate.contains(managedObject.getExtensionName())) {
        Map<String, Object> params = new HashMap<>();
        // The package pattern is also handed to the factory, so the context and the "package"
        // entry below agree on the subpackage.
        RepositoryContext repositoryContext = jpaRepositoryContextFactory.createContext(managedObject, packagePattern);
        // A null context from the factory means the type gets no repository and is skipped without
        // any message.
        if (repositoryContext != null) {
          params.put("repository", repositoryContext);
          params.put("superinterface", superInterfaceName);
          // Joiner with an empty separator gives "com.x" + "." + "repositories" =
          // "com.x.repositories"; Guava's Joiner throws NullPointerException if the package is
          // null.
          params.put("package", Joiner.on("").join(managedObject.getCodeGenerationInfo().getPackage(), ".", packagePattern));
          // Class "Foo" becomes "FooRepository".
          params.put("className", managedObject.getCodeGenerationInfo().getSimpleClassName() + "Repository");
          params.put("year", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
          result.add(params);
        }
      }
    }
    return result;
  }

  private List<Map<String, Object>> createContextsForValueTypes(final List<String> extensionsToGenerate) {
    final List<Map<String, Object>> result = new ArrayList<>();
    for (ValueType valueType : typeSystem.getValueTypes()) {
      if (valueType.getCodeGenerationInfo().isGenerate() && extensionsToGenerate.contains(valueType.getExtensionName())) {
        Map<String, Object> params = new HashMap<>();
        // The JPA flag goes into the value type context, so the same template can render
        // JPA-specific output.
        final ValueTypeContext context = valueTypeContextFactory.createContext(valueType, generateJpa);
        params.put("valuetype", context);
        params.put("package", valueType.getCodeGenerationInfo().getPackage());
        params.put("className", valueType.getCodeGenerationInfo().getSimpleClassName());
        params.put("year", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));

        result.add(params);
      }
    }
    return result;
  }

  /**
   * Create context parameters for all packages (contains all managed objects).
   * 
   * @param managedObjects list of managed objects contexts for already generated classes
   * @param enums list of enum contexts for already generated classes
   * @return context for each package contained in managedObjects
   */
  private List<Map<String, Object>> createContextsForPackageInfos(final List<Map<String, Object>> managedObjects,
                                                                  final List<Map<String, Object>> enums) {
    // The HashSet removes duplicate packages, so one package holding several types gets one
    // package-info. The set's iteration order is unspecified, so the order of these contexts in
    // the result may vary.
    Set<String> packages = new HashSet<>();
    // The non-generic CollectionUtils returns a raw Collection, hence the cast; only the "package"
    // entries are read, so how union counts equal maps does not affect the result.
    Collection<Map<String, Object>> union = (Collection<Map<String, Object>>) CollectionUtils.union(managedObjects, enums);
    for (Map<String, Object> context : union) {
      // A context without a package adds null, which then becomes one package-info context with a
      // null package.
      packages.add((String) context.get("package"));
    }
    final List<Map<String, Object>> result = new ArrayList<>();
    for (String packagedef : packages) {
      Map<String, Object> params = new HashMap<>();
      // A fixed class name so the strategy writes the file as package-info.
      params.put("className", "package-info");
      params.put("package", packagedef);
      params.put("year", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
      result.add(params);
    }
    return result;
  }
}
