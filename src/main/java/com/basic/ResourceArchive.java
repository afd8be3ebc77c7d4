/*
 * Reads named entries from a packed resource file. open checks a 16-byte header and then reads an
 * index of count entries, each a name hash plus an offset, size and extra value, which leaves the
 * stream just past the index. readBytes then finds a name's slot in the hash table and reads its
 * bytes from that shared stream, tracking position so it can skip forward or rewind. When indexed
 * is false, readBytes instead reads a separate resource of that name whole. close drops the tables
 * and the stream.
 */
package com.basic;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class ResourceArchive {

    /**
     * Picks hashed archive lookup (true) or reading the name as its own resource (false) for every
     * readBytes call.
     */
    private static boolean indexed = true;
    private static String label = "";
    /**
     * Shared by all archives: once a reset fails, every later backward seek reopens the resource
     * instead of trying reset again.
     */
    private static boolean canReset = true;
    public static Hashtable cache = new Hashtable();
    private static Vector pending = new Vector();

    private int magic;
    private int version;
    private int flags;
    private int indexOffset;
    private int dataOffset;
    private int count;
    private int[] hashes;
    private int[] offsets;
    private int[] sizes;
    private int[] extras;
    private boolean compressed;
    private String path;
    private InputStream stream;
    /**
     * Offset of the stream within the data area, counted from the end of the index table, which is
     * where open leaves the stream.
     */
    private int position;

    private ResourceArchive() {
    }

    // A value of 0 reads the most significant byte first; any other value reads the least significant byte first.
    private static int readInt(InputStream stream, int bigEndian) throws IOException {
        int ch1 = stream.read();
        int ch2 = stream.read();
        int ch3 = stream.read();
        int ch4 = stream.read();
        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new EOFException();
        } else if (bigEndian == 0) {
            return (ch1 & 255) << 24 | (ch2 & 255) << 16 | (ch3 & 255) << 8 | (ch4 & 255) << 0;
        } else {
            return (ch1 & 255) << 0 | (ch2 & 255) << 8 | (ch3 & 255) << 16 | (ch4 & 255) << 24;
        }
    }

    public static ResourceArchive open(String name) throws IOException {
        ResourceArchive result;
        if (name != null && name.length() >= 2) {
            InputStream stream = BeginMidlet.getActiveMidlet().openResource(name);
            if (stream == null) {
                result = null;
            } else {
                try {
                    int ch1 = stream.read();
                    int ch2 = stream.read();
                    if ((ch1 | ch2) < 0) {
                        throw new EOFException();
                    }

                    // The first two bytes are read high byte first whatever the byte-order flag
                    // says, and they must equal 21059.
                    int magic = (ch2 & 255) << 0 | (ch1 & 255) << 8;
                    int version = stream.read();
                    if (version < 0) {
                        throw new EOFException();
                    }

                    int flags = stream.read();
                    if (flags < 0) {
                        throw new EOFException();
                    }

                    // Bit 7 of flags selects the byte order passed to readInt, bit 6 marks the
                    // archive compressed, and the low four bits must equal 1.
                    int bigEndian = (flags & 128) >> 7;
                    int chunked = (flags & 64) >> 6;
                    int encryption = flags & 15;
                    int indexOffset = readInt(stream, bigEndian);
                    int dataOffset = readInt(stream, bigEndian);
                    int count = readInt(stream, bigEndian);
                    // These checks run only after the three header ints are read; any mismatch
                    // closes the stream and returns null instead of an archive.
                    if (magic != 21059) {
                        stream.close();
                        result = null;
                        return result;
                    }

                    if (encryption != 1) {
                        stream.close();
                        result = null;
                        return result;
                    }

                    if (version != 1) {
                        stream.close();
                        result = null;
                        return result;
                    }

                    // All hashes are stored first, then one offset, size and extra triple per
                    // entry, giving 16 bytes per entry in total.
                    int[] hashes = new int[count];
                    int[] offsets = new int[count];
                    int[] sizes = new int[count];
                    int[] extras = new int[count];

                    int i;
                    for(i = 0; i < count; ++i) {
                        hashes[i] = readInt(stream, bigEndian);
                    }

                    for(i = 0; i < count; ++i) {
                        offsets[i] = readInt(stream, bigEndian);
                        sizes[i] = readInt(stream, bigEndian);
                        extras[i] = readInt(stream, bigEndian);
                    }

                    ResourceArchive archive = new ResourceArchive();
                    archive.magic = magic;
                    archive.version = version;
                    archive.flags = flags;
                    archive.indexOffset = indexOffset;
                    archive.dataOffset = dataOffset;
                    archive.count = count;
                    archive.hashes = hashes;
                    archive.offsets = offsets;
                    archive.sizes = sizes;
                    archive.extras = extras;
                    archive.compressed = chunked == 1;
                    archive.path = name;
                    archive.stream = stream;
                    archive.position = 0;
                    result = archive;
                } catch (Exception e) {
                    stream.close();
                    throw e;
                }
            }
        } else {
            result = null;
        }

        return result;
    }
    private byte[] readEntry(String name,boolean index) throws IOException {
        byte[] data;
         if (index) {
             // Names match case-insensitively through the hash of their upper-case form, and only
             // the hash is compared, so two names with equal hashes share an entry.
             int hash = name.toUpperCase().hashCode();
             int start=0,end=0;
             // open addressing: probe linearly from the hashed slot until the hash is found or the table wraps
             start= end=(hash&2147483647)%count;
            // Example: with count 8 and a masked hash of 13, probing starts at slot 5 and tries 6,
            // 7, 0 and onward; coming back to 5 gives -1 and a null result.
            while ( hashes[end] != hash){
                end++;
                if (end>=count){
                    end=0;
                }
                if (hashes[end]==hash){
                    break;
                }else if (end==start){
                    end=-1;
                    break;
                }
            }
             System.out.println("name     "+name);
             System.out.println("index     "+end);
             if (end == -1) {
                data = null;
                return data;
            }


            int offset = offsets[end];
            int length = sizes[end];
            // delta is the distance from the current stream position to the entry; reading entries
            // in offset order keeps it non-negative and avoids rewinding.
            int delta = offset - this.position;

            if (delta < 0) {
                // seeking backwards: rewind or reopen the archive, then skip the header and index table
                try {
                    if (this.path != null && this.stream != null) {
                        if (canReset) {
                            try {
                                this.stream.reset();
                            } catch (IOException resetError) {
                                canReset = false;
                                this.stream.close();
                                this.stream = BeginMidlet.getActiveMidlet().openResource(this.path);
                                if (this.stream == null) {
                                    throw new IOException();
                                }
                            }
                        } else {
                            if (this.stream != null) {
                                this.stream.close();
                                this.stream = null;
                            }

                            this.stream = BeginMidlet.getActiveMidlet().openResource(this.path);
                            if (this.stream == null) {
                                throw new IOException();
                            }
                        }

                        // 16 header bytes plus 16 bytes per index entry bring the rewound or
                        // reopened stream back to data offset 0.
                        this.stream.skip(this.count * 16 + 16);
                        this.position = 0;
                    }
                    this.stream.skip(offset);
                    this.position = offset;
                }catch (Exception e){
                    e.printStackTrace();
                    throw e;
                }
            } else {
                // Moving forward skips just the gap, so going from position 100 to offset 160
                // skips 60 bytes.
                this.position += delta;
                this.stream.skip(delta);
            }

            data = new byte[length];
            // position is advanced by the length before reading, since readFully either consumes
            // exactly that many bytes or throws.
            this.position += length;
            new DataInputStream(this.stream).readFully(data, 0, data.length);

            return data;
        } else {
            InputStream stream = BeginMidlet.getActiveMidlet().openResource(name);
            if (stream == null) {
                data = null;
            } else {
                // Unindexed names are read whole, sized by what the stream reports as available.
                data = new byte[stream.available()];
                new DataInputStream(stream).readFully(data, 0, data.length);
                stream.close();
            }

            return data;
        }
    }

    public final void close() throws IOException {
        // The null path marks a closed archive, so a second close does nothing.
        if (this.path != null) {
            this.hashes = null;
            this.offsets = null;
            this.sizes = null;
            this.extras = null;
            this.path = null;
            this.position = 0;
            if (this.stream != null) {
                this.stream.close();
            }

            this.stream = null;
        }

    }

    public final byte[] readBytes(String path) throws IOException {
        return this.readEntry(path,indexed);
    }
}
