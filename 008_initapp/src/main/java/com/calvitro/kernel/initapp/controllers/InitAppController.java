/*
 * Serves an administration console under /console. A GET renders an HTML page from the classpath
 * by filling in version and aggregation values through a SpEL template. POST endpoints drive
 * system initialization, schema update, tenant creation and removal, data import and export, and
 * aggregation recalculation. Most endpoints delegate to the injected InitializationFacade or
 * InitializationService and then write a short plain-text status such as "ok!" to the response
 * writer. Comma-separated tenant and class lists are turned into sets by split. Collaborators
 * arrive through setters; every one except the aggregation service is marked required, so only
 * that one is checked for null.
 */
package com.calvitro.kernel.initapp.controllers;

import com.google.common.base.CharMatcher;
import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.collect.Sets;
import com.calvitro.kernel.persistence.initialization.PropertyAppVersionProvider;
import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.commons.tenant.TenantContextTemplate;
import com.calvitro.kernel.api.AggregationRecalculationEvent;
import com.calvitro.kernel.api.AggregationService;
import com.calvitro.kernel.api.EventService;
import com.calvitro.kernel.initapp.api.InitializationFacade;
import com.calvitro.kernel.initapp.utils.InitialDataZipHandler;
import com.calvitro.kernel.persistence.exporting.ExportService;
import com.calvitro.kernel.persistence.initialization.InitializationService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.ClassPathResource;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@RequestMapping(value = "/console")
public class InitAppController {

	/**
	 * Classpath location of the page template that displayInitConsole reads, evaluates and writes
	 * back.
	 */
	private static final String INIT_CONSOLE = "/INIT-CONSOLE/index.html";
	/**
	 * isUpToDate appends this text after "true" when the facade reports the system as blocked.
	 */
	public static final String BLOCKED_MESSAGE = "System is blocked. System / tenant might not yet been initialized or is initialized on other cluster node and event is not yet received.";

	private InitializationFacade initializationFacade;

	private InitializationService initializationSrv;
	private ExportService exportService;
	private TenantContextService tenantContext;
	private PropertyAppVersionProvider versionProvider;
	private AggregationService aggregationService;
	private EventService eventService;
	/**
	 * Filled from a Boolean in its setter, so passing null there fails with a NullPointerException
	 * during unboxing.
	 */
	private boolean systemInitializationEnabled;

	@RequestMapping(value = "/main", method = RequestMethod.GET)
	public void displayInitConsole(final HttpServletResponse res) throws IOException {
		final ClassPathResource resource = new ClassPathResource(INIT_CONSOLE);
		// The whole template is read into a string first, because the expression parser needs the
		// complete text before anything is written.
		try (final InputStream input = resource.getInputStream()) {
			final StringWriter writer = new StringWriter();
			IOUtils.copy(input, writer);
			final ExpressionParser parser = new SpelExpressionParser();
			final Map<String, String> model = new HashMap<>();
			model.put("currentVersion", versionProvider.getCurrentVersion().getAppVersionId());
			model.put("upToDateVersions", initializationSrv.getUpToDateVersions().toString());
			// Used as a CSS display value: "block" shows the recalculation form only when an
			// aggregation service is configured and supports recalculation, and "none" hides it
			// otherwise.
			model.put("aggregationRecalculationFormVisibility", aggregationService != null && aggregationService.isRecalculationEnabled() ? "block" : "none");

			// With TemplateParserContext, only the #{...} segments are evaluated, with the model
			// map as the root object; everything else in the page is kept as literal text.
			final String processed = parser.parseExpression(writer.toString(), new TemplateParserContext()).getValue(model, String.class);
			final OutputStream output = res.getOutputStream();
			// The rendered page is encoded as UTF-8 bytes and written to the raw output stream.
			output.write(processed.getBytes(Charsets.UTF_8));
			output.flush();
		}

	}

