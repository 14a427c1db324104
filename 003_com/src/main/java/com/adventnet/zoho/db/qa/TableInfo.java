package com.adventnet.zoho.db.qa;

import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

public class TableInfo {
    public static void checkIfInfoMatches(long id, String name, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("TableInfo.checkIfInfoMatches not written yet");
    }

    // Writes the text escaped as a properties file reads it back: in a key every space is
    // escaped, in a value only a leading one.
    public static void escapeForProps(String name, boolean flag, PrintWriter printWriter) {
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            switch (c) {
                case ' ':
                    printWriter.append(i == 0 || flag ? "\\ " : " ");
                    break;
                case '\t':
                    printWriter.append("\\t");
                    break;
                case '\n':
                    printWriter.append("\\n");
                    break;
                case '\r':
                    printWriter.append("\\r");
                    break;
                case '\f':
                    printWriter.append("\\f");
                    break;
                case '\\': case '=': case ':': case '#': case '!':
                    printWriter.append('\\').append(c);
                    break;
                default:
                    if (c < 0x20 || c > 0x7e) {
                        printWriter.append(String.format("\\u%04X", (int) c));
                    } else {
                        printWriter.append(c);
                    }
            }
        }
    }

    public static Map getSavedInfo(String name, boolean flag, Object obj, boolean flag3, boolean flag4) {
        throw new UnsupportedOperationException("TableInfo.getSavedInfo not written yet");
    }

    public static void writeInfoForTable(Long id, ZDBRequestHttpImpl request, PrintWriter printWriter, List<String> list) {
        throw new UnsupportedOperationException("TableInfo.writeInfoForTable not written yet");
    }
}
