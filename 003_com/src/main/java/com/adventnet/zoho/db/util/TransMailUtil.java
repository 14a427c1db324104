package com.adventnet.zoho.db.util;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.io.File;
import java.util.Map;

public class TransMailUtil {
    public static boolean canUseTransMail() {
        throw new UnsupportedOperationException("TransMailUtil.canUseTransMail not written yet");
    }

    public static boolean inlineLimitExceeds(String name) {
        throw new UnsupportedOperationException("TransMailUtil.inlineLimitExceeds not written yet");
    }

    public static void send(String name, String name1, String name2, String[] stringArr, Object obj, String name5, String name6, Object obj7, Object obj8, Object obj9, Object obj10, Object obj11, Object obj12, Object obj13, Object obj14, Object obj15, Object obj16, Object obj17, Object obj18, String name19, Object obj20, Object obj21, Object obj22, ZDBRequest request) {
        throw new UnsupportedOperationException("TransMailUtil.send not written yet");
    }

    public static void sendAsInline(String name, String[] stringArr, String name2, String name3, String name4, String name5, String name6, String name7, File file, String name9, String name10, Long id) {
        throw new UnsupportedOperationException("TransMailUtil.sendAsInline not written yet");
    }

    public static void sendAttachments(String name, String name1, String[] stringArr, String name3, String name4, Map<String,File> map, String name6, Long id) {
        throw new UnsupportedOperationException("TransMailUtil.sendAttachments not written yet");
    }
}
