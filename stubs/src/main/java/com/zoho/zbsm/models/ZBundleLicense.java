// Stand-in for the maker's bundle subscription library.
package com.zoho.zbsm.models;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The licence of the product with the use of each of its assets. */
public class ZBundleLicense
{
	/** One licensed asset: how much of it is used of how much is allowed. */
	public static class UsedAsset
	{
		private final String name;
		private final String used;
		private final String allowed;
		private final String displayName;
		private final String valueType;
		private final String unit;

		public UsedAsset(String name, String used, String allowed, String displayName, String valueType, String unit)
		{
			this.name = name;
			this.used = used;
			this.allowed = allowed;
			this.displayName = displayName;
			this.valueType = valueType;
			this.unit = unit;
		}

		public JSONObject toJSON()
		{
			return new JSONObject().put("name", name).put("used", used).put("allowed", allowed).put("display_name", displayName).put("value_type", valueType).put("unit", unit);
		}
	}

	private final long licenseId;
	private final List<UsedAsset> usedAssets;

	public ZBundleLicense(long licenseId, List<UsedAsset> usedAssets)
	{
		this.licenseId = licenseId;
		this.usedAssets = usedAssets;
	}

	public JSONObject toJSON()
	{
		JSONArray assets = new JSONArray();
		for (UsedAsset asset : usedAssets)
		{
			assets.put(asset.toJSON());
		}
		return new JSONObject().put("license_id", licenseId).put("used_assets", assets);
	}
}
