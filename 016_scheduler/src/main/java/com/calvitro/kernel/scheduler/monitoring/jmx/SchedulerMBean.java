/*
 * Publishes job statuses as read-only JMX attributes, one per scheduled job, each named by the job
 * name optionally followed by a space and the tenant in square brackets. getMBeanInfo builds the
 * attribute list from JobSchedulerService.getAll, sorted case-insensitively by that name. It
 * reports no attributes until onApplicationEvent has received a KernelSchedulerInitializedEvent or
 * KernelUpToDateEvent. getAttribute parses a name back into job and tenant, then reads the status
 * under that tenant, or under the metadata tenant when the name carries none. Setting attributes
 * and invoking operations have no effect.
 */
package com.calvitro.kernel.scheduler.monitoring.jmx;

import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.commons.tenant.TenantContextTemplate;
import com.calvitro.kernel.api.JobDetails;
import com.calvitro.kernel.api.JobSchedulerService;
import com.calvitro.kernel.api.KernelLifecycleEvent;
import com.calvitro.kernel.api.KernelSchedulerInitializedEvent;
import com.calvitro.kernel.api.KernelUpToDateEvent;
import com.calvitro.kernel.persistence.metadata.KernelMetadataUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@ManagedResource(objectName = "com.calvitro.kernel:name=Scheduler", description = "MBean to expose scheduler state")
public class SchedulerMBean implements DynamicMBean, ApplicationListener<KernelLifecycleEvent>
{
	/**
	 * Returned by getAttribute when the scheduler gives a null status, so JMX clients see a string
	 * rather than null.
	 */
	private static final String UNKNOWN_STATUS = "Status not available";
	/**
	 * These delimiters must stay in step between getJobDetailsName, which builds attribute names,
	 * and extractJobName and extractTenant, which parse them.
	 */
	private static final String TENANT_NAME_BEGINNING_DELIMITER = "[";
	private static final String TENANT_NAME_END_DELIMITER = "]";

	private static final Logger LOG = LoggerFactory.getLogger(SchedulerMBean.class);

	private final JobSchedulerService jobSchedulerService;

	private final TenantContextService tenantContextService;

	/**
	 * Stays false until KernelSchedulerInitializedEvent (system initialisation) or KernelUpToDateEvent
	 * (the scheduler starts on a restart) arrives. Until then getMBeanInfo reports no attributes.
	 */
	private boolean schedulerInitialized = false;

	public SchedulerMBean(final JobSchedulerService jobSchedulerService, final TenantContextService tenantContextService)
	{
		this.jobSchedulerService = jobSchedulerService;
		this.tenantContextService = tenantContextService;
	}

