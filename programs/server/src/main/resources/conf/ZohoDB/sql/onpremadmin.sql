# Named queries of the on-premise administration (com.adventnet.zoho.db.onpremise): [Name] starts a query; ${KEY} takes a value as SQL literal, #{KEY} as plain text.
# (Everything after a [Name] line up to the next one is that query, so the notes stay up here.)
#
# Sign-in sessions: ZDBUSERSESSIONMAP(USERID, TICKET, SESSIONID, ISVALID), ZDBSESSIONDETAILS(SESSIONID, CREATEDTIME, IP, OS, OSCSS, BROWSER, BROWSERCSS, PLATFORM, PLATFORMCSS, AUTHTOKEN).
# GetZROPUserSessionDetailsForUser: a user's sessions, read by position: the ticket second, the created time (epoch milliseconds as text) sixth, then IP, OS and browser details.
# AddZROPUserSessionMap, AddZROPSessionDetails: a signed-in session as the session filter records it (the servlet session's creation time, epoch milliseconds).

[GetZROPUserSessionDetailsForUser]
SELECT m.USERID, m.TICKET, m.SESSIONID, m.ISVALID, d.SESSIONID, CAST(d.CREATEDTIME AS TEXT), d.IP, d.OS, d.OSCSS, d.BROWSER, d.BROWSERCSS, d.PLATFORM, d.PLATFORMCSS FROM ZDBUSERSESSIONMAP m JOIN ZDBSESSIONDETAILS d ON d.SESSIONID = m.SESSIONID WHERE m.USERID = CAST(${USERID} AS TEXT) ORDER BY d.CREATEDTIME DESC

[GetZROPUserTicketForUser]
SELECT TICKET FROM ZDBUSERSESSIONMAP WHERE USERID = CAST(${USERID} AS TEXT)

[GetZROPUserSessionForTicket]
SELECT SESSIONID FROM ZDBUSERSESSIONMAP WHERE TICKET = ${TICKET}

[DelZROPUserSessionMapForTicket]
DELETE FROM ZDBUSERSESSIONMAP WHERE TICKET = ${TICKET}

[DelZROPUserSessionDetailsForTicket]
DELETE FROM ZDBSESSIONDETAILS WHERE SESSIONID = ${SESSIONID}

[AddZROPUserSessionMap]
INSERT INTO ZDBUSERSESSIONMAP (USERID, TICKET, SESSIONID, ISVALID) VALUES (CAST(${USERID} AS TEXT), ${TICKET}, ${SESSIONID}, true)

[AddZROPSessionDetails]
INSERT INTO ZDBSESSIONDETAILS (SESSIONID, CREATEDTIME, IP, OS, OSCSS, BROWSER, BROWSERCSS, PLATFORM, PLATFORMCSS, AUTHTOKEN) VALUES (${SESSIONID}, CAST(${CREATEDTIME} AS BIGINT), ${IP}, ${OS}, ${OSCSS}, ${BROWSER}, ${BROWSERCSS}, ${PLATFORM}, ${PLATFORMCSS}, ${AUTHTOKEN})
