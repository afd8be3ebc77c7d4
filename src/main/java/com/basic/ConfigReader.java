/*
 * Reads a key=value text resource into the entries table. load opens the resource through the
 * active midlet and hands the stream to parse, which clears the table and then reads one line at a
 * time. On the first byte, parse decides whether lines are single bytes or two-byte little-endian
 * characters, and it stores each trimmed key and value. The detected encoding is kept in a field,
 * so every later line of the same stream is read the same way, and load closes the stream after
 * parse returns.
 */
package com.basic;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ConfigReader {
    /**
     * Maps trimmed key strings to trimmed value strings; a later line with the same key replaces
     * the earlier value.
     */
    Hashtable entries = new Hashtable();
    private byte encoding = -1;

    private boolean parse(InputStream stream) {
        this.entries.clear();
        this.encoding = -1;
        if (stream == null) {
            return false;
        } else {
            try {
                while(true) {
                    StringBuffer buffer = new StringBuffer();
                    String value = null;
                    int ch1 = stream.read();
                    // A read of -1 at the start of a line leaves value null, which ends parsing
                    // with a true result.
                    if (ch1 == -1) {
                        value = null;
                    } else {
                        int ch2 = 0;
                        // a leading 0xFF marks a UTF-16LE file; otherwise lines are read as single bytes
                        if (this.encoding == -1) {
                            if (ch1 == 255) {
                                // Skips the byte after the 0xFF, then reads the first character of
                                // the text as a low byte and high byte pair.
                                stream.skip(1L);
                                ch1 = stream.read();
                                ch2 = stream.read();
                                this.encoding = 1;
                            } else {
                                ch2 = 0;
                                this.encoding = 0;
                            }
                        } else if (this.encoding == 1) {
                            ch2 = stream.read();
                        } else {
                            ch2 = 0;
                        }

                        switch(this.encoding) {
                            case 0:
                                while(ch1 != -1) {
                                    // A carriage return ends the line, and the skip drops the one
                                    // byte after it so the next line does not begin with that
                                    // byte.
                                    if (ch1 == '\r') {
                                        stream.skip(1L);
                                        break;
                                    }

                                    buffer.append((char)ch1);
                                    ch1 = stream.read();
                                }

                                value = buffer.toString();
                                break;
                            case 1:
                                while(ch1 != -1 && ch2 != -1) {
                                    if (ch1 == '\r' && ch2 == 0) {
                                        stream.skip(2L);
                                        break;
                                    }

                                    // Builds each character with the first byte as the low eight
                                    // bits and the second as the high, so the pair 0x41 0x00 gives
                                    // 'A'.
                                    buffer.append((char)((ch1 & 255) << 0 | (ch2 & 255) << 8));
                                    ch1 = stream.read();
                                    ch2 = stream.read();
                                }

                                value = buffer.toString();
                                break;
                            case 2:
                                value = buffer.toString();
                                break;
                            default:
                                value = null;
                                break;
                        }
                    }

                    String line = value;
                    if (line == null) {
                        return true;
                    }

                    // Blank lines and lines starting with ';' are skipped; lines without '=' fall
                    // through the check below and are ignored too.
                    if (line.equals("") || line.charAt(0) == ';') {
                        continue;
                    }

                    int pos;
                    // Splits at the first '=' only, so the line "a = b=c " stores key "a" with
                    // value "b=c" after trimming.
                    if ((pos = line.indexOf("=")) != -1) {
                        String key = line.substring(0, pos);
                        pos = pos + 1;
                        value = line.substring(pos, line.length());
                        String key1 = key.trim();
                        String value1 = value.trim();
                        this.entries.put(key1, value1);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public final boolean load(String path) {
        InputStream stream = BeginMidlet.getActiveMidlet().openResource(path);
        System.out.println("is11 ="+stream);
        if (stream == null) {
            // A missing resource is reported in the game screen text and gives false without
            // calling parse.
            GameScreen.appendText("KConfig open() can not found !"+path);
            return false;
        } else {
             boolean result = this.parse(stream);
            try {
                stream.close();
            }catch (IOException e){
                e.printStackTrace();
            }

            return result;
        }
    }
}
