import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The special skill of a career stage: key 9 while the balls roll (21) uses it (42); on the first
 * table it pots one of the player's balls. A key ends it, and it is spent.
 */
public class CareerSkillTest {
    @Test
    public void keyNineWhileTheBallsRollPotsOneOfYourBallsOnce() {
        Game.openCareerMap();
        Game.press(Game.FIRE);
        Game.waitScreen(60);
        Game.press(Game.FIRE);
        Game.waitHumanTurn();
        Game.groups();
        Game.shoot(12);
        Game.waitScreen(21);

        Game.press('9');
        Game.waitScreen(42);
        Game.press(Game.FIRE);
        Game.waitScreen(21);
        int potted = GameCanvas.skillBall;
        assertTrue("a solid: " + potted, potted >= 1 && potted <= 7);
        assertTrue(GameCanvas.rackBalls[potted].potted);
        assertEquals("the skill is spent", 1, GameCanvas.hintSprite.imageFrame);
        Game.press('9');
        assertNotEquals(42, Game.screen());
    }
}
