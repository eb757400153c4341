/*
 * Tests the rules without the match loop: table() racks the balls and picks player 0, shot() feeds
 * hand-built contacts to handleCollision and then runs applyRules and updateTurn, and each test
 * reads the turn, fouls, ball in hand, result and queued messages. The game's state is static and
 * shared, so every test starts from table().
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules on the contacts of a shot: recorded through handleCollision, judged by applyRules and updateTurn. */
class RulesTest {
	
	@BeforeAll
	static void start() throws Exception {
		Phone.loaded();
		Phone.stop();
	}
	
	/** A racked table, player 0 to play; after the break, groups: player 0 the 1-7, player 1 the 9-15. */
	static void table(int variant, boolean broken) {
		GameScreen.variant = variant;
		Phone.call("layoutBalls");
		GameScreen.breakDone = broken;
		GameScreen.turnPlayer = 0;
		GameScreen.turnTimer = 1;
		GameScreen.matchResult = 0;
		// Marks all queued events read, so messages() sees only what later shots add.
		GameScreen.eventReadIndex = GameScreen.eventWriteIndex;
		if (broken)
			Phone.call("assignGroups", 0);
	}
	
	/** A shot: contacts in order, {ball, ball | pocket | cushion}; a ball that meets a pocket drops in it. */
	static void shot(GameObject[]... contacts) {
		// Per-shot flags are reset so each call judges only its own contacts.
		GameScreen.pairCount = 0;
		GameScreen.ballInHand = false;
		GameScreen.cueBallPlaced = true;
		GameScreen.resultPending = false;
		for (GameObject[] c : contacts) {
			GameScreen.handleCollision(c[0], c[1]);
			// A contact with a type 2 object, a pocket, drops the ball: it is sunk, hidden,
			// stopped and moved onto the pocket.
			if (c[1].type == 2) {
				c[0].sunk = c[0].hidden = true;
				c[0].pocket = c[1];
				c[0].state = 0;
				c[0].x = c[1].x;
				c[0].y = c[1].y;
			}
		}
		Phone.call("applyRules");
		Phone.call("updateTurn");
	}
	
	static GameObject[] hit(GameObject a, GameObject b) {
		return new GameObject[] {a, b};
	}
	
	static GameObject pocket(int i) {
		return GameScreen.pocketObjects[i];
	}
	
	static GameObject cushion() {
		return GameObject.segments[0];
	}
	
	static int[] messages() {
		// The queue has four slots and wraps: with read 3 and write 1, (1 - 3 + 4) % 4 = 2
		// entries, at 3 and 0, and each gives its first value.
		int[] m = new int[(GameScreen.eventWriteIndex - GameScreen.eventReadIndex + 4) % 4];
		for (int i = 0; i < m.length; i++)
			m[i] = GameScreen.eventQueue[(GameScreen.eventReadIndex + i) % 4][0];
		return m;
	}
	
	@Test
	void aLegalPotKeepsTheTurnAMissPassesIt() {
		table(0, true);
		GameObject cue = GameScreen.playerBall;
		shot(hit(cue, Phone.ball(3)), hit(Phone.ball(3), pocket(1)));
		assertEquals(0, GameScreen.turnPlayer);
		assertEquals(0, messages().length);
		assertFalse(GameScreen.ballInHand);
		// Ball 4 only reaches a cushion, so the turn passes, but not as a foul.
		shot(hit(cue, Phone.ball(4)), hit(Phone.ball(4), cushion()));
		assertEquals(1, GameScreen.turnPlayer);
		assertFalse(GameScreen.ballInHand, "no foul, no ball in hand");
	}
	
	@Test
	void aScratchGivesBallInHand() {
		table(0, true);
		GameObject cue = GameScreen.playerBall;
		shot(hit(cue, Phone.ball(5)), hit(cue, cushion()), hit(cue, pocket(4)));
		assertEquals(1, GameScreen.turnPlayer);
		assertTrue(GameScreen.ballInHand && !GameScreen.cueBallPlaced, "ball in hand");
		assertTrue(GameScreen.resultShown && GameScreen.resultIndex == 1, "the foul's banner");
		assertEquals(0, GameScreen.matchResult);
	}
	
