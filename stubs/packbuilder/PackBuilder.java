// Stand-in for the game's server side, written for this project: makes the resource pack.
package packbuilder;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Makes the resource pack that GameScreen downloads, from the readable sources of a folder
 * (strings.txt, then tables.txt, table.txt, sprites.txt, art.txt), and cuts it into the
 * 9000-byte chunks {@code <prefix>1.raw}, {@code <prefix>2.raw}, ... that the server hands out.
 * Checks the .jam: AppParam's chunk count must match, and SPsize must hold the pack and the
 * 34-byte save record. Usage: {@code PackBuilder <sources> <jam> <output folder>}.
 * <p>Pack: u16 block count, count+1 u32 absolute offsets (the last one is the pack's end), blocks.
 */
public final class PackBuilder {
	
	static final int BLOCKS = 109, CHUNK = 9000, SAVE = 34;
	static final Charset LATIN = StandardCharsets.ISO_8859_1;
	/** blocks that nothing reads: sprite sets 3 and 6, 61, menu 9 and 92 */
	static final int[] UNUSED = {3, 6, 61, 92, 105};
	/** sprite set -> the image blocks drawn with it */
	static final int[][] SET_IMAGES = {{0, 17, 31}, {1, 17, 31}, {2, 32, 32}, {4, 34, 34}, {5, 59, 59},
			{7, 62, 62}, {8, 63, 63}, {9, 64, 64}, {10, 65, 65}};
	/** string ids (from, to) and the widest line they may have in px, where the screen leaves less than 170 */
	static final int[][] WIDTHS = {{28, 37, 88}, {38, 46, 100}, {109, 110, 80}, {134, 142, 80}, {111, 111, 64},
			{118, 118, 122}, {112, 112, 85}, {113, 114, 60}, {49, 50, 150}};
	
	record Line(String where, String[] t) {
		int i(int k) {
			String s = t[k];
			return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
		}
		
		IllegalStateException error(String message) {
			return new IllegalStateException(where + ": " + message);
		}
	}
	
	static final byte[][] blocks = new byte[BLOCKS][];
	static final Map<Integer, Integer> imageCounts = new LinkedHashMap<>();
	static final List<String> strings = new ArrayList<>();
	static final List<int[]> table = new ArrayList<>(), rack = new ArrayList<>();
	static final List<List<int[]>> cushions = new ArrayList<>();
	static final int[][] cpu = new int[9][];
	static final ByteArrayOutputStream[] sets = new ByteArrayOutputStream[11];
	static BufferedImage[] glyphs;
	static final byte[] glyphOf = new byte[256];
	
	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		ImageIO.setUseCache(false);
		Path src = Paths.get(args[0]), jam = Paths.get(args[1]), out = Paths.get(args[2]);
		readStrings(src.resolve("strings.txt"));
		List<Line> lines = new ArrayList<>();
		for (String name : new String[] {"tables.txt", "table.txt", "sprites.txt", "art.txt"}) {
			List<String> text = Files.readAllLines(src.resolve(name), StandardCharsets.UTF_8);
			for (int n = 0; n < text.size(); n++) {
				String s = text.get(n).replaceAll("#.*", "").trim();
				if (!s.isEmpty())
					lines.add(new Line(name + ":" + (n + 1), s.split("\\s+")));
			}
		}
		
		for (Line l : lines)
			command(l, false);
		for (Line l : lines)
			command(l, true);
		finish();
		byte[] pack = assemble();
		int chunks = (pack.length + CHUNK - 1) / CHUNK;
		String prefix = checkJam(jam, chunks, pack.length);
		Files.createDirectories(out);
		try (DirectoryStream<Path> old = Files.newDirectoryStream(out, prefix + "*.raw")) {
			for (Path p : old)
				Files.delete(p);
		}
		
		for (int c = 0; c < chunks; c++)
			Files.write(out.resolve(prefix + (c + 1) + ".raw"),
					Arrays.copyOfRange(pack, c * CHUNK, Math.min(pack.length, (c + 1) * CHUNK)));
		System.out.println("PackBuilder: " + BLOCKS + " blocks, " + strings.size() + " strings, " + glyphs.length
				+ " glyphs, " + pack.length + " bytes, " + chunks + " chunks " + prefix + "1.raw.." + prefix + chunks + ".raw");
	}
	
	/** strings.txt: "id TAB text" (UTF-8); a line that starts with a TAB goes on with the string above */
	static void readStrings(Path file) throws IOException {
		int id = -1;
		for (String s : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (s.startsWith("\t") && id >= 0) {
				strings.set(id, strings.get(id) + s.replaceFirst("^\t+", ""));
			} else if (!s.isEmpty() && Character.isDigit(s.charAt(0))) {
				int tab = s.indexOf('\t');
				id = Integer.parseInt(tab < 0 ? s.trim() : s.substring(0, tab));
				while (strings.size() <= id)
					strings.add("");
				if (!strings.get(id).isEmpty())
					throw new IllegalStateException("strings.txt: string " + id + " twice");
				strings.set(id, tab < 0 ? "" : s.substring(tab + 1));
			}
		}
	}
	
	static void command(Line l, boolean late) throws IOException {
		String k = l.t[0];
		boolean isLate = k.equals("balls") || k.equals("font");
		if (late != isLate)
			return;
		
		int n = l.t.length;
		switch (k) {
		case "ints": {
			int[] v = new int[n - 2];
			for (int i = 2; i < n; i++)
				v[i - 2] = l.i(i);
			put(l, l.i(1), ints(v));
			break;
		}
		case "menu": {
			// menu <n> <item ids> : <title> <soft key 1> <soft key 2>
			int colon = List.of(l.t).indexOf(":");
			if (colon < 3 || n - colon != 4)
				throw l.error("menu <n> <items> : <title> <soft 1> <soft 2>");
			int[] v = new int[n - 3];
			for (int i = 2, j = 0; i < n; i++)
				if (i != colon)
					v[j++] = l.i(i);
			put(l, 96 + l.i(1), ints(v));
			break;
		}
		case "cpu": {
			if (n != 11)
				throw l.error("cpu <level> and 9 values");
			int[] v = new int[9];
			for (int i = 0; i < 9; i++)
				v[i] = l.i(i + 2);
			cpu[l.i(1)] = v;
			break;
		}
		case "pocket":
			table.add(new int[] {0, 25, l.i(2), l.i(3), l.i(4), l.i(5), l.i(1)});
			break;
		case "cushion": {
			List<int[]> chain = new ArrayList<>();
			for (int i = 1; i + 1 < n; i += 2)
				chain.add(new int[] {l.i(i), l.i(i + 1)});
			if (chain.size() < 2 || n % 2 == 0)
				throw l.error("cushion x y x y ...");
			cushions.add(chain);
			for (int i = 0; i < chain.size(); i++) {
				int flags = (i == 0 || i == chain.size() - 1 ? 2 : 0) | (i == chain.size() - 1 ? 1 : 0);
				table.add(new int[] {0, 26, chain.get(i)[0], chain.get(i)[1], flags});
			}
			break;
		}
		case "ball":
			rack.add(new int[] {2, l.i(1), l.i(2), l.i(3)});
			break;
		case "set": {
			int id = l.i(1);
			sets[id] = new ByteArrayOutputStream();
			sets[id].write(l.t[2].equals("font") ? -1 : l.i(2));
			sets[id].write(0);
			last = sets[id];
			break;
		}
		case "anim": {
			if (last == null)
				throw l.error("anim before set");
			last.write(l.i(1));
			last.write(l.i(2));
			last.write(n - 3);
			for (int i = 3; i < n; i++)
				last.write(l.t[i].equals("-") ? 255 : l.i(i));
			break;
		}
		case "image":
		case "images": {
			List<byte[]> images = new ArrayList<>();
			for (int i = 2; i + 2 < n; i += 3)
				images.add(png(rect(l.i(i), l.i(i + 1), l.t[i + 2])));
			if ((n - 2) % 3 != 0 || images.isEmpty())
				throw l.error(k + " <id> then w h colour for each image");
			put(l, l.i(1), k.equals("image") ? images.get(0) : imageSet(l.i(1), images));
			break;
		}
		case "balls": {
			// balls <first block> <size of each image>: the image sets of balls 1-15, then the cue ball's
			int[] colours = readInts(91);
			for (int b = 0; b < 16; b++) {
				List<byte[]> images = new ArrayList<>();
				for (int i = 2; i < n; i++)
					images.add(png(rect(l.i(i), l.i(i), String.format("%06X", colours[(b + 1) % 16] & 0xFFFFFF))));
				put(l, l.i(1) + b, imageSet(l.i(1) + b, images));
			}
			break;
		}
		case "font":
			font(l, l.t[1], l.i(2), n > 3 ? l.t[3] : "");
			break;
		default:
			throw l.error("unknown line " + k);
		}
	}
	
	/** the sprite set that "anim" lines add to */
	static ByteArrayOutputStream last;
	
	static void put(Line l, int id, byte[] data) {
		if (blocks[id] != null)
			throw l.error("block " + id + " given twice");
		blocks[id] = data;
	}
	
	/** big-endian u32s */
	static byte[] ints(int... v) {
		ByteBuffer b = ByteBuffer.allocate(v.length * 4);
		b.asIntBuffer().put(v);
		return b.array();
	}
	
	static int[] readInts(int id) {
		int[] v = new int[blocks[id].length / 4];
		ByteBuffer.wrap(blocks[id]).asIntBuffer().get(v);
		return v;
	}
	
	/** a plain rectangle of one colour: RRGGBB opaque, AARRGGBB with its alpha */
	static BufferedImage rect(int w, int h, String colour) {
		long c = Long.parseLong(colour, 16);
		boolean alpha = colour.length() == 8;
		BufferedImage image = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				image.setRGB(x, y, (int) (alpha ? c : c | 0xFF000000L));
		return image;
	}
	
	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (!ImageIO.write(image, "png", b))
			throw new IllegalStateException("no PNG writer");
		return b.toByteArray();
	}
	
	/** an image set: a u16 size per image, then the images */
	static byte[] imageSet(int id, List<byte[]> images) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] image : images)
			b.writeBytes(new byte[] {(byte) (image.length >> 8), (byte) image.length});
		for (byte[] image : images)
			b.writeBytes(image);
		imageCounts.put(id, images.size());
		return b.toByteArray();
	}
	
	/**
	 * The bitmap font (block 59): each glyph white on transparent, from the pen to the font's advance
	 * and one column more (GameScreen advances by width - 1), cut to its ink in height; block 93 the
	 * ink's top above the baseline (drawn at y + 7 - top); block 94 the glyph of each ISO-8859-1
	 * byte (99 = none: a 3-px space). Glyph 99 is a blank filler.
	 */
	static void font(Line l, String family, int size, String extra) throws IOException {
		Font f = new Font(family, Font.PLAIN, size);
		List<BufferedImage> list = new ArrayList<>();
		List<Integer> tops = new ArrayList<>();
		Arrays.fill(glyphOf, (byte) 99);
		StringBuilder chars = new StringBuilder();
		for (char c = 33; c < 127; c++)
			chars.append(c);
		for (char c : (chars + extra).toCharArray()) {
			if (c > 255)
				throw l.error("'" + c + "' is not ISO-8859-1");
			BufferedImage canvas = new BufferedImage(size * 3, size * 3, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = canvas.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			g.setFont(f);
			g.setColor(Color.WHITE);
			g.drawString(String.valueOf(c), size, size * 2);
			int x0 = 99, y0 = 99, x1 = -1, y1 = -1;
			for (int y = 0; y < size * 3; y++)
				for (int x = 0; x < size * 3; x++)
					if (canvas.getRGB(x, y) >>> 24 != 0) {
						x0 = Math.min(x0, x);
						x1 = Math.max(x1, x);
						y0 = Math.min(y0, y);
						y1 = Math.max(y1, y);
					}
			if (x1 < 0 || glyphOf[c] != 99)
				continue;
			if (list.size() == 99) {
				list.add(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
				tops.add(0);
			}
			
			// the glyph's own advance (from the pen, at x = size) and one column more
			x0 = Math.min(x0, size);
			x1 = Math.max(x1, size + g.getFontMetrics().charWidth(c) - 1);
			BufferedImage glyph = new BufferedImage(x1 - x0 + 2, y1 - y0 + 1, BufferedImage.TYPE_INT_ARGB);
			glyph.createGraphics().drawImage(canvas, -x0, -y0, null);
			glyphOf[c] = (byte) list.size();
			list.add(glyph);
			tops.add(size * 2 - y0);
		}
		
		if (list.size() > 128)
			throw l.error(list.size() + " glyphs: GameScreen reaches 128 at most");
		glyphs = list.toArray(new BufferedImage[0]);
		List<byte[]> images = new ArrayList<>();
		byte[] offsets = new byte[glyphs.length];
		for (int i = 0; i < glyphs.length; i++) {
			images.add(png(glyphs[i]));
			offsets[i] = (byte) (int) tops.get(i);
		}
		
		put(l, 59, imageSet(59, images));
		put(l, 93, offsets);
		put(l, 94, glyphOf.clone());
	}
	
	/** the width GameScreen's measureText gives a line */
	static int width(String line) {
		int w = 0;
		for (char c : line.toCharArray())
			w += c < 256 && glyphOf[c] != 99 ? glyphs[glyphOf[c]].getWidth() - 1 : 3;
		return w;
	}
	
	static void finish() throws IOException {
		// strings: u16 count, then u16 length and the ISO-8859-1 bytes of each
		if (strings.size() < 161)
			throw new IllegalStateException("strings.txt: strings 0-160 expected, got " + strings.size());
		String longest = "";
		for (int id : new int[] {109, 110, 134, 135, 136, 137, 138, 139, 140, 141, 142})
			longest = width(strings.get(id)) > width(longest) ? strings.get(id) : longest;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes(new byte[] {(byte) (strings.size() >> 8), (byte) strings.size()});
		for (int id = 0; id < strings.size(); id++) {
			checkString(id, strings.get(id), longest);
			byte[] bytes = strings.get(id).getBytes(LATIN);
			b.writeBytes(new byte[] {(byte) (bytes.length >> 8), (byte) bytes.length});
			b.writeBytes(bytes);
		}
		blocks[88] = b.toByteArray();
		
		// sprite sets
		for (int id = 0; id < sets.length; id++)
			if (sets[id] != null) {
				byte[] s = sets[id].toByteArray();
				if (s[0] == -1)
					s[0] = (byte) glyphs.length;
				int anims = 0;
				for (int p = 2; p < s.length; p += 3 + (s[p + 2] & 0xFF), anims++)
					for (int i = 0; i < (s[p + 2] & 0xFF); i++)
						if ((s[p + 3 + i] & 0xFF) != 255 && (s[p + 3 + i] & 0xFF) >= (s[0] & 0xFF))
							throw new IllegalStateException("sprite set " + id + ": image " + s[p + 3 + i] + " of " + s[0]);
				s[1] = (byte) anims;
				blocks[id] = s;
			}
		for (int[] use : SET_IMAGES)
			for (int image = use[1]; image <= use[2]; image++)
				if (blocks[use[0]] == null || imageCounts.getOrDefault(image, -1) != (blocks[use[0]][0] & 0xFF))
					throw new IllegalStateException("image set " + image + " and sprite set " + use[0] + " differ in images");
		
		// sounds: placeholders that the stand-in accepts
		for (int id = 76; id <= 87; id++)
			blocks[id] = new byte[] {'m', 'e', 'l', 'o', 0, 0, 0, 0};
		
		// CPU tuning: 54 ints in hundredths, 18 ints in px, 18 bytes
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		int[] tuning = new int[90];
		for (int level = 0; level < 9; level++) {
			int[] v = cpu[level];
			if (v == null)
				throw new IllegalStateException("tables.txt: no cpu line for level " + level);
			for (int j = 0; j < 9; j++)
				tuning[9 + 9 * j + level] = j == 6 ? -v[j] : v[j]; // the spot's y in physics axes (y up)
			if (v[6] <= 122 || v[6] > 153 || v[5] < 15 || v[5] > 77)
				throw new IllegalStateException("tables.txt: the cpu break spot of level " + level + " is not behind the head string");
		}
		for (int i = 0; i < 90; i++)
			if (i < 72)
				t.writeBytes(ints(tuning[i]));
			else
				t.write(tuning[i]);
		blocks[89] = t.toByteArray();
		
		// the sine and square-root tables
		int[] sine = new int[65], sqrt = new int[256];
		for (int i = 0; i < 65; i++)
			sine[i] = (int) Math.round(16384 * Math.sin(2 * Math.PI * i / 256));
		for (int i = 0; i < 256; i++)
			sqrt[i] = (int) (16 * Math.sqrt(i));
		blocks[107] = ints(sine);
		blocks[108] = ints(sqrt);
		
		checkTable();
		blocks[75] = level(table);
		blocks[74] = level(rack);
		for (int id : UNUSED)
			if (blocks[id] == null)
				blocks[id] = new byte[0];
		for (int id = 0; id < BLOCKS; id++)
			if (blocks[id] == null)
				throw new IllegalStateException("block " + id + " is missing from the sources");
	}
	
	static void checkString(int id, String s, String longest) {
		if (!LATIN.newEncoder().canEncode(s))
			throw new IllegalStateException("string " + id + " is not ISO-8859-1: " + s);
		int percent = s.indexOf('%');
		if (id == 0 ? percent < 0 || s.indexOf('%', percent + 1) >= 0
				: percent >= 0 && (s.indexOf('%', percent + 1) >= 0 || !s.startsWith("a", percent + 1) && !s.startsWith("p", percent + 1)))
			throw new IllegalStateException("string " + id + ": the About text (0) takes one %, a message one %a or %p: " + s);
		int limit = 170;
		for (int[] w : WIDTHS)
			limit = id >= w[0] && id <= w[1] ? w[2] : limit;
		for (String line : s.replace("%a", longest).replace("%p", longest).split("\\|")) {
			for (char c : line.toCharArray())
				if (c != ' ' && c != '\u00a0' && glyphOf[c] == 99)
					throw new IllegalStateException("string " + id + ": the font has no '" + c + "'");
			if (width(line) > limit)
				throw new IllegalStateException("string " + id + ": \"" + line + "\" is " + width(line) + " px wide, over " + limit);
		}
		// select screen: a description's 4 lines at x 21, y 88; the name centred at 122, y 97 beside its second line
		String[] lines = s.split("\\|");
		if (id >= 28 && id <= 37 && (lines.length > 4 || id < 37 && lines.length > 1
				&& 21 + width(lines[1]) + 3 > 122 - width(strings.get(id + 10)) / 2))
			throw new IllegalStateException("string " + id + ": more than 4 lines, or its second line runs into the name");
	}
	
	/** the pockets, the cushion chains and the rack against the geometry that GameScreen's constants assume */
	static void checkTable() {
		int segments = 0, pockets = 0;
		for (int[] r : table)
			if (r[1] == 25)
				pockets |= 1 << r[6];
		for (int c = 0; c < cushions.size(); c++) {
			List<int[]> chain = cushions.get(c), next = cushions.get((c + 1) % cushions.size());
			segments += chain.size() - 1;
			int[] a = chain.get(chain.size() - 2), b = next.get(1);
			if ((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) < 64)
				throw new IllegalStateException("table.txt: the mouth after cushion " + c + " is under 8 px");
		}
		if (pockets != 63 || table.size() != 6 + segments + cushions.size() || segments > 24)
			throw new IllegalStateException("table.txt: 6 pockets (0-5) and at most 24 cushion segments expected");
		if (rack.size() != 16)
			throw new IllegalStateException("table.txt: the rack has 16 balls, not " + rack.size());
		for (int i = 0; i < 16; i++) {
			int[] a = rack.get(i);
			if (a[1] != i || a[2] < 15 || a[2] > 77 || a[3] < 21 || a[3] > 153)
				throw new IllegalStateException("table.txt: ball " + i + " must be the rack's record " + i + ", on the cloth");
			for (int j = 0; j < i; j++) {
				int[] b = rack.get(j);
				if ((a[2] - b[2]) * (a[2] - b[2]) + (a[3] - b[3]) * (a[3] - b[3]) < 25)
					throw new IllegalStateException("table.txt: balls " + j + " and " + i + " overlap");
			}
		}
		if (rack.get(0)[3] <= 122)
			throw new IllegalStateException("table.txt: the cue ball starts behind the head string (y 122)");
	}
	
	/** a level block: count, seven columns (extra byte count, type, kind, x low, x high, y low, y high), extra bytes */
	static byte[] level(List<int[]> records) {
		int n = records.size();
		byte[] b = new byte[1 + 7 * n];
		ByteArrayOutputStream extra = new ByteArrayOutputStream();
		b[0] = (byte) n;
		for (int i = 0; i < n; i++) {
			int[] r = records.get(i);
			int[] column = {r.length - 4, r[0], r[1], r[2], r[2] >> 8, r[3], r[3] >> 8};
			for (int c = 0; c < 7; c++)
				b[1 + c * n + i] = (byte) column[c];
			for (int e = 4; e < r.length; e++)
				extra.write(r[e]);
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.writeBytes(b);
		all.writeBytes(extra.toByteArray());
		return all.toByteArray();
	}
	
	static byte[] assemble() {
		int offset = 2 + 4 * (BLOCKS + 1);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(BLOCKS >> 8);
		b.write(BLOCKS);
		for (int id = 0; id <= BLOCKS; id++) {
			b.writeBytes(ints(offset));
			offset += id < BLOCKS ? blocks[id].length : 0;
		}
		for (byte[] block : blocks)
			b.writeBytes(block);
		return b.toByteArray();
	}
	
	/** checks the .jam against the pack; returns the chunks' file prefix (AppParam's URL prefix, last part) */
	static String checkJam(Path jam, int chunks, int size) throws IOException {
		Map<String, String> keys = new LinkedHashMap<>();
		for (String s : Files.readAllLines(jam, LATIN))
			if (s.contains("="))
				keys.put(s.substring(0, s.indexOf('=')).trim(), s.substring(s.indexOf('=') + 1).trim());
		String[] param = keys.getOrDefault("AppParam", "").split(" +");
		String prefix = param[0].substring(param[0].lastIndexOf('/') + 1);
		long spSize = Long.parseLong(keys.getOrDefault("SPsize", "0"));
		if (param.length < 3 || prefix.isEmpty() || !param[1].equals(String.valueOf(chunks)) || spSize < size + SAVE)
			throw new IllegalStateException(jam + ": the pack is " + size + " bytes in " + chunks + " chunks: AppParam must be"
					+ " \"<url prefix> " + chunks + " <version>\" (is \"" + String.join(" ", param) + "\") and SPsize at least "
					+ (size + SAVE) + " (is " + spSize + ")");
		return prefix;
	}
}
