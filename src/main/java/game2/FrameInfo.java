/*
 * Reads a table of frame records from a map stream, each holding an index, a column, a row and a
 * resource path. TileMap.loadStep calls load in step 2 and exposes the result through getObjects.
 */
package game2;

import com.basic.GameUtil;

import java.io.IOException;
import java.io.InputStream;

public final class FrameInfo
{
	private short index;

	private short col;

	private short row;

	private String path;

	private FrameInfo(int index, int col, int row, String path)
	{
		this.index = (short) index;
		this.col = (short) col;
		this.row = (short) row;
		this.path = path;
	}

	/**
	 * Returns null when the stream is null or a read throws IOException.
	 */
	public static FrameInfo[] load(InputStream s)
	{ // 从流中读取帧信息数组, 失败时返回 null
		if (s != null)
		{

			try
			{
				// Stream layout is a count, then for each frame index, tile column, tile row and
				// a UTF path.
				int count = GameUtil.readUnsignedShort(s);
				FrameInfo[] frames = new FrameInfo[count];

				for (int i = 0; i < count; i++)
				{
					int index = GameUtil.readUnsignedShort(s);
					int col = GameUtil.readUnsignedShort(s);
					int row = GameUtil.readUnsignedShort(s);
					String path = GameUtil.readUtfString(s);

					// basePath is set by TileMap.loadMap, so that call must come before load for
					// the paths to carry the map's directory.
					path = TileMap.basePath + path;
					frames[i] = new FrameInfo(index, col, row, path);
				}
				return frames;

			} catch (IOException e)
			{
				e.printStackTrace();
			}

		}
		return null;
	}

	public final int getCol()
	{
		return col;
	}

	public final int getRow()
	{
		return row;
	}

	public final String getPath()
	{
		return path;
	}
}
