/*
 * Runs in order on one quick match. It opens the pause menu from soft key 2 and from a suspend and
 * resume, then turns the cue and sets spin and power. It then checks that the cue ball leaves
 * along the aim with matching speed and spin.
 */
import static org.junit.jupiter.api.Assertions.*;

import handset.Handset;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 9 and 7 at the human's aim in a quick match: the pause menu; aim, spin and power make the shot. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShotTest {
	
	@BeforeAll
	static void start() throws Exception {
		Phone.menu();
		Phone.quickMatch();
	}
	
	@Test @Order(1)
	void pauseFromSoftKey2AndFromResumeThenBack() {
		Phone.key(22);
		Phone.at(33);
		assertEquals(5, Phone.get("menuId"));
		Phone.key(20); // resume
		Phone.at(14);
		Handset.resume();
		Phone.at(33);
		assertEquals(5, Phone.get("menuId"));
		Phone.key(21); // back
		Phone.at(14);
		assertEquals(GameScreen.strings[103], Handset.softLabel(1));
	}
	
	@Test @Order(2)
	void aimSpinAndPowerMakeTheShot() {
		int[] straight = GameScreen.shotVector.clone();
		Phone.hold(18, 800); // turns the cue to the right
		assertTrue(GameScreen.shotVector[0] > 2000, "turned: " + GameScreen.shotVector[0]);
		assertNotEquals(straight[0], GameScreen.shotVector[0]);
		Phone.key(0);
		Phone.at(15);
		Phone.key(19);
		Phone.key(19); // below the centre: back spin
		Phone.key(16); // left of it: side spin
		// Each arrow press moves the spin spot by 16384: two downs make 32768, one left makes
		// -16384.
		assertEquals(-16384, GameScreen.spinOffset[0]);
		assertEquals(32768, GameScreen.spinOffset[1]);
		Phone.key(20);
		Phone.waitFor(() -> GameScreen.screenId == 17 && GameScreen.powerMeter >= 8000, "power");
		Phone.key(20);
		int[] aim = GameScreen.shotVector.clone();
		Phone.waitFor(() -> (GameScreen.screenId == 21 || GameScreen.screenId == 18) && GameScreen.playerBall.speed > 0, "the strike");
		GameObject cue = GameScreen.playerBall;
		// Speed must be above 80% of shotPower × 250 and no more than that: at power 8000, above
		// 1,600,000 and up to 2,000,000.
		int speed = cue.speed, full = GameScreen.shotPower * 250;
		// A cross product near zero, with x parts of the same sign, puts the cue ball along the
		// aim. A negative dot product of spin and aim is back spin.
		long cross = (long) cue.direction[0] * aim[1] - (long) cue.direction[1] * aim[0];
		assertTrue(Math.abs(cross) < 1 << 22 && cue.direction[0] * aim[0] > 0, "along the aim");
		assertTrue(GameScreen.shotPower >= 8000 && speed <= full && speed > full * 8 / 10, speed + " for power " + GameScreen.shotPower);
		assertTrue((long) cue.spin[0] * aim[0] + (long) cue.spin[1] * aim[1] < 0, "back spin");
		assertTrue(cue.sideSpin < 0, "side spin " + cue.sideSpin);
	}
}
