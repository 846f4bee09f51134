package Sydetra;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite
{
	/** flags */
	public static final int F_PLAY_ONCE = 0x1;
	public static final int F_STOPPED   = 0x2;

	/** flags */
	public int              flags;

	/** the image */
	public Image            image;

	/** screen position */
	public int              x;
	public int              y;

	/** current frame */
	public int              frame;

	/** animation frame count and range */
	public int				frameCount;
	public int              firstFrame;
	public int				lastFrame;

	/** current frame dimensions */
	public int              frameWidth;
	public int              frameHeight;

	/** delay in updates between frames */
	private int			frameDelay;

	/** when this reaches zero, increase frame */
	private int             delayCounter;

	public AnimatedSprite(Image sprite, int frameCount)
	{
		//init references
		setImage(sprite, frameCount);

		//set flags
		flags = 0;

		//set default delay
		frameDelay = 1;

		//position the object offscreen
		y = 5000;
		x = 5000;
	}

	/**
	 * Drop the image reference.
	 */
	public final void release()
	{
		//references
		image = null;
	}

	/**
	 * Set image and animation extents.
	 */
	public final void setImage(Image sprite, int count)
	{
		// Setting the same image again leaves the frame and range untouched, so an animation in
		// progress keeps its place.
		if (image != sprite)
		{
			image = sprite;
			frame = 0;
			frameCount = count;
			firstFrame = 0;
			lastFrame = count;
			// Frame width is the strip width split evenly among frames; with no image or zero
			// frames the old size is kept.
			if (image != null && frameCount > 0)
			{
				frameWidth = image.getWidth() / frameCount;
				frameHeight = image.getHeight();
			}
		}
	}

	/**
	 * Set animation range.
	 * Will reset anim frame only if the new range is invalid
	 * for the current frame.
	 */
	public final void setFrameRange(int first, int count)
	{
		// A range that does not fit inside the frame count is ignored and the old range is kept.
		if (first >= frameCount) return;
		if (first + count > frameCount) return;

		//set the variables
		firstFrame = first;
		lastFrame = first + count;

		//in case we are at an undefined frame
		if (frame < firstFrame || frame >= lastFrame)
		{
			frame = firstFrame;
		}
	}

	/** Set delay between frames. */
	public final void setFrameDelay(int delay)
	{
		frameDelay = delay;
		delayCounter = frameDelay;
	}

	/** Paint the current frame, if it is on screen. */
	public final void paint(Graphics g)
	{
		if(image == null) return;

		//skip sprites that are off screen
		if (x > FruitCanvas.screenWidth  || x + frameWidth < 0
		 || y > FruitCanvas.screenHeight || y + frameHeight < 0)
		{
			return;
		}

		//clip to the frame and draw the strip shifted to it
		g.setClip(x, y, frameWidth, frameHeight);
		// The image holds frames side by side; it is shifted left by frame widths while the clip
		// shows only the current frame.
		g.drawImage(image, x - frame * frameWidth, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Set the sprite position (single point). */
	public final void setPosition(int pX, int pY)
	{
		//set the point
		x = pX;
		y = pY;
	}

	/** Update the frame, based on flags. */
	public final void advance()
	{
		if(0 != (flags & F_STOPPED)) return;

		/**
		 * Advance and loop the animation;
		 * a sprite played once stops on its last frame.
		 */
		if(--delayCounter <= 0)
		{
			delayCounter = frameDelay;
			frame++;
			if (frame >= lastFrame)
			{
				if (0 != ( flags & F_PLAY_ONCE ) )
				{
					// A sprite played once stays on its last frame and sets F_STOPPED, which
					// callers check to see that it is done.
					flags |= F_STOPPED;
					frame = lastFrame - 1;
					return;
				}
				frame = firstFrame;
				return;
			}
			if (frame < firstFrame)
			{
				if (0 != ( flags & F_PLAY_ONCE ) )
				{
					flags |= F_STOPPED;
					frame = firstFrame;
					return;
				}
				if (0 == ( flags & F_PLAY_ONCE ) )
				{
					frame = lastFrame;
				}
			}
		}
	}
}
