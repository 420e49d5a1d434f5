package enumlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnumListTest {
    enum Letter { X, Y, Z }

    enum Other { P, Q }

    final EnumList list = new EnumList(Letter.values());

    @Test
    public void answersByOrdinal() {
        assertEquals(3, list.size());
        assertSame(Letter.Y, list.get(1));
        assertTrue(list.contains(Letter.Z));
        assertEquals(2, list.indexOf(Letter.Z));
        assertEquals(1, list.lastIndexOf(Letter.Y));
    }

    @Test
    public void rejectsOtherEnumsAndOutOfRange() {
        assertFalse(list.contains(Other.Q));
        assertEquals(-1, list.indexOf(Other.Q));
        assertEquals(-1, list.lastIndexOf(Other.P));
        assertFalse(list.contains("Y"));
        assertFalse(new EnumList(new Enum[] {Letter.X}).contains(Letter.Y));
        assertEquals("index: 3, size: 3", assertThrows(IndexOutOfBoundsException.class, () -> list.get(3)).getMessage());
        assertEquals("index: -1, size: 3", assertThrows(IndexOutOfBoundsException.class, () -> list.get(-1)).getMessage());
    }
}
