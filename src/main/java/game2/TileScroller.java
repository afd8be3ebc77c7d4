package game2;

import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;

public final class TileScroller
{

	int tileOffsetX, tileOffsetY;

	int markX, markY;

	int lastX, lastY;

	Image tileImage;

	int viewWidth;

	int viewHeight;

	int scrollX;

	int scrollY;

	Graphics canvas;

	int originX;

	int originY;

	int clipWidth;

	int clipHeight;

	int cellWidth;

	int cellHeight;

	boolean dirty;

	private TileMap model;

	private int limitX;

	private int limitY;

	public TileScroller(TileMap model)
	{
		this.model = model;
		reset();
	}

	/**
	 * Must be called again whenever the base layer's grid or cell size changes. Marks and last
	 * positions start at -1, outside any cell index.
	 */
	public final void reset()
	{
		limitX = model.getBaseLayer().columns; // 底图格点数
		limitY = model.getBaseLayer().rows; // 底层图格数
		cellWidth = model.getBaseLayer().stepX; // 每格宽度
		cellHeight = model.getBaseLayer().stepY; // 每格高度

		lastX = -1;
		lastY = -1;

		markX = -1;
		markY = -1;
	}

	public final void paintCells(int fromCol, int fromRow, int toCol, int toRow)
	{

		// 重绘指定范围内的图块
		if (fromCol < 0)
		{
			fromCol = 0;
		}
		if (fromRow < 0)
		{
			fromRow = 0;
		}

		// The end bounds are exclusive and clamped to the grid, so toCol equal to limitX covers
		// the last column.
		if (toCol > limitX)
		{
			toCol = limitX;
		}

		if (toRow > limitY)
		{
			toRow = limitY;
		}

		int cw, ch, cp, idx;

		int xp, yp, row;

		// An empty column or row range draws nothing.
		if (fromCol != toCol && fromRow != toRow)
		{

			for (; fromCol < toCol; fromCol++)
			{
				for (row = fromRow; row < toRow; row++)
				{

					// Positions wrap into the view buffer, e.g. col 20, cellWidth 16, viewWidth
					// 240 give 320 % 240 = 80. viewWidth and viewHeight must be nonzero.
					xp = (fromCol * cellWidth) % viewWidth; // 座标
					yp = (row * cellHeight) % viewHeight;

					TileLayer baseLayer = model.getBaseLayer();

					cw = baseLayer.stepX;

					ch = baseLayer.stepY;

					cp = baseLayer.getCell(fromCol, row);

					// Cell word layout: bits 12-15 hold the tile set index, bits 9-11 the flags,
					// bits 0-8 the tile id plus one. For example 0x2205 gives tile set 2 (array
					// slot 1), flags 1 and tile id 4.
					idx = cp >> 12 & 0xf;
					// 图块集索引(从1开始, 0为空)

					canvas.setColor(0);

					canvas.setClip(xp, yp, cw, ch);

					canvas.fillRect(xp, yp, cw, ch);

					canvas.setClip(0, 0, viewWidth, viewHeight);

					if (idx > 0)
					{
						Sprite tileSet = model.getTileSet(idx - 1);

						// A low field of 0 gives -1, which draw rejects.
						int tileId = (cp & 0x1ff) - 1;

						int tileFlags = cp >> 9 & 7;

						if (tileSet != null)
						{
							tileSet.draw(canvas, xp, yp, tileId, tileFlags);

						}
					}
				}
			}
		}
	}

	public final void setBounds(int x, int y, int w, int h)
	{
		originX = x;
		originY = y;
		clipWidth = w;
		clipHeight = h;
	}

	/**
	 * The whole tileImage is drawn at dest only when the view overlaps the clip rectangle. For
	 * example, originX 0, clipWidth 240, viewX 230 and viewWidth 20 leave a width of 10, so it
	 * draws.
	 */
	public final void drawClipped(Graphics g, int viewX, int viewY, int viewWidth, int viewHeight, int destX, int destY)
	{ // 可见区域与裁剪区域有交集时才绘制

		int newWidth, newHeight, newX, newY;
		newX = viewX;
		newY = viewY;
		newWidth = viewWidth;
		newHeight = viewHeight;

		if (viewX < originX)
		{
			newX = originX;
			newWidth -= (originX - viewX);
		}

		if (viewY < originY)
		{
			newY = originY;
			newHeight -= (originY - viewY);
		}
		if (viewX + viewWidth > originX + clipWidth)
		{
			newWidth = (originX + clipWidth) - newX;
		}

		if (viewY + viewHeight > originY + clipHeight)
		{
			newHeight = (originY + clipHeight) - newY;

		}

		if ((newWidth > 0) && (newHeight > 0))
		{
			g.drawImage(tileImage, destX, destY, 18);
		}

	}

}
