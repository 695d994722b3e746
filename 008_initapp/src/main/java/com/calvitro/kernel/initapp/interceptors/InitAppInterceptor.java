/*
 * Spring MVC interceptor that blocks the init-app web handlers when the feature flag is off and
 * writes an HTML notice to the response in their place.
 */
package com.calvitro.kernel.initapp.interceptors;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class InitAppInterceptor extends HandlerInterceptorAdapter {

  private boolean initAppEnabled;

  @Override
  public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
    if(!initAppEnabled) {
      PrintWriter writer = response.getWriter();
      writer.print("<html><span style=\"color:red\">Init app disabled. Use ");
      writer.print("<span style=\"font-weight: bold\">kernel.initapp.enabled</span> property to enable it.</span></html>");
    }
    // Returning false stops the dispatcher from calling the handler, so the printed notice becomes
    // the whole response body.
    return initAppEnabled;
  }

  @Required
  public void setInitAppEnabled(boolean initAppEnabled) {
    this.initAppEnabled = initAppEnabled;
  }
}
