/*
 * Loads a tile set from a resource and draws its cells. load checks a header marker and a version
 * byte, reads the cell size and sheet size, then one Tile record per frame, and ties the set to a
 * SpriteCache image slot found by path. draw maps a tile id through indices to a sheet cell and
 * either draws it or queues it in SpriteCache, depending on whether a Graphics is given and on
 * TileMap.fullRedraw.
 */
package game2;

import com.basic.BeginMidlet;
import com.basic.GameUtil;
import com.basic.SpriteCache;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;

public final class Sprite
{
	public int imageId; // SpriteCache数组内索引

	private int cellWidth;

	private int cellHeight;

	private int columns; // 区块的列数

	private int rows; // 区块的行数

	Tile[] frames; // 每个图块的属性

	/**
	 * Maps a tile id to the frame drawn for it; resetIndices fills it as the identity map.
	 */
	int[] indices;

	private Sprite(int imageId, int cellWidth, int cellHeight, int columns, int rows, Tile[] frames)
	{
		this.imageId = imageId;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.columns = columns;
		this.rows = rows;
		this.frames = frames;
		indices = new int[frames.length];
		resetIndices();
	}

	public static Sprite load(String path)
	{ // 从资源读取图块集, 失败时返回 null
		Sprite sprite;
		// The stream is opened before the try, so the finally block closes it on every return path
		// inside the try, including the early null returns.
		InputStream is = BeginMidlet.getActiveMidlet().openResource(path);
		if (is == null)
			return null;
		try
		{
			// The image must already be registered in SpriteCache under this path; -1 means it is
			// not, and loading stops.
			short index = SpriteCache.indexOfName(path);
			if (index == -1)
			{
				System.out.println("\u83b7\u53d6\u56fe\u7247\u9519\u8bef     " + path);
				return null;
			}
			if (GameUtil.readInt(is, 0) != 1112753492) // 文件头标记
				return null;
			if (GameUtil.readByte(is) != 1) // 版本号
				return null;
			int cellWidth = GameUtil.readUnsignedShort(is);
			int cellHeight = GameUtil.readUnsignedShort(is);
			int columns = GameUtil.readUnsignedShort(is);
			int lines = GameUtil.readUnsignedShort(is);
			int total = GameUtil.readInt(is, 1);
			Tile[] tiles = new Tile[total];
			for (int i = 0; i < total; i++) // 读取
			{
				int type = GameUtil.readByte(is);
				int terrain = GameUtil.readByte(is);
				int nxf = GameUtil.readByte(is);
				int nxfs = GameUtil.readByte(is);
				int animSpeed = GameUtil.readByte(is);
				int animFrameCount = GameUtil.readByte(is);
				int[] animFrames = null;
				// A frame count of zero leaves animFrames null rather than an empty array.
				if (animFrameCount != 0)
				{
					animFrames = new int[animFrameCount];
					for (int j = 0; j < animFrameCount; j++)
						animFrames[j] = GameUtil.readInt(is, 1);
				}
				tiles[i] = new Tile(type, terrain, nxf, nxfs, animSpeed, animFrames); // 图属性
			}
			sprite = new Sprite(index, cellWidth, cellHeight, columns, lines, tiles);
		} catch (IOException e)
		{
			e.printStackTrace();
			return null;
		} finally
		{
			try
			{
				is.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return sprite;
	}

	public final Tile getTile(int id)
	{
		// Returns null for a negative id, an id past the last frame, or a set with no frames.
		return frames != null && id >= 0 && id < frames.length ? frames[id] : null;
	}

	private void resetIndices()
	{
		for (int i = 0; i < indices.length; i++)
			indices[i] = i;
	}

	public final void draw(Graphics g, int x, int y, int id, int flags)
	{
		// Ids outside indices are ignored, including the -1 TileScroller passes for an empty cell.
		if (id > indices.length - 1 || id < 0) // 索引越界时不绘制
			return;

		id = indices[id];

		// Source position in the sheet: with columns 8, cellWidth 16 and cellHeight 16, id 10
		// gives xp 32 and yp 16.
		final int xp = (id % columns) * cellWidth; // 圖片sprite X座标
        final int yp = (id / columns) * cellHeight;

		// A non-null Graphics draws now; a null one only queues the frame in SpriteCache for later
		// drawing.
		if (g != null)
		{
			if (TileMap.fullRedraw)
			{
				Image tileFrame = SpriteCache.getFrame(imageId, id, flags, false);
				SpriteCache.drawRegion(g, tileFrame, x, y, 0, 0, cellWidth, cellHeight, 0, flags, false);
			} else
			{
				SpriteCache.renderFrame(g, imageId, x, y, xp, yp, cellWidth, cellHeight, 0, flags);
			}
		} else
		{
			if (TileMap.fullRedraw)
			{
				// With no graphics the frame is queued with z = y + type * cellHeight, e.g. y 100,
				// type 1, cellHeight 16 give 116; the type byte counts as unsigned.
				SpriteCache.addFrame(imageId, x, y, id, cellWidth, cellHeight, flags, y + (frames[id].type & 255) * cellHeight);
			} else
			{
				int z = y + (frames[id].type & 255) * cellHeight;

				SpriteCache.queueFrame(imageId, x, y, xp, yp, cellWidth, cellHeight, 0, flags, z);
			}
		}
	}
}
