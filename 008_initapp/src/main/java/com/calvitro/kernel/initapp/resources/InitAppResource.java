/*
 * JAX-RS resource that exposes init-app system operations under /rest. Each method maps one path
 * to a single call on one of three injected facades or on the version provider. Initialization,
 * tenant, import and project-data work goes to the initialization facade, aggregation rebuilds go
 * to the aggregation facade, and schema changes go to the migration facade. Bodies are XML DTOs by
 * default. Void methods answer with an empty 204, while the GET queries wrap a boolean, a script
 * or a DTO in a 200 response.
 */
package com.calvitro.kernel.initapp.resources;

import com.calvitro.kernel.persistence.initialization.PropertyAppVersionProvider;
import com.calvitro.kernel.initapp.api.AggregationFacade;
import com.calvitro.kernel.initapp.api.InitializationFacade;
import com.calvitro.kernel.initapp.api.MigrationFacade;
import com.calvitro.kernel.initapp.dtos.ListOfClassNamesDto;
import com.calvitro.kernel.initapp.dtos.ListOfTenantsDto;
import com.calvitro.kernel.initapp.dtos.ResourceURL;
import com.calvitro.kernel.initapp.dtos.StatusDto;
import com.sun.jersey.multipart.FormDataParam;

import java.io.InputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Required;

/**
 * These class-level XML media types apply to every method that does not declare its own.
 */
@Produces("application/xml")
@Consumes("application/xml")
@Path("/rest")
public class InitAppResource {

  /**
   * These collaborators are set once through the required setters at the bottom, and every
   * endpoint calls them without checking.
   */
  private InitializationFacade initializationFacade;
  private AggregationFacade aggregationFacade;
  private MigrationFacade migrationFacade;
  private PropertyAppVersionProvider versionProvider;


  /**
   * Unlike the other POST operations, this one builds an explicit 200 with an empty text/plain
   * body instead of returning void for a 204.
   */
  @POST
  @Path("/initializeSystem")
  @Produces("text/plain")
  public Response initializeSystem() {
    initializationFacade.initializeSystem();
    return Response.ok().build();
  }

  @POST
  @Path("/initializeSchema/tenant/{name}")
  public void initializeSchema(@PathParam("name") String tenant) {
    initializationFacade.initializeSchema(tenant);
  }

  /**
   * The XML body lists tenant names, and the whole list is passed to the facade in one call.
   */
  @POST
  @Path("/createTenants")
  public void createTenants(final ListOfTenantsDto listOfTenants) {
    initializationFacade.createTenants(listOfTenants.getTenants());
  }

  @POST
  @Path("/recalculateAggregations")
  public void recalculateAggregations(final ListOfClassNamesDto listOfClassNames) {
    aggregationFacade.recalculateAggregations(listOfClassNames.getClassNames());
  }

  /**
   * Works like the bulk recalculation but is limited to the tenant given in the path, while the
   * class names still come from the XML body.
   */
  @POST
  @Path("/recalculateAggregations/tenant/{id}")
  public void recalculateAggregationsForTenant(@PathParam("id") String tenantId, final ListOfClassNamesDto listOfClassNames) {
    aggregationFacade.recalculateAggregationsForTenant(tenantId, listOfClassNames.getClassNames());
  }

  /**
   * @deprecated this method does nothing
   */
  @POST
  @Path("/initialDataForTenants")
  @Deprecated
  public void initialDataForTenants(final ListOfTenantsDto listOfTenants) {
    // empty
  }

  @POST
  @Path("/removeTenants")
  public void removeTenants(final ListOfTenantsDto listOfTenants) {
    initializationFacade.removeTenants(listOfTenants.getTenants());
  }

  /**
   * The tenant list is wrapped in the same DTO type that the create and remove endpoints accept.
   */
  @GET
  @Path("/getInitializedTenants")
  public javax.ws.rs.core.Response getInitializedTenants() {
    ListOfTenantsDto dto = new ListOfTenantsDto();
    dto.setTenants(initializationFacade.getInitializedTenants());
    return javax.ws.rs.core.Response.ok().entity(dto).build();
  }

  /**
   * Calls getCurrentVersion once per field and copies the group, artifact and version into the
   * DTO.
   */
  @GET
  @Path("/status")
  public javax.ws.rs.core.Response status() {
    final StatusDto statusDto = new StatusDto();
    statusDto.setGroupId(versionProvider.getCurrentVersion().getGroupId());
    statusDto.setArtifactId(versionProvider.getCurrentVersion().getArtifactId());
    statusDto.setVersion(versionProvider.getCurrentVersion().getVersion());
    return javax.ws.rs.core.Response.ok().entity(statusDto).build();
  }

