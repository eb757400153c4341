/*
 * Checks that saveProgress writes options and statistics just past the pack, leaving the pack's
 * bytes as they were, and that loadProgress reads them back. The record is six bytes, then seven
 * four-byte ints: 6 + 7 × 4 = 34.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** The save record: 34 bytes after the pack in the scratchpad, written by saveProgress, read by loadProgress. */
class SaveTest {
	
	@Test
	void theRecordFollowsThePackAndIsReadBack() throws Exception {
		Phone.loaded();
		Phone.stop();
		assertTrue(GameScreen.musicOn && GameScreen.aimPreviewOn, "a new phone's record is empty: defaults");
		byte[] before = Files.readAllBytes(Phone.pad);
		int at = GameScreen.resourceOffsets[GameScreen.resourceCount];
		assertEquals(Phone.pack().length, at, "the pack's end");
		GameScreen.musicOn = GameScreen.aimPreviewOn = false;
		GameScreen.controlsUnseen = 0;
		// 70000 and 123456 need more than two bytes, so reading them back checks full ints.
		GameScreen.statistics = new int[] {2, 5, 1, 70000, 3, 0, 123456};
		Phone.call("saveProgress");
		byte[] after = Files.readAllBytes(Phone.pad);
		assertArrayEquals(Arrays.copyOf(before, at), Arrays.copyOf(after, at), "the pack is left as it was");
		ByteBuffer r = ByteBuffer.wrap(after, at, 34);
		assertArrayEquals(new byte[] {0, 3, 0, 0, 1, 1}, new byte[] {r.get(), r.get(), r.get(), r.get(), r.get(), r.get()});
		for (int s : GameScreen.statistics)
			assertEquals(s, r.getInt());
		// The flags are set away from the saved values, so only loadProgress can return them to
		// false and 0.
		GameScreen.musicOn = GameScreen.aimPreviewOn = true;
		GameScreen.controlsUnseen = 1;
		Phone.call("loadProgress");
		assertFalse(GameScreen.musicOn || GameScreen.aimPreviewOn);
		assertEquals(0, GameScreen.controlsUnseen);
	}
}
