/*
 * Sprite draws one frame of a bitmap split into a grid, moves that frame by a tick-driven speed,
 * steps an animation toward a target frame and tests overlap through up to three collision
 * rectangles. Instances come from a static free list: initPool fills it, createSprite pops an
 * entry and resets it through setValue, and destroy releases the bitmap and pushes the sprite
 * back. Positions are 16.16 fixed point. draw shifts them to pixels, clips to one frame cell and
 * offsets the whole bitmap so the chosen cell lands inside the clip. update is meant to run once
 * per game tick after GameVars.s_iFrameTick is set. drawString and drawDigits reuse one sprite as
 * a strip of glyphs.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {

	/**
	 * Number of free sprites at the bottom of s_objPool. Slots at this index and above are empty
	 * because createSprite nulls them when it hands a sprite out.
	 */
	private static int			s_iNbPool = 0;

	private static Sprite		s_objPool[] = new Sprite[ GameConst.s_iNbMaxSpritePool ];
	/**
	 * True while the sprite sits in the free list. Every method below except the setters and
	 * destroy prints a stack trace when this is set, then carries on anyway.
	 */
	private boolean				m_bInPool = true;

	Bitmap						m_bmpBitmap;
	// positions are stored as 16.16 fixed point
	public int					m_iX;
	public int					m_iY;
	/**
	 * Unlike m_iX and m_iY, these hold one frame's width and height in whole pixels.
	 */
	public int					m_iCX;
	public int					m_iCY;
	/**
	 * Pixel shift applied to the whole bitmap when drawing, so that the current frame's cell lines
	 * up with the clip rectangle. setFrame sets it to zero or a negative value.
	 */
	private int					m_iOffsetX;
	private int					m_iOffsetY;
	int							m_iNbFrameX;
	int							m_iNbFrameY;
	private boolean				m_bCyclic;
	/**
	 * update moves m_iCurFrame one step toward m_iTargetFrame. A cyclic animation jumps back to
	 * this frame once it reaches the target.
	 */
	private int					m_iStartFrame;
	public int					m_iCurFrame;
	private int					m_iTargetFrame;
	public int					m_iDelayFrame;
	/**
	 * Countdown in the same units as GameVars.s_iFrameTick. The frame advances when it drops below
	 * zero.
	 */
	private int					m_iCurDelay;
	boolean						m_bAnimate;
	private int					m_iSpeedX;
	private int					m_iSpeedY;
	/**
	 * Interval between movement steps. Zero turns movement off. m_iSpeedX and m_iSpeedY are whole
	 * pixels, shifted to 16.16 at each step.
	 */
	private int					m_iSpeedDelay;
	private int					m_iCurSpeedDelay;
	boolean						m_bIsBomb;

	public static final int		s_iMaxNbSubCollisionRect = 3;
	public int					m_iNbSubCollisionRect = 0;
	/**
	 * Each row is {x, y, width, height} in pixels, relative to the sprite's pixel position and
	 * read through the X, Y, CX and CY indices.
	 */
	public int					m_rcCollisionRect[][] = new int[ s_iMaxNbSubCollisionRect ][ 4 ];

	private static final int	X = 0;
	private static final int	Y = 1;
	private static final int	CX = 2;
	private static final int	CY = 3;

	private Sprite() {
	}

	private Sprite( Bitmap p_bmpBitmap, int p_iNbFrameX, int p_iNbFrameY ) {
		setValue( p_bmpBitmap, p_iNbFrameX, p_iNbFrameY );
	}

	private Sprite( String p_csResource, int p_iNbFrameX, int p_iNbFrameY ) {
		setValue( p_csResource, p_iNbFrameX, p_iNbFrameY );
	}

	/**
	 * Until this runs, s_iNbPool is 0 and both createSprite overloads allocate new objects.
	 */
	static void initPool() {
		for ( int i = 0; i < GameConst.s_iNbMaxSpritePool; i++ ) {
			s_objPool[ i ] = new Sprite();
		}
		s_iNbPool = 99;
	}

	/**
	 * Pops the top of the free list. With 5 free sprites, it takes slot 4, clears that slot and
	 * leaves 4 free. An empty list falls back to a new allocation.
	 */
	static Sprite createSprite( String p_csResource, int p_iNbFrameX, int p_iNbFrameY ) {
		Sprite obj;
		if ( s_iNbPool <= 0 ) {
			System.out.println( "Sprite::createSprite (pool is empty, allocating a new object)" );
			return new Sprite( p_csResource, p_iNbFrameX, p_iNbFrameY );
		} else {
			obj = s_objPool[--s_iNbPool];
			s_objPool[s_iNbPool] = null;
			obj.setValue( p_csResource, p_iNbFrameX, p_iNbFrameY );
			obj.m_bInPool = false;
			return obj;
		}
	}

	/**
	 * Same as the resource overload, but the given bitmap is shared; setValue adds one reference
	 * to it.
	 */
	static Sprite createSprite( Bitmap p_bmpBitmap, int p_iNbFrameX, int p_iNbFrameY ) {
		Sprite obj;
		if ( s_iNbPool <= 0 ) {
			System.out.println( "Sprite::createSprite (pool is empty, allocating a new object)" );
			return new Sprite( p_bmpBitmap, p_iNbFrameX, p_iNbFrameY );
		} else {
			obj = s_objPool[--s_iNbPool];
			s_objPool[s_iNbPool] = null;
			obj.setValue( p_bmpBitmap, p_iNbFrameX, p_iNbFrameY );
			return obj;
		}
	}

	/**
	 * The decRef after setValue cancels the addRef that setValue makes, so the net reference
	 * change on the bitmap is whatever createBitmap gave.
	 */
	public final void setValue( String p_csResource, int p_iNbFrameX, int p_iNbFrameY ) {
		m_bmpBitmap = Bitmap.createBitmap( p_csResource );
		setValue( m_bmpBitmap, p_iNbFrameX, p_iNbFrameY );
		m_bmpBitmap.decRef();
	}

	/**
	 * The frame size comes from the bitmap. A 128x32 bitmap with 4x1 frames gives m_iCX = 32 and
	 * m_iCY = 32, and a frame count of zero would divide by zero. m_iCurFrame starts at -1 so the
	 * first setFrame(0) is not skipped by its equality check.
	 */
	public final void setValue( Bitmap p_bmpBitmap, int p_iNbFrameX, int p_iNbFrameY ) {
		m_bmpBitmap = p_bmpBitmap;
		m_bmpBitmap.addRef();
		m_iNbFrameX = p_iNbFrameX;
		m_iNbFrameY = p_iNbFrameY;
		m_iX = 0;
		m_iY = 0;
		m_iOffsetX = 0;
		m_iOffsetY = 0;
		m_iCX = m_bmpBitmap.getWidth() / m_iNbFrameX;
		m_iCY = m_bmpBitmap.getHeight() / m_iNbFrameY;
		m_iDelayFrame = 60;
		m_iCurFrame = -1;
		m_bAnimate = false;
		m_iNbSubCollisionRect = 0;
		m_iCurSpeedDelay = 0;
		m_iSpeedDelay = 0;
		m_iSpeedX = 0;
		m_iSpeedY = 0;
		m_bInPool = false;
	}

	/**
	 * When the pool is full, the sprite is only released from its bitmap and is not recycled, so
	 * m_bInPool stays false.
	 */
	public final void destroy() {
		m_bmpBitmap.destroy();
		if ( s_iNbPool >= GameConst.s_iNbMaxSpritePool ) {
			System.out.println( "Sprite::destroy (pool overflow, allocate more space for pool!!)" );
			return;
		}
		m_bInPool = true;
		s_objPool[s_iNbPool++] = this;
	}

	/**
	 * An index of 3 or more is silently ignored. The count grows to the highest index plus one, so
	 * setting only rectangle 2 also makes rectangles 0 and 1 count, with whatever values they
	 * hold.
	 */
	public final void setSubCollisionRectangle( int p_iCollisionRect, int p_iX, int p_iY, int p_iCX, int p_iCY ) {
		if ( m_bInPool ) {
			try {
				throw new Exception( "cannot access a pool object" );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		if ( p_iCollisionRect >= s_iMaxNbSubCollisionRect )
			return;
		if ( m_iNbSubCollisionRect < p_iCollisionRect + 1 )
			m_iNbSubCollisionRect = p_iCollisionRect + 1;
		m_rcCollisionRect[p_iCollisionRect][X] = p_iX;
		m_rcCollisionRect[p_iCollisionRect][Y] = p_iY;
		m_rcCollisionRect[p_iCollisionRect][CX] = p_iCX;
		m_rcCollisionRect[p_iCollisionRect][CY] = p_iCY;
	}

	/**
	 * Compares every pair of rectangles in whole pixels and stops at the first overlap. The
	 * comparisons use >= and <=, so touching edges count: a box spanning x 10..15 meets one
	 * starting at x 15. A sprite with no rectangles never intersects.
	 */
	public final boolean isIntersect( Sprite p_objSprite ) {
		if ( m_bInPool ) {
			try {
				throw new Exception( "cannot access a pool object" );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		int i, j;
		boolean bReturn = false;
		int iAX1 = m_iX >> 16;
		int iAY1 = m_iY >> 16;
		int iBX1 = p_objSprite.m_iX >> 16;
		int iBY1 = p_objSprite.m_iY >> 16;
		try {
			for ( i = 0; i < p_objSprite.m_iNbSubCollisionRect; i++ ) {
				for ( j = 0; j < m_iNbSubCollisionRect; j++ ) {
					if ( ( iAY1 + m_rcCollisionRect[j][Y] + m_rcCollisionRect[j][CY] >= iBY1
							+ p_objSprite.m_rcCollisionRect[i][Y] && iAY1 + m_rcCollisionRect[j][Y] <= iBY1
							+ p_objSprite.m_rcCollisionRect[i][Y] + p_objSprite.m_rcCollisionRect[i][CY] )
							&& ( iAX1 + m_rcCollisionRect[j][X] + m_rcCollisionRect[j][CX] >= iBX1
									+ p_objSprite.m_rcCollisionRect[i][X] && iAX1 + m_rcCollisionRect[j][X] <= iBX1
									+ p_objSprite.m_rcCollisionRect[i][X] + p_objSprite.m_rcCollisionRect[i][CX] ) ) {
						bReturn = true;
						break;
					}
				}
				if ( bReturn ) {
					break;
				}
			}
		} catch ( Exception e ) {
			System.out.println( "exception" );
			e.printStackTrace();
		}
		return bReturn;
	}

	/**
	 * Frames are numbered row by row. With 4 columns and 32-pixel cells, frame 6 is column 2, row
	 * 1, giving offsets -64 and -32. Negative frames are ignored. On a multi-frame sheet, an
	 * out-of-range frame wraps to 0.
	 */
	public final void setFrame( int p_iCurFrame ) {
		if ( m_bInPool ) {
			try {
				throw new Exception( "cannot access a pool object" );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		if ( m_iCurFrame == p_iCurFrame || p_iCurFrame < 0 )
			return;
		if ( p_iCurFrame >= m_iNbFrameX * m_iNbFrameY && ( m_iNbFrameX > 1 || m_iNbFrameY > 1 ) ) {
			setFrame( 0 );
			System.out.println( "setFrame" );
			return;
		}
		m_iCurFrame = p_iCurFrame;
		if ( m_iNbFrameX > 1 )
			m_iOffsetX = -( p_iCurFrame % m_iNbFrameX ) * m_iCX;
		else
			m_iOffsetX = 0;
		if ( m_iNbFrameY > 1 )
			m_iOffsetY = -( p_iCurFrame / m_iNbFrameX ) * m_iCY;
		else
			m_iOffsetY = 0;
	}

	/**
	 * The start frame is shown at once. m_iCurDelay is not reset, so the first step's timing
	 * depends on the countdown left over from before.
	 */
	public final void setAnimation( int p_iStartFrame, int p_iTargetFrame, boolean p_bCyclic, int p_iDelayFrame ) {
		if ( m_bInPool ) {
			try {
				throw new Exception( "cannot access a pool object" );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		m_iStartFrame = p_iStartFrame;
		m_iTargetFrame = p_iTargetFrame;
		setFrame( m_iStartFrame );
		m_bCyclic = p_bCyclic;
		m_iDelayFrame = p_iDelayFrame;
		m_bAnimate = true;
	}

	/**
	 * Animates from wherever the sprite currently is; the delay stays unchanged.
	 */
	public final void setTargetFrame( int p_iTargetFrame, boolean p_bCyclic ) {
		if ( m_bInPool ) {
			try {
				throw new Exception( "cannot access a pool object" );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		m_iStartFrame = m_iCurFrame;
		m_iTargetFrame = p_iTargetFrame;
		m_bCyclic = p_bCyclic;
		m_bAnimate = true;
	}

	/**
	 * Copies collision rectangles and animation state, but not the bitmap or the position. Because
	 * setTargetFrame runs after setFrame, the target's start frame becomes the copied current
	 * frame, not this sprite's start frame.
	 */
	public final void copyTo( Sprite p_bmpTarget ) {
		if ( m_bInPool ) {
			try {
				throw new Exception( "cannot access a pool object" );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		for ( int i = 0; i < m_iNbSubCollisionRect; i++ ) {
			System.arraycopy( m_rcCollisionRect[i], 0, p_bmpTarget.m_rcCollisionRect[i], 0, 4 );
		}
		p_bmpTarget.m_iNbSubCollisionRect = m_iNbSubCollisionRect;
		p_bmpTarget.m_iOffsetX = m_iOffsetX;
		p_bmpTarget.m_iOffsetY = m_iOffsetY;
		p_bmpTarget.setFrame( m_iCurFrame );
		p_bmpTarget.setTargetFrame( m_iTargetFrame, m_bCyclic );
		p_bmpTarget.m_iDelayFrame = m_iDelayFrame;
		p_bmpTarget.m_bAnimate = m_bAnimate;
	}

	public final void setSpeed( int p_iSpeedX, int p_iSpeedY, int p_iSpeedDelay ) {
		if ( m_bInPool ) {
			try {
				throw new Exception( "cannot access a pool object" );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		m_iSpeedX = p_iSpeedX;
		m_iSpeedY = p_iSpeedY;
		m_iSpeedDelay = p_iSpeedDelay;
	}

	/**
	 * Movement runs whether or not an animation is playing. With a delay of 100 and a tick of 40,
	 * the countdown goes 0 to -40, so the sprite moves and resets to 100, then 60, 20, -20 before
	 * it moves again. Returns true only on the tick where a non-cyclic animation ends at its
	 * target.
	 */
	public final boolean update() {
		if ( m_bInPool ) {
			try {
				throw new Exception( "cannot access a pool object" );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		m_iCurSpeedDelay -= GameVars.s_iFrameTick;
		if ( m_iCurSpeedDelay < 0 && m_iSpeedDelay != 0 ) {
			m_iCurSpeedDelay = m_iSpeedDelay;
			m_iX += ( m_iSpeedX << 16 );
			m_iY += ( m_iSpeedY << 16 );
		}
		if ( !m_bAnimate )
			return false;
		m_iCurDelay -= GameVars.s_iFrameTick;
		if ( m_iCurDelay < 0 ) {
			// Adding the delay, rather than assigning it, keeps the overshoot, so the average rate
			// follows m_iDelayFrame.
			m_iCurDelay += m_iDelayFrame;
			if ( m_iTargetFrame == m_iCurFrame ) {
				if ( !m_bCyclic ) {
					m_bAnimate = false;
					return true;
				}
				setFrame( m_iStartFrame );
			} else if ( m_iTargetFrame > m_iCurFrame ) {
				setFrame( m_iCurFrame + 1 );
			} else {
				setFrame( m_iCurFrame - 1 );
			}
		}
		return false;
	}

	/**
	 * This becomes true as soon as a non-cyclic animation sits on its target, which can be one
	 * update before update clears m_bAnimate.
	 */
	public final boolean isFinish() {
		if ( m_bInPool ) {
			try {
				throw new Exception( "cannot access a pool object" );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		return !m_bCyclic && m_iTargetFrame == m_iCurFrame;
	}

	/**
	 * Takes 16.16 values as they are. setNormalPosition takes pixels, so pixel 10 becomes 655360.
	 */
	public final void setFixedPosition( int p_iX, int p_iY ) {
		if ( m_bInPool ) {
			try {
				throw new Exception( "cannot access a pool object" );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		m_iX = p_iX;
		m_iY = p_iY;
	}

	public final void setNormalPosition( int p_iX, int p_iY ) {
		if ( m_bInPool ) {
			try {
				throw new Exception( "cannot access a pool object" );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		m_iX = p_iX << 16;
		m_iY = p_iY << 16;
	}

	public final void draw( Graphics p_objGraphics ) {
		if ( m_bInPool ) {
			try {
				throw new Exception( "cannot access a pool object" );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		int i;
		int iPosX = m_iX >> 16;
		int iPosY = m_iY >> 16;
		// The clip is one frame cell, moved by the screen-shake offset.
		p_objGraphics.setClip( iPosX + GameVars.s_iShakeOffsetX, iPosY + GameVars.s_iShakeOffsetY, m_iCX, m_iCY );
		m_bmpBitmap.draw( p_objGraphics, iPosX + m_iOffsetX, iPosY + m_iOffsetY, Graphics.TOP | Graphics.LEFT );

		// The debug outlines are drawn in black with the clip widened to the whole screen, so they
		// are not limited to the frame cell.
		if ( GameVars.s_bDrawCollisionRect && m_rcCollisionRect != null ) {
			p_objGraphics.setColor( 0x000000 );
			p_objGraphics.setClip( 0, 0, GameVars.s_iScreenX, GameVars.s_iScreenY );
			for ( i = 0; i < m_iNbSubCollisionRect; i++ ) {
				p_objGraphics.drawRect( iPosX + m_rcCollisionRect[i][X], iPosY + m_rcCollisionRect[i][Y], m_rcCollisionRect[i][CX], m_rcCollisionRect[i][CY] );
			}
		}
	}

	public final void draw( Graphics p_objGraphics, int p_iAnchor ) {
		if ( m_bInPool ) {
			try {
				throw new Exception( "cannot access a pool object" );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		int iPosX = m_iX >> 16;
		int iPosY = m_iY >> 16;
		// Anchors move the top-left corner. With HCENTER and a 32-pixel frame at x 100, drawing
		// starts at x 84.
		if ( ( p_iAnchor & Graphics.RIGHT ) == Graphics.RIGHT )
			iPosX -= m_iCX;
		if ( ( p_iAnchor & Graphics.BOTTOM ) == Graphics.BOTTOM )
			iPosY -= m_iCY;
		if ( ( p_iAnchor & Graphics.VCENTER ) == Graphics.VCENTER )
			iPosY -= m_iCY >> 1;
		if ( ( p_iAnchor & Graphics.HCENTER ) == Graphics.HCENTER )
			iPosX -= m_iCX >> 1;
		p_objGraphics.setClip( iPosX + GameVars.s_iShakeOffsetX, iPosY + GameVars.s_iShakeOffsetY, m_iCX, m_iCY );
		m_bmpBitmap.draw( p_objGraphics, iPosX + m_iOffsetX, iPosY + m_iOffsetY, Graphics.TOP | Graphics.LEFT );
	}

	public final void drawNormal( Graphics p_objGraphics, int p_iX, int p_iY, int p_iCurFrame, int p_iAnchor ) {
		if ( m_bInPool ) {
			try {
				throw new Exception( "cannot access a pool object" );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		// Leaves the sprite's position and frame changed after drawing.
		setNormalPosition( p_iX, p_iY );
		setFrame( p_iCurFrame );
		draw( p_objGraphics, p_iAnchor );
	}

	public final void drawFixed( Graphics p_objGraphics, int p_iX, int p_iY, int p_iCurFrame, int p_iAnchor ) {
		if ( m_bInPool ) {
			try {
				throw new Exception( "cannot access a pool object" );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		// The coordinates here are 16.16, unlike drawNormal.
		setFixedPosition( p_iX, p_iY );
		setFrame( p_iCurFrame );
		draw( p_objGraphics, p_iAnchor );
	}

	public final void drawString( Graphics p_objGraphics, String p_csString, int p_iX, int p_iY, int p_iAnchor ) {
		if ( m_bInPool ) {
			try {
				throw new Exception( "cannot access a pool object" );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		int i, iCurFrame;
		int iLength = p_csString.length();
		// Glyphs advance two pixels less than the cell width. With 10-pixel cells and 5
		// characters, a RIGHT anchor shifts the text 40 pixels left.
		int iCX = ( m_iCX - 2 ) << 16;
		int iCY = ( m_iCY - 2 ) << 16;
		int iPosX = p_iX << 16;
		int iPosY = p_iY << 16;
		if ( ( p_iAnchor & Graphics.RIGHT ) == Graphics.RIGHT )
			iPosX -= iLength * iCX;
		if ( ( p_iAnchor & Graphics.BOTTOM ) == Graphics.BOTTOM )
			iPosY -= iCY;
		if ( ( p_iAnchor & Graphics.VCENTER ) == Graphics.VCENTER )
			iPosY -= iCY >> 1;
		if ( ( p_iAnchor & Graphics.HCENTER ) == Graphics.HCENTER )
			iPosX -= iLength * ( iCX >> 1 );

		for ( i = 0; i < iLength; i++ ) {
			setFixedPosition( iPosX, iPosY );
			iCurFrame = p_csString.charAt( i );
			// '*' advances the cursor by one extra pixel
			if (iCurFrame == '*')
				iPosX += ( 1 << 16 );
			// The descriptor row for a character code minus 32 gives the glyph's pixel origin in
			// the bitmap, and negating it moves that glyph under the clip.
			m_iOffsetX = -GameVars.s_iBitmapFontFrameDescriptor[iCurFrame - 32][0];
			m_iOffsetY = -GameVars.s_iBitmapFontFrameDescriptor[iCurFrame - 32][1];
			draw( p_objGraphics, Graphics.TOP | Graphics.LEFT );
			iPosX += iCX;
		}
	}

	public final void drawDigits( Graphics p_objGraphics, String p_csDigits, int p_iX, int p_iY, int p_iAnchor ) {
		if ( m_bInPool ) {
			try {
				throw new Exception( "cannot access a pool object" );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		int i, iCurFrame;
		int iLength = p_csDigits.length();
		int iCX = m_iCX << 16;
		int iCY = m_iCY << 16;
		int iPosX = p_iX << 16;
		int iPosY = p_iY << 16;
		if ( ( p_iAnchor & Graphics.RIGHT ) == Graphics.RIGHT )
			iPosX -= iLength * iCX;
		if ( ( p_iAnchor & Graphics.BOTTOM ) == Graphics.BOTTOM )
			iPosY -= iCY;
		if ( ( p_iAnchor & Graphics.VCENTER ) == Graphics.VCENTER )
			iPosY -= iCY >> 1;
		if ( ( p_iAnchor & Graphics.HCENTER ) == Graphics.HCENTER )
			iPosX -= iLength * ( iCX >> 1 );

		for ( i = 0; i < iLength; i++ ) {
			setFixedPosition( iPosX, iPosY );
			// This yields zero or a negative number for digits. '3' gives -3, so the offset is -3
			// cells and that digit's cell lands in the clip; m_iOffsetY is left as it was.
			iCurFrame = '0' - p_csDigits.charAt( i );
			m_iOffsetX = iCurFrame * m_iCX;
			draw( p_objGraphics, Graphics.TOP | Graphics.LEFT );
			// Digits advance by the full cell width, unlike drawString.
			iPosX += iCX;
		}
	}
}