  /**
   * The boolean is sent as the text true or false under the class-level XML media type, because no
   * method-level type overrides it.
   */
  @GET
  @Path("/isUpToDate")
  public javax.ws.rs.core.Response isUpToDate() {
    return javax.ws.rs.core.Response.ok().entity(Boolean.toString(initializationFacade.isUpToDate())).build();
  }

  @GET
  @Path("/isBlocked")
  public javax.ws.rs.core.Response isBlocked() {
    return javax.ws.rs.core.Response.ok().entity(Boolean.toString(initializationFacade.isBlocked())).build();
  }

  @POST
  @Path("/expandSchema")
  public void expandSchema() {
    migrationFacade.expandSchema();
  }

  /**
   * The script comes back as a bare string entity and is not wrapped in a DTO.
   */
  @GET
  @Path("/expandSchemaScript")
  public javax.ws.rs.core.Response expandSchemaScript() {
    String script = migrationFacade.getExpandSchemaScript();
    return javax.ws.rs.core.Response.ok().entity(script).build();
  }
  
  @GET
  @Path("/cleanSchemaScript")
  public javax.ws.rs.core.Response cleanSchemaScript() {
    String script = migrationFacade.getCleanSchemaScript();
    return javax.ws.rs.core.Response.ok().entity(script).build();
  }  

  @POST
  @Path("/migrateData")
  public void migrateData() {
    migrationFacade.migrateData();
  }

  @GET
  @Path("/isMigrationRunning")
  public javax.ws.rs.core.Response isMigrationRunning() {
    return javax.ws.rs.core.Response.ok().entity(Boolean.toString(migrationFacade.isMigrationRunning())).build();
  }

  @POST
  @Path("/updateSchema")
  public void updateSchema() {
    migrationFacade.update();
  }

  @POST
  @Path("/cleanSchema")
  public void cleanSchema() {
    migrationFacade.cleanSchema();
  }

  /**
   * The four DTO fields are passed straight through in order: tenant, URL, incremental flag and
   * ignore-errors flag.
   */
  @POST
  @Path("/importResource")
  public void importResource(final ResourceURL resourceUrl) {
    initializationFacade.importResource(resourceUrl.getTenant(), resourceUrl.getUrl(), resourceUrl.isIncremental(), resourceUrl.isIgnoreErrors());
  }

  /**
   * Takes the same DTO fields as the import above but delegates to the facade's asynchronous
   * import.
   */
  @POST
  @Path("/async/importResource")
  public void importResourceAsync(final ResourceURL resourceUrl) {
    initializationFacade.importResourceAsync(resourceUrl.getTenant(), resourceUrl.getUrl(), resourceUrl.isIncremental(), resourceUrl.isIgnoreErrors());
  }

  /**
   * Multipart upload whose stream is handed to the facade as-is, and missing incremental or
   * ignoreErrors parts default to false.
   */
  @POST
  @Path("/importFile")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  public void importFile(@FormDataParam("tenant") String tenant, @FormDataParam("file") InputStream uploadedInputStream, 
          @DefaultValue("false") @FormDataParam("incremental") boolean incremental, 
          @DefaultValue("false") @FormDataParam("ignoreErrors") boolean ignoreErrors) {
    initializationFacade.importFile(tenant, uploadedInputStream, incremental, ignoreErrors);
  }

  @POST
  @Path("/loadProjectData/tenant/{name}")
  public void loadProjectData(@PathParam("name") String tenant) {
    initializationFacade.loadProjectData(tenant);
  }

  /**
   * Marked required so that Spring can reject a bean definition that leaves this facade unset.
   */
  @Required
  public void setAggregationFacade(AggregationFacade aggregationFacade) {
    this.aggregationFacade = aggregationFacade;
  }

  @Required
  public void setInitializationFacade(InitializationFacade initializationFacade) {
    this.initializationFacade = initializationFacade;
  }

  @Required
  public void setMigrationFacade(MigrationFacade migrationFacade) {
    this.migrationFacade = migrationFacade;
  }

  @Required
  public void setVersionProvider(PropertyAppVersionProvider versionProvider) {
    this.versionProvider =versionProvider;
  }
}
