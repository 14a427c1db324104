package com.adventnet.zoho.db.gallery.migration.configuration.users;

public class ZAMigratedUser {
}
