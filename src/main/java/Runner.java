/*
 * Models one of six figures, men or ghosts, that wait on a bank, walk to a two-seat boat, ride it,
 * go ashore, and can play an eating animation. update advances position and state once per tick
 * and moves the runner between the rightBank, leftBank and boat arrays of GameScreen.game. draw
 * renders from state, x, y and frame, shifted by the boat animation offset. The sprites are static
 * and shared, and loadImages must run before any runner is built, since the constructor reads
 * bodyImages.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Runner {

	/**
	 * 当前帧值
	 */
	public int frame;

	/**
	 * 站位序号 (0..5)
	 */
	public int lane;

	/**
	 * 0=wait,1=walking to boat,2=onboat,3=going ashore,4=eating
	 */
	public int state;

	public boolean arrived = false;

	/**
	 * 0左边,1右边.当state==1时,控制方向
	 */
	public int direction;

	public int x, y;

	public int timer;

	public static Image selImage;

	public static Image[] bodyImages;

	public static Image oarImage;

	public Image image;

	/**
	 * 变种index 0=man,1=ghost
	 */
	public int variant = 0;

	public boolean selected;

	//变量。为桨的动画效果
	public static int tick;

	//右岸站位的横坐标
	public short[] rightLanesX = {125, 132, 139, 148, 156, 164};

	//左岸站位的横坐标
	public short[] leftLanesX = {36, 28, 21, 12, 4, -4};

	public boolean onLeftBank;

	// 0左小船,1右小船
	public int slot = 0;

	public static Image[] eatImages;

	public static void loadImages() {
		if (Runner.bodyImages == null) {
			Runner.bodyImages = new Image[] {
				GameScreen.loadImage("/man"),
				GameScreen.loadImage("/ghost")};
			Runner.oarImage = GameScreen.loadImage("/oar");
			Runner.selImage = GameScreen.loadImage("/sel");
			Runner.eatImages = new Image[] {
				GameScreen.loadImage("/eat"),
				GameScreen.loadImage("/eat1")};
		}
	}

	public Runner(int index) {
		// Indexes 0-2 give variant 0 and 3-5 give variant 1; the same index becomes the lane, so
		// lane stays within the six-entry lane tables, and every runner starts on the right bank
		// at y 84.
		variant = index / 3; // index 0 1 2 = 男,3 4 5 = 鬼
		image = bodyImages[variant];
		this.lane = index;
		x = rightLanesX[lane];
		y = 84;
		onLeftBank = false;
	}

	/*-------------------------------------------------------------------------
	 * draw
	-------------------------------------------------------------------------*/
	public final void draw(Graphics g) {
		// Everything is shifted left by the boat animation offset, so a boatAnim of 3 draws the
		// runner 3 pixels further left.
		int dx = -GameScreen.game.boatAnim;

		g.setClip(0, 0, 176, 220);
		if (selected && !GameScreen.game.moving) {
			g.drawImage(selImage, x + 4 + dx,
				y - selImage.getHeight(), 0);
		}
		switch (state) {
		// A waiting runner is snapped to its lane's x on every draw, which also places a runner
		// that has just finished eating.
		case 0: //wait
			if (onLeftBank) {
				x = leftLanesX[lane];
			} else {
				x = rightLanesX[lane];
			}
			if (variant == 0) {
				// The clip window is one frame wide, so the image offset decides which part of the
				// strip is seen; on the left bank the mirrored strip is drawn at a different
				// offset.
				g.setClip(x + dx, y, 15, 30);
				if (onLeftBank) {
					g.drawRegion(image, 0, 0, image.getWidth(),
						image.getHeight(), Sprite.TRANS_MIRROR, x - 14 - 27 + dx,
						y, 0);
				} else {
					g.drawImage(image, x - 14 + dx, y, 0);
				}
			} else if (variant == 1) {
				g.setClip(x + dx, y, 16, 28);
				if (onLeftBank) {
					g.drawRegion(image, 0, 0, image.getWidth(),
						image.getHeight(), Sprite.TRANS_MIRROR, x - 14 - 27 + dx,
						y, 0);
				} else {
					g.drawImage(image, x - 15 + dx, y, 0);
				}
			}
			break;
		case 1: //walking
			if (direction == 1) {
				if (variant == 0) {
					g.setClip(x + dx, y, 15, 30);
					if (arrived) {
						g.drawRegion(image, 0, 0, image.getWidth(),
							image.getHeight(), Sprite.TRANS_MIRROR, x + dx,
							y, 0);
					} else {
						// Subtracting frame % 2 times the frame width alternates the visible frame
						// each tick; for example, frame 3 shifts the strip 15 pixels left.
						g.drawRegion(image, 0, 0, image.getWidth(),
							image.getHeight(), Sprite.TRANS_MIRROR, x - 14 - 27 - (frame % 2) * 15 + dx,
							y, 0);
					}
				} else if (variant == 1) {
					g.setClip(x + dx, y, 15, 30);
					if (arrived) {
						g.drawRegion(image, 0, 0, image.getWidth(),
							image.getHeight(), Sprite.TRANS_MIRROR, x + dx,
							y, 0);
					} else {
						g.drawRegion(image, 0, 0, image.getWidth(),
							image.getHeight(), Sprite.TRANS_MIRROR, x - 14 - 29 - (frame % 2) * 15 + dx,
							y, 0);
					}
				}
			} else {
				if (variant == 0) {
					g.setClip(x + dx, y, 14, 30);
					if (arrived) {
						g.drawImage(image, x + dx, y, 0);
					} else {
						g.drawImage(image, x - (frame % 2) * 14 + dx, y, 0);
					}
				} else if (variant == 1) {
					g.setClip(x + dx, y, 15, 30);
					if (arrived) {
						g.drawImage(image, x + dx, y, 0);
					} else {
						g.drawImage(image, x - (frame % 2) * 15 + dx, y, 0);
					}
				}
			}
			break;
		case 2: //onboat
			// On the boat, x follows boatX: seat 0 is 10 pixels in and seat 1 is 22, so a boatX of
			// 50 puts seat 1 at 72, and y drops to 93.
			x = GameScreen.game.boatX;
			if (slot == 0) {
				x += 10;
			} else {
				x += 22;
			}
			y = 93;
			if (direction == 0) {
				if (variant == 0) {
					g.setClip(x + dx, y, 13, 23);
					g.drawImage(image, x + dx - 30 - (frame % 2) * 13, y, 0);
				} else if (variant == 1) {
					g.setClip(x + dx, y, 14, 23);
					g.drawImage(image, x + dx - 31 - (frame % 2) * 14, y, 0);
				}
				// The clip is widened again before the oar is drawn, and the oar alternates
				// between mirrored and plain on the parity of the shared tick.
				g.setClip(0, 0, 176, 220);
				if (tick % 2 == 0) {
					g.drawRegion(oarImage, 0, 0, oarImage.getWidth(),
						oarImage.getHeight(), Sprite.TRANS_MIRROR, x - 11 + dx,
						110, 0);
				} else {
					g.drawImage(oarImage, x + 2 + dx, 110, 0);
				}
			} else {
				if (variant == 0) {
					g.setClip(x + dx, y, 13, 23);
					g.drawRegion(image, 0, 0, image.getWidth(),
						image.getHeight(), Sprite.TRANS_MIRROR, x - 14 - 1 - (frame % 2) * 13 + dx,
						y, 0);
				} else if (variant == 1) {
					g.setClip(x + dx, y, 14, 23);
					g.drawRegion(image, 0, 0, image.getWidth(),
						image.getHeight(), Sprite.TRANS_MIRROR, x - 14 - (frame % 2) * 14 + dx,
						y, 0);
				}
				g.setClip(0, 0, 176, 220);
				if (tick % 2 == 0) {
					g.drawRegion(oarImage, 0, 0, oarImage.getWidth(),
						oarImage.getHeight(), Sprite.TRANS_MIRROR, x - 2 + dx,
						110, 0);
				} else {
					g.drawImage(oarImage, x + 11 + dx, 110, 0);
				}
			}
			break;
		case 3: //going ashore
			if (direction == 0) {
				if (variant == 0) {
					g.setClip(x + dx, y, 14, 30);
					g.drawImage(image, x + dx - (frame % 2) * 14, y, 0);
				} else if (variant == 1) {
					g.setClip(x + dx, y, 15, 30);
					g.drawImage(image, x + dx - (frame % 2) * 15, y, 0);
				}
			} else {
				if (variant == 0) {
					g.setClip(x + dx, y, 15, 30);
					g.drawRegion(image, 0, 0, image.getWidth(),
						image.getHeight(), Sprite.TRANS_MIRROR, x - 14 - 27 - (frame % 2) * 15 + dx,
						y, 0);
				} else if (variant == 1) {
					g.setClip(x + dx, y, 15, 30);
					g.drawRegion(image, 0, 0, image.getWidth(),
						image.getHeight(), Sprite.TRANS_MIRROR, x - 14 - 29 - (frame % 2) * 15 + dx,
						y, 0);
				}
			}
			break;
		case 4: //eat
			// Only ghosts draw anything while eating, and the frame < 2 test keeps the index
			// inside the two eat images.
			if (variant == 1) { // ghost
				if (frame < 2) {
					if (onLeftBank) {
						g.drawRegion(eatImages[frame], 0, 0, eatImages[frame].getWidth(),
							eatImages[frame].getHeight(), Sprite.TRANS_MIRROR, x + dx,
							y, 0);
					} else {
						g.drawImage(eatImages[frame], x + dx, y, 0);
					}
				}
			}
			break;
		}
	}

	/*-------------------------------------------------------------------------
	 * update
	-------------------------------------------------------------------------*/
	public final void update() {
		switch (state) {
		case 1: //walking
			frame++;
			// Walking right from the left bank ends at x 50, and walking left from the right bank
			// ends at x 127. The tick that sets arrived only moves the runner; the next tick takes
			// it off its bank and into its boat slot. From right lane 5 at x 164, reaching 127
			// takes 19 steps of 2 pixels.
			if (direction == 1) {
				if (arrived) {
					GameScreen.game.leftBank[lane] = null;
					GameScreen.game.boat[slot] = this;
					state = 2;
					arrived = false;
				} else {
					x += 2;
					if (x >= 50) {
						arrived = true;
					}
				}
			} else {
				if (arrived) {
					GameScreen.game.rightBank[lane] = null;
					GameScreen.game.boat[slot] = this;
					state = 2;
					arrived = false;
				} else {
					x -= 2;
					if (x <= 127) {
						arrived = true;
					}
				}
			}
			break;
		case 3: //togrand
			frame++;
			// Going ashore, the runner is back at bank height 84 and walks 2 pixels per tick until
			// it reaches or passes its lane x. There it is snapped onto the lane, registered on
			// that bank and removed from its boat slot.
			y = 84;
			if (direction == 0) {
				x -= 2;
				if (x <= leftLanesX[lane]) {
					x = leftLanesX[lane];
					GameScreen.game.leftBank[lane] = this;
					GameScreen.game.boat[slot] = null;
					state = 0;
					onLeftBank = true;
					if (GameScreen.game.musicPlayer != null) {
						GameScreen.game.musicPlayer.playTrack(1);
					}
				}
			} else {
				x += 2;
				if (x >= rightLanesX[lane]) {
					x = rightLanesX[lane];
					GameScreen.game.rightBank[lane] = this;
					GameScreen.game.boat[slot] = null;
					state = 0;
					onLeftBank = false;
				}
			}
			break;
		case 4: //eat
			// Because of the post-increment, timer values 0 to 4 return early, so each eat frame
			// lasts six updates and the animation ends after twelve; the runner then waits again
			// and countdown is decremented, balancing beginEating.
			if (timer++ <= 4) {
				return;
			}
			timer = 0;
			frame++;
			if (frame >= 2) {
				state = 0;
				GameScreen.game.countdown--;
			}
			break;
		}
	}

	/*-------------------------------------------------------------------------
	 * beginEating
	-------------------------------------------------------------------------*/
	public final void beginEating() {
		// Resetting frame and timer to 0 gives the full two-frame animation, and countdown counts
		// the runners that are still eating.
		frame = 0;
		timer = 0;
		state = 4;
		GameScreen.game.countdown++;
	}

}
