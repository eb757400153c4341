import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import java.util.Vector;

/**
 * A picture over the table: an animated image of a sprite set, or, without a set,
 * the part of the game that its frame code names (cue, gauge, spin panel, message box, aim preview).
 */
public final class Sprite {
	
	// set definition blocks, and where each animation starts in them
	private static byte[][] setData = new byte[11][];
	/**
	 * A block: byte 0 goes to cacheImages and byte 1 is the animation count. Each animation then
	 * has flags, ticks per frame, frame count and its image indices. setAnims holds each
	 * animation's flags offset.
	 */
	private static int[][] setAnims = new int[11][];
	/**
	 * The sprites render draws, in the order they were shown.
	 */
	private static Vector shown = new Vector();
	
	int imageSet;
	int frame;
	int state;
	int x;
	int y;
	int layer;
	int tick;
	int angle;
	int cachedFrame = -1;
	boolean looping;
	private int set = -1;
	
	Sprite() {
	}
	
	Sprite(int set, int imageId) {
		setVariant(set);
		imageSet = imageId - 11;
		GameScreen.cacheImages(imageId, setData[set][0] & 0xFF);
	}
	
	void setVariant(int v) {
		// Each set's block is read once and shared by all its sprites.
		if (setData[v] == null) {
			byte[] data = GameScreen.readBlock(v);
			int[] anims = new int[data[1] & 0xFF];
			for (int i = 0, p = 2; i < anims.length; i++) {
				anims[i] = p;
				p += 3 + (data[p + 2] & 0xFF);
			}
			
			setData[v] = data;
			setAnims[v] = anims;
		}
		
		set = v;
	}
	
	void show() {
		if (!shown.contains(this))
			shown.addElement(this);
	}
	
	void hide() {
		shown.removeElement(this);
	}
	
	void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}
	
	// puts it on the screen at depth d
	void setDepth(int d) {
		layer = d;
		show();
	}
	
	void setAnimation(int n) {
		state = n;
		tick = 0;
		// Flag bit 0 means it loops. Bit 1 means the frame follows the angle.
		looping = (setData[set][setAnims[set][n]] & 1) != 0;
	}
	
	boolean isFinished() {
		byte[] data = setData[set];
		int p = setAnims[set][state];
		// Done once tick reaches the last frame: with 3 ticks per frame and 4 frames, that is from
		// tick 9.
		return !looping && tick / (data[p + 1] & 0xFF) >= (data[p + 2] & 0xFF) - 1;
	}
	
	void drawFrame(int i, int x, int y) {
		draw(GameScreen.graphics, i, x, y);
	}
	
	private void draw(Graphics g, int i, int x, int y) {
		// Index 255 draws nothing. Images are centred on x, y.
		if (i != 255) {
			Image image = GameScreen.imageCache[imageSet][i];
			g.drawImage(image, x - image.getWidth() / 2, y - image.getHeight() / 2);
		}
	}
	
	private void paint(Graphics g) {
		if (set >= 0) {
			byte[] data = setData[set];
			int p = setAnims[set][state];
			int step = data[p + 1] & 0xFF;
			int length = data[p + 2] & 0xFF;
			int i;
			if ((data[p] & 2) != 0) {
				// The angle picks the frame, and the index is kept in cachedFrame.
				i = cachedFrame = data[p + 3 + (angle >> 6) / step % length] & 0xFF;
			} else {
				i = tick / step;
				i = data[p + 3 + (looping ? i % length : Math.min(i, length - 1))] & 0xFF;
			}
			
			draw(g, i, x, y);
			return;
		}
		
		switch (frame) {
			case 24: {
				// the cue, from its tip away from the cue ball
				int ex = x - (GameScreen.cosFixed(angle) * 50 >> 14);
				int ey = y + (GameScreen.sinFixed(angle) * 50 >> 14);
				// The dark edge sits one px below a flat cue or beside a steep one.
				int o = Math.abs(ex - x) > Math.abs(ey - y) ? 1 : 0;
				g.setColor(0xE8C080);
				g.drawLine(x, y, ex, ey);
				g.setColor(0x805028);
				g.drawLine(x + 1 - o, y + o, ex + 1 - o, ey + o);
				break;
			}
			case 27: {
				// 0 to 99 px of fill inside a 100 px frame.
				int h = GameScreen.powerMeter * 99 >> 14;
				g.setColor(0xFFFFFF);
				g.drawRect(x, y, 7, 100);
				g.setColor(0xFF4020);
				g.fillRect(x + 1, y + 100 - h, 6, h);
				break;
			}
			case 43:
				GameScreen.drawSpinPanel(x, y);
				break;
			case 55:
				GameScreen.drawScrollBox();
				break;
			case 83:
				GameScreen.drawAimPreview();
				break;
		}
	}
	
	static void render(Graphics g) {
		// With no Graphics, only the shown sprites' ticks advance.
		if (g == null) {
			for (int i = 0; i < shown.size(); i++)
				((Sprite) shown.elementAt(i)).tick++;
			return;
		}
		
		// by layer, lowest first; equal layers in the order they were shown
		for (int layer = Integer.MIN_VALUE, next; layer != Integer.MAX_VALUE; layer = next) {
			next = Integer.MAX_VALUE;
			for (int i = 0; i < shown.size(); i++) {
				Sprite s = (Sprite) shown.elementAt(i);
				if (s.layer == layer)
					s.paint(g);
				else if (s.layer > layer && s.layer < next)
					next = s.layer;
			}
		}
	}
}
