package com.adventnet.zoho.db.gallery.servlet;

public class TemplateException extends Exception {
    public TemplateException(String message) {
        super(message);
    }
}
