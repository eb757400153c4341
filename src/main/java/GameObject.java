/**
 * The things on the table: balls (each with a ghost copy for the simulations), pockets,
 * cushion segments and corners, and the cue. Fixed point with 14 fraction bits, y up;
 * speeds in px/s (4096000 = 250 px/s = full power); the physics runs in 1 ms steps.
 */
public final class GameObject {
	
	/**
	 * Cushion faces; null slots are skipped, and tick reads point, endPoint, direction (unit along
	 * the face) and normal of each.
	 */
	static GameObject[] segments = new GameObject[24];
	/**
	 * Cushion corners; null slots are skipped and only x and y are read, as round bumpers of 2.5
	 * px radius (1677721600 is 40960 squared).
	 */
	static GameObject[] corners = new GameObject[32];
	static GameObject ballList;
	static GameObject targetList;
	static GameObject probe;
	static GameObject cushion = new GameObject(8, null);
	static int movingCount;
	static GameObject lastHit;
	/**
	 * The ball most recently struck by another ball.
	 */
	static GameObject lastMover;
	
	/**
	 * Objects passed to touch when an airborne ball lands beyond the table bounds or lands on the
	 * cloth; their types join no list.
	 */
	private static GameObject offTable = new GameObject(128, null);
	private static GameObject landing = new GameObject(256, null);
	/**
	 * The list run is moving; tick checks ball contacts only against it, so real balls and ghosts
	 * never strike each other.
	 */
	private static GameObject active;
	private static boolean report;
	private static boolean hit;
	/**
	 * Squared distance found by the last nearestPocket call; tick reads it right after that call.
	 */
	private static long gap;
	
	int x;
	int y;
	int[] direction = new int[2];
	int speed;
	int[] velocity = new int[2];
	int[] spin = new int[2];
	int sideSpin;
	int bounce;
	int bounceDecay;
	int state;
	boolean sunk;
	GameObject pocket;
	boolean hidden;
	int number;
	int type;
	Sprite sprite;
	GameObject ghost;
	GameObject next;
	GameObject nextActive;
	int[] point = new int[2];
	int[] endPoint = new int[2];
	int[] normal = new int[2];
	private boolean released;
	private int rolled;
	
	/**
	 * A ball (type 1) takes its number from its sprite's frame and gets a ghost that shares the
	 * sprite. The ghost is built as type 0 so it neither makes a ghost of its own nor joins
	 * ballList, and only then becomes type 1. Pockets (type 2) join targetList.
	 */
	GameObject(int type, Sprite sprite) {
		this.type = type;
		this.sprite = sprite;
		if (type == 1) {
			number = sprite.frame;
			ghost = new GameObject(0, sprite);
			ghost.type = 1;
			ghost.number = number;
			ballList = append(ballList, this);
			probe = append(probe, ghost);
		} else if (type == 2) {
			targetList = append(targetList, this);
		}
	}
	
	/**
	 * Walks nextActive to the tail, so list order is insertion order; returns object itself when
	 * the list was empty.
	 */
	private static GameObject append(GameObject list, GameObject object) {
		if (list == null)
			return object;
		
		GameObject tail = list;
		while (tail.nextActive != null)
			tail = tail.nextActive;
		
		tail.nextActive = object;
		return list;
	}
	
	// moves the real balls
	static void step(int ms) {
		report = true;
		run(ballList, ms);
		for (GameObject ball = ballList; ball != null; ball = ball.nextActive) {
			if (!ball.hidden)
				ball.updateSprite();
		}
	}
	
	// moves the ghosts up to the end of the first millisecond with a contact: the ms left, or -1
	static int simulate(int ms, boolean flag) {
		report = flag;
		return run(probe, ms);
	}
	
	// the ghosts stop after the millisecond of their first contact, the real balls run on
	private static int run(GameObject list, int ms) {
		active = list;
		hit = false;
		// Only the ghost list stops at a contact. ms is decremented before each pass, so the
		// result is what remains after the contact's millisecond: run(probe, 10) with a contact in
		// the third pass returns 7.
		while (ms > 0 && !(hit && list == probe)) {
			ms--;
			for (GameObject ball = list; ball != null; ball = ball.nextActive) {
				if (ball.state == 3 && ball.isMoving())
					ball.tick();
			}
		}
		
		// Counted over the list just run, so after a simulation it counts ghosts.
		movingCount = 0;
		for (GameObject ball = list; ball != null; ball = ball.nextActive) {
			if (ball.isMoving())
				movingCount++;
		}
		
		return hit ? ms : -1;
	}
	
