/*
 * Gives each Redis configuration failure a ZDBErrorCode that the enum constructor builds once per
 * constant from its numeric id, so callers read a ready object through getErrorCode.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.redis;

import com.adventnet.zoho.db.common.ZDBErrorCode;

public enum OPRedisErrorCodes
{
	REDIS_COMMON_INTERNAL_SERVER_ERROR(13000),

	PASSWORD_AUTHENTICATION_FAILED(13001),

	DEFAULT_NODE_ALREADY_CONFIGURED(13002),

	DEFAULT_NODE_DELETION_FAILED_AS_SECONDARY_NODES_CONFIGURED(13003);

	private final ZDBErrorCode errorCode;

	OPRedisErrorCodes(int errorId)
	{
		this.errorCode = getZdbErrorCode(errorId);
	}

	public ZDBErrorCode getErrorCode()
	{
		return this.errorCode;
	}

	/**
	 * Builds a new ZDBErrorCode from the id, a name, a message key and an HTTP status (500 for the
	 * internal error, 400 for the rest). Any id outside 13000–13003 returns null, so a new
	 * constant also needs its own case here.
	 */
	public static ZDBErrorCode getZdbErrorCode(int errorCode)
	{
		switch (errorCode)
		{
			case 13000: return new ZDBErrorCode(errorCode, "REDIS_COMMON_INTERNAL_SERVER_ERROR", "zrop.redis.common.internal.server.error", 500);

			case 13001: return new ZDBErrorCode(errorCode, "PASSWORD_AUTHENTICATION_FAILED", "zrop.redis.password.authentication.failed", 400);


			case 13002: return new ZDBErrorCode(errorCode, "DEFAULT_NODE_ALREADY_CONFIGURED", "zrop.redis.default.node.already.configured", 400);


			case 13003: return new ZDBErrorCode(errorCode, "DEFAULT_NODE_DELETION_FAILED_AS_SECONDARY_NODES_CONFIGURED", "zrop.redis.default.deletion.failed", 400);

			default:
				return null;
		}
	}
}
