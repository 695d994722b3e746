/*
 * Exposes Jersey REST resources under /init-app-rest/ by extending SpringServlet, so resources and
 * providers are taken from a Spring context loaded from the classpath XML named below.
 */
package com.calvitro.kernel.initapp.servlet;

import com.sun.jersey.spi.spring.container.servlet.SpringServlet;

import javax.servlet.annotation.WebInitParam;
import javax.servlet.annotation.WebServlet;

/**
 * Jersey scans the exception-mappers package for providers, and each request passes through
 * InitAppRestFilter before it reaches a resource.
 */
@WebServlet(name="InitApp Rest Servlet", urlPatterns = "/init-app-rest/*",
        initParams={
                @WebInitParam(name="com.sun.jersey.config.feature.DisableXmlSecurity", value="false"),
                @WebInitParam(name="contextConfigLocation", value = "classpath:/META-INF/initapp-rest-servlet-spring.xml"),
                @WebInitParam(name="com.sun.jersey.config.property.packages", value = "com.calvitro.kernel.initapp.exceptions.mappers"),
                @WebInitParam(name="com.sun.jersey.spi.container.ContainerRequestFilters", value="com.calvitro.kernel.initapp.filters.InitAppRestFilter")
        })
public class InitAppRestServlet extends SpringServlet {

  private static final long serialVersionUID = 8705299625459038742L;

}
