/*
 * Starts a two-player match from the menus and plays two visits. Each turn must begin at screen
 * 13, cue ball in hand, for the human whose turn it is.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Job 6: versus, two players on the phone, each plays in turn. */
class VersusTest {
	
	@Test
	void twoPlayersEachPlayInTurn() throws Exception {
		Phone.menu();
		Phone.pick(2);
		Phone.at(33);
		Phone.pick(1);
		Phone.at(31);
		Phone.key(20);
		assertEquals(1, GameScreen.turnPlayer, "the second player chooses");
		Phone.key(20);
		Phone.at(33);
		Phone.pick(0);
		Phone.at(43);
		Phone.key(20);
		Phone.at(30);
		Phone.key(21);
		// shot counts visits from 0, so shot % 2 is the player expected to play.
		for (int shot = 0; ; shot++) {
			Phone.waitFor(() -> { Phone.dismiss(); return GameScreen.screenId == 13; }, "cue ball in hand");
			int player = shot % 2;
			assertEquals(player, GameScreen.turnPlayer);
			assertEquals(-1, GameScreen.playerModes[player], "a human plays");
			// The third visit, player 0 again, is only checked, not played.
			if (shot == 2)
				return;
			Phone.at(13);
			Phone.key(20);
			Phone.at(14);
			if (shot == 0)
				Phone.key(11); // away from the rack
			Phone.shoot(0);
			Phone.waitFor(() -> GameScreen.screenId == 23, "the shot's end");
		}
	}
}
