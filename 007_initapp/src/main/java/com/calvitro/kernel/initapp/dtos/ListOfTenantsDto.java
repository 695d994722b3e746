package com.calvitro.kernel.initapp.dtos;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Carries a set of tenant ids, bound under the XML root element "listOfTenants" with one
 * "tenants" element per tenant.
 */
@XmlRootElement(name = "listOfTenants")
public class ListOfTenantsDto {

	/**
	 * Starts empty, so an empty list does not come back as null.
	 */
	private Set<String> tenants = new HashSet<>();

	@XmlElement(name = "tenants")
	public Set<String> getTenants() {
		return tenants;
	}

	public void setTenants(final Set<String> tenants) {
		this.tenants = tenants;
	}

}
