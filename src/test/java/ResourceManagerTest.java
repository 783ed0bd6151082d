import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** The resource manager's checked error paths, on the archive the game loaded at start-up. */
public class ResourceManagerTest {
    @Test
    public void outOfRangeAndRepeatedLoadsAndUnloadedReadsAreRefused() {
        Game.startToMenu();
        assertEquals("id past the 164 resources", -9, GameCanvas.loadResource(164));
        assertEquals("the table, loaded at start-up", -2, GameCanvas.loadResource(36));
        assertEquals(47, GameCanvas.getResourceBytes(36)[0] & 0xff);
        // an empty slot reads as a plain Object, which is no byte[]
        assertThrows(ClassCastException.class, () -> GameCanvas.getResourceBytes(163));
    }
}
