package com.basic;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** A shipped .db table loads through DataTable; rows read back by key, bytes and shorts as text. */
@RunWith(GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class DataTableTest {
    @Test
    public void tableLoadsAndRowsReadBack() {
        start();
        DataTable table = GameUtil.loadTable("/gamedb/proName.db");
        assertEquals(36, table.getRowCount());
        assertArrayEquals(new String[]{"8", "10", "2", "钢统", "1", "sword1_0"}, GameUtil.getRowStrings(table, "8"));
        assertNull(GameUtil.getRowStrings(table, "99"));
        DataTable points = GameUtil.loadTable("/gamedb/attributePoint.db");
        assertArrayEquals(new short[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, (short[]) points.getFirstColumn());
        assertEquals("10", GameUtil.getRowStrings(points, "11")[1]);
    }
}
