package com.adventnet.zoho.db.mail.process;

import java.util.Map;

/** Adds the parameters of a one-time schedule made for each receiver of a schedule with share criteria. */
public interface IZDBMailOneTimeSchParamMapCreator {
    /** The receiver's one-time schedule: its name (SCHNAME) and its period (SCHPERIOD). */
    Map<String, String> getParamMap(String emailId) throws Exception;
}