	@Override
	public Object getAttribute(final String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException
	{
		// Example: "cleanupJob [t1]" gives job "cleanupJob" and tenant "t1", while plain
		// "cleanupJob" gives a null tenant, so its status is read under the metadata tenant.
		String jobName = extractJobName(attribute);
		String tenant = extractTenant(attribute);
		Serializable status = getJobStatus(jobName, tenant);
		return status != null ? status : UNKNOWN_STATUS;
	}

	@Override
	public void setAttribute(final Attribute attribute)
			throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException
	{
		//dummy implementation, setting an attribute is not supported (statuses are read only)
	}

	@Override
	public AttributeList getAttributes(final String[] attributes)
	{
		AttributeList resultList = new AttributeList();
		// Each attribute is fetched on its own. One that throws is logged and left out, so the
		// returned list can be shorter than the requested names.
		for (String attribute : attributes)
		{
			try
			{
				resultList.add(new Attribute(attribute, getAttribute(attribute)));
			}
			catch (Exception ex)
			{
				if (LOG.isWarnEnabled())
				{
					LOG.warn("Retrieving status for " + attribute + " caused error", ex);
				}
			}
		}
		return resultList;
	}

	@Override
	public AttributeList setAttributes(final AttributeList attributes)
	{
		return null; //dummy implementation, setting an attribute is not supported (statuses are read only)
	}

	@Override
	public Object invoke(final String actionName, final Object[] params, final String[] signature)
			throws MBeanException, ReflectionException
	{
		return null; //dummy 'nop' implementation, there is no action to be invoked via the DynamicMBean
	}

	@Override
	public MBeanInfo getMBeanInfo()
	{
		return new MBeanInfo(this.getClass().getName(), "Scheduler Jobs status Information", getMBeanAttributes(), null, null, null);
	}

	protected JobSchedulerService getJobSchedulerService()
	{
		return jobSchedulerService;
	}

	private Serializable getJobStatus(final String jobName, final String tenant)
	{
		// hasText means an empty or blank tenant between the brackets also falls back to the
		// metadata tenant.
		if (StringUtils.hasText(tenant))
		{
			return tenantContextService.executeWithTenant(new TenantContextTemplate<Serializable>(tenant)
			{
				@SuppressWarnings("unchecked")
				@Override
				public Serializable execute() throws Exception
				{
					return getJobSchedulerService().getStatus(jobName);
				}
			});
		}
		return tenantContextService.executeWithTenant(
				new TenantContextTemplate<Serializable>(KernelMetadataUtil.getMetadataTenant(tenantContextService))
				{
					@SuppressWarnings("unchecked")
					@Override
					public Serializable execute() throws Exception
					{
						return getJobSchedulerService().getStatus(jobName);
					}
				});
	}

	private MBeanAttributeInfo[] getMBeanAttributes()
	{
		if (!schedulerInitialized)
		{
			return null;
		}

		if (getJobSchedulerService() == null)
		{
			return null;
		}

		Collection<JobDetails> jobDetailsCollection = null;

		// A failure in getAll is logged and treated as if there were no jobs, so building the
		// MBean info does not throw.
		try
		{
			jobDetailsCollection = getJobSchedulerService().getAll();
		}
		catch (Exception e)
		{
			LOG.warn("Unable to return scheduler attributes", e);
			return null;
		}

		if (CollectionUtils.isEmpty(jobDetailsCollection))
		{
			return null;
		}


		final List<JobDetails> jobDetailsList;

		// A List result is sorted in place, which reorders the collection that getAll returned;
		// any other collection is copied into an ArrayList first.
		if (jobDetailsCollection instanceof List)
		{
			jobDetailsList = (List<JobDetails>) jobDetailsCollection;
		}
		else
		{
			jobDetailsList = new ArrayList<>(jobDetailsCollection);
		}

		Collections.sort(jobDetailsList, new JobDetailsByNameComparator());

		// Sized from the original collection, which holds the same number of elements as
		// jobDetailsList in both branches.
		MBeanAttributeInfo[] attributeInfos = new MBeanAttributeInfo[jobDetailsCollection.size()];

		int idx = 0;
		for (final JobDetails jobDetails : jobDetailsList)
		{
			final String jobDetailsName = getJobDetailsName(jobDetails);

			attributeInfos[idx++] = new MBeanAttributeInfo(jobDetailsName, "java.lang.String",
					"Status of " + jobDetailsName, true,
					false, false);
		}

		return attributeInfos;
	}

	private String extractJobName(final String attribute)
	{
		// lastIndexOf treats only the final bracket group as the tenant. Example: "a[b] [t1]"
		// finds '[' at index 5, and the job becomes "a[b]" after trimming.
		int idx = attribute.lastIndexOf(TENANT_NAME_BEGINNING_DELIMITER);
		if (idx != -1)
		{
			return attribute.substring(0, idx).trim();
		}
		return attribute;
	}

	private String extractTenant(final String attribute)
	{
		int beginningIdx = attribute.lastIndexOf(TENANT_NAME_BEGINNING_DELIMITER);
		if (beginningIdx != -1)
		{
			// If no ']' follows the last '[', no tenant is returned, although extractJobName still
			// cuts the name at that '['. Example: "job [t1" gives job "job" and tenant null.
			int endIdx = attribute.indexOf(TENANT_NAME_END_DELIMITER, beginningIdx);
			if (endIdx != -1)
			{
				return attribute.substring(beginningIdx + 1, endIdx);
			}
		}
		return null;
	}

	private String getJobDetailsName(final JobDetails jobDetails)
	{
		StringBuilder builder = new StringBuilder();

		// Jobs without a name appear as "Unknown", so several unnamed jobs in the same tenant get
		// identical attribute names.
		if (StringUtils.hasText(jobDetails.getJobName()))
		{
			builder.append(jobDetails.getJobName());
		}
		else
		{
			builder.append("Unknown");
		}

		if (StringUtils.hasText(jobDetails.getTenant()))
		{
			builder.append(" ").append(TENANT_NAME_BEGINNING_DELIMITER).append(jobDetails.getTenant())
					.append(TENANT_NAME_END_DELIMITER);
		}

		return builder.toString();
	}

	@Override
	public void onApplicationEvent(final KernelLifecycleEvent event)
	{
		// The compound OR keeps the flag set once either event has arrived; later lifecycle events
		// of other types do not clear it.
		schedulerInitialized |= event instanceof KernelSchedulerInitializedEvent || event instanceof KernelUpToDateEvent;
	}

	/**
	 * Compares the display names from getJobDetailsName, so jobs are ordered by job name and then
	 * by the bracketed tenant, ignoring case.
	 */
	private class JobDetailsByNameComparator implements Comparator<JobDetails>
	{
		@Override
		public int compare(final JobDetails jd1, final JobDetails jd2)
		{
			final String jd1Name = getJobDetailsName(jd1);
			final String jd2Name = getJobDetailsName(jd2);

			return jd1Name.compareToIgnoreCase(jd2Name);
		}
	}
}
