/*
 * Builds template context maps from the type system's managed object types and passes them to a
 * CodeGenerationStrategy in two passes. The first pass renders one bean class per selected type.
 * The second renders one package-info per distinct package among those beans. The second pass
 * derives its packages from the "package" entries of the first pass's contexts, so it must run
 * after the bean contexts are built. The "package" and "className" keys are what the strategy
 * reads to place each output file. The returned names cover both passes.
 */
package com.calvitro.kernel.codegenerator;

import com.calvitro.kernel.codegenerator.contextfactory.ManagedObjectContextFactory;
import com.calvitro.kernel.codegenerator.contextfactory.ManagedObjectPojoContextFactory;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PojoCodeGenerator {

  private static final Logger LOG = LoggerFactory.getLogger(PojoCodeGenerator.class);

  private final TypeSystem typeSystem;

  private final ManagedObjectContextFactory managedObjectContextFactory;

  /**
   * Produces the "managedobjectpojo" value that the bean template renders.
   */
  private final ManagedObjectPojoContextFactory managedObjectPojoContextFactory = new ManagedObjectPojoContextFactory();

  private final CodeGenerationStrategy strategy;

  public PojoCodeGenerator(final TypeSystem typeSystem, final CodeGenerationStrategy strategy) {

    this.typeSystem = typeSystem;
    this.strategy = strategy;
    this.managedObjectContextFactory = new ManagedObjectContextFactory();
  }

  /**
   * Returns the bean class names followed by the package-info class names. A null list throws on
   * contains.
   */
  public List<String> generate(final List<String> extensionsToGenerate) {

    LOG.info("Generating POJO classes for extensions " + extensionsToGenerate);

    List<Map<String, Object>> managedObjectEntityContexts = createContextsForManagedObjectPojos(extensionsToGenerate);
    // Copied into a new ArrayList so that addAll works whatever list type the strategy returns.
    List<String> classNamesList = new ArrayList<>(this.strategy.generate(managedObjectEntityContexts, "/managedobjectpojo.vm"));

    List<Map<String, Object>> packageInfoContexts = createContextsForPackageInfos(managedObjectEntityContexts);
    classNamesList.addAll(this.strategy.generate(packageInfoContexts, "/package-info.vm"));

    LOG.info("Class generation finished");

    return classNamesList;

  }

  private List<Map<String, Object>> createContextsForManagedObjectPojos(final List<String> extensionsToGenerate) {

    List<Map<String, Object>> result = new ArrayList<>();
    Collection<ManagedObjectType> managedObjectTypes = this.typeSystem.getManagedObjectTypes();
    for (ManagedObjectType managedObject : managedObjectTypes) {

      // Both conditions must hold. For example, a generated type in a listed extension with
      // package "a.b" and simple name "Order" yields package "a.b.pojo" and class "OrderBean".
      if (managedObject.getCodeGenerationInfo().isGenerate() && extensionsToGenerate.contains(managedObject.getExtensionName())) {
        Map<String, Object> params = new HashMap<>();
        params.put("managedobjectpojo", this.managedObjectPojoContextFactory.createContext(managedObject));
        params.put("package", managedObject.getCodeGenerationInfo().getPackage() + ".pojo");
        params.put("className", managedObject.getCodeGenerationInfo().getSimpleClassName() + "Bean");
        // The year is read per context and stored as a string.
        params.put("year", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
        result.add(params);
      }
    }
    return result;
  }

  private List<Map<String, Object>> createContextsForPackageInfos(final List<Map<String, Object>> managedObjects) {

    // The HashSet removes duplicate packages, so several beans in "a.b.pojo" produce one
    // package-info. Generation order follows the set's iteration order, not the bean order.
    Set<String> packages = new HashSet<>();
    for (Map<String, Object> context : managedObjects) {
      packages.add((String) context.get("package"));
    }

    List<Map<String, Object>> result = new ArrayList<>();
    for (String packagedef : packages) {
      Map<String, Object> params = new HashMap<>();
      // This becomes the file name, so the strategy writes package-info.java.
      params.put("className", "package-info");
      params.put("package", packagedef);
      params.put("year", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
      result.add(params);
    }
    return result;
  }

}
