import static org.junit.jupiter.api.Assertions.*;

import handset.Handset;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 4 and 8: a quick match against the CPU; the human's shot passes the turn, the CPU plans and plays. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class QuickMatchTest {
	
	/**
	 * Runs once for the class, so both tests play one match and test 2 starts where test 1 left
	 * it.
	 */
	@BeforeAll
	static void start() throws Exception {
		Phone.menu();
		Phone.quickMatch();
	}
	
	@Test @Order(1)
	void aShotIsPlayedAndTheTurnPasses() {
		// Player 0, the human, breaks.
		assertEquals(0, GameScreen.turnPlayer);
		Phone.key(0);
		Phone.at(15);
		Phone.key(10); // masse / jump, for the human's break only
		Phone.key(20);
		Phone.waitFor(() -> GameScreen.screenId == 17 && GameScreen.powerMeter >= 3000, "power");
		Phone.key(20); // a soft break: it reaches the rack, too few balls reach a cushion
		Phone.waitFor(() -> GameScreen.screenId == 23, "the shot's end");
		assertTrue(GameScreen.pairCount > 0 && GameScreen.collisionPairs[0][1].type == 1, "the rack was struck");
		assertEquals(6, GameScreen.replayReadIndex, "the break's replay shows its six recorded frames");
		assertEquals(1, GameScreen.turnPlayer);
		// Dismisses each message until the CPU's turn comes up.
		Phone.waitFor(() -> { Phone.dismiss(); return GameScreen.screenId == 25; }, "the CPU's turn");
		// Two frames let the CPU's turn reset the cue and draw the table.
		Phone.frame();
		Phone.frame();
		// The human's break used jump mode (key 10), and the CPU must not inherit it.
		assertFalse(GameScreen.jumpMode, "the CPU's cue is reset");
		Sprite cueBall = GameScreen.playerBall.sprite;
		// getRGB puts alpha in the top byte, and the mask leaves the 0xRRGGBB that the table
		// holds.
		assertEquals(GameScreen.colorTable[0], Handset.screen().getRGB(cueBall.x, cueBall.y) & 0xFFFFFF, "the re-racked cue ball is drawn");
	}
	
	@Test @Order(2)
	void theCpuPlansAndPlaysAShot() {
		// plays the human's turns softly until the CPU has a shot to plan after the break
		Phone.waitFor(() -> {
			int s = GameScreen.screenId;
			if (s == 36)
				Phone.key(20);
			else if (s == 13) {
				Phone.at(13);
				Phone.key(20);
				Phone.hold(16, 200);
			} else if (s == 14)
				Phone.shoot(0);
			// aiPhase is 0 or more only while the CPU is planning, and -1 below marks a finished
			// plan.
			return GameScreen.turnPlayer == 1 && GameScreen.breakDone && (s == 19 || s == 25) && GameScreen.aiPhase >= 0;
		}, 60000, "the CPU's turn after the break");
		Phone.waitFor(() -> GameScreen.aiPhase == -1, "a plan");
		assertTrue(GameScreen.chosenIndex >= 0, "a planned shot was chosen");
		assertTrue(GameScreen.shotPower > 0 && GameScreen.shotPower <= 16384, "power " + GameScreen.shotPower);
		int x = GameScreen.playerBall.x, y = GameScreen.playerBall.y;
		Phone.waitFor(() -> GameScreen.screenId == 18, "the strike");
		Phone.waitFor(() -> GameScreen.screenId == 23, 20000, "the shot's end");
		assertTrue(GameScreen.pairCount > 0 && GameScreen.collisionPairs[0][0] == GameScreen.playerBall, "the cue ball struck first");
		assertTrue(GameScreen.playerBall.x != x || GameScreen.playerBall.y != y, "the cue ball moved");
		assertFalse(Handset.terminated());
	}
}
