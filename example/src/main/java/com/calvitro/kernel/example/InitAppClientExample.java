package com.calvitro.kernel.example;

import com.calvitro.kernel.initapp.api.InitializationFacade;
import com.calvitro.kernel.initapp.rest.client.platform.MultiRestClient;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The init app's REST client (010, META-INF/initapp-client-spring.xml) against a running init app, e.g. the example's in
 * Jetty: creates the tenant given on the command line anew (initializing the system first when it is not), lists the
 * tenants, asks whether the schema is up to date and imports the example's data into the tenant, and prints every answer.
 */
public final class InitAppClientExample
{
	private static final String RESOURCE = "classpath:/META-INF/initial-data-example.json";

	private InitAppClientExample()
	{
	}

	public static void main(final String[] args)
	{
		if (args.length < 2 || args.length > 3)
		{
			System.err.println("usage: InitAppClientExample <base URL, e.g. http://127.0.0.1:8080/init-app-rest/rest> <tenant> [security key]");
			System.exit(2);
		}
		final String tenant = args[1];
		try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("META-INF/initapp-client-spring.xml"))
		{
			@SuppressWarnings("unchecked")
			final MultiRestClient<InitializationFacade> client = ctx.getBean("initAppInitializationClient", MultiRestClient.class);
			final InitializationFacade initApp = client.withURI(args[0], args.length > 2 ? args[2] : null);

			initApp.initializeSchema(tenant);
			System.out.println("initializeSchema(" + tenant + "): created");
			System.out.println("getInitializedTenants: " + initApp.getInitializedTenants());
			System.out.println("isUpToDate: " + initApp.isUpToDate());
			initApp.importResource(tenant, RESOURCE, false, false);
			System.out.println("importResource(" + tenant + ", " + RESOURCE + "): imported");
		}
	}
}
