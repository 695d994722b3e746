package com.calvitro.kernel.persistence;

import com.google.common.base.Objects;

/**
 * A domain.xml file as kept with a schema version: its file name, its whole content and the hash
 * of that content. Two files are equal when name, content and hash are equal.
 */
public class DomainXmlFile
{
	private final String name;
	private final String content;
	private final String hash;

	public DomainXmlFile(final String name, final String content, final String hash)
	{
		this.name = name;
		this.content = content;
		this.hash = hash;
	}

	public String getName()
	{
		return name;
	}

	public String getContent()
	{
		return content;
	}

	public String getHash()
	{
		return hash;
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(name, content, hash);
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof DomainXmlFile))
		{
			return false;
		}
		final DomainXmlFile other = (DomainXmlFile) obj;
		return Objects.equal(name, other.name) && Objects.equal(content, other.content) && Objects.equal(hash, other.hash);
	}

}