	static void resetSimulation() {
		// ghost.ghost is null, so copyFrom leaves the shared sprite alone here.
		for (GameObject ball = ballList; ball != null; ball = ball.nextActive)
			ball.ghost.copyFrom(ball);
		
		lastHit = null;
	}
	
	// how far (in scale parts) the moving ghosts get along their velocity before touching a ghost ball
	static int sweep(GameObject from, int scale, boolean movers, boolean cloth, boolean air) {
		long first = scale;
		for (GameObject mover = from; mover != null; mover = mover.nextActive) {
			if (mover.speed == 0)
				continue;
			
			// Velocity and positions lose 8 fraction bits so squares fit in a long; 102400 is 320
			// squared, the 5 px centre distance of touching balls at 6 fraction bits.
			long vx = mover.velocity[0] >> 8;
			long vy = mover.velocity[1] >> 8;
			long vv = vx * vx + vy * vy;
			for (GameObject ball = from; ball != null && vv != 0; ball = ball.nextActive) {
				if (ball == mover || !movers && ball.speed != 0 || cloth && ball.state != 3 || !air && ball.bounce > 0)
					continue;
				
				long rx = (ball.x >> 8) - (mover.x >> 8);
				long ry = (ball.y >> 8) - (mover.y >> 8);
				// Solves |r - v t|² = 320² for the earlier root (along - √disc)/vv; along > 0
				// keeps balls ahead, disc < 0 is a miss, a present overlap clamps to 0. Example: a
				// ball 10 px ahead (rx 640) with vx 640 gives vv 409600, along 409600, √disc
				// 204800, so half of scale.
				long along = rx * vx + ry * vy;
				long disc = along * along - vv * (rx * rx + ry * ry - 102400);
				if (along > 0 && disc >= 0)
					first = Math.max(0, Math.min(first, (along - sqrt(disc)) * scale / vv));
			}
		}
		
		return (int)first;
	}
	
	static boolean overlaps(GameObject ball) {
		for (GameObject other = ballList; other != null; other = other.nextActive) {
			long dx = other.x - ball.x;
			long dy = other.y - ball.y;
			// 6710886400 is 81920 squared: centres closer than 5 px overlap.
			if (other != ball && other.state == 3 && dx * dx + dy * dy < 6710886400L)
				return true;
		}
		
		return false;
	}
	
	// the power (16384 = full) that still has arrivalPower after rolling distance
	static int requiredPower(int arrivalPower, int distance) {
		// From v² = a² + 2·deceleration·d: friction of 341 speed units per ms is 1364 power units
		// per second, and with distance in 14-bit pixels the term is 2·1364/250 = 1364/125.
		// Example: 1638 after 60 px (983040) gives √(2683044 + 10726932) ≈ 3662.
		return (int)sqrt((long)arrivalPower * arrivalPower + (long)distance * 1364 / 125);
	}
	
	void copyFrom(GameObject other) {
		// Decided before the fields are overwritten: a ball with a ghost that takes a sunk state
		// while unsunk restarts its sprite at the pocket.
		boolean drop = ghost != null && other.sunk && !sunk;
		x = other.x;
		y = other.y;
		direction[0] = other.direction[0];
		direction[1] = other.direction[1];
		speed = other.speed;
		spin[0] = other.spin[0];
		spin[1] = other.spin[1];
		sideSpin = other.sideSpin;
		bounce = other.bounce;
		bounceDecay = other.bounceDecay;
		state = other.state;
		sunk = other.sunk;
		pocket = other.pocket;
		hidden = other.hidden;
		released = other.released;
		if (drop) {
			updateSprite();
			sprite.setAnimation(0);
		}
	}
	
	boolean isMoving() {
		// Spin keeps a ball moving only once released by a contact.
		return speed != 0 || bounce > 0 || released && (spin[0] | spin[1]) != 0;
	}
	
