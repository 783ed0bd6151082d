import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The resource manager's checked error paths, on the archive the game loaded at start-up, and the
 * readers of the animation records and sprite sheets it holds.
 */
public class ResourceManagerTest {
    @Test
    public void outOfRangeAndRepeatedLoadsAndUnloadedReadsAreRefused() {
        Game.startToMenu();
        assertEquals("id past the 164 resources", -9, GameCanvas.loadResource(164));
        assertEquals("the table, loaded at start-up", -2, GameCanvas.loadResource(36));
        assertEquals(47, GameCanvas.getResourceBytes(36)[0] & 0xff);
        // an empty slot reads as a plain Object, which is no byte[]
        assertThrows(ClassCastException.class, () -> GameCanvas.getResourceBytes(163));

        // an animation with a sequence of 128 frames, then one of 1 frame and a trigger
        byte[] record = new byte[5 + 2 + 128 * 4 + 2 + 4 + 3];
        record[0] = (byte) 200;
        record[3] = 2;
        record[4] = 1;
        record[6] = (byte) 128;
        record[5 + 2 + 128 * 4 + 1] = 1;
        System.arraycopy(new byte[] {1, 2, 3, 4, 2, 7, 8}, 0, record, record.length - 7, 7);
        AnimationData animation = AnimationData.load(record);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, animation.frameParts[1]);
        assertArrayEquals(new byte[] {2, 7, 8}, animation.extraData[0]);

        // a 14 x 14 frame of opaque white in a sheet tinted as the game tints /cfp
        SpriteSheet sheet = new SpriteSheet();
        sheet.load("/white14");
        sheet.prepareFrames(0, 100);
        sheet.setTint(-1, 66069, 2);
        sheet.drawFrame(Image.createImage(240, 320).getGraphics(), 0, 0, 0, 0, 0);
        int[] pixels = new int[14 * 14];
        sheet.images[0].getRGB(pixels, 0, 14, 0, 0, 14, 14);
        assertArrayEquals("each white pixel takes its own cell of the gradient", sheet.tintGradient, pixels);
    }
}
