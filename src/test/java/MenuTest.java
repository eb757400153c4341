/*
 * Ordered tests on one launched game whose scratchpad already holds the pack and a save record;
 * each starts and ends on the main menu (screen 8), so each depends on the state left by the one
 * before. They cover the cursor, best score, help paging, the about text and quitting.
 */
import static org.junit.jupiter.api.Assertions.*;

import handset.Handset;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 3, 11, 12, 13, 14 from the main menu, on a phone that already holds the pack and a save with a best score. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuTest {
	
	static final int BEST = 4321;
	
	@BeforeAll
	static void start() throws Exception {
		Phone.setUp(null);
		byte[] pack = Phone.pack();
		ByteBuffer pad = ByteBuffer.allocate(pack.length + 34).put(pack);
		// the save record at the pack's end: options, then 7 ints of statistics, [6] the best score
		pad.position(pad.getInt(2 + 4 * pad.getShort(0)));
		pad.put(new byte[] {1, 3, 0, 1, 1, 1}).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(BEST);
		Files.write(Phone.pad, pad.array());
		Phone.launch();
		Phone.toMenu();
		assertEquals(0, Phone.requests.get(), "the pack was there: no download");
		assertEquals(0, GameScreen.controlsUnseen, "the record was read");
	}
	
	@Test @Order(1)
	void cursorMovesAndSelects() {
		assertEquals(0, Phone.get("menuCursor"));
		Phone.key(19);
		assertEquals(1, Phone.get("menuCursor"));
		Phone.key(17);
		Phone.key(17);
		// From 1, two presses of key 17 pass 0 and wrap to the last item, 7.
		assertEquals(7, Phone.get("menuCursor"), "wraps round");
		Phone.pick(4);
		Phone.at(33);
		assertEquals(7, Phone.get("menuId"), "options");
		Phone.key(21);
		Phone.at(8);
		assertEquals(4, Phone.get("menuCursor"), "back on the item chosen");
	}
	
	@Test @Order(2)
	void bestScoreShowsTheSavedBest() {
		Phone.pick(3);
		Phone.at(40);
		String back = Handset.softLabel(0);
		int shown = GameScreen.statistics[6];
		Phone.key(21);
		Phone.at(8);
		assertEquals(GameScreen.strings[97], back);
		assertEquals(BEST, shown, "the best score shown is the saved one");
	}
	
	@Test @Order(3)
	void helpTextOpensAndScrolls() {
		Phone.pick(5);
		Phone.at(33);
		Phone.pick(0);
		Phone.at(30);
		assertEquals(GameScreen.strings[143], GameScreen.menuText);
		assertEquals(0, GameScreen.textScroll);
		assertTrue(GameScreen.textLines > 15, "more than a page");
		Phone.key(20);
		// Key 20 pages the help by 15 lines; pressing past the last page returns to the menu at
		// 33.
		assertEquals(15, GameScreen.textScroll);
		while (GameScreen.screenId == 30)
			Phone.key(20);
		Phone.at(33);
		Phone.key(21);
		Phone.at(8);
	}
	
	@Test @Order(4)
	void aboutShowsTheJamsVersion() {
		Phone.pick(6);
		Phone.at(30);
		assertTrue(GameScreen.menuText.contains("version " + Handset.args[2] + "|"), GameScreen.menuText);
		Phone.key(21);
		Phone.at(8);
	}
	
	@Test @Order(5)
	void quitShowsTheClosingScreenAndSoftKey2Ends() {
		Phone.pick(7);
		Phone.at(5);
		assertEquals(-1, GameScreen.introStart, "closing lines, not the opening ones");
		assertEquals(GameScreen.strings[83], Handset.softLabel(1));
		assertFalse(Handset.terminated());
		Handset.press(22);
		Phone.waitFor(Handset::terminated, "the application's end");
	}
}