	void updateSprite() {
		// Table y points up, so screen y is its negation.
		if (type == 1) {
			sprite.x = (x >> 14) + GameScreen.boardOffsetX;
			sprite.y = -y >> 14;
			return;
		}
		
		// Otherwise this is the cue: scale is how far behind the cue ball its tip sits, at least
		// 40960 (2.5 px); 131072 is 8 px, plus up to 24 px at full power.
		int scale = GameScreen.shotScale;
		switch (sprite.state) {
		case 4:
			scale = Math.max(scale - 196608, 40960);
			break;
		case 5:
			scale = 131072 + GameScreen.powerMeter * 24;
			break;
		case 8:
			scale = Math.max(scale - 32768, 40960);
			break;
		case 9:
			scale += 81920;
			break;
		case 10:
			// the cue stays where it struck for a few frames
			if ((GameScreen.shotScale = scale - 16384) < 0)
				sprite.state = 11;
			// The tip closes in 1 px each call while the sprite stays put; once shotScale goes
			// negative the state becomes 11.
			return;
		default:
			break;
		}
		
		GameScreen.shotScale = scale;
		int[] tip = GameScreen.copyVector(GameScreen.shotVector);
		GameScreen.normalizeVector(tip);
		GameScreen.scaleVector(tip, scale);
		sprite.x = (GameScreen.playerBall.x - tip[0] >> 14) + GameScreen.boardOffsetX;
		sprite.y = -(GameScreen.playerBall.y - tip[1]) >> 14;
		sprite.angle = GameScreen.atan2Fixed(GameScreen.shotVector[1], GameScreen.shotVector[0]);
	}
	
	// one millisecond of this ball: flight or rolling, then its contacts
	private void tick() {
		// Airborne, bounce falls by 2 per ms, so 400 lasts 200 ms.
		if (bounce > 0) {
			if ((bounce -= 2) <= 0) {
				// On landing the ball drops if within 5 px of a pocket, leaves play past the
				// bounds, or else bounces again with bounceDecay, which is then quartered.
				GameObject near = nearestPocket();
				if (gap < 6710886400L) {
					drop(near);
					return;
				}
				
				if (outside()) {
					touch(offTable);
					rest();
					state = 0;
					return;
				}
				
				touch(landing);
				bounce = bounceDecay;
				bounceDecay >>= 2;
			}
		} else {
			int sx = spin[0];
			int sy = spin[1];
			if (!released) {
				// before a contact only the masse part, across the path, acts: it bends the path
				int along = (int)((long)sx * direction[0] + (long)sy * direction[1] >> 14);
				sx -= (int)((long)along * direction[0] >> 14);
				sy -= (int)((long)along * direction[1] >> 14);
			}
			
			// Each ms 1/128 of the spin enters the velocity and the spin loses that plus 1/1024.
			// Example: spin (0, 12800) gives sy 100 and leaves 12688.
			sx /= 128;
			sy /= 128;
			spin[0] -= sx + spin[0] / 1024;
			spin[1] -= sy + spin[1] / 1024;
			sideSpin -= sideSpin / 1024;
			if ((sx | sy) != 0) {
				int was = speed;
				setVelocity(((long)direction[0] * speed >> 14) + sx, ((long)direction[1] * speed >> 14) + sy);
				// Before a contact the speed is restored, so the masse part only turns the
				// direction.
				if (!released)
					speed = was;
			}
		}
		
		// speed is 14-bit px per second, so dividing by 16384000 gives one ms of travel.
		x += (int)((long)direction[0] * speed / 16384000);
		y += (int)((long)direction[1] * speed / 16384000);
		if (ghost != null) {
			// Only real balls turn their sprite, 1 angle unit per 256 units rolled, the remainder
			// kept.
			rolled += speed / 1000;
			sprite.angle = sprite.angle + (rolled >> 8) & 0x3FFFFFFF;
			rolled &= 255;
		}
		
		// Airborne balls get no friction and no contacts.
		if (bounce > 0)
			return;
		
		// rolling friction: 20.8 px/s per second, a full-power shot rolls 1500 px
		if ((speed -= 341) <= 0)
			rest();
		
		GameObject near = nearestPocket();
		if (gap < 6710886400L || outside()) {
			drop(near);
			return;
		}
		
		for (int i = 0; i < 24; i++) {
			GameObject segment = segments[i];
			if (segment == null)
				continue;
			
			long px = x - segment.point[0];
			long py = y - segment.point[1];
			long along = px * segment.direction[0] + py * segment.direction[1] >> 14;
			long length = (long)(segment.endPoint[0] - segment.point[0]) * segment.direction[0] + (long)(segment.endPoint[1] - segment.point[1]) * segment.direction[1] >> 14;
			long dist = px * segment.normal[0] + py * segment.normal[1] >> 14;
			// Inside the face's length and within 2.5 px of its line; side flips the normal to
			// point at the ball.
			if (along >= 0 && along <= length && dist < 40960 && dist > -40960) {
				int side = dist < 0 ? -1 : 1;
				bounceOff(segment.normal[0] * side, segment.normal[1] * side, segment);
			}
		}
		
		for (int i = 0; i < 32; i++) {
			GameObject corner = corners[i];
			if (corner == null)
				continue;
			
			long dx = x - corner.x;
			long dy = y - corner.y;
			long d2 = dx * dx + dy * dy;
			// d2 > 0 keeps the division defined; the normal is the unit vector from corner to
			// ball.
			if (d2 < 1677721600L && d2 > 0) {
				long d = sqrt(d2);
				bounceOff(dx * 16384 / d, dy * 16384 / d, corner);
			}
		}
		
		long vx = (long)direction[0] * speed >> 14;
		long vy = (long)direction[1] * speed >> 14;
		for (GameObject ball = active; ball != null; ball = ball.nextActive) {
			if (ball == this || ball.state != 3 || ball.bounce > 0)
				continue;
			
			long nx = ball.x - x;
			long ny = ball.y - y;
			long d2 = nx * nx + ny * ny;
			long ux = (long)ball.direction[0] * ball.speed >> 14;
			long uy = (long)ball.direction[1] * ball.speed >> 14;
			long closing = (vx - ux) * nx + (vy - uy) * ny;
			// closing ≤ 0 means the pair separates, so balls still overlapping after a contact
			// aren't struck again.
			if (d2 >= 6710886400L || closing <= 0)
				continue;
			
			// equal balls: the struck one takes the speed along the line of centres
			long d = sqrt(d2);
			// (closing/d)·n/d is the relative velocity's part along the centres, divided before
			// multiplying to stay within a long; vx, vy change in place so a second ball struck
			// this ms sees the new velocity.
			long ix = closing / d * nx / d;
			long iy = closing / d * ny / d;
			setVelocity(vx -= ix, vy -= iy);
			ball.setVelocity(ux + ix, uy + iy);
			released = true;
			ball.released = true;
			lastMover = ball;
			touch(ball);
		}
	}
	