	@Test
	void theBlackTooEarlyLosesOnTheBlackWins() {
		table(0, true);
		GameObject cue = GameScreen.playerBall;
		// Potting the black with the 1-7 still on the table gives matchResult 3, player 0's loss.
		shot(hit(cue, Phone.ball(8)), hit(Phone.ball(8), pocket(0)));
		assertEquals(3, GameScreen.matchResult, "player 0 loses");
		assertEquals(0, GameScreen.turnPlayer);
		table(0, true);
		// Pockets n % 6 run 1, 2, 3, 4, 5, 0, 1, and each legal pot keeps player 0 at the table.
		for (int n = 1; n < 8; n++)
			shot(hit(cue, Phone.ball(n)), hit(Phone.ball(n), pocket(n % 6)));
		assertEquals(0, GameScreen.turnPlayer);
		shot(hit(cue, Phone.ball(8)), hit(Phone.ball(8), pocket(5)));
		assertEquals(2, GameScreen.matchResult, "player 0 wins");
	}
	
	@Test
	void aBadBreakPassesTheBreakAGoodOneDoesNot() {
		table(0, false);
		GameObject cue = GameScreen.playerBall, moved = Phone.ball(15);
		// Positions carry 14 fractional bits: ball 15 goes to x 30, y -100, so the re-rack can be
		// seen putting it back at x 52.
		moved.x = 30 << 14;
		moved.y = -100 << 14;
		// Only balls 2 and 3 reach a cushion, and the test expects a bad break: messages 53 then
		// 58, breakDone still false, and the other player breaking with ball in hand.
		shot(hit(cue, Phone.ball(1)), hit(Phone.ball(1), Phone.ball(2)), hit(Phone.ball(2), cushion()), hit(Phone.ball(3), cushion()));
		assertEquals(1, GameScreen.turnPlayer);
		assertArrayEquals(new int[] {53, 58}, messages());
		assertFalse(GameScreen.breakDone);
		assertTrue(GameScreen.ballInHand, "the other breaks, cue ball in hand");
		assertEquals(52, moved.x >> 14, "re-racked");
		table(0, false);
		// Four balls reaching a cushion make a good break, but nothing is potted, so the turn
		// passes with no message.
		shot(hit(cue, Phone.ball(1)), hit(Phone.ball(1), cushion()), hit(Phone.ball(2), cushion()), hit(Phone.ball(3), cushion()), hit(Phone.ball(4), cushion()));
		assertTrue(GameScreen.breakDone);
		assertEquals(1, GameScreen.turnPlayer, "nothing potted");
		assertEquals(0, messages().length);
		assertFalse(GameScreen.ballInHand);
	}
	
	@Test
	void blackballGivesTwoShotsAfterAFoul() {
		table(1, true);
		GameObject cue = GameScreen.playerBall;
		shot(hit(cue, Phone.ball(9)), hit(Phone.ball(9), cushion())); // player 0 hits the other's ball first
		assertEquals(1, GameScreen.turnPlayer);
		assertArrayEquals(new int[] {55}, messages());
		assertTrue(GameScreen.ballInHand, "ball in hand");
		GameScreen.eventReadIndex = GameScreen.eventWriteIndex;
		// Player 1's first miss is the foul's second visit, and the second miss passes the turn
		// back.
		shot(hit(cue, Phone.ball(10)), hit(Phone.ball(10), cushion()));
		assertEquals(1, GameScreen.turnPlayer, "the second shot");
		shot(hit(cue, Phone.ball(10)), hit(Phone.ball(10), cushion()));
		assertEquals(0, GameScreen.turnPlayer);
	}
	
