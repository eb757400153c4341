/*
 * Runs a first launch on an empty scratchpad and checks the download, the pack's place in the
 * scratchpad, the strings and the title music. It then turns music and aim preview off in the
 * options and restarts to see them read back with no new download. The second test needs the first
 * test's launch, hence the order.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.nttdocomo.ui.AudioPresenter;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 1 and 10: the first run's download, the options saved and read back by a new start. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {
	
	@Test @Order(1)
	void firstRunDownloadsLoadsAndShowsTheTitle() throws Exception {
		Phone.setUp(null);
		Phone.launch();
		Phone.waitFor(() -> GameScreen.screenId == 6, "title");
		// The AppParam's second value is the chunk count, matched one to one with HTTP requests.
		int chunks = Integer.parseInt(handset.Handset.args[1]);
		assertEquals(chunks, Phone.requests.get(), "one request a chunk");
		byte[] pack = Phone.pack();
		assertArrayEquals(pack, Arrays.copyOf(Files.readAllBytes(Phone.pad), pack.length), "the scratchpad holds the pack, each chunk read in parts");
		assertEquals("\u00c0 propos", GameScreen.strings[125], "strings read as ISO-8859-1");
		assertSame(GameScreen.sounds[3], AudioPresenter.playing, "title music");
	}
	
	@Test @Order(2)
	void optionsAreSavedAndReadBackByANewStart() throws Exception {
		Phone.toMenu();
		Phone.pick(4);
		Phone.at(33);
		Phone.key(20);
		assertFalse(GameScreen.musicOn);
		assertNull(AudioPresenter.playing, "the music stops");
		Phone.key(19);
		Phone.key(20);
		assertFalse(GameScreen.aimPreviewOn);
		Phone.key(21);
		Phone.waitFor(() -> GameScreen.screenId == 8, "main menu");
		int requests = Phone.requests.get();
		String out = String.join("\n", Phone.restart());
		assertTrue(out.contains("screen=6 error=0 music=false preview=false playing=false"), out);
		// An unchanged request count shows that the restart took the pack from the scratchpad.
		assertEquals(requests, Phone.requests.get(), "no second download");
	}
}