	@RequestMapping(value = "/initializeSystem", method = RequestMethod.POST)
	public void initializeSystem(final HttpServletResponse res) throws IOException {
		// When the flag is false, nothing is initialized and the caller gets an HTML message
		// naming the property that turns the feature on.
		if (systemInitializationEnabled) {
			initializationFacade.initializeSystem();
			res.getWriter().print("ok!");
		} else {
			final PrintWriter writer = res.getWriter();
			writer.print("<html><span style=\"color:red\">System initialization disabled. Use ");
			writer.print("<span style=\"font-weight: bold\">kernel.initapp.systemInitializationEnabled</span> property to enable it.</span></html>");
		}
	}

	@RequestMapping(value = "/showUpdateScript", method = RequestMethod.POST)
	public void showUpdateScript(final HttpServletResponse res) throws IOException {
		// Only reports the pending schema changes; updateSystem is the endpoint that applies them.
		res.getWriter().print(initializationSrv.getRequiredSchemaChanges());
	}

	@RequestMapping(value = "/updateSystem", method = RequestMethod.POST)
	public void updateSystem(final HttpServletResponse res) throws IOException {
		initializationSrv.update();
		res.getWriter().print("OK!");
	}

	@RequestMapping(value = "/updateVersionOnly", method = RequestMethod.POST)
	public void updateVersionOnly(final HttpServletResponse res) throws IOException {
		initializationSrv.updateVersionOnly();
		res.getWriter().print("ok!");
	}

	@RequestMapping(value = "/createTenants", method = RequestMethod.POST)
	public void createTenants(final HttpServletResponse res, @RequestParam final String tenants) throws IOException {
		// The list is split before the call, so " a, b,,a" creates tenants a and b, each once.
		initializationFacade.createTenants(split(tenants));
		res.getWriter().print("ok!");
	}

	@RequestMapping(value = "/initializeSchema", method = RequestMethod.POST)
	public void initializeSchema(final HttpServletResponse res, @RequestParam final String tenant, @RequestParam(defaultValue = "false", required = false) final boolean projectData) throws IOException {
		// The schema is created before project data is loaded, because the data goes into that
		// tenant's schema; projectData defaults to false.
		initializationFacade.initializeSchema(tenant);
		if (projectData) {
			initializationFacade.loadProjectData(tenant);
		}
		res.getWriter().print("ok!");
	}

	@RequestMapping(value = "/recalculateAggregations", method = RequestMethod.POST)
	public void recalculateAggregations(final HttpServletResponse res, @RequestParam final String tenants, @RequestParam final String classes) throws
			IOException {
		// The aggregation service is optional, so the null check must come before
		// isRecalculationEnabled is called.
		if (aggregationService == null) {
			res.getWriter().print("AggregationService unavailable! Please configure aggregation in your Spring context.");
		} else if (aggregationService.isRecalculationEnabled()) {
			// The recalculation is not done here. It is published as an event that carries the
			// tenant and class sets, and the work happens in whatever handles that event.
			eventService.publishEvent(new AggregationRecalculationEvent(this, split(tenants), split(classes)));
			res.getWriter().print("ok!");
		} else {
			res.getWriter().print("AggregationService does not support Recalculation!");
		}

	}

	@RequestMapping(value = "/removeTenants", method = RequestMethod.POST)
	public void removeTenants(final HttpServletResponse res, @RequestParam final String tenants) throws IOException {
		initializationFacade.removeTenants(split(tenants));
		res.getWriter().print("ok!");
	}

	@RequestMapping(value = "/getInitializedTenants", method = { RequestMethod.POST, RequestMethod.GET })
	public void getInitializedTenants(final HttpServletResponse res) throws IOException {
		// Arrays.toString gives a bracketed list such as "[t1, t2]", or "[]" when no tenant is
		// initialized.
		res.getWriter().print(Arrays.toString(initializationFacade.getInitializedTenants().toArray()));
	}

	@RequestMapping(value = "/isUpToDate", method = { RequestMethod.POST, RequestMethod.GET })
	public void isUpToDate(final HttpServletResponse res) throws IOException {
		final boolean isUpToDate = initializationFacade.isUpToDate();
		// The reply is "false" when not up to date; otherwise it is "true " followed by the
		// blocked message, or just "true " with a trailing space when not blocked.
		String message = String.valueOf(isUpToDate);
		if (isUpToDate) {
			final boolean isBlocked = initializationFacade.isBlocked();
			message += " " + (isBlocked ? BLOCKED_MESSAGE : "");
		}
		res.getWriter().print(message);
	}

