import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//------------------------------------------------------------------------------

class GameCanvas extends Canvas implements Runnable
{
	private Siberian m_siberian;
	private int m_iFPS;
	private long m_lLastFPS;
	private Thread m_threadGameLoop;
	private IActor m_glGameLogic;
	public final boolean m_bKeyPress[] = new boolean[GameConst.s_iNumKeys];
	volatile static boolean s_bWantQuit = false;
	private final StringBuffer m_strFPS = new StringBuffer(16);
	private final StringBuffer m_strBuf = new StringBuffer(32);
	private long oldms;
	private long newms;
	private long updatems;
	private long renderms;
	
	public GameCanvas(Siberian siberian)
	{
		super();
		this.m_siberian = siberian;
	}
	
	public final void setGameLogic(IActor glGameLogic)
	{
		this.m_glGameLogic = glGameLogic;
	}
	
	public final void setThread(Thread t)
	{
		m_threadGameLoop = t;
	}

	/**
	 * setGameLogic must come first, and the screen size must be stored before the logic's Init
	 * reads it.
	 */
	public final void Init()
	{
		GameVars.s_iScreenX = getWidth();
		GameVars.s_iScreenY = getHeight();
		GameVars.s_iHalfScreenX = GameVars.s_iScreenX >> 1;
		GameVars.s_iHalfScreenY = GameVars.s_iScreenY >> 1;
		
		m_glGameLogic.Init();
	}
	
	public final synchronized void Destroy()
	{
		s_bWantQuit = true;
		m_glGameLogic.Destroy();
	}
	
