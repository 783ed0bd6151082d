import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A change of turn in a two-player match: the banner (65), the dialogue (40), the banner out (64). */
public class TwoPlayerBannerTest {
    @Test
    public void theTurnPassingToPlayer2SlidesItsBannerInAndOutAroundTheDialogue() {
        Game.startToMenu();
        Game.startTwoPlayerMatch();
        // The rules' verdict passes the turn (as passTurn does): player 1 gets no banner.
        GameCanvas.activePlayer = 0;
        Game.waitFrames(3);
        assertEquals(9, Game.screen());
        assertEquals(0, GameCanvas.bannerPlayer);

        GameCanvas.activePlayer = 1;
        Game.waitScreen(65);
        GameActor banner = GameCanvas.playerActors[GameCanvas.playerCharacters[1]];
        int x = banner.posX;
        Game.waitFrames(2);
        assertTrue("it slides in from the right", banner.posX < x);
        Game.waitScreen(40);
        assertEquals(110, banner.posX);
        assertTrue(GameCanvas.subtitleActor.isListed());
        assertEquals(GameConstants.DIALOG_TEXT_IDS[GameCanvas.playerCharacters[1]], GameCanvas.subtitleActor.textId);

        Game.press(Game.FIRE);
        Game.waitScreen(64);
        Game.waitScreen(9);
        assertEquals(240, banner.posX);
        assertFalse(GameCanvas.subtitleActor.isListed());
        assertEquals(1, GameCanvas.bannerPlayer);
        assertEquals(5, Game.canvas.screenStack[Game.canvas.screenDepth - 1]);
    }
}
