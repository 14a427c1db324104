package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * Reads an SPSS system file (.sav), uncompressed or bytecode-compressed, and writes its cases as
 * CSV with the variable names as the first row. Dates and times are written as text, system-missing
 * values as empty cells.
 */
public class SPSSUtil {

    private static final Logger LOGGER = Logger.getLogger(SPSSUtil.class.getName());

    /** Seconds from the SPSS epoch, 14 Oct 1582, to 1 Jan 1970. */
    private static final long SPSS_EPOCH_OFFSET = 12219379200L;

    private static final List<Integer> DATE_FORMATS = Arrays.asList(20, 23, 24, 28, 29, 30, 38, 39);

    private static final int DATETIME_FORMAT = 22;

    /**
     * Converts filePath + spssFileName and returns the name of the CSV file written beside it, the
     * user's ZUID and the current millis, for example "123451700000000000.csv".
     */
    public static String convertSPSSToCSV(String filePath, String spssFileName, ZDBRequest req) throws Exception {
        String prodName = req.getDomainMap().getProductName(req);
        String fileName = req.getZUID() + "" + System.currentTimeMillis() + ".csv";
        try (SavReader reader = new SavReader(new DataInputStream(new BufferedInputStream(new FileInputStream(filePath + spssFileName))));
             Writer writer = new OutputStreamWriter(new FileOutputStream(filePath + fileName), StandardCharsets.UTF_8);
             CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT)) {
            reader.readDictionary();
            printer.printRecord(reader.getNames());
            List<String> row;
            while ((row = reader.readCase()) != null) {
                printer.printRecord(row);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SPSS conversion failed", e);
            throw new ZDBException(ZDBImportErrorCodes.STATISTICAL_PARSER_FAILED, new Object[]{prodName}, e);
        }
        return fileName;
    }

    /** One variable: its name, its string width (0 for numeric), its print format type and first slot. */
    private static class Variable {
        String shortName;
        String name;
        int width;
        int formatType;
        int slot;
    }

    private static class SavReader implements AutoCloseable {
        private final DataInputStream in;
        private ByteOrder order = ByteOrder.LITTLE_ENDIAN;
        private int compression;
        private double bias;
        private Charset charset = StandardCharsets.UTF_8;
        private final List<Variable> variables = new ArrayList<>();
        private int slotCount;
        private final byte[] commands = new byte[8];
        private int commandIndex = 8;
        private boolean finished;

        SavReader(DataInputStream in) {
            this.in = in;
        }

        void readDictionary() throws IOException {
            byte[] magic = bytes(4);
            String recType = new String(magic, StandardCharsets.US_ASCII);
            if (!recType.equals("$FL2") && !recType.equals("$FL3")) {
                throw new IOException("Not an SPSS system file");
            }
            bytes(60);
            byte[] layout = bytes(4);
            if (ByteBuffer.wrap(layout).order(ByteOrder.LITTLE_ENDIAN).getInt() > 3) {
                order = ByteOrder.BIG_ENDIAN;
            }
            readInt();
            compression = readInt();
            if (compression == 2) {
                throw new IOException("zlib-compressed SPSS files are not read");
            }
            readInt();
            readInt();
            bias = readDouble();
            bytes(9 + 8 + 64 + 3);

            Map<String, String> longNames = new HashMap<>();
            while (true) {
                int type = readInt();
                if (type == 2) {
                    readVariable();
                } else if (type == 3) {
                    int count = readInt();
                    for (int i = 0; i < count; i++) {
                        bytes(8);
                        int len = in.readUnsignedByte();
                        bytes(((len + 1 + 7) / 8) * 8 - 1);
                    }
                } else if (type == 4) {
                    bytes(4 * readInt());
                } else if (type == 6) {
                    bytes(80 * readInt());
                } else if (type == 7) {
                    int subtype = readInt();
                    int size = readInt();
                    int count = readInt();
                    byte[] data = bytes(size * count);
                    if (subtype == 13) {
                        for (String pair : new String(data, charset).split("\t")) {
                            int eq = pair.indexOf('=');
                            if (eq > 0) {
                                longNames.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                            }
                        }
                    } else if (subtype == 20) {
                        try {
                            charset = Charset.forName(new String(data, StandardCharsets.US_ASCII).trim());
                        } catch (Exception e) {
                            LOGGER.log(Level.INFO, "Unknown SPSS encoding, reading as UTF-8", e);
                        }
                    }
                } else if (type == 999) {
                    readInt();
                    break;
                } else {
                    throw new IOException("Unknown SPSS record type " + type);
                }
            }
            for (Variable v : variables) {
                v.name = longNames.getOrDefault(v.shortName, v.shortName);
            }
        }

