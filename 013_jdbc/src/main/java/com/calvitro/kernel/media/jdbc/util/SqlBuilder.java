/*
 * Builds the SQL text run against the YMediaData table, using table and column names that the
 * deployment service resolves once Spring has set it and called afterPropertiesSet. Each builder
 * wraps names in the delimiter chosen at construction and leaves ? placeholders for callers to
 * bind. The where and prefix builders return fragments, and the where fragments start with a space
 * so they can be appended straight after a statement head.
 */
package com.calvitro.kernel.media.jdbc.util;

import com.calvitro.kernel.engine.jdbc.ddl.DeploymentService;
import com.calvitro.kernel.engine.jdbc.query.Select;
import com.calvitro.kernel.engine.jdbc.query.SqlColumn;
import com.calvitro.kernel.engine.jdbc.query.SqlCondition;
import com.calvitro.kernel.media.jdbc.YMediaData;

import java.util.Arrays;

import org.apache.ddlutils.Platform;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;

public class SqlBuilder implements InitializingBean
{
	private String payloadColumnName;
	private String idColumnName;
	private String mediaTableName;

	private String mediaNameColumnName;
	private String metaDataColumnName;

	private DeploymentService deploymentService;

	/**
	 * Placed on both sides of every name; the no-argument constructor makes it empty, which leaves
	 * names unquoted.
	 */
	private final String delimiter;

	public SqlBuilder()
	{
		this("");
	}

	public SqlBuilder(final String delimiter)
	{
		this.delimiter = delimiter;
	}

	/**
	 * Takes the identifier delimiter from the ddlutils platform info, so names are quoted the way
	 * that database expects.
	 */
	public SqlBuilder(final Platform platform)
	{
		this(platform.getPlatformInfo().getDelimiterToken());
	}

	/**
	 * Columns run id, media name, payload, then metadata when requested, and parameters must be
	 * bound in that order; with metadata the VALUES list holds four ? marks, without it three.
	 */
	public String buildInsertStatement(final boolean withMetadata)
	{
		final StringBuilder queryStringBuilder = new StringBuilder("INSERT INTO ").append(escape(mediaTableName));

		queryStringBuilder.append("(");

		queryStringBuilder.append(escape(idColumnName)).append(", ");
		queryStringBuilder.append(escape(mediaNameColumnName)).append(", ");
		queryStringBuilder.append(escape(payloadColumnName));

		if (withMetadata)
		{
			queryStringBuilder.append(", ").append(escape(metaDataColumnName));
		}

		queryStringBuilder.append(")");

		queryStringBuilder.append(" VALUES ");
		queryStringBuilder.append("(");

		// placeholders for the id and media name columns
		for (int i = 1; i < 3; ++i)
		{
			queryStringBuilder.append("?").append(", ");
		}

		if (withMetadata)
		{
			queryStringBuilder.append("?").append(", ");
		}
		queryStringBuilder.append("?");
		queryStringBuilder.append(")");

		return queryStringBuilder.toString();
	}

	/**
	 * With no where clause appended, this reads id and metadata for every row of the table.
	 */
	public String buildSelectStatement()
	{
		final StringBuilder queryStringBuilder = new StringBuilder("SELECT ").append(escape(idColumnName));

		queryStringBuilder.append(", ").append(escape(metaDataColumnName));
		return addFrom(queryStringBuilder).toString();
	}

	public String buildSelectStreamStatement()
	{
		final StringBuilder queryStringBuilder = new StringBuilder("SELECT ").append(escape(payloadColumnName));

		return addFrom(queryStringBuilder).toString();
	}

	public String buildSelectMetaDataStatement()
	{
		final StringBuilder queryStringBuilder = new StringBuilder("SELECT ").append(escape(metaDataColumnName));

		return addFrom(queryStringBuilder).toString();
	}

	/**
	 * Sets only the metadata column, so its ? is the first parameter and an appended where
	 * clause's ? comes second.
	 */
	public String buildUpdateMetaDataStatement()
	{
		final StringBuilder queryStringBuilder = new StringBuilder("UPDATE ").append(escape(mediaTableName));
		queryStringBuilder.append(" SET ");

		queryStringBuilder.append(escape(metaDataColumnName)).append("=?");

		return queryStringBuilder.toString();
	}

	public String buildWhereIdClause()
	{
		final StringBuilder queryStringBuilder = new StringBuilder(" WHERE ");

		queryStringBuilder.append(escape(idColumnName)).append("=?");

		return queryStringBuilder.toString();
	}

	public String buildWhereNameClause()
	{
		final StringBuilder queryStringBuilder = new StringBuilder(" WHERE ");

		queryStringBuilder.append(escape(mediaNameColumnName)).append("=?");

		return queryStringBuilder.toString();
	}

	/**
	 * Every id starts with "tenant|YMediaData|", so matching that prefix keeps to one tenant's rows.
	 * The bound prefix must put '!' before each '!', '%' and '_' of the tenant.
	 */
	public String buildIdPrefixCondition()
	{
		return escape(idColumnName) + " LIKE ? ESCAPE '!'";
	}

	/**
	 * Has no WHERE of its own; without one of the where fragments it removes every row.
	 */
	public String buildDeleteStatement()
	{
		final StringBuilder queryStringBuilder = new StringBuilder("DELETE FROM ").append(escape(mediaTableName));
		return queryStringBuilder.toString();
	}

	private StringBuilder addFrom(final StringBuilder queryStringBuilder)
	{
		return queryStringBuilder.append(" FROM ").append(escape(mediaTableName));
	}

	@Required
	public void setDeploymentService(final DeploymentService deploymentService)
	{
		this.deploymentService = deploymentService;
	}

	/**
	 * With a double-quote delimiter, the name MEDIA becomes MEDIA wrapped in double quotes;
	 * delimiter characters inside the name are not doubled.
	 */
	private String escape(final String identifier)
	{
		return delimiter + identifier + delimiter;
	}

	@Override
	public void afterPropertiesSet() throws Exception
	{
		// Until this runs, every name field is null, and string concatenation would put the word
		// null into the SQL; the @Required deployment service must already be set.
		mediaTableName = deploymentService.getTableName("YMediaData");
		payloadColumnName = deploymentService.getColumnName("YMediaData",
				YMediaData.PAYLOAD.name());

		idColumnName = deploymentService.getColumnName("YMediaData", YMediaData.ID.name());
		mediaNameColumnName = deploymentService.getColumnName("YMediaData", YMediaData.MEDIA_NAME.name());
		metaDataColumnName = deploymentService.getColumnName("YMediaData",
				YMediaData.METADATA.name());
	}

	/**
	 * Unlike the other builders, this passes raw names plus the delimiter to Select's build
	 * instead of escaping them here, and its condition compares the id column for equality.
	 */
	public String selectMedia(final String metaAlias, final String payloadAlias)
	{
		return new Select().
				select(Arrays.asList(new Select.SelectAttribute(metaDataColumnName).setAlias(metaAlias),
						new Select.SelectAttribute(payloadColumnName).setAlias(payloadAlias))).
				from(Arrays.asList(new Select.FromAttribute(mediaTableName))).
				where(new SqlCondition(new SqlColumn(idColumnName), SqlCondition.ConditionType.EQ)).
				build(delimiter);
	}
}
