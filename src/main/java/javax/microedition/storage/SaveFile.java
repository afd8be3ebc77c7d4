/*
 * Opens an app-private file named with a ".cgf" suffix. In write mode the caller gets the stream
 * and must write and close it. In read mode the whole file is loaded into data at once.
 */
package javax.microedition.storage;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.midlet.MIDlet;

public final class SaveFile {
	public byte[] data = new byte[0];
	public FileOutputStream outputStream;
	private FileInputStream inputStream;

	/**
	 * 打开存储文件
	 * @param filename 文件名
	 * @param write true:写模式 ,false:读模式
	 */
	public static SaveFile open(String filename,boolean write) throws FileNotFoundException {
		SaveFile file = new SaveFile();
		if (write) {
			// Mode 0 is Context.MODE_PRIVATE, so an existing file is replaced rather than appended
			// to.
			file.outputStream = MIDlet.getContext().openFileOutput(filename + ".cgf", 0);
		} else {
			file.inputStream = MIDlet.getContext().openFileInput(filename + ".cgf");
			if(file.inputStream != null){
				try {
					// data is sized to the bytes the stream reports as available and filled by a
					// single read.
					file.data = new byte[file.inputStream.available()];
					file.inputStream.read(file.data);
					file.inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	}
	
}
