-- On-premise administration: what its settings code needs of the core tables.
-- The proxy type is stored and read as a number (0 disabled, 1 manual, 2 automatic).
ALTER TABLE ZROPProxyConfig ALTER COLUMN PROXYTYPE TYPE INTEGER USING PROXYTYPE::INTEGER;
-- The mail settings hold the columns com.adventnet.zrop.ZROPMAILCONFIG names; the OAuth client and its tokens are kept in ZROPMailOAuthInfo.
ALTER TABLE ZROPMAILCONFIG DROP COLUMN IF EXISTS CLIENTID, DROP COLUMN IF EXISTS CLIENTSECRET, DROP COLUMN IF EXISTS REFRESHTOKEN, DROP COLUMN IF EXISTS ACCESSTOKEN,
    DROP COLUMN IF EXISTS ACCESSTOKENEXPIRY, DROP COLUMN IF EXISTS AUTHURL, DROP COLUMN IF EXISTS TOKENURL, DROP COLUMN IF EXISTS SCOPE;
