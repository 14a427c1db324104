package com.adventnet.zoho.db.common;

import com.zoho.mickeyclient.action.Action;

/**
 * Base of the analytics web actions that run on the action framework: each answers its request in
 * executeAndGet.
 */
public abstract class ZAAction extends Action {
}
