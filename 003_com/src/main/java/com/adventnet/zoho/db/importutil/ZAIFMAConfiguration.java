package com.adventnet.zoho.db.importutil;

public class ZAIFMAConfiguration {
    public String mail_url;

    public String catchall_email;

    public String access_token;

    public String acc_type;
}
