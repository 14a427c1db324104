/*
 * Subclasses PCCreatePostgresDBUser with an empty body, so it keeps all inherited behavior.
 */
package com.adventnet.zoho.db.onpremise.server.pg.mickey;

import com.zoho.onprem.fw.controller.mickeytools.postgres.PCCreatePostgresDBUser;

public class OPCreatePostgresDBUser extends PCCreatePostgresDBUser
{

}
