/*
 * Exposes migration steps under /console. GET /migration streams a static page, choosing an error
 * page when no MigrationManagement is injected. POST endpoints expand or clean the schema, migrate
 * data, block other versions, report whether a migration is running, or show the expand and clean
 * scripts. Each POST endpoint first calls checkSchema, which writes a reason and ends the request
 * when the migration service is missing or the system is not initialized. Only the initialization
 * service is marked required; the migration service may stay null.
 */
package com.calvitro.kernel.initapp.controllers;

import com.calvitro.kernel.persistence.initialization.InitializationService;
import com.calvitro.kernel.services.migration.MigrationManagement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.ClassPathResource;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Controller which contains the migration related functionality
 */
@RequestMapping(value = "/console")
public class MigrationController {

	/**
	 * Page shown when a migration service is injected; MIGRATION_ERROR is served in its place
	 * otherwise.
	 */
	private static final String MIGRATION_CONSOLE = "/INIT-CONSOLE/migration.html";
	private static final String MIGRATION_ERROR = "/INIT-CONSOLE/migration_error.html";

	private InitializationService initializationService;
	private MigrationManagement migrationService;


	@RequestMapping(value = "/migration", method = RequestMethod.GET)
	public void displayInitConsole(final HttpServletResponse res) throws IOException {
		// The page is chosen on each request from whether the migration service is set.
		final ClassPathResource resource = new ClassPathResource(migrationService == null ? MIGRATION_ERROR : MIGRATION_CONSOLE);
		try (final InputStream input = resource.getInputStream()) {
			final OutputStream output = res.getOutputStream();
			// The page is copied byte for byte, with no template evaluation.
			IOUtils.copy(input, output);
			output.flush();
		}
	}

	/**
	 * The configuration check comes first, so a missing service is reported before the
	 * initialization state is queried. On false the message is already written, and callers return
	 * without writing anything more.
	 */
	private boolean checkSchema(final HttpServletResponse res) throws IOException {
		if (migrationService == null) {
			res.getWriter().print("MigrationService not available! Configure it in your Spring context");
			return false;
		}
		if (!initializationService.isInitialized()) {
			res.getWriter().print("system not initialized!");
			return false;
		}
		return true;
	}


	@RequestMapping(value = "/expandSchema", method = RequestMethod.POST)
	void expandSchema(final HttpServletResponse res) throws IOException {
		if (!checkSchema(res)) {
			return;
		}
		migrationService.expandSchema();
		res.getWriter().print("ok!");
	}

	@RequestMapping(value = "/showExpandSchemaScript", method = RequestMethod.POST)
	void showExpandSchemaScript(final HttpServletResponse res) throws IOException {
		if (!checkSchema(res)) {
			return;
		}
		final String script = migrationService.getExpandSchemaScript();
		// A null script is sent as an empty body rather than the text "null".
		res.getWriter().print(script != null ? script : "");
	}

	@RequestMapping(value = "/migrateData", method = RequestMethod.POST)
	void migrateData(final HttpServletResponse res) throws IOException {
		if (!checkSchema(res)) {
			return;
		}
		migrationService.migrateData();
		res.getWriter().print("ok!");
	}

	@RequestMapping(value = "/isMigrationRunning", method = RequestMethod.POST)
	void isMigrationRunning(final HttpServletResponse res) throws IOException {
		if (!checkSchema(res)) {
			return;
		}
		// The boolean is printed as "true" or "false".
		res.getWriter().print(migrationService.isMigrationRunning());
	}

	@RequestMapping(value = "/cleanSchema", method = RequestMethod.POST)
	void cleanSchema(final HttpServletResponse res) throws IOException {
		if (!checkSchema(res)) {
			return;
		}
		migrationService.cleanSchema();
		res.getWriter().print("ok!");
	}

	@RequestMapping(value = "/showCleanSchemaScript", method = RequestMethod.POST)
	void showCleanSchemaScript(final HttpServletResponse res) throws IOException {
		if (!checkSchema(res)) {
			return;
		}
		final String script = migrationService.getCleanSchemaScript();
		res.getWriter().print(script != null ? script : "");
	}

	@RequestMapping(value = "/blockOtherVersions", method = RequestMethod.POST)
	public void blockOtherVersions(final HttpServletResponse res) throws IOException {
		if (!checkSchema(res)) {
			return;
		}
		migrationService.blockOtherVersions();
		res.getWriter().print("ok!");
	}

	@Required
	public void setInitializationService(final InitializationService initializationService) {
		this.initializationService = initializationService;
	}

	/**
	 * Not marked required, so this may never be called; that is why displayInitConsole and
	 * checkSchema test the field for null.
	 */
	public void setMigrationService(final MigrationManagement migrationService) {
		this.migrationService = migrationService;
	}
}