        private void readVariable() throws IOException {
            int width = readInt();
            int hasLabel = readInt();
            int missingCount = readInt();
            int print = readInt();
            readInt();
            String name = new String(bytes(8), charset).trim();
            if (hasLabel == 1) {
                int len = readInt();
                bytes(((len + 3) / 4) * 4);
            }
            bytes(8 * Math.abs(missingCount));
            if (width >= 0) {
                Variable v = new Variable();
                v.shortName = name;
                v.width = width;
                v.formatType = (print >> 16) & 0xff;
                v.slot = slotCount;
                variables.add(v);
            }
            slotCount++;
        }

        List<String> getNames() {
            List<String> names = new ArrayList<>();
            for (Variable v : variables) {
                names.add(v.name);
            }
            return names;
        }

        /** The next case, or null after the last one. */
        List<String> readCase() throws IOException {
            byte[][] slots = new byte[slotCount][];
            for (int i = 0; i < slotCount; i++) {
                slots[i] = readSlot();
                if (slots[i] == null) {
                    if (i == 0) {
                        return null;
                    }
                    throw new EOFException("SPSS file ends inside a case");
                }
            }
            List<String> row = new ArrayList<>();
            for (Variable v : variables) {
                if (v.width > 0) {
                    int n = (v.width + 7) / 8;
                    byte[] str = new byte[n * 8];
                    for (int k = 0; k < n; k++) {
                        System.arraycopy(slots[v.slot + k], 0, str, k * 8, 8);
                    }
                    row.add(trimRight(new String(str, 0, Math.min(v.width, str.length), charset)));
                } else {
                    row.add(formatNumber(ByteBuffer.wrap(slots[v.slot]).order(order).getDouble(), v.formatType));
                }
            }
            return row;
        }

        /** The next 8-byte slot of the data, expanding the bytecode when compressed; null at the end. */
        private byte[] readSlot() throws IOException {
            if (compression == 0) {
                byte[] slot = new byte[8];
                int read = in.readNBytes(slot, 0, 8);
                return read < 8 ? null : slot;
            }
            while (!finished) {
                if (commandIndex == 8) {
                    if (in.readNBytes(commands, 0, 8) < 8) {
                        finished = true;
                        return null;
                    }
                    commandIndex = 0;
                }
                int code = commands[commandIndex++] & 0xff;
                if (code == 0) {
                    continue;
                } else if (code == 252) {
                    finished = true;
                } else if (code == 253) {
                    return bytes(8);
                } else if (code == 254) {
                    byte[] spaces = new byte[8];
                    Arrays.fill(spaces, (byte) ' ');
                    return spaces;
                } else if (code == 255) {
                    return ByteBuffer.allocate(8).order(order).putDouble(-Double.MAX_VALUE).array();
                } else {
                    return ByteBuffer.allocate(8).order(order).putDouble(code - bias).array();
                }
            }
            return null;
        }

        private String formatNumber(double value, int formatType) {
            if (value == -Double.MAX_VALUE || Double.isNaN(value)) {
                return "";
            }
            if (DATE_FORMATS.contains(formatType) || formatType == DATETIME_FORMAT) {
                LocalDateTime dt = LocalDateTime.ofEpochSecond((long) value - SPSS_EPOCH_OFFSET, 0, java.time.ZoneOffset.UTC);
                return dt.format(DateTimeFormatter.ofPattern(formatType == DATETIME_FORMAT ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd"));
            }
            return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        }

        private static String trimRight(String s) {
            int end = s.length();
            while (end > 0 && s.charAt(end - 1) == ' ') {
                end--;
            }
            return s.substring(0, end);
        }

        private int readInt() throws IOException {
            return ByteBuffer.wrap(bytes(4)).order(order).getInt();
        }

        private double readDouble() throws IOException {
            return ByteBuffer.wrap(bytes(8)).order(order).getDouble();
        }

        private byte[] bytes(int n) throws IOException {
            byte[] b = new byte[n];
            in.readFully(b);
            return b;
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }
}