	@RequestMapping(value = "/loadProjectData", method = RequestMethod.POST)
	public void loadProjectData(final HttpServletResponse res, @RequestParam final String tenant) throws IOException {
		initializationFacade.loadProjectData(tenant);
		res.getWriter().print("ok!");
	}

	@RequestMapping(value = "/importResource", method = RequestMethod.POST)
	public void importResource(final HttpServletResponse res, @RequestParam final String tenant, @RequestParam final String url, @RequestParam(defaultValue = "false", required = false) final boolean incremental, @RequestParam(defaultValue = "false", required = false) final boolean ignoreErrors)
			throws IOException, URISyntaxException {
		importResourceInternal(tenant, url, incremental, ignoreErrors);
		res.getWriter().print("OK");
	}

	@RequestMapping(value = "/exportData", method = RequestMethod.POST)
	public void exportResource(final HttpServletResponse res, @RequestParam final String tenant, @RequestParam final String exportPath)
			throws IOException, URISyntaxException {
		// The export runs inside the tenant context of the named tenant, which the template
		// receives through its constructor.
		tenantContext.executeWithTenant(new TenantContextTemplate<Void>(tenant) {
			@Override
			public Void execute() {
				exportService.exportData(tenant, exportPath);
				return null;
			}
		});

		res.getWriter().print("OK");
	}

	@RequestMapping(value = "/importFile", method = RequestMethod.POST)
	public void importFile(final HttpServletResponse res, @RequestParam final String tenant, @RequestParam final MultipartFile file, @RequestParam(defaultValue = "false", required = false) final boolean incremental, @RequestParam(defaultValue = "false",
			required = false) final boolean ignoreErrors) throws IOException {

		// Resources close in reverse order, so the zip handler closes before the upload stream.
		// Each URL extracted from the archive is imported in turn with the same flags, and an
		// exception from one URL stops the remaining imports.
		try (final InputStream is = file.getInputStream();
				InitialDataZipHandler handler = new InitialDataZipHandler(new ZipInputStream(is))) {
			final List<String> initialDataUrls = handler.extractInitialData();
			for (final String url : initialDataUrls) {
				importResourceInternal(tenant, url, incremental, ignoreErrors);
			}
		}

		res.getWriter().print("ok!");
	}

	/**
	 * Shared by importResource and importFile, so both endpoints pass tenant, URL and flags to the
	 * facade in the same way.
	 */
	private void importResourceInternal(final String tenant, final String url, final boolean incremental, final boolean ignoreErrors)
	{
		initializationFacade.importResource(tenant, url, incremental, ignoreErrors);
	}

	/**
	 * Trims each comma-separated piece, drops empty pieces and collapses duplicates through the
	 * set. For example, " t1 , t2,,t1" gives {t1, t2}, and "" gives an empty set.
	 */
	private static Set<String> split(final String input) {
		final Splitter split = Splitter.on(CharMatcher.is(',')).trimResults().omitEmptyStrings();
		return Sets.newHashSet(split.split(input));
	}

	public void setAggregationService(final AggregationService aggregationService) {
		this.aggregationService = aggregationService;
	}

	@Required
	public void setEventService(final EventService eventService) {
		this.eventService = eventService;
	}

	@Required
	public void setExportService(final ExportService exportService) {
		this.exportService = exportService;
	}

	@Required
	public void setInitializationService(final InitializationService initializationService) {
		this.initializationSrv = initializationService;
	}

	@Required
	public void setInitializationFacade(final InitializationFacade initializationFacade) {
		this.initializationFacade = initializationFacade;
	}

	@Required
	public void setSystemInitializationEnabled(final Boolean systemInitializationEnabled) {
		this.systemInitializationEnabled = systemInitializationEnabled;
	}

	@Required
	public void setTenantContext(final TenantContextService tenantContext) {
		this.tenantContext = tenantContext;
	}

	@Required
	public void setVersionProvider(final PropertyAppVersionProvider versionProvider) {
		this.versionProvider = versionProvider;
	}
}
