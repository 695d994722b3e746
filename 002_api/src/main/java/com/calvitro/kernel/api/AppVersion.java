package com.calvitro.kernel.api;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a version of the application by its Maven coordinates: group id, artifact id and version. Two versions
 * are equal when all three values are equal.
 */
public class AppVersion implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String groupId;
	private final String artifactId;
	private final String version;

	public AppVersion(final String groupId, final String artifactId, final String version)
	{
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

	/**
	 * @return the id of this version in the form {@code groupId:artifactId:version}
	 */
	public String getAppVersionId()
	{
		return groupId + ":" + artifactId + ":" + version;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof AppVersion))
		{
			return false;
		}
		final AppVersion other = (AppVersion) obj;
		return Objects.equals(groupId, other.groupId) && Objects.equals(artifactId, other.artifactId)
				&& Objects.equals(version, other.version);
	}

	@Override
	public int hashCode()
	{
		return getAppVersionId().hashCode();
	}

	@Override
	public String toString()
	{
		return getAppVersionId();
	}
}
