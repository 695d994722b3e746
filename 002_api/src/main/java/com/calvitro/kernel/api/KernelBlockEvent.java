package com.calvitro.kernel.api;

/**
 * Event that is published to the cluster when an application version takes over the database schema (e.g. when a
 * migration starts). Instances of the same application (same group and artifact id) running another version block
 * their services on this event.
 */
public class KernelBlockEvent extends KernelLifecycleEvent
{
	private static final long serialVersionUID = 1L;

	private final String groupId;
	private final String artifactId;
	private final String version;

	public KernelBlockEvent(final Object source, final String groupId, final String artifactId, final String version)
	{
		super(source);
		this.groupId = groupId;
		this.artifactId = artifactId;
		this.version = version;
	}

	public String getGroupId()
	{
		return groupId;
	}

	public String getArtifactId()
	{
		return artifactId;
	}

	public String getVersion()
	{
		return version;
	}
}
