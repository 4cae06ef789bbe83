/*
 * Plays one animation sequence of a ResourceManager cell as a stack of sprite layers. start or
 * restartAt loads each layer's texture and oriented offset, update advances one frame index shared
 * by all layers, and draw paints every layer through the GL batch. interrupt plays another
 * sequence once; when it runs out, update resumes the saved sequence and reports the ended id to
 * the listener through OpcodeDispatcher. collidesWith compares per-pixel masks that are built
 * lazily and cached in ResourceManager, and start must run before draw or update.
 */
package platforms.Android;

import app.cache.BitMask;
import app.cache.MapSection;
import app.cache.ObjectLayer;
import app.engine.OpcodeDispatcher;
import app.CupidGameScreen;
import platforms.Android.tools.BatchPainter;
import platforms.Android.tools.Texture;
import platforms.render.Recyclable;
import platforms.render.ResourceManager;
import platforms.render.SpriteDef;
import platforms.render.SpriteGroupDef;
import platforms.render.TileCoord;

import android.graphics.Bitmap;

import java.io.IOException;

public class AnimatedSprite implements Recyclable {
	private int drawWidth;
	private int drawHeight;
	private TileCoord template;
	/**
	 * Per-layer offsets within the cell after the current transform is applied; offsetX and
	 * offsetY below hold the whole sprite's position.
	 */
	private int[] offsetsX, offsetsY;
	private int offsetX, offsetY;
	private int transform;
	private Texture[] textures;
	private SpriteDef[] frames;
	private SpriteGroupDef sequence;
	private long elapsed;
	private int frameIndex;
	private MapSection listener;
	/**
	 * Set while an interrupting sequence plays, so update resumes savedSequence instead of
	 * looping.
	 */
	public boolean interrupted;
	private SpriteGroupDef savedSequence;
	/**
	 * While false, interrupt and restartAt are ignored; interrupt sets it from loopBack, and
	 * update sets it back to true when the interrupting sequence ends.
	 */
	private boolean finished = true;
	/**
	 * Shared by all instances as the in/out array for ObjectLayer.applyOrientation.
	 */
	private static final int[] scratch = new int[5];

	/**
	 * Releases the current layers' images before taking the new group's textures and raw offsets.
	 * The arrays are reused when large enough, so they may be longer than frames, and every loop
	 * runs to frames.length. setTransform then reorients the offsets.
	 */
	private void loadSequence(int seq) {
		SpriteGroupDef group = ResourceManager.getAnimation(template.index, seq);
		if (frames != null) {
			for (SpriteDef def : frames) {
				ResourceManager.releaseImage(def.imageKey);
			}
		}

		sequence = group;
		frames = sequence.sprites;
		if (textures == null || textures.length < frames.length) {
			textures = new Texture[frames.length];
		}

		if (offsetsX == null || offsetsX.length < frames.length) {
			offsetsX = new int[frames.length];
			offsetsY = new int[frames.length];
		}

		for (int i = 0; i < frames.length; i++) {
			textures[i] = ResourceManager.getImage(frames[i].imageKey, "images", true);
			offsetsX[i] = frames[i].offsetX;
			offsetsY[i] = frames[i].offsetY;
		}
		drawWidth = template.pixelWidth;
		drawHeight = template.pixelHeight;
		setTransform(transform);
		setFrameIndex(0);
	}
	

	/**
	 * Rewrites one layer's entry in offsetsX/offsetsY for the current transform; on the early
	 * return the value loadSequence copied stays.
	 */
	private void computeFrameOffsets(int frame) {
		SpriteDef def = frames[frame];
		int fx = def.offsetX;
		int fy = def.offsetY;
		int w = def.width;
		int h = def.height;
		
		// a frame at the origin that fills the whole cell needs no adjustment
		if (fx == 0 && fy == 0 && w == template.pixelWidth && h == template.pixelHeight)
			return;
		
		// Values are doubled going in and halved coming out, so results stay in pixels; for
		// example, offset 3 enters as 6 and returns as 3 if the transform leaves it unchanged.
		scratch[0] = 0;
		scratch[1] = fx * 2;
		scratch[2] = fy * 2;
		scratch[3] = w * 2;
		scratch[4] = h * 2;
		ObjectLayer.applyOrientation(scratch, transform, template.pixelWidth, template.pixelHeight, null);
		offsetsX[frame] = scratch[1] / 2;
		offsetsY[frame] = scratch[2] / 2;

	}

