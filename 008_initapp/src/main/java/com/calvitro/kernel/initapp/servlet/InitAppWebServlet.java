/*
 * Serves Spring MVC requests under /init-app-web/ through a DispatcherServlet whose web context is
 * read from the classpath XML given as contextConfigLocation.
 */
package com.calvitro.kernel.initapp.servlet;

import javax.servlet.annotation.WebInitParam;
import javax.servlet.annotation.WebServlet;

import org.springframework.web.servlet.DispatcherServlet;

@WebServlet(name="InitApp Web Servlet", urlPatterns = "/init-app-web/*",
        initParams={
                @WebInitParam(name="com.sun.jersey.config.feature.DisableXmlSecurity", value="true"),
                @WebInitParam(name="contextConfigLocation", value = "classpath:/META-INF/initapp-web-servlet-spring.xml")
        })
public class InitAppWebServlet extends DispatcherServlet {

  // Uses the same value as the REST servlet.
  private static final long serialVersionUID = 8705299625459038742L;

}
