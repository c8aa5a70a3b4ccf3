/*
 * Runs the menu screens of a J2ME game: main menu, ship choice, stage debriefing, story,
 * high-score table and name entry. A caller picks a screen with setMenuType, which runs Init to
 * load that screen's bitmaps and sprites and fill its text. Each frame, Think reacts to key
 * presses and returns the next logic state (or the current one), and Render draws the screen.
 * Destroy releases what Init loaded. Key presses are taken only on their first frame, by checking
 * GameVars.s_bKeyPress against s_bOldKeyPress. The high-score table lives in static arrays that
 * are loaded from and saved to an RMS record store, with one record per rank.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Menu implements IActor
{
	/**
	 * When Think moves the cursor down it wraps at this array's length, but moving up wraps at
	 * m_iMenuOptionCount (5 from Init), so the two wraps agree only while both are 5; the labels
	 * on screen come from sprite frames.
	 */
	static final String[] strMenu =
	{     
		  "New Game",                   // Action
				  "Continue Last Game",         // Action        
				  "High Score",                // Action
				  "Mode:",    // List
				  "Exit"                        // Action
	};                    
	static final String s_strSuffix [] = { "st", "nd", "rd" }; 
	
	/**
	 * Chooses which branch Init, Think, Render and Destroy take.
	 */
	private int     m_iMenuType;
	private int     m_iMenuOptionCount;
	private Bitmap         m_bmpMenuBackground;
	private Sprite         m_sprChooseShipMenuHigh;
	private Sprite         m_sprMenuOptions;
	/**
	 * Index of the selected main-menu option, or of the selected ship on the ship screen.
	 */
	private int     m_iCurMenu;
	/**
	 * Countdown in frame ticks; each time it goes below zero it is reset and m_iBlinkState is
	 * advanced, and the low bit of m_iBlinkState switches blinking items on and off.
	 */
	private int     m_iCurDelay;
	private int     m_iBlinkState; 
	
	/**
	 * Set to 3 by the ship-screen Init; Think, Render and Destroy all loop up to it over
	 * m_sprPlane.
	 */
	private static int s_iNbPlane;
	private Sprite  []        m_sprPlane;
	
	static final String []  s_strHighscoreStrings =
	{
		"Stage Clear !",
				"Congratulation !",                 
				"*Shot Down",
				"*Kill Rate",
				"*Score",
				"*Total Score",
				"*Medals"
	}; 
	
	/**
	 * Vertical shift of the high-score rows; it starts at the screen height so the list slides up
	 * to rest at 0.
	 */
	private int  m_iHighscoreOffsetY;
	private RecordStore m_rsHighscoreData;
	/**
	 * Number of ranks in use: the record count, or 9 when the store is created; the arrays below
	 * have room for 10.
	 */
	public static int s_iNbHighscores;
	/**
	 * Parallel arrays indexed by rank, 0 being the best, with scores falling; they seed a new
	 * store and are overwritten by each load.
	 */
	private static String [] s_strRecordPlayerNames = {"ALF", "ALX", "LMO", "ROY", "JAK", "WIL", "PIL", "HAR", "WIL", "JIM"}; 
	private static int []   s_iRecordShipType     = { 0, 1, 2, 2, 0, 1, 2, 1, 0, 1 }; 
	private static int []   s_iRecordScore        = {10000, 5000, 2500, 1500, 1000, 500, 250, 100, 50, 10};  
	
	/**
	 * While true, UP/DOWN on the main menu change the difficulty instead of moving the cursor.
	 */
	private boolean m_bSetMode = false;
	
	static final String []  s_strDebriefingStrings =
	{
		"Stage Clear !",
				"Congratulation !",                 
				"*Shot Down",
				"*Kill Rate",
				"*Score",
				"*Total Score",
				"*Medals"
	}; 
	/**
	 * Filled by the debriefing Init and drawn right-aligned beside labels 2 to 6 of the debriefing
	 * strings.
	 */
	static  String []  s_strDebriefingStatsStrings =
	{
		"", "", "", "", ""
	}; 
	private Sprite m_sprMedal;
	
	
	/**
	 * Entries 3 and 5 are rewritten by the name-entry Init; every entry is drawn as one centred
	 * line.
	 */
	static String []  s_strRegisterStrings =
	{
		"* HALL OF FAME *",
				"CONGRATULATION !",                 
				"Your score of",
				"", // This will be filled  (GameVars.s_iTotalScore + GameVars.s_iCurrentLevelScore)
				"is in",
				"", // This will be filled  (HighscorePosition + Suffix)
				"position !",
				"",
				"Enter your name:",
				"*         *"
	}; 
	private static final String []  s_strRegisterPositionSuffix =
	{
		"st", "nd", "rd", "th", 
	}; 
	/**
	 * Static, so the last name entered is the starting name the next time.
	 */
	private static char [] s_strHighscoreName = {'A', 'A', 'A'};
	/**
	 * Advanced once per drawn frame where blinking is needed; bit 1 turns over every two frames.
	 */
	private int m_iBlinkingCounter;
	private int m_iCurrentChar;
	/**
	 * Letter slot being edited, 0 to 2; m_iCurrentChar holds that slot's character code.
	 */
	private int m_iCurrentPos;
	/**
	 * Rank of the score just entered, which the high-score screen blinks; -1 means no row blinks.
	 */
	public static int s_iHighscoreCurrentPos = -1;
	
	private int m_iX, m_iY;
	
	private static String s_strHighscoreRecordName = "Highscore Data";
	private Sprite m_sprBitmapFont;
	
	
	/**
	 * Switching type reloads resources at once; Destroy frees only the fields tied to the current
	 * type, so it should run before the type changes.
	 */
	public final void setMenuType( int menuType )
	{
		m_iMenuType = menuType;
		Init();
	}
	// Return highscore position
	public static final int getHighscorePosition()
	{
		// Returns the first rank whose score the run total beats strictly, so a tie ranks below
		// the stored entry. For example, with 10000, 5000, 2500 at the top, a score of 5000 beats
		// only 2500 and gets 2.
		for( int i = 0 ; i < s_iNbHighscores ; i++ )
		  if( GameVars.s_iTotalScore+GameVars.s_iCurrentLevelScore > s_iRecordScore[i] )
			  return i;
		
		// No entry beaten: the result equals the count, which saveHighscores and the caller take
		// as off the table.
		return s_iNbHighscores;
	}
	
	
	public final void Init()
	{
		switch( m_iMenuType )
		{
		case GameConst.MENU_MAIN:
			m_iCurMenu = 0;
			// Ticks before the first blink toggle.
			m_iCurDelay = 60;
			m_iMenuOptionCount = 5;
			
			// Each option has two frames: plain at i*2 and highlighted at i*2+1. Frames 10 and 11
			// are extra lines drawn under the options, and the rest of the frames are set aside
			// for the difficulty levels and more.
			m_sprMenuOptions = Sprite.createSprite("MainMenu", 1,m_iMenuOptionCount*2 + GameVars.s_iDifficultyLevels + 4 );
			//----------------------------------------------
			m_bmpMenuBackground = Bitmap.createBitmap("intro");
			break;
			
		case GameConst.MENU_SELECT_PLANE:  // Choose Ship
			s_iNbPlane = 3;
			
			m_sprPlane = new Sprite[s_iNbPlane];
			
			for( int i = 0 ; i < s_iNbPlane ; i++ )
			{
				// Loads images "ship0" to "ship2", 10 frames each, stacked 52 pixels apart at x
				// 88.
				m_sprPlane[i] = Sprite.createSprite("ship".concat(String.valueOf(i)), 1,10);
				m_sprPlane[i].setNormalPosition( 88, 12+i*52);
				m_sprPlane[i].m_iDelayFrame = GameConst.s_iMenuDelay;
				
				m_sprPlane[i].setFrame(2);
				m_sprPlane[i].setTargetFrame(9, true);
				m_sprPlane[i].setFrame(2);
			}
			
			//----------------------------------------------
			m_bmpMenuBackground = Bitmap.createBitmap("ChooseShipMenu");
			m_sprChooseShipMenuHigh = Sprite.createSprite("ChooseShipMenuHigh", 1,3);
			
			//----------------------------------------------
			m_sprBitmapFont = Sprite.createSprite("32x03_BitmapFont", 32, 3 );
			//----------------------------------------------
			
			m_iCurMenu = 0;
			break;
			
		case GameConst.MENU_DEBRIEFING: // Debriefing
			int shootingRatio;
			
			// The stage score is added into the total here, once per debriefing, before the stats
			// below are built from it.
			GameVars.s_iTotalScore += GameVars.s_iCurrentLevelScore;
			
			m_sprBitmapFont = Sprite.createSprite("32x03_BitmapFont", 32, 3 );
			// The medal sprite belongs to the first enemy power-up and is only borrowed, so
			// Destroy does not release it.
			m_sprMedal = GameVars.s_enemyPowerups[0].m_sprEnemy;
			
			// Kill rate in whole percent, kept from dividing by zero: 7 killed out of 20 gives 35,
			// shown as "35%".
			if( GameVars.s_iLevelEnemies > 0 )
				shootingRatio = GameVars.s_iKilled * 100 / GameVars.s_iLevelEnemies; 
			else 
				shootingRatio = 0; 
			
			s_strDebriefingStatsStrings[0] = Integer.toString(GameVars.s_iKilled);    
			s_strDebriefingStatsStrings[1] = Integer.toString(shootingRatio).concat( "%" );
			s_strDebriefingStatsStrings[2] = Integer.toString(GameVars.s_iCurrentLevelScore);
			s_strDebriefingStatsStrings[3] = Integer.toString(GameVars.s_iTotalScore);
			s_strDebriefingStatsStrings[4] = Integer.toString(GameVars.s_iMedals);
			
			//----------------------------------------------
			m_bmpMenuBackground = Bitmap.createBitmap("PlainBackground");
			//----------------------------------------------
			break;
			
		case GameConst.MENU_HIGHSCORES:
			m_iHighscoreOffsetY = GameVars.s_iScreenY;
			loadHighscores();
			//----------------------------------------------
			m_bmpMenuBackground = Bitmap.createBitmap("PlainBackground");
			//----------------------------------------------
			m_sprBitmapFont = Sprite.createSprite("32x03_BitmapFont", 32, 3 );
			//----------------------------------------------
			break;
			
		case GameConst.MENU_REGISTER_NAME:
			loadHighscores();
			// Ranked against the table just loaded, and kept static so the high-score screen that
			// follows can blink the new row.
			s_iHighscoreCurrentPos = getHighscorePosition();
			
			m_iCurrentChar = s_strHighscoreName[0];
			m_iCurrentPos = 0;
			
			m_sprBitmapFont = Sprite.createSprite("32x03_BitmapFont", 32, 3 );
			
			// Fill in position string
			s_strRegisterStrings[3] = String.valueOf( GameVars.s_iTotalScore+GameVars.s_iCurrentLevelScore );
			// The suffix index is capped at 3, so rank 0 shows "1st", 1 shows "2nd", 2 shows "3rd"
			// and 5 shows "6th".
			s_strRegisterStrings[5] = Integer.toString( s_iHighscoreCurrentPos+1 ).concat( s_strRegisterPositionSuffix[((s_iHighscoreCurrentPos<3)?s_iHighscoreCurrentPos:3)] );
			//----------------------------------------------
			m_bmpMenuBackground = Bitmap.createBitmap("PlainBackground");
			//----------------------------------------------
			break;
		}
		
	}
	
	public final int Think( int currentState )
	{
		// Blink timer shared by all menu types; it runs down by the ticks of this frame.
		m_iCurDelay -= GameVars.s_iFrameTick;
		if(m_iCurDelay < 0)
		{
			m_iCurDelay = GameConst.s_iMenuBlinkDelay;
			m_iBlinkState++;
		}
		
		switch( m_iMenuType )
		{
		case GameConst.MENU_MAIN:
			if(GameVars.s_bKeyPress[Canvas.UP] && !GameVars.s_bOldKeyPress[Canvas.UP])
			{
				if( m_bSetMode )
				{
					GameVars.s_iDifficulty--;
					
					// Difficulty wraps both ways through 0 .. s_iDifficultyLevels-1.
					if( GameVars.s_iDifficulty < 0 )
						GameVars.s_iDifficulty = GameVars.s_iDifficultyLevels-1;
				}
				else
				{
					m_iCurMenu--;
					
					if(m_iCurMenu < 0)
						m_iCurMenu = m_iMenuOptionCount-1;
				}
			}
			
			if(GameVars.s_bKeyPress[Canvas.DOWN] && !GameVars.s_bOldKeyPress[Canvas.DOWN])
			{
				if( m_bSetMode )
				{
					GameVars.s_iDifficulty++;
					
					if( GameVars.s_iDifficulty >= GameVars.s_iDifficultyLevels )
						GameVars.s_iDifficulty = 0;
				}
				else
				{                  
					m_iCurMenu++;
					
					if( m_iCurMenu >= strMenu.length )
						m_iCurMenu = 0;
				}
			}
			
			// Every option except 3 leaves the menu by returning a new state; option 3 only
			// switches difficulty editing on or off and keeps the current state.
			if(GameVars.s_bKeyPress[GameConst.KEY_NEXT] && !GameVars.s_bOldKeyPress[GameConst.KEY_NEXT])
			{
				switch(m_iCurMenu)
				{
				case 0:
					return GameConst.LOGIC_STATE_CHOOSEPLANE; // New Game
					
				case 1: 
					return GameConst.LOGIC_STATE_CONTINUE_GAME; // Continue Last Game
					
				case 2:
					return GameConst.LOGIC_STATE_HIGHSCORES; // Highscores
					
				case 3: // Set Mode
					m_bSetMode = !m_bSetMode;   
					break;
					
				case 4:
					return GameConst.LOGIC_STATE_QUIT; // Exit
				}
			}
			break;
			
		case GameConst.MENU_SELECT_PLANE:  // Choose Ship
			if(GameVars.s_bKeyPress[Canvas.UP] && !GameVars.s_bOldKeyPress[Canvas.UP])
			{
				// The ship being left is reset to frame 2 before the cursor moves.
				m_sprPlane[m_iCurMenu].setFrame(2);
				m_iCurMenu--;
				
				if(m_iCurMenu < 0)
					m_iCurMenu = s_iNbPlane-1;
			}
			
			if(GameVars.s_bKeyPress[Canvas.DOWN] && !GameVars.s_bOldKeyPress[Canvas.DOWN])
			{
				m_sprPlane[m_iCurMenu].setFrame(2);
				m_iCurMenu++;
				
				if(m_iCurMenu >= s_iNbPlane)
					m_iCurMenu = 0;
			}
			
			if(GameVars.s_bKeyPress[GameConst.KEY_NEXT] && !GameVars.s_bOldKeyPress[GameConst.KEY_NEXT])
			{
				// The chosen index becomes the ship type; it is later stored with a high score and
				// picks icon frame 9+type.
				GameVars.s_iShip = m_iCurMenu; 
				return GameConst.LOGIC_STATE_GETREADY;
			}
			
			if(GameVars.s_bKeyPress[GameConst.KEY_MENU] && !GameVars.s_bOldKeyPress[GameConst.KEY_MENU])
				return GameConst.LOGIC_STATE_MENU; // Back to game menu
			
			// Only the selected ship's sprite is advanced, so only that one animates.
			m_sprPlane[m_iCurMenu].update();
			break;
			
		case GameConst.MENU_DEBRIEFING: // Debriefing
			if(GameVars.s_bKeyPress[GameConst.KEY_NEXT] && !GameVars.s_bOldKeyPress[GameConst.KEY_NEXT])
			{
				// After the last level the run ends and the high-score check decides between name
				// entry and the main menu; before that, play goes on to the next stage.
				if(GameVars.s_logic.m_iCurLevel >= GameConst.s_iMaxLevel)
				{
					// The stage score is already in the total, so it is not ranked a second time.
					GameVars.s_iCurrentLevelScore = 0;
					if(GameVars.s_logic.isHighscore())
						return GameConst.LOGIC_STATE_REGISTER_NAME;
					else
						return GameConst.LOGIC_STATE_MENU;
				}
				else
					return GameConst.LOGIC_STATE_GETREADY;
			}
			break;

		case GameConst.MENU_STORY:
			if(GameVars.s_bKeyPress[GameConst.KEY_NEXT] && !GameVars.s_bOldKeyPress[GameConst.KEY_NEXT])
				return GameConst.LOGIC_STATE_GETREADY;
			break;
			
		case GameConst.MENU_HIGHSCORES:
			if((GameVars.s_bKeyPress[GameConst.KEY_NEXT] && !GameVars.s_bOldKeyPress[GameConst.KEY_NEXT]) ||
					(GameVars.s_bKeyPress[GameConst.KEY_MENU] && !GameVars.s_bOldKeyPress[GameConst.KEY_MENU]) ||
					(GameVars.s_bKeyPress[GameConst.KEY_PREV] && !GameVars.s_bOldKeyPress[GameConst.KEY_PREV]))
				return GameConst.LOGIC_STATE_MENU;
			// The list moves up by (s_iMenuMoveFactorMul*ticks) >> s_iMenuMoveFactorShl each frame
			// and is clamped at 0 once it reaches or passes it.
			if( m_iHighscoreOffsetY > 0 )
				m_iHighscoreOffsetY -= (GameConst.s_iMenuMoveFactorMul*GameVars.s_iFrameTick ) >> GameConst.s_iMenuMoveFactorShl ;
			else
				m_iHighscoreOffsetY = 0;
			break;
			
		case GameConst.MENU_REGISTER_NAME:
			if(GameVars.s_bKeyPress[Canvas.DOWN] && !GameVars.s_bOldKeyPress[Canvas.DOWN])
			{
				// Letters wrap between A and Z, and each change is written straight into the
				// static name.
				m_iCurrentChar--;
				m_iCurrentChar = (m_iCurrentChar<'A')?'Z':m_iCurrentChar;
				s_strHighscoreName[m_iCurrentPos] = (char)m_iCurrentChar;
			}
			if(GameVars.s_bKeyPress[Canvas.UP] && !GameVars.s_bOldKeyPress[Canvas.UP])
			{
				m_iCurrentChar++;
				m_iCurrentChar = (m_iCurrentChar>'Z')?'A':m_iCurrentChar;
				s_strHighscoreName[m_iCurrentPos] = (char)m_iCurrentChar;
			}
			if(GameVars.s_bKeyPress[Canvas.LEFT] && !GameVars.s_bOldKeyPress[Canvas.LEFT])
			{
				// Moving the cursor loads that slot's letter, so UP/DOWN go on from the letter
				// already there.
				m_iCurrentPos--;
				m_iCurrentPos = (m_iCurrentPos<0)?2:m_iCurrentPos;
				m_iCurrentChar = s_strHighscoreName[m_iCurrentPos];
			}
			if(GameVars.s_bKeyPress[Canvas.RIGHT] && !GameVars.s_bOldKeyPress[Canvas.RIGHT])
			{
				m_iCurrentPos++;
				m_iCurrentPos = (m_iCurrentPos>2)?0:m_iCurrentPos;
				m_iCurrentChar = s_strHighscoreName[m_iCurrentPos];
			}
			if(GameVars.s_bKeyPress[GameConst.KEY_NEXT] && !GameVars.s_bOldKeyPress[GameConst.KEY_NEXT])
			{
				// Saving ranks and writes the table; the high-score screen that follows still has
				// s_iHighscoreCurrentPos set and blinks the new row.
				saveHighscores();
				return GameConst.LOGIC_STATE_HIGHSCORES;
			}
			break;
		}
		
		
		return currentState;
	};
	
	public final void Render( Graphics g )
	{    
		switch( m_iMenuType )
		{
		case GameConst.MENU_MAIN:
			m_bmpMenuBackground.draw(g, 0, 0, Graphics.TOP|Graphics.LEFT);
			
			for( int i = 0 ; i < m_iMenuOptionCount ; i ++ )
			{
				// Row y = 65 + (i/4)*24 + i*height, so options 0 to 3 sit in consecutive rows and
				// option 4 is pushed 24 pixels lower.
				m_sprMenuOptions.setNormalPosition(GameVars.s_iScreenX-5-m_sprMenuOptions.m_iCX + 24 , 65 + (i/4)*24 + (i*m_sprMenuOptions.m_iCY));
				
				if( i == m_iCurMenu )
				{
					// Frame 5 of the shared item sprite is the cursor, drawn just left of the
					// highlighted option.
					GameVars.s_sprMiscItems.drawNormal(g, GameVars.s_iScreenX-5-m_sprMenuOptions.m_iCX-GameVars.s_sprMiscItems.m_iCX + 24, (65+((m_iCurMenu/4)*24) + (m_iCurMenu*m_sprMenuOptions.m_iCY)), 5, Graphics.TOP|Graphics.LEFT );
					m_sprMenuOptions.setFrame( i*2+1 );
				}
				else
					m_sprMenuOptions.setFrame(i*2);
				
				m_sprMenuOptions.draw(g);
			}
			// Frames 10 and 11 are drawn at rows 4 and 5 without the 24-pixel shift, so they take
			// the space above the last option.
			m_sprMenuOptions.setFrame( 10 );
			m_sprMenuOptions.setNormalPosition(GameVars.s_iScreenX-5-m_sprMenuOptions.m_iCX + 24 , 65 + (4*m_sprMenuOptions.m_iCY));
			m_sprMenuOptions.draw(g);
			m_sprMenuOptions.setFrame( 11 );
			m_sprMenuOptions.setNormalPosition(GameVars.s_iScreenX-5-m_sprMenuOptions.m_iCX + 24 , 65 + (5*m_sprMenuOptions.m_iCY));
			m_sprMenuOptions.draw(g);
			
			// The difficulty marker sits at row 4+difficulty. The counter is advanced only in edit
			// mode, because || stops early otherwise, so there the marker shows for two frames and
			// hides for two.
			if( !m_bSetMode || (++m_iBlinkingCounter&2) == 2 )
				GameVars.s_sprMiscItems.drawNormal(g, GameVars.s_iScreenX-m_sprMenuOptions.m_iCX + 24, (65 + (4+GameVars.s_iDifficulty)*m_sprMenuOptions.m_iCY), 5, Graphics.TOP|Graphics.LEFT );
			break;

		case GameConst.MENU_SELECT_PLANE:
			// The clip is widened to the whole screen before this screen draws.
			g.setClip( 0, 0, GameVars.s_iScreenX, GameVars.s_iScreenY );
			
			m_bmpMenuBackground.draw(g, 0, 0, Graphics.TOP|Graphics.LEFT);
			// The highlight frame matches the ship index, steps down 51 pixels per ship, and shows
			// only on odd blink states.
			if (( m_iBlinkState&1 ) == 1)
			{
				m_sprChooseShipMenuHigh.setNormalPosition( 2 , 5+(m_iCurMenu)*51 );
				m_sprChooseShipMenuHigh.setFrame( m_iCurMenu );
				m_sprChooseShipMenuHigh.draw(g);
			}
			
			// Ships are drawn from last to first, so ship 0 ends up on top where they overlap.
			for( int i = s_iNbPlane-1 ; i >= 0 ; i-- )
				m_sprPlane[i].draw(g);
			
			break;
			
		case GameConst.MENU_DEBRIEFING:
			m_bmpMenuBackground.draw(g, 0, 0, Graphics.TOP|Graphics.LEFT );
			
			// The two title lines are centred at x 60. Labels 2 to 6 run up to the length of
			// s_strHighscoreStrings, which is 7 like the debriefing array.
			for(int i = 0 ; i < 2 ; i++ )
				m_sprBitmapFont.drawString( g, s_strDebriefingStrings[i], 60, 10+i*15, Graphics.HCENTER|Graphics.TOP );
			for(int i = 2 ; i < s_strHighscoreStrings.length ; i++ )
				m_sprBitmapFont.drawString( g, s_strDebriefingStrings[i], 5, 50+(i-2)*15, Graphics.LEFT|Graphics.TOP );
			for(int i = 0 ; i < s_strDebriefingStatsStrings.length ; i++ )
				m_sprBitmapFont.drawString( g, s_strDebriefingStatsStrings[i], 115, 50+i*15, Graphics.RIGHT|Graphics.TOP );
			
			// Medal frames 0 and 1 swap every two drawn frames.
			m_sprMedal.setFrame( (++m_iBlinkingCounter&2)==2?0:1 );
			
			// Medals fill rows of 7 from right to left. From the 15th medal on, the position is
			// not changed, so those medals are drawn where the 14th was.
			for( int i = 0 ; i < GameVars.s_iMedals ; i++ )
			{
				if( i < 7 )
					m_sprMedal.setNormalPosition( 115-i*m_sprMedal.m_iCX, 110+(m_sprMedal.m_iCY) );
				else
				if( i < 14 )
					m_sprMedal.setNormalPosition( 115-(i-7)*m_sprMedal.m_iCX, 110+(m_sprMedal.m_iCY<<1) );
				
				m_sprMedal.draw( g, Graphics.RIGHT | Graphics.TOP );
			}
			
			
			
			break;
			
		case GameConst.MENU_STORY:
			// The story screen is only a black fill.
			g.setColor( 0x000000 );
			g.fillRect( 0, 0, GameVars.s_iScreenX, GameVars.s_iScreenY );
			break;
			
		case GameConst.MENU_HIGHSCORES:
			m_bmpMenuBackground.draw(g, 0, 0, Graphics.TOP|Graphics.LEFT);
			
			m_sprBitmapFont.drawString( g, "* HALL OF FAME *", GameVars.s_iHalfScreenX, 10, Graphics.HCENTER|Graphics.TOP );
			for( int i = 0 ; i < s_iNbHighscores ; i++ )
			{
				// The new entry's row is hidden on odd blink states; the icon frame is 9 plus the
				// stored ship type.
				if( i != s_iHighscoreCurrentPos || (m_iBlinkState&1) != 1 )
				{
					GameVars.s_sprMiscItems.drawNormal( g, 5, 25+i*15+m_iHighscoreOffsetY, 9+s_iRecordShipType[i], Graphics.TOP | Graphics.LEFT );
					m_sprBitmapFont.drawString(g, s_strRecordPlayerNames[i], GameVars.s_iHalfScreenX, 25+i*15+m_iHighscoreOffsetY, Graphics.HCENTER|Graphics.TOP );
					m_sprBitmapFont.drawString(g, Integer.toString(s_iRecordScore[i]), 112, 25+i*15+m_iHighscoreOffsetY, Graphics.RIGHT|Graphics.TOP );
				}
			}
			break;
			
		case GameConst.MENU_REGISTER_NAME:
			m_bmpMenuBackground.draw(g, 0, 0, Graphics.TOP|Graphics.LEFT);
			
			for( int i = 0 ; i < s_strRegisterStrings.length ; i++ )
				m_sprBitmapFont.drawString( g, s_strRegisterStrings[i], GameVars.s_iHalfScreenX, 5+i*15, Graphics.HCENTER|Graphics.TOP );
			
			GameVars.s_sprMiscItems.drawNormal( g,   GameVars.s_iHalfScreenX, 110, 9+GameVars.s_iShip, Graphics.HCENTER | Graphics.TOP );
			
			// Three letters are placed 10 pixels apart around the screen centre, and the slot
			// being edited blinks.
			for( int i = 0 ; i < 3 ; i++ )
				if( i != m_iCurrentPos || (m_iBlinkState&1) != 1 )
					m_sprBitmapFont.drawString( g, String.valueOf(s_strHighscoreName[i]), GameVars.s_iHalfScreenX + 10*(i-1), 140, Graphics.TOP | Graphics.LEFT );
					
			break;
		}
	};
	
	public final void Destroy()
	{
		// m_sprMedal is left alone here because it is borrowed.
		m_bmpMenuBackground = 					GameVars.safeDestroyBitmap(m_bmpMenuBackground);
		m_sprMenuOptions = 						GameVars.safeDestroySprite(m_sprMenuOptions);
		m_sprChooseShipMenuHigh = 			GameVars.safeDestroySprite(m_sprChooseShipMenuHigh);
		m_sprBitmapFont = 					GameVars.safeDestroySprite(m_sprBitmapFont);  
		
		if( m_iMenuType == GameConst.MENU_SELECT_PLANE )
			for( int i = 0 ; i < s_iNbPlane ; i++ )
				m_sprPlane[i] = GameVars.safeDestroySprite(m_sprPlane[i]);
		
		// The highlight is cleared when leaving the high-score table, so opening it later from the
		// main menu blinks nothing.
		if( m_iMenuType == GameConst.MENU_HIGHSCORES )
			s_iHighscoreCurrentPos = -1;
	};
	
	//-------------------------------------------
	// 1 record per score: (1)ShipType digit, (3)Name, then the Score digits
	static final void loadHighscores()
	{
		// Rank i is stored in record ID i+1, relying on RMS numbering new records from 1 upward.
		RecordStore rs = null;
		try
		{
			String file = "";
			rs = RecordStore.openRecordStore(s_strHighscoreRecordName, true );
			
			s_iNbHighscores = rs.getNumRecords();
			if( s_iNbHighscores == 0 )
			{
				// Do some stuff on first load (create records & initial values)
				s_iNbHighscores = 9;
				for(int i = 0 ; i < s_iNbHighscores ; i++ )
				{
					// For example, ship 0, "ALF" and 10000 give the record "0ALF10000".
					file = String.valueOf(s_iRecordShipType[i]).concat(s_strRecordPlayerNames[i]);
					file = file.concat(String.valueOf(s_iRecordScore[i]));
					rs.addRecord( file.getBytes(), 0, file.getBytes().length );
				}
			}
			else
			{
				for(int i = 0 ; i < s_iNbHighscores ; i++ )
				{
					// Char 0 - Ship Type
					// Chars 1-3  - Player Name
					// Chars 4-   - Score
					
					file = new String(rs.getRecord( i+1 ));
					// A one-digit ship type is converted from its ASCII digit; names are always 3
					// characters, and the score is the rest of the record.
					s_iRecordShipType[i] = file.charAt(0)-0x30;
					s_strRecordPlayerNames[i] = file.substring(1,4);
					s_iRecordScore[i] = Integer.parseInt(file.substring( 4, file.length() ));
				}
			}
			
			rs.closeRecordStore();
			
		}
		catch( RecordStoreException e )
		{
			// Errors are only printed; the arrays keep whatever they held before the call.
			System.out.println( "RecordStore Exception in Menu::loadHighscores()" );
		}
	}
	
	private static final void saveHighscores()
	{
		int pos;
		
		pos = getHighscorePosition();
		if( pos < s_iNbHighscores )
		{
			// Entries below the new rank move down one slot and the last one is dropped. With 9
			// ranks and pos 2, entries 2 to 7 move to 3 to 8.
			for( int i = s_iNbHighscores-1 ; i > pos ; i-- )
			{
				s_iRecordShipType[i] = s_iRecordShipType[i-1];
				s_strRecordPlayerNames[i] = s_strRecordPlayerNames[i-1];
				s_iRecordScore[i] = s_iRecordScore[i-1];
			}
			s_iRecordShipType[pos] = GameVars.s_iShip;
			// String(char[]) copies the letters, so later edits to the name do not change the
			// stored entry.
			s_strRecordPlayerNames[pos] = new String(s_strHighscoreName);
			s_iRecordScore[pos] = GameVars.s_iTotalScore+GameVars.s_iCurrentLevelScore; 
		}
		RecordStore rs = null;
		try
		{
			// Every rank is written back, even when pos shows the score did not place.
			rs = RecordStore.openRecordStore(s_strHighscoreRecordName, true );
			String file = "";
			for(int i = 0 ; i < s_iNbHighscores ; i++ )
			{
				file = Integer.toString(s_iRecordShipType[i]).concat(s_strRecordPlayerNames[i]); 
				file = file.concat(Integer.toString( s_iRecordScore[i] ));  
				// setRecord needs records 1..n to exist already; the name-entry Init loads the
				// store first, which creates them when it is new.
				rs.setRecord( i+1, file.getBytes(), 0, file.getBytes().length );
			}
			
			rs.closeRecordStore();
		}
		catch( RecordStoreException e )
		{
			System.out.println( "RecordStore Exception in Menu::saveHighscores()" );
		}
		
		
	}
	
}
