/*
 * Loads the pack, then stops the game thread so the tests can place balls by hand and step the
 * physics 1 ms at a time, reading contacts through GameScreen.pairCount and collisionPairs. Each
 * test first takes every ball out of play and clears the contact count.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** GameObject's physics on the loaded table (pockets and cushions of the pack), the other balls off the table. */
class PhysicsTest {
	
	static final int FULL = 4096000; // speed of full power, 250 px/s
	
	@BeforeAll
	static void start() throws Exception {
		Phone.loaded();
		Phone.stop();
	}
	
	@BeforeEach
	void clear() {
		for (GameObject b = GameObject.ballList; b != null; b = b.nextActive) {
			b.state = 0;
			b.speed = b.sideSpin = b.bounce = 0;
			b.spin[0] = b.spin[1] = 0;
		}
		GameScreen.pairCount = 0;
	}
	
	/** Ball n on the table at x, y (screen px), rolling along dx, dy (screen axes) at speed. */
	static GameObject put(int n, int x, int y, double dx, double dy, int speed) {
		GameObject b = Phone.ball(n);
		b.state = 3;
		b.sunk = b.hidden = false;
		b.pocket = null;
		b.x = x << 14;
		// Screen y grows downward while the table's y points up, so y and dy are negated.
		b.y = -y << 14;
		double l = Math.hypot(dx, dy);
		b.direction[0] = (int) Math.round(dx / l * 16384);
		b.direction[1] = (int) Math.round(-dy / l * 16384);
		b.speed = speed;
		return b;
	}
	
	/** Steps 1 ms at a time until the first contact: the speed just before it. */
	static int untilContact(GameObject b) {
		int before = b.speed;
		// pairCount starts at 0, so the loop ends on the first reported contact; before keeps the
		// speed of the step before it.
		for (int ms = 0; GameScreen.pairCount == 0; ms++) {
			assertTrue(ms < 3000, "a contact");
			before = b.speed;
			GameObject.step(1);
		}
		return before;
	}
	
	@Test
	void aHeadOnHitPassesTheSpeedOn() {
		// The cue ball rolls 30 px up the screen into a resting ball; the exchange should give the
		// object ball 95 to 100 % of the speed and nearly stop the cue ball.
		GameObject cue = put(0, 46, 130, 0, -1, FULL / 2), one = put(1, 46, 100, 0, 0, 0);
		int v = untilContact(cue);
		assertSame(one, GameScreen.collisionPairs[0][1]);
		assertTrue(one.speed > v * 95 / 100 && one.speed <= v, one.speed + " of " + v);
		assertTrue(cue.speed < v / 20, "the cue ball stops: " + cue.speed);
		assertTrue(Math.abs(one.direction[0]) < 200 && one.direction[1] > 16000, "straight on");
	}
	
	@Test
	void aCushionSendsTheBallBack() {
		GameObject b = put(1, 60, 60, 1, -1, FULL / 2);
		int v = untilContact(b);
		assertEquals(8, GameScreen.collisionPairs[0][1].type, "the right cushion");
		// Speeds lose 8 bits first; 11585 is 16384/√2, so in is each part of the 45° approach
		// speed, and the normal part must return at 50 to 90 %.
		int vx = b.direction[0] * (b.speed >> 8) >> 14, vy = b.direction[1] * (b.speed >> 8) >> 14, in = (v >> 8) * 11585 >> 14;
		assertTrue(vx < 0 && vx > -in * 9 / 10 && vx < -in / 2, "normal part comes back, slower: " + vx + " of " + in);
		assertTrue(Math.abs(vy - in) < in / 20, "the part along the cushion stays: " + vy + " of " + in);
		for (int ms = 0; ms < 300; ms++) {
			GameObject.step(1);
			assertTrue(b.x >> 14 < 78, "stays on the table");
		}
	}
	
	@Test
	void aBallDropsInAPocket() {
		GameObject b = put(1, 24, 28, -1, -1, FULL / 4);
		for (int ms = 0; ms < 1000 && !b.sunk; ms++)
			GameObject.step(1);
		assertTrue(b.sunk && b.hidden && b.state != 3, "sunk");
		assertSame(GameScreen.pocketObjects[0], b.pocket);
		assertSame(b, GameScreen.collisionPairs[0][0]);
		assertSame(b.pocket, GameScreen.collisionPairs[0][1], "its only contact: the pocket");
		GameObject.step(66);
		assertEquals(0, GameObject.movingCount);
	}
	
	@Test
	void frictionStopsABallWhereRequiredPowerSays() {
		int px = 60 << 14, arrival = 1638; // 60 px, then a tenth of full power left
		// About 3662 here, so the ball rolling up the screen must pass 60 px later with close to
		// 1638·250 of speed.
		int power = GameObject.requiredPower(arrival, px);
		assertTrue(power > arrival && power < 16384);
		GameObject b = put(1, 46, 140, 0, -1, (int) ((long) power * FULL >> 14));
		int ms = 0;
		while (-b.y > (140 - 60) << 14) {
			GameObject.step(1);
			assertTrue(++ms < 10000 && b.speed > 0, "rolls 60 px");
		}
		int expected = arrival * (FULL >> 14);
		assertTrue(Math.abs(b.speed - expected) < expected / 10, b.speed + " after 60 px, expected " + expected);
		while (b.speed > 0 && ms++ < 10000)
			GameObject.step(1);
		int y = b.y;
		GameObject.step(500);
		assertEquals(0, GameObject.movingCount, "stopped");
		assertEquals(y, b.y);
		assertEquals(0, GameScreen.pairCount, "no contact on the way");
	}
}
