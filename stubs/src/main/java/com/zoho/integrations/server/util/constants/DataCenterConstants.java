// Stand-in for the maker's shared libraries.
package com.zoho.integrations.server.util.constants;

/** The maker's data centres as the integrations see them. */
public interface DataCenterConstants
{
	/** A data centre: its name, deployment, accounts URL and the integration name it goes by. */
	enum DataCenters
	{
		COMMON("common", "LOCAL", "http://localhost", "common");

		private final String name;
		private final String deployment;
		private final String url;
		private final String gadgetsDcName;

		DataCenters(String name, String deployment, String url, String gadgetsDcName)
		{
			this.name = name;
			this.deployment = deployment;
			this.url = url;
			this.gadgetsDcName = gadgetsDcName;
		}

		public String getName()
		{
			return name;
		}

		public String getDeployment()
		{
			return deployment;
		}

		public String getUrl()
		{
			return url;
		}

		public String getGadgetsDcName()
		{
			return gadgetsDcName;
		}
	}
}
