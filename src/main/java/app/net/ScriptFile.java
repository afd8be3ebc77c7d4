/*
 * Parses one script: load reads a binary stream into dependency names, reference entries, a flags
 * word, symbol and name tables and byte frames, then has ScriptCache acquire each dependency. In
 * debug mode the bytes come from a resource archive picked from the script path; otherwise they
 * come from a classpath resource. newInstance makes engines bound to this script, and refCount,
 * which release lowers, tells ScriptCache when the slot can be freed.
 */
package app.net;

import com.basic.GameScreen;
import com.basic.GameUtil;
import com.basic.ResourceArchive;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class ScriptFile {
    /**
     * Slot number in ScriptCache's pool, copied into each engine this file creates.
     */
    public byte index;

    public String name;

    public String[] dependencies;

    /**
     * One empty CachedValue per reference entry, so values and refs share positions.
     */
    public CachedValue[] values;

    private ScriptRef[] refs;

    private int flags;

    private String[] symbols;

    public String[] names;

    public FrameData[] frames;

    /**
     * Raised by newInstance when countRef is true, lowered by release and forced to 1 by
     * markPermanent; ScriptCache frees the slot when it reaches zero.
     */
    private byte refCount = 0;

    private DataInputStream reader;

    private InputStream stream;

    public final int getRefCount() {
        return refCount;
    }

    /**
     * ScriptCache passes countRef false when it replaces an engine in a reused slot. The engine's
     * stackTop starts at the flags word, so load must have run before any engine is made.
     */
    public final ScriptEngine newInstance(ScriptListener callback, boolean countRef) {
        if (countRef) {
            refCount++;
        }
        ScriptEngine engine = new ScriptEngine(callback);
        engine.scriptName = name;
        engine.scriptIndex = index;
        engine.stackTop = flags;
        return engine;
    }

    public final void load(String scriptName) {
        // Both branches read the same layout: a count and that many UTF dependency names; a count
        // and that many UTF name plus int index pairs; an int flags word; counted UTF symbols;
        // counted UTF names; counted frames, each a UTF name, an int size and a counted list of
        // length-prefixed byte arrays. All ints are big-endian, as DataInputStream reads them.
        if (GameUtil.debugMode) {
            name = scriptName;
            ByteArrayInputStream stream = null;
            // a failure while reporting the archive error skips parsing
            parse: {
                try {
                    // A path with no '/' after its first character reads from "/ss.rc"; any other
                    // path reads from "/" plus the first piece GameUtil.split returns for it plus
                    // ".rc".
                    String pkgPath = scriptName.indexOf('/', 1) == -1 ? "/ss.rc" : "/"
                            + GameUtil.split(scriptName, '/')[0] + ".rc";
                    ResourceArchive pkg = null;
                    // Any failure to open the archive is swallowed here and leaves stream null.
                    try {
                        pkg = ResourceArchive.open(pkgPath);
                    } catch (Exception ignored) {
                    }
                    if (pkg != null) {
                        byte[] data = pkg.readBytes(scriptName);
                        stream = new ByteArrayInputStream(data);
                        // The archive is closed once the script's bytes are copied into memory.
                        pkg.close();
                    } else {
                        stream = null;
                    }
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        break parse;
                    }
                }
                try {
                    reader = new DataInputStream(stream);
                    if (reader == null) {
                        System.out.println("脚本" + scriptName + "没有找到");
                        return;
                    }

                    int depCount = reader.readInt();
                    dependencies = new String[depCount];
                    for (int i = 0; i < depCount; i++) {
                        dependencies[i] = reader.readUTF();
                    }

                    int valCount = reader.readInt();
                    values = new CachedValue[valCount];
                    refs = new ScriptRef[valCount];
                    for (int i = 0; i < valCount; i++) {
                        values[i] = new CachedValue();
                        refs[i] = new ScriptRef(this);
                        refs[i].name = reader.readUTF();
                        // This int is the value findRef returns for the entry's name.
                        refs[i].index = reader.readInt();
                    }

                    flags = reader.readInt();
                    int symCount = reader.readInt();
                    symbols = new String[symCount];
                    for (int i = 0; i < symCount; i++) {
                        symbols[i] = reader.readUTF();
                    }

                    int nameCount = reader.readInt();
                    names = new String[nameCount];
                    for (int i = 0; i < nameCount; i++) {
                        names[i] = reader.readUTF();
                    }

                    int frameCount = reader.readInt();
                    frames = new FrameData[frameCount];
                    for (int i = 0; i < frameCount; i++) {
                        frames[i] = new FrameData();
                        frames[i].name = reader.readUTF();
                        frames[i].size = reader.readInt();
                        int dataCount = reader.readInt();
                        // Each frame holds its own list of byte arrays, and each array has its own
                        // length, so the rows can differ in size.
                        frames[i].frameData = new byte[dataCount][];
                        for (int j = 0; j < dataCount; j++) {
                            int dataSize = reader.readInt();
                            frames[i].frameData[j] = new byte[dataSize];
                            for (int k = 0; k < dataSize; k++) {
                                frames[i].frameData[j][k] = reader.readByte();
                            }
                        }
                    }
                    reader = null;
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            // Dependencies are acquired only after this script's tables are read; ScriptCache
            // needs the stored path form, so a dependency stored as "x" is looked up as "/x.s".
            int count = dependencies.length;
            for (int i = 0; i < count; i++) {
                ScriptCache.acquireScript("/" + dependencies[i] + ".s");
            }
        } else {
            // Outside debug mode the script is read from the classpath, with its name appended to
            // "/assets/", and each dependency name is printed as it is read.
            System.out.println("[script] " + scriptName);
            name = scriptName;
            try {
                stream = this.getClass().getResourceAsStream("/assets/" + scriptName);

                reader = new DataInputStream(stream);
                if (reader == null) {
                    GameScreen.appendText("脚本" + scriptName + "没有找到");
                    return;
                }

                int depCount = reader.readInt();
                dependencies = new String[depCount];
                for (int i = 0; i < depCount; i++) {
                    dependencies[i] = reader.readUTF();
                    System.out.println(dependencies[i]);
                }

                int valCount = reader.readInt();
                values = new CachedValue[valCount];
                refs = new ScriptRef[valCount];
                for (int i = 0; i < valCount; i++) {
                    values[i] = new CachedValue();
                    refs[i] = new ScriptRef(this);
                    refs[i].name = reader.readUTF();
                    refs[i].index = reader.readInt();
                }

                flags = reader.readInt();
                int symCount = reader.readInt();
                symbols = new String[symCount];
                for (int i = 0; i < symCount; i++) {
                    symbols[i] = reader.readUTF();
                }

                int nameCount = reader.readInt();
                names = new String[nameCount];
                for (int i = 0; i < nameCount; i++) {
                    names[i] = reader.readUTF();
                }

                int frameCount = reader.readInt();
                frames = new FrameData[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    frames[i] = new FrameData();
                    frames[i].name = reader.readUTF();
                    frames[i].size = reader.readInt();
                    int dataCount = reader.readInt();
                    frames[i].frameData = new byte[dataCount][];
                    for (int j = 0; j < dataCount; j++) {
                        int dataSize = reader.readInt();
                        frames[i].frameData[j] = new byte[dataSize];
                        for (int k = 0; k < dataSize; k++) {
                            frames[i].frameData[j][k] = reader.readByte();
                        }
                    }
                }
                // After a full parse this branch closes the stream and clears both references.
                stream.close();
                reader = null;
                stream = null;
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            int count = dependencies.length;
            for (int i = 0; i < count; i++) {
                ScriptCache.acquireScript("/" + dependencies[i] + ".s");
            }
        }
    }

    /**
     * Searches by exact name and returns the frame's position in frames, or -1.
     */
    public final int findFrame(String frameName) {
        int result = -1;
        int count = frames.length;
        for (int i = 0; i < count; i++) {
            if (frames[i].name.equals(frameName)) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Sets the count rather than adding to it, so one release brings it to zero whatever it was
     * before.
     */
    public final void markPermanent() {
        refCount = 1;
    }

    /**
     * Unlike findFrame, returns the index stored in the matching entry rather than its position;
     * the first match wins, and -1 means no match.
     */
    public final int findRef(String refName) {
        int result = -1;
        int count = refs.length;
        for (int i = 0; i < count; i++) {
            if (refs[i].name.equals(refName)) {
                result = refs[i].index;
                break;
            }
        }
        return result;
    }

    public final void release() {
        refCount = (byte) (refCount - 1);
    }
}
