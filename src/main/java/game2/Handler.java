/*
 * Callback that TileMap.loadStep calls once per object record in step 1.
 */
package game2;

public interface Handler
{
	boolean handle(int featrueId, int obstacleId, int featrueRow, int obstacleRow, String featrueType,
			int featrueDir);

}