	/**
	 * Gets the layer's mask for the current frameIndex and transform. On a cache miss it copies
	 * that region's pixels out of the decoded bitmap, then stores the mask with
	 * ResourceManager.setMask.
	 */
	private final BitMask getFrameImage(int frame) {
		SpriteDef def = frames[frame];
		int index;
		if (def.regionIndices.length > 1) {
			index = def.regionIndices[frameIndex];
		} else {
			index = def.regionIndices[0];
		}
		BitMask mask = ResourceManager.getMask(def, index, transform);
		if (mask == null) {
			Texture texture = ResourceManager.getImage(def.imageKey, "images", false);
			int[] buffer = new int[def.width * def.height];
			// Region coordinates are fractions of the texture size, with 0x4000 as the full size;
			// for example, x 0x2000 on a 256-pixel-wide texture starts at pixel 128.
			int x = texture.getWidth() * def.regions[index][0] / 0x4000;
			int y = texture.getHeight() * def.regions[index][1] / 0x4000;
			int width = def.width;
			int height = def.height;
			try {
				Bitmap bitmap = texture.decodeBitmap();
				bitmap.getPixels(buffer, 0, width, x, y, width, height);
				bitmap.recycle();
			} catch (IOException ex) {
				throw new RuntimeException();
			}
			
			ResourceManager.releaseImage(def.imageKey);
			mask = new BitMask(buffer, def.width, def.height, transform);
			ResourceManager.setMask(def, index, transform, mask);
		}
		return mask;
	}

	public void setTransform(int transform) {
		this.transform = transform;
		for (int i = 0; i < frames.length; i++) {
			computeFrameOffsets(i);
		}
		if (ObjectLayer.isTransformed(transform)) {
			drawWidth = template.pixelHeight;
			drawHeight = template.pixelWidth;
		} else {
			drawWidth = template.pixelWidth;
			drawHeight = template.pixelHeight;
		}
	}


	public void setOffset(int offx, int offy) {
		offsetX = offx;
		offsetY = offy;
	}

	public void start(int ani, int seq, MapSection listener) {
		template = ResourceManager.getCell(ani);
		this.listener = listener;
		transform = 0;
		setOffset(0, 0);
		loadSequence(seq);
		
	}

	/**
	 * Saves the current sequence only on the first interrupt, so nested interrupts still return to
	 * the original. interrupted is set after restartAt because restartAt clears it.
	 */
	public void interrupt(int animation, boolean loopBack) {
		if (finished) {
			if (!interrupted) {
				savedSequence = sequence;
			}
			restartAt(animation);
			interrupted = true;
			finished = loopBack;
		}
	}

	public void draw(CanvasGraphics g) {
		GLContext.gl.glLoadIdentity();
		BatchPainter batch = GLContext.batch;
		for (int i = 0; i < frames.length; i++) {
			SpriteDef def = frames[i];
			Texture texture = textures[i];
			int index = def.regionIndices.length > 1 ? def.regionIndices[frameIndex] : def.regionIndices[0];
			// Maps transform to a rotation and a flip flag (0 or 2); for example, 4 becomes 270
			// with flip and 5 becomes 90 without. Unlisted values fall into case 0 and draw
			// unrotated.
			switch (transform) {
			default:
			case 0:
				batch.drawQuad(texture, offsetX + CupidGameScreen.offsetX + offsetsX[i], offsetY + CupidGameScreen.offsetY + offsetsY[i], 0, def.width, def.height, def.regions[index][0], def.regions[index][1], def.regions[index][2], def.regions[index][3], 0, 0);
				break;
			case 2:
				batch.drawQuad(texture, offsetX + CupidGameScreen.offsetX + offsetsX[i], offsetY + CupidGameScreen.offsetY + offsetsY[i], 0, def.width, def.height, def.regions[index][0], def.regions[index][1], def.regions[index][2], def.regions[index][3], 0, 2);
				break;
			case 4:
				batch.drawQuad(texture, offsetX + CupidGameScreen.offsetX + offsetsX[i], offsetY + CupidGameScreen.offsetY + offsetsY[i], 0, def.width, def.height, def.regions[index][0], def.regions[index][1], def.regions[index][2], def.regions[index][3], 270, 2);
				break;
			case 3:
				batch.drawQuad(texture, offsetX + CupidGameScreen.offsetX + offsetsX[i], offsetY + CupidGameScreen.offsetY + offsetsY[i], 0, def.width, def.height, def.regions[index][0], def.regions[index][1], def.regions[index][2], def.regions[index][3], 180, 0);
				break;
			case 1:
				batch.drawQuad(texture, offsetX + CupidGameScreen.offsetX + offsetsX[i], offsetY + CupidGameScreen.offsetY + offsetsY[i], 0, def.width, def.height, def.regions[index][0], def.regions[index][1], def.regions[index][2], def.regions[index][3], 180, 2);
				break;
			case 7:
				batch.drawQuad(texture, offsetX + CupidGameScreen.offsetX + offsetsX[i], offsetY + CupidGameScreen.offsetY + offsetsY[i], 0, def.width, def.height, def.regions[index][0], def.regions[index][1], def.regions[index][2], def.regions[index][3], 90, 2);
				break;
			case 5:
				batch.drawQuad(texture, offsetX + CupidGameScreen.offsetX + offsetsX[i], offsetY + CupidGameScreen.offsetY + offsetsY[i], 0, def.width, def.height, def.regions[index][0], def.regions[index][1], def.regions[index][2], def.regions[index][3], 90, 0);
				break;
			case 6:
				batch.drawQuad(texture, offsetX + CupidGameScreen.offsetX + offsetsX[i], offsetY + CupidGameScreen.offsetY + offsetsY[i], 0, def.width, def.height, def.regions[index][0], def.regions[index][1], def.regions[index][2], def.regions[index][3], 270, 0);
				break;
			}
			
		}
	}
	
