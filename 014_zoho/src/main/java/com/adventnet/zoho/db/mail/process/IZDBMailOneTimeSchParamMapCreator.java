package com.adventnet.zoho.db.mail.process;

/** Adds the parameters of a one-time schedule made for each receiver of a schedule with share criteria. */
public interface IZDBMailOneTimeSchParamMapCreator {
}
