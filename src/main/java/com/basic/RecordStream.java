/*
 * Buffers a named save record in memory and reads or writes it as big-endian numbers, booleans and
 * length-prefixed UTF strings. open closes any current record, appends nameSuffix to the block
 * name, and either starts a fresh 1024-byte buffer or loads the stored bytes. Reads and writes
 * then move one shared position through that buffer, which grows as needed, and close writes the
 * first size bytes back through the save file's output stream. The mode bits gate access: bit 1
 * allows reads, bit 2 allows writes, and bit 4 creates the record when opening.
 */
package com.basic;

import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Hashtable;

import javax.microedition.storage.SaveFile;
import javax.microedition.storage.StorageException;
import javax.microedition.midlet.MIDlet;

public final class RecordStream {
    /**
     * Appended to every record name, so with a value of 0 the block "save" becomes the file
     * "save0".
     */
    private static int nameSuffix;
    /**
     * Holds the last buffer of each memory-only record under its full name, replaced each time
     * that record is closed.
     */
    private static Hashtable cache = new Hashtable();
    private String recordName;
    private int mode;
    private SaveFile store;
    /**
     * buffer holds the record bytes; size counts how many are valid and position is the next byte
     * to read or write, so size can be smaller than buffer.length after growth.
     */
    private byte[] buffer;
    private int size;
    private int position;
    private boolean memoryOnly;

    public RecordStream() {
    }

    /**
     * Deletes the file named name plus nameSuffix and returns false when the platform raises a
     * StorageException.
     */
    public static boolean deleteRecord(String name) {
        boolean success = false;

        try {
            if (false) {
                throw (StorageException) null;
            }
            String fullName = name + nameSuffix;
            MIDlet.getContext().deleteFile(fullName);
            success = true;
        } catch (StorageException e) {
        }

        return success;
    }

    private int readUnsignedByte() throws IOException {
        // Reading needs an open store with mode bit 1, or a memory-only record; past size it
        // returns -1 rather than throwing, and the typed readers turn that into EOFException.
        if ((this.store != null && (this.mode & 1) != 0) || this.memoryOnly) {
            if (this.position >= this.size) {
                return -1;
            } else {
                byte b = this.buffer[this.position++];
                return b & 255;
            }
        } else {
            throw new IOException();
        }
    }