	public boolean isFinished() {
		return finished;
	}

	/**
	 * Once elapsed reaches frameDelay, it advances by whole delays and drops the remainder: delay
	 * 100 with 250 elapsed moves two frames and resets elapsed to 0. Returns false only when a
	 * resumed sequence has a single frame.
	 */
	public boolean update(long delta) {
		boolean redraw = true;
		elapsed += delta;
		int delay = sequence.frameDelay;
		if (delay <= elapsed) {
			frameIndex += (int)elapsed / delay;
			elapsed = 0;
			if (frameIndex >= sequence.frameCount) {
				if (interrupted) {
					if (savedSequence != null) {
						int anim = sequence.id;
						// finished must be true before restartAt, which otherwise ignores the
						// call; the ended id is read first because restartAt replaces sequence.
						finished = true;
						restartAt(savedSequence.id);
						savedSequence = null;
						interrupted = false;
						redraw = getFrameCount() > 1;
						OpcodeDispatcher.INSTANCE.appendOrder(listener, anim);
					} else {
						throw new RuntimeException("Finished running once with no animation to resume to!");
					}
				} else {
					frameIndex %= sequence.frameCount;
				}
			}
			setFrameIndex(frameIndex);
		}
		return redraw;
	}

	/**
	 * Tests every layer pair at current positions; the left mask receives the call, so the x shift
	 * is never negative, though y can be.
	 */
	public boolean collidesWith(AnimatedSprite other) {
		for (int i = 0; i < frames.length; i++) {
			BitMask mask = getFrameImage(i);
			int x1 = offsetX + offsetsX[i];
			int y1 = offsetY + offsetsY[i];
			for (int j = 0; j < other.frames.length; j++) {
				int x2 = other.offsetX + other.offsetsX[j];
				int y2 = other.offsetY + other.offsetsY[j];
				BitMask otherMask = other.getFrameImage(j);
				if (x1 > x2) {
					if (otherMask.overlaps(mask, x1 - x2, y1 - y2)) {
						return true;
					}
				} else {
					if (mask.overlaps(otherMask, x2 - x1, y2 - y1)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void reset() {
		interrupted = false;
		listener = null;
		transform = 0;
		template = null;
		textures = null;
		frames = null;
		sequence = null;
		elapsed = 0;
		frameIndex = 0;
		finished = true;
		savedSequence = null;
		drawWidth = drawHeight = 0;
		offsetsX = offsetsY = null;
	}

	public void restartAt(int seq) {
		if (finished) {
			loadSequence(seq);
			elapsed = 0;
			interrupted = false;
		}
	}
	
	public int getSequenceId() {
		return sequence.id;
	}
	
	public int getFrameCount() {
		return sequence.frameCount;
	}

	public void setFrameIndex(int i) {
		frameIndex = i;
	}
	

	/**
	 * Flushes batched quads before releasing the images; afterwards frames is null until start
	 * runs again.
	 */
	public void dispose() {
		GLContext.batch.flush();
		for (int i = 0; i < frames.length; i++) {
			ResourceManager.releaseImage(frames[i].imageKey);
		}
		sequence = null;
		offsetsX = null;
		offsetsY = null;
		frames = null;
		textures = null;
		listener = null;
	}
}