	public final void run()	//	Game loop
	{
		// Repeat until asked to quit
		while( !s_bWantQuit )
		{
			// Take start time
			long lFrameTickStart = System.currentTimeMillis();

			// Calculate ideal next tick
			int iFrameTick = 1000 / GameVars.s_iLimitFPS;

			// Update FPS text once a half second
			m_iFPS++;
			// The counter covers half a second, so it is doubled when shown: 27 frames in 500 ms
			// reads as "FPS: 54".
			if( lFrameTickStart - m_lLastFPS > 500 )
			{
				m_lLastFPS = lFrameTickStart;
				m_strFPS.delete( 0, m_strFPS.length() );
				m_strFPS.append("FPS: ");
				m_strFPS.append( m_iFPS << 1 );
				m_iFPS = 0;
			}
			
			// Render screen and flush
			repaint();
			// serviceRepaints blocks until paint has finished, so Think and Render both run on
			// this thread and count toward the measured frame time.
			serviceRepaints();

			// Update level ratio
			GameVars.s_iLevelRatio = GameVars.s_iFrameTick * GameConst.s_iLevelFPS;

			// Update internal random generator seed
			GameVars.s_rndRandom.setSeed( lFrameTickStart );

			// Update Keys
			boolean[] bKtmp = GameVars.s_bOldKeyPress;
			// The two key arrays are swapped rather than reallocated: last frame's state becomes
			// the old state and the fresh snapshot overwrites the older array. Code comparing the
			// two sees each press for exactly one frame.
			GameVars.s_bOldKeyPress = GameVars.s_bKeyPress;
			GameVars.s_bKeyPress = bKtmp;
			System.arraycopy( m_bKeyPress, 0, bKtmp, 0, GameConst.s_iNumKeys );

			// Calculate real frame tick time
			GameVars.s_iFrameTick = (int)( System.currentTimeMillis() - lFrameTickStart );
			// if (frame time > 500ms) then fall back to the ideal tick (ie: program was paused or something)
			if( GameVars.s_iFrameTick > 500 )
				GameVars.s_iFrameTick = iFrameTick;

			// Limit FPS
			if( GameVars.s_bLimitFPS )
			{
				// At the default limit of 50, the ideal tick is 20 ms; a 12 ms frame sleeps 8 ms
				// and reports a tick of 20.
				long lRemains = iFrameTick - GameVars.s_iFrameTick;
				if( lRemains > 0 )
				{
					GameVars.s_iFrameTick = iFrameTick;
					try 
					{
						Thread.sleep( lRemains );
					} 
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}

		} // end while

		// s_bWantQuit is static and shared, so it is cleared here to let a later loop start again.
		s_bWantQuit = false;

	}
//------------------------------------------------------------------------------
	protected final void keyPressed( int iKeyCode )
	{
		//	Convert key codes to game actions for MIDP
		if( iKeyCode < 0 )
		{
			// Only negative codes are remapped. -20 to -22 go to the custom slots 64 to 66, and
			// the rest go through getGameAction.
			switch( iKeyCode )
			{
				case -22	: { iKeyCode = GameConst.KEY_MENU; } break;
				case -21	: { iKeyCode = GameConst.KEY_NEXT; } break;
				case -20	: { iKeyCode = GameConst.KEY_PREV; } break;
				default 	: { iKeyCode = getGameAction( iKeyCode ); }
			}
		}

		// A positive key code is used directly as the index. Codes from s_iNumKeys (128) up have no
		// slot and are ignored.
		if( iKeyCode < GameConst.s_iNumKeys )
			m_bKeyPress[iKeyCode] = true; // Convert keyCode to Keys array
	}
	
	protected final void keyReleased( int iKeyCode )
	{
		//	Convert key codes to game actions for MIDP
		if( iKeyCode < 0 )
		{
			switch( iKeyCode )
			{
				case -22	: { iKeyCode = GameConst.KEY_MENU; } break;
				case -21	: { iKeyCode = GameConst.KEY_NEXT; } break;
				case -20	: { iKeyCode = GameConst.KEY_PREV; } break;
				default 	: { iKeyCode = getGameAction( iKeyCode ); }
			}
		}

		// Uses the same mapping as keyPressed, so a release clears the slot that the press set.
		if( iKeyCode < GameConst.s_iNumKeys )
			m_bKeyPress[iKeyCode] = false;	// Convert keyCode to Keys array
	}
//------------------------------------------------------------------------------
	//	Run logic and render to screen. Synchronized with Destroy, and a paint that comes after
	//	it no longer runs the freed logic.
	public final synchronized void paint( Graphics g )
	{
		if( s_bWantQuit )
			return;

		// Run logic, render and draw debug data
		if( GameVars.s_bDrawStats )
		{
			if( GameVars.s_bDrawUpdateTime )
			{
				oldms = System.currentTimeMillis();
				m_glGameLogic.Think( 0 );
				newms = System.currentTimeMillis();
				updatems = newms - oldms;
			}
			else
			{
				m_glGameLogic.Think( 0 );
			}
			
			if( GameVars.s_bDrawRenderTime )
			{
				oldms = System.currentTimeMillis();
				m_glGameLogic.Render( g );
				newms = System.currentTimeMillis();
				renderms = newms - oldms;
			}
			else
			{
				m_glGameLogic.Render( g );
			}
			
			Font ft = Font.getFont(	 Font.FACE_SYSTEM,
						 Font.STYLE_PLAIN,
						 Font.SIZE_SMALL );
			g.setFont(ft);
			g.setColor(0x000000);
			// Resets the clip, because Render may have narrowed it and the stats must draw from
			// the screen's top-left corner.
			g.setClip(0, 0, GameVars.s_iScreenX, GameVars.s_iScreenY );
			
			int y = 0;
			// Lines overlap by a quarter of the font height: a 16 px font steps 12 px.
			int stepY = ft.getHeight() - (ft.getHeight() >> 2);
			
			// FPS
			if (GameVars.s_bDrawFPS)
			{
				g.drawString(m_strFPS.toString(), 0, y, Graphics.LEFT | Graphics.TOP);
				y += stepY;
			}
			
			if (GameVars.s_bDrawUpdateTime)
			{
				m_strBuf.delete(0, m_strBuf.length());
				m_strBuf.append("Update: ");
				m_strBuf.append(updatems);
				g.drawString(m_strBuf.toString(), 0, y, Graphics.LEFT | Graphics.TOP);
				y += stepY;
			}
			
			if (GameVars.s_bDrawRenderTime)
			{
				m_strBuf.delete(0, m_strBuf.length());
				m_strBuf.append("Render: ");
				m_strBuf.append(renderms);
				g.drawString(m_strBuf.toString(), 0, y, Graphics.LEFT | Graphics.TOP);
				y += stepY;
			}
		}
		else
		{
			m_glGameLogic.Think( 0 );	// Logic to render
			m_glGameLogic.Render( g );	// Rendering
		}
	}
//------------------------------------------------------------------------------
}
