/*
 * Takes a new career through the menus, a player choice, the rules and the controls screen, then
 * checks that the match starts in career mode with 8-ball, the expected levels and the second
 * player named by strings[134].
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Job 5: a new career up to its first match. */
class CareerTest {
	
	@Test
	void newCareerPlayerRulesVsThenTheMatch() throws Exception {
		Phone.menu();
		Phone.pick(1);
		Phone.at(33);
		assertEquals(10, Phone.get("menuId"));
		Phone.pick(0);
		Phone.at(31);
		Phone.key(18);
		assertEquals(1, GameScreen.menuIndex);
		Phone.key(20);
		Phone.at(33);
		assertEquals(2, Phone.get("menuId"), "the rules");
		Phone.pick(0);
		Phone.at(43);
		assertArrayEquals(new int[] {2, 1, 0}, java.util.Arrays.copyOf(GameScreen.statistics, 3), "the career: player 1, 8-ball");
		Phone.key(20);
		Phone.at(30); // the controls, before the first match
		Phone.key(21);
		// Message boxes (screen 36) are dismissed while waiting, as they may appear before the
		// match screens 13 to 25.
		Phone.waitFor(() -> { Phone.dismiss(); return GameScreen.screenId >= 13 && GameScreen.screenId <= 25; }, "the match");
		assertEquals(1, GameScreen.gameMode);
		assertEquals(0, GameScreen.variant);
		assertArrayEquals(new int[] {1, 0}, GameScreen.playerLevels);
		assertEquals(GameScreen.strings[134], GameScreen.playerNames[1]);
	}
}
