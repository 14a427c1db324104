package com.adventnet.zoho.db.collaboration;

public class ZRDiscussion {
}