	private GameObject nearestPocket() {
		GameObject near = null;
		// With no pockets this returns null and gap stays Long.MAX_VALUE.
		gap = Long.MAX_VALUE;
		for (GameObject pocket = targetList; pocket != null; pocket = pocket.nextActive) {
			long dx = x - pocket.x;
			long dy = y - pocket.y;
			if (dx * dx + dy * dy < gap) {
				gap = dx * dx + dy * dy;
				near = pocket;
			}
		}
		
		return near;
	}
	
	private boolean outside() {
		// In 14-bit units: x from 12 to 80 px, y from -18 to -156 px.
		return x < 196608 || x > 1310720 || y > -294912 || y < -2555904;
	}
	
	// a cushion face or corner whose normal (mx, my) points to the ball; side spin kicks along it
	private void bounceOff(long mx, long my, GameObject what) {
		long vx = (long)direction[0] * speed >> 14;
		long vy = (long)direction[1] * speed >> 14;
		long vn = vx * mx + vy * my >> 14;
		// A ball already moving away isn't turned back while still inside the 2.5 px band.
		if (vn >= 0)
			return;
		
		long kick = sideSpin * 100L;
		// Subtracting 1.75·vn·m (28672/16384) returns 0.75 of the normal part (vn -1000 comes back
		// as 750); side spin adds sideSpin·100 along (-my, mx) and is halved.
		setVelocity(vx - (vn * 28672 * mx >> 28) - (kick * my >> 14), vy - (vn * 28672 * my >> 28) + (kick * mx >> 14));
		sideSpin /= 2;
		released = true;
		touch(what);
	}
	
	private void setVelocity(long vx, long vy) {
		// A zero vector keeps the old direction with speed 0; speed is capped at full power.
		long length = sqrt(vx * vx + vy * vy);
		if (length > 0) {
			direction[0] = (int)(vx * 16384 / length);
			direction[1] = (int)(vy * 16384 / length);
		}
		
		speed = (int)Math.min(length, 4096000);
	}
	
	private void drop(GameObject into) {
		touch(into);
		rest();
		sunk = true;
		hidden = true;
		pocket = into;
		state = 0;
		x = into.x;
		y = into.y;
		if (ghost != null) {
			updateSprite();
			sprite.setAnimation(0);
		}
	}
	
	private void rest() {
		speed = 0;
		spin[0] = 0;
		spin[1] = 0;
		sideSpin = 0;
		bounce = 0;
		bounceDecay = 0;
		released = false;
	}
	
	private void touch(GameObject what) {
		lastHit = what;
		// hit ends a ghost run after the current ms.
		hit = true;
		if (report)
			GameScreen.handleCollision(this, what);
	}
	
	private static long sqrt(long n) {
		long root = 0;
		// Bit-by-bit integer square root: the floor of √n for n ≥ 0.
		for (long bit = 1L << 62; bit != 0; bit >>= 2) {
			if (n >= root + bit) {
				n -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
		}
		
		return root;
	}
}
