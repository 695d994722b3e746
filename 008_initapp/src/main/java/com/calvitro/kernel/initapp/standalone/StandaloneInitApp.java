/*
 * Runs init-app operations outside a servlet container by building Spring contexts directly. Each
 * public method wraps its work in an operation and passes it to executeOperation. That method
 * loads a parent context from the configured file-system location and a child context from the
 * REST servlet XML on the classpath, runs the operation against the child, then closes both.
 * Facades are looked up by bean name, so the child can resolve them from either context.
 */
package com.calvitro.kernel.initapp.standalone;

import com.calvitro.kernel.initapp.api.InitializationFacade;
import com.calvitro.kernel.initapp.api.MigrationFacade;

import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class StandaloneInitApp {

  private final String configLocation;

  public StandaloneInitApp(String configLocation) {
    this.configLocation = configLocation;
  }

  /**
   * With dropAndCreate the system is initialized first, then the tenant schema, and project data
   * is loaded only after the schema exists.
   */
  public void initializeSchema(final String tenant, final boolean loadProjectData, final boolean dropAndCreate) {
    executeOperation(new Operation() {
      @Override
      public void execute(AbstractApplicationContext context) {
        final InitializationFacade initializationFacade = (InitializationFacade) context.getBean("initializationFacade");
        if(dropAndCreate){
          initializationFacade.initializeSystem();
        }
        initializationFacade.initializeSchema(tenant);
        if(loadProjectData){
          initializationFacade.loadProjectData(tenant);
        }
      }
    });
  }

  public void loadProjectData(final String tenant){
    executeOperation(new Operation() {
      @Override
      public void execute(AbstractApplicationContext context) {
        final InitializationFacade initializationFacade = (InitializationFacade) context.getBean("initializationFacade");
        initializationFacade.loadProjectData(tenant);
      }
    });
  }

  public void updateSchema(){
    executeOperation(new Operation() {
      @Override
      public void execute(AbstractApplicationContext context) {
        final MigrationFacade migrationFacade = (MigrationFacade) context.getBean("migrationFacade");
        migrationFacade.update();
      }
    });
  }

  /**
   * Fresh contexts are built on every call, and the nested finally blocks close the child before
   * the parent even when the operation throws.
   */
  private void executeOperation(Operation operation){
    final FileSystemXmlApplicationContext parentContext = new FileSystemXmlApplicationContext(configLocation);
    try {
      final ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
              new String[]{"classpath:/META-INF/initapp-rest-servlet-spring.xml"}, parentContext);
      try {
        operation.execute(context);
      } finally {
        context.close();
      }
    } finally {
      parentContext.close();
    }
  }

  private interface Operation{
    void execute(AbstractApplicationContext context);
  }

}
