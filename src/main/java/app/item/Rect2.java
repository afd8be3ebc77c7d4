/*
 * Plain rectangle with a type code; DungeonStage keeps its button hit area in one.
 */
package app.item;

public final class Rect2 {

	public Rect2() {
	}

	public Rect2(int x, int y, int width, int height, int type) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.type = type;
	}

	public int x;
	public int y;
	public int width;
	public int height;
	public int type;
}
