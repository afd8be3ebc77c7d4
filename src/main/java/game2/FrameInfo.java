package game2;

import com.basic.GameUtil;

import java.io.IOException;
import java.io.InputStream;

public final class FrameInfo
{
	private short index;

	private short width;

	private short height;

	private String path;

	private FrameInfo(int index, int width, int height, String path)
	{
		// Casting to short keeps only 16 bits, so values above 32767 come back negative from the
		// getters, e.g. 40000 reads back as -25536.
		this.index = (short) index;
		this.width = (short) width;
		this.height = (short) height;
		this.path = path;
	}

	public static FrameInfo[] load(InputStream s)
	{ // 从流中读取帧信息数组, 失败时返回 null
		if (s != null)
		{

			try
			{
				FrameInfo[] retValue = null;
				// Stream layout is a count, then for each frame index, width, height and a UTF
				// path.
				int count = GameUtil.readUnsignedShort(s);
				retValue = new FrameInfo[count];

				for (int i = 0; i < count; i++)
				{
					int index = GameUtil.readUnsignedShort(s);
					int width = GameUtil.readUnsignedShort(s);
					int height = GameUtil.readUnsignedShort(s);
					String path = GameUtil.readUtfString(s);

					// The base path is prefixed here, so getPath returns the full path.
					path = TileMap2.basePath + path;
					retValue[i] = new FrameInfo(index, width, height, path);
				}
				return retValue;

			} catch (IOException e)
			{
				// Any read failure drops the partial array and returns null; the stream is left
				// open for the caller.
				e.printStackTrace();
			}

		}
		return null;
	}

	public final int getWidth()
	{
		return width;
	}

	public final int getHeight()
	{
		return height;
	}

	public final String getPath()
	{
		return path;
	}
}
