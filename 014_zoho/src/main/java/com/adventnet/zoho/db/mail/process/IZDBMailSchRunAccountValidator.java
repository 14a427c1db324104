package com.adventnet.zoho.db.mail.process;

public interface IZDBMailSchRunAccountValidator {
}
