/*
 * Lowers idleTimeout to 3 s and checks that the menus leave it untouched. It then lets a quick
 * match run it out and checks that the closing screen, 5, ignores keys and a resume.
 */
import static org.junit.jupiter.api.Assertions.*;

import handset.Handset;
import org.junit.jupiter.api.Test;

/** Job 15: the trial's limit on match play (lowered here to 3 s), then the closing screen for good. */
class TimeoutTest {
	
	@Test
	void afterTheLimitOfPlayTheClosingScreenStays() throws Exception {
		Phone.menu();
		GameScreen.idleTimeout = 3000;
		Handset.sleep(1000);
		assertEquals(3000, GameScreen.idleTimeout, "the menus do not count");
		Phone.quickMatch();
		Phone.waitFor(() -> GameScreen.screenId == 5, 5000, "the closing screen");
		Phone.at(5);
		assertEquals(-1, GameScreen.introStart, "closing lines");
		assertEquals(GameScreen.strings[83], Handset.softLabel(1));
		for (int k : new int[] {20, 21, 11, 19, 5}) {
			Phone.key(k);
			assertEquals(5, GameScreen.screenId);
		}
		Handset.resume();
		Phone.frame();
		Phone.frame();
		assertEquals(5, GameScreen.screenId);
		// Afterwards idleTimeout is below zero, once the limit has passed.
		assertTrue(GameScreen.idleTimeout < 0);
		assertFalse(Handset.terminated());
	}
}
