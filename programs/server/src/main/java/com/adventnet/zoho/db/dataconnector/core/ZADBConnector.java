package com.adventnet.zoho.db.dataconnector.core;

import com.adventnet.zoho.db.clouddb.ZRCloudDBAction;
import com.google.auth.oauth2.UserCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryOptions;

public class ZADBConnector {
    /** A BigQuery client of the project, signed in with the connection's refresh token and the server's OAuth client. */
    public static BigQuery getBigQueryObject(String refreshToken, String projectId) {
        UserCredentials credentials = UserCredentials.newBuilder()
            .setClientId(ZRCloudDBAction.GBQ_OAUTH2PARAMS.get("CLIENTID")) // No I18N
            .setClientSecret(ZRCloudDBAction.GBQ_OAUTH2PARAMS.get("CLIENTSECRET")) // No I18N
            .setRefreshToken(refreshToken)
            .build();
        return BigQueryOptions.newBuilder().setCredentials(credentials).setProjectId(projectId).build().getService();
    }
}