    private int readUnsignedShort() throws IOException {
        int ch1 = this.readUnsignedByte();
        int ch2 = this.readUnsignedByte();
        // OR-ing the two results is negative only if either read hit the end, since valid bytes
        // are 0 to 255.
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        } else {
            return (ch1 << 8) + (ch2 << 0);
        }
    }

    public final void close() {
        if (this.store != null) {
            if (this.store != null) {
                SaveFile file = this.store;
                byte[] data = this.buffer;
                // Only the first size bytes go out, so spare capacity left by buffer growth is not
                // written; this must run before the fields below drop the buffer.
                if (file.outputStream != null) {
                    try {
                        file.outputStream.write(data, 0, this.size);
                        file.outputStream.flush();
                        file.outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            this.store = null;
        }

        if (this.memoryOnly) {
            if (cache.containsKey(this.recordName)) {
                cache.remove(this.recordName);
            }

            cache.put(this.recordName, this.buffer);
        }

        this.recordName = null;
        this.mode = 0;
        this.buffer = null;
        this.position = 0;
        this.size = 0;
    }

    public final void writeByte(int value) throws IOException {
        if ((this.store == null || (this.mode & 2) == 0) && !this.memoryOnly) {
            throw new IOException();
        } else {
            // When position reaches capacity the buffer grows to position plus 1024 and the first
            // size bytes are copied, so a full 1024-byte buffer becomes 2048 bytes.
            if (this.position >= this.buffer.length) {
                byte[] buffer = this.buffer;
                this.buffer = new byte[this.position + 1024];
                System.arraycopy(buffer, 0, this.buffer, 0, this.size);
            }

            this.buffer[this.position++] = (byte)value;
            if (this.position > this.size) {
                this.size = this.position;
            }

        }
    }

    public final void writeBoolean(boolean value) throws IOException {
        this.writeByte(value ? 1 : 0);
    }

    public final boolean open(String blockName, int mode) {
        boolean success = true;
        // Closing first flushes any record already open, so one RecordStream handles one record at
        // a time.
        this.close();
        String path = blockName + nameSuffix;
        this.recordName = path;
        this.mode = mode;

        try {
            // mode bit 4 creates a new record with an empty buffer; otherwise the stored data is loaded
            if ((mode & 4) != 0) {
                // A created record starts with a 1024-byte buffer and size 0, which the close
                // above left at zero.
                this.store = SaveFile.open(path, true);
                this.buffer = new byte[1024];
            } else {
                // Without bit 4 the stored bytes become the buffer, read from position 0; any
                // exception here makes open return false.
                this.store = SaveFile.open(path, false);
                this.buffer = this.store.data;
                this.size = this.buffer.length;
            }
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    public final void writeByteValue(int value) throws IOException {
        this.writeByte(value);
    }

    public final void writeUTF(String text) throws IOException {
        byte[] data = null;
        int strLength = text.length();
        char[] chars = new char[strLength];
        text.getChars(0, strLength, chars, 0);
        int utflen = 0;

        int utfByteLength;
        int index;
        // First pass counts encoded bytes: 1 for characters 1 to 127, 3 above 2047, and 2
        // otherwise, which includes character 0.
        for(utfByteLength = 0; utfByteLength < strLength; ++utfByteLength) {
            char ch = chars[utfByteLength];
            if (ch > 0 && ch <= 127) {
                ++utflen;
            } else if (ch > 2047) {
                utflen += 3;
            } else {
                utflen += 2;
            }
        }

        // The length is stored in two bytes, so an encoding longer than 65535 bytes is rejected
        // before anything is written.
        if (utflen > 65535) {
            throw new UTFDataFormatException();
        } else {
            data = new byte[utflen + 2];
            // Example: "Aé" counts 1 + 2 = 3 bytes and encodes as 00 03 41 C3 A9, the length high
            // byte first followed by the characters.
            data[0] = (byte)(utflen >>> 8 & 255);
            data[1] = (byte)(utflen >>> 0 & 255);
            utfByteLength = 2;

            // utfByteLength advances once per character in the loop header, while the multi-byte
            // branches advance it in between for their extra bytes.
            for(index = 0; index < strLength; ++utfByteLength) {
                char ch = chars[index];
                if (ch > 0 && ch <= 127) {
                    data[utfByteLength] = (byte)ch;
                } else if (ch > 2047) {
                    data[utfByteLength++] = (byte)(224 | ch >> 12 & 15);
                    data[utfByteLength++] = (byte)(128 | ch >> 6 & 63);
                    data[utfByteLength] = (byte)(128 | ch >> 0 & 63);
                } else {
                    data[utfByteLength++] = (byte)(192 | ch >> 6 & 31);
                    data[utfByteLength] = (byte)(128 | ch >> 0 & 63);
                }

                ++index;
            }

            index = data.length;
            if ((this.store != null && (this.mode & 2) != 0) || this.memoryOnly) {
                if (data.length >= 0 && index >= 0 && index + 0 <= data.length && index + 0 >= 0) {
                    if (index != 0) {
                        // Growth here leaves at least 1024 bytes beyond position, or the whole
                        // encoded length when that is larger, and then the encoded bytes are
                        // copied in one block.
                        if (this.position + index >= this.buffer.length) {
                            byte[] temp = this.buffer;
                            this.buffer = new byte[1024 > index ? this.position + 1024 : this.position + index];
                            System.arraycopy(temp, 0, this.buffer, 0, this.size);
                        }

                        System.arraycopy(data, 0, this.buffer, this.position, index);
                        this.position += index;
                        if (this.position > this.size) {
                            this.size = this.position;
                        }
                    }
                } else {
                    throw new IndexOutOfBoundsException();
                }
            } else {
                throw new IOException();
            }
        }
    }

    public final boolean readBoolean() throws IOException {
        int ch = this.readUnsignedByte();
        if (ch < 0) {
            throw new EOFException();
        } else {
            // Any nonzero byte reads as true, matching the 1 and 0 that writeBoolean stores.
            return ch != 0;
        }
    }

    public final byte readByte() throws IOException {
        int ch = this.readUnsignedByte();
        if (ch < 0) {
            throw new EOFException();
        } else {
            return (byte)ch;
        }
    }

    public final void writeShort(int value) throws IOException {
        this.writeByte(value >>> 8 & 255);
        this.writeByte(value >>> 0 & 255);
    }

    /**
     * The cast keeps the low 16 bits as signed, so the bytes FF FE written by writeShort(-2) read
     * back as -2.
     */
    public final short readShort() throws IOException {
        return (short)this.readUnsignedShort();
    }

    public final void writeInt(int value) throws IOException {
        this.writeByte(value >>> 24 & 255);
        this.writeByte(value >>> 16 & 255);
        this.writeByte(value >>> 8 & 255);
        this.writeByte(value >>> 0 & 255);
    }

    public final int readInt() throws IOException {
        int ch1 = this.readUnsignedByte();
        int ch2 = this.readUnsignedByte();
        int ch3 = this.readUnsignedByte();
        int ch4 = this.readUnsignedByte();
        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new EOFException();
        } else {
            return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
        }
    }

    public final String readUTF() throws IOException {
        byte[] data = null;
        char[] chars = null;
        int utflen = this.readUnsignedShort();
        int index = 0;
        chars = new char[utflen];
        data = new byte[utflen];
        index = 0;
        if ((this.store == null || (this.mode & 1) == 0) && !this.memoryOnly) {
            throw new IOException();
        } else {
            if (data.length >= 0 && utflen >= 0 && utflen + 0 <= data.length && utflen + 0 >= 0) {
                if (utflen != 0) {
                    // Fewer remaining bytes than the two-byte length prefix announces raises
                    // EOFException before anything is decoded.
                    if (this.size - this.position < utflen) {
                        throw new EOFException();
                    }

                    System.arraycopy(this.buffer, this.position, data, 0, utflen);
                    this.position += utflen;
                }
            } else {
                throw new IndexOutOfBoundsException();
            }

            int charCount = 0;
            int lead;
            while(index < utflen) {
                lead = data[index] & 255;
                // The top four bits of the lead byte choose the form: 0 to 7 is one byte, 12 and
                // 13 start two bytes, and 14 starts three; continuation values 8 to 11 and 15 are
                // rejected.
                switch(lead >> 4) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        ++index;
                        chars[charCount++] = (char)lead;
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    default:
                        throw new UTFDataFormatException();
                    case 12:
                    case 13:
                        index += 2;
                        if (index > utflen) {
                            throw new UTFDataFormatException();
                        }

                        int temp = data[index - 1];
                        if ((temp & 192) != 128) {
                            throw new UTFDataFormatException();
                        }

                        // Example: C3 A9 gives (3 << 6) | 41 = 233, the character é.
                        chars[charCount++] = (char)((lead & 31) << 6 | (temp & 63) << 0);
                        break;
                    case 14:
                        index += 3;
                        if (index > utflen) {
                            throw new UTFDataFormatException();
                        }

                        int ch2 = data[index - 2];
                        int ch3 = data[index - 1];
                        if ((ch2 & 192) != 128 || (ch3 & 192) != 128) {
                            throw new UTFDataFormatException();
                        }

                        // The three-byte form takes 4 bits from the lead byte and 6 from each
                        // continuation byte.
                        chars[charCount++] = (char)((lead & 15) << 12 | (ch2 & 63) << 6 | (ch3 & 63) << 0);
                }
            }

            return new String(chars, 0, charCount);
        }
    }
}