	@Test
	void theCpuWithNoShotFromWhereTheCueBallLiesPlacesItAndSearchesAgain() {
		table(1, true);
		GameScreen.ballInHand = true;
		GameScreen.resultPending = false;
		GameScreen.phase = 0;
		// bestIndex -1 means the search found no shot while the cue ball is in hand, so
		// updateAiState must place the ball and move aiPhase from 3 to 1.
		GameScreen.bestIndex = -1;
		GameScreen.aiPhase = 3;
		Phone.call("updateAiState");
		assertTrue(GameScreen.resultPending, "the cue ball placed");
		assertEquals(1, GameScreen.aiPhase, "a new search from there, not the safety shots");
	}
	
	@Test
	void onAnOpenTableMissingEveryBallIsAFoul() {
		table(0, false);
		GameScreen.breakDone = true; // nothing potted on the break: no groups yet
		shot(hit(GameScreen.playerBall, cushion()));
		assertEquals(1, GameScreen.turnPlayer);
		assertArrayEquals(new int[] {55}, messages());
		assertTrue(GameScreen.ballInHand, "ball in hand");
	}
	
	@Test
	void onTheBlackAFoulOrAScratchLosesWhicheverBallDropsFirst() {
		GameObject cue = GameScreen.playerBall, black = Phone.ball(8), other = Phone.ball(9);
		// Each shot is played after player 0 clears the 1-7. The first two shots end in a loss,
		// result 3, and the legal one in a win, result 2.
		GameObject[][][] shots = {
			{hit(cue, other), hit(other, black), hit(other, pocket(1)), hit(black, pocket(0))}, // the other's ball first
			{hit(cue, black), hit(black, other), hit(other, pocket(1)), hit(black, pocket(0)), hit(cue, pocket(3))}, // then a scratch
			{hit(cue, black), hit(black, other), hit(other, pocket(1)), hit(black, pocket(0))}}; // a legal shot
		for (int c = 0; c < shots.length; c++) {
			table(0, true);
			for (int n = 1; n < 8; n++)
				shot(hit(cue, Phone.ball(n)), hit(Phone.ball(n), pocket(n % 6)));
			shot(shots[c]);
			assertEquals(c < 2 ? 3 : 2, GameScreen.matchResult, "shot " + c);
		}
	}
	
	@Test
	void aNewMatchStartsWithOneVisitWhateverTheLastFoulGave() {
		table(1, true);
		GameObject cue = GameScreen.playerBall;
		shot(hit(cue, Phone.ball(9)), hit(Phone.ball(9), cushion())); // a foul: player 1 has two visits
		// No table() follows, so startGame alone must clear the two visits that the foul gave
		// player 1.
		GameScreen.turnPlayer = 0;
		GameScreen.variant = 0;
		Phone.call("startGame"); // a new match from the menus
		GameScreen.eventReadIndex = GameScreen.eventWriteIndex;
		shot(hit(cue, Phone.ball(1)), hit(Phone.ball(1), cushion()), hit(Phone.ball(2), cushion()), hit(Phone.ball(3), cushion()), hit(Phone.ball(4), cushion()));
		assertTrue(GameScreen.breakDone, "a good break");
		assertEquals(1, GameScreen.turnPlayer, "nothing potted: the turn passes");
	}
	
	@Test
	void theAimPreviewAtFullPowerDoesNotMakeASoftStrikeAJumpFoul() {
		table(1, true);
		GameObject cue = GameScreen.playerBall;
		// jumpMode stays on for both applyShot calls, the ghost's preview and the cue's strike,
		// and is turned off before the shot is judged, so the pot must raise no message.
		GameScreen.jumpMode = true;
		GameScreen.shotPower = 8192;
		Phone.call("applyShot", cue.ghost, true); // the preview, at full power
		Phone.call("applyShot", cue, false); // the strike, too soft to jump
		GameScreen.jumpMode = false;
		shot(hit(cue, Phone.ball(3)), hit(Phone.ball(3), pocket(1)));
		assertEquals(0, messages().length);
		assertEquals(0, GameScreen.turnPlayer);
	}
}
