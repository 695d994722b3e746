/*
 * Holds one table's name together with a set of type codes and a list of DDL statements, both
 * created empty and mutable through their getters or replaceable through their setters, while the
 * table name stays fixed from construction.
 */
package com.calvitro.kernel.engine.jdbc.ddl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeploymentData {

	private final String tableName;
	private Set<String> typeCodes;
	private List<String> ddlStatements;

	public DeploymentData(String tableName) {
		this.tableName = tableName;
		this.typeCodes = new HashSet<String>();
		this.ddlStatements = new ArrayList<String>();
	}

	public Set<String> getTypeCodes() {
		return typeCodes;
	}

	public void setTypeCodes(Set<String> typeCodes) {
		this.typeCodes = typeCodes;
	}

	public List<String> getDdlStatements() {
		return ddlStatements;
	}

	public void setDdlStatements(List<String> ddlStatements) {
		this.ddlStatements = ddlStatements;
	}

	public String getTableName() {
		return tableName;
	}

	@Override
	public String toString() {
		// Set and list print through their own toString inside the braces, so a freshly built
		// instance shows typeCodes={[]} and ddlStatements={[]}.
		return "DeploymentData [" + "tableName=" + tableName + ", typeCodes={" + typeCodes + "}, ddlStatements={" + ddlStatements + "}]";
	}
}
