/*
 * Wraps a driver SQLException with extra text while keeping its SQL state and error code. It also
 * records the killedFromCode flag and a killMessage that can be set later.
 */
package com.adventnet.zoho.db.sas;

import com.adventnet.zoho.db.common.ZDBAdditionInfoException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.i18n.I18NAPI;

import java.sql.SQLException;

public class ZDBSQLException extends SQLException implements ZDBAdditionInfoException {

    final SQLException cause;
    public final boolean killedFromCode;
    public String killMessage;

    public ZDBSQLException(String additionalInfo, SQLException cause, boolean killedFromCode, String killMessage) {
        super(additionalInfo, cause.getSQLState(), cause.getErrorCode());

        this.cause = cause;
        this.killedFromCode = killedFromCode;
        this.killMessage = killMessage;

        this.initCause(cause);
    }

    /**
     * The chain of next exceptions lives on the wrapped exception, so reads and appends here act
     * on that chain.
     */
    @Override
    public SQLException getNextException() {
        return cause.getNextException();
    }

    @Override
    public void setNextException(SQLException ex) {
        cause.setNextException(ex);
    }

    /**
     * Builds a localized message from key, formatted with the domain's support mail id, stores it
     * on e and rethrows e, so this method never returns normally.
     */
    public static void setMessageAndThrowException(ZDBRequest req, ZDBSQLException e, String key) throws Exception {
        ZDBDomainMap dm = req.getDomainMap();
        String msg = I18NAPI.get(req).f(key, dm.getSupportMailId(req));
        e.killMessage = msg;

        throw e;
    }
}
