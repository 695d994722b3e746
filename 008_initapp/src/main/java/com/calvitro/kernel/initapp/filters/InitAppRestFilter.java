/*
 * Jersey request filter that gates calls into the init-app REST servlet by running three checks in
 * order, and it returns the request unchanged only when all of them pass. If the feature is
 * disabled or a tenant header is present, the request ends with 403. If a non-empty key is
 * configured and the security header does not match it, the request ends with 401. Both settings
 * arrive through the two setters.
 */
package com.calvitro.kernel.initapp.filters;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Required;

/**
 * Filter for InitApp-Rest servlet to perform usual security checks. Suitable for system operations.
 */
public class InitAppRestFilter implements ContainerRequestFilter {

  public static final String TENANT_HEADER = "X-tenantId";
  public static final String SECURITY_HEADER = "X-securityKey";

  private boolean initAppEnabled;
  private String securityKey;

  @Override
  public ContainerRequest filter(ContainerRequest containerRequest) {
    if(!initAppEnabled) {
      Response response = Response.status(Response.Status.FORBIDDEN).entity("Init App disabled. Use kernel.initapp.enabled property to enable it.").build();
      throw new WebApplicationException(response);
    }

    if(containerRequest.getHeaderValue(TENANT_HEADER)!=null) {
      Response response = Response.status(Response.Status.FORBIDDEN).entity(TENANT_HEADER + " header forbidden for Init App").build();
      throw new WebApplicationException(response);
    }

    // A null or empty configured key turns the key check off, so only the first two checks apply.
    if (!StringUtils.isEmpty(securityKey)) {
      String receivedKey = containerRequest.getHeaderValue(SECURITY_HEADER);
      // The equals call is made on the configured key, so a missing header simply compares unequal
      // and leads to 401.
      if (!securityKey.equals(receivedKey)) {
        Response response = Response.status(Response.Status.UNAUTHORIZED).entity(SECURITY_HEADER + " does not exist or contains invalid key").build();
        throw new WebApplicationException(response);
      }
    }

    return containerRequest;
  }

  @Required
  public void setInitAppEnabled(boolean initAppEnabled) {
    this.initAppEnabled = initAppEnabled;
  }

  @Required
  public void setSecurityKey(String securityKey) {
    this.securityKey = securityKey;
  }




}
