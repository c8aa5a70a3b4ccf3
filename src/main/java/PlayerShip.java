import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Player ship actor. Its inner state runs 0 (place), 1 (rise), 2 (settle), 3 (fly), 4 (blink after
 * a lost life), 6 (pause) and 5 (happy rotation). Positions are 16.16 fixed point, sizes in
 * pixels.
 */
public class PlayerShip implements IActor
{
	/**
	 * A byte, so after 127 the ID wraps to -128. All bullets of one volley share the same ID.
	 */
	private byte				m_byShipBulletWaveID;	// uniquely identify each bullet wave created - used for Multi Directional FIrePower
	public static boolean		s_bShipFire = true;
	private int				m_iMoveFactorMul;
	private static int			s_iHeartLife;
	private static int			s_iStartingLife;
	
	// Inner states 5 (happy rotation) and 6 (happy rotation start pause)
	private static final int			INNER_STATE_FLY				= 3;
	private static final int			INNER_STATE_BLINK			= 4;
	private static final int			INNER_STATE_HAPPYROTATION	= 5;
	private static final int			INNER_STATE_HAPPYROTATION_START_PAUSE = 6;
	private int					m_iInnerState;
	private int					m_iBlinkState;
	private int					m_iCurBlinkDelay = 60;
	public Sprite		m_sprShip;
	private int					m_iCurFireDelay;
	public int					m_iLivesLeft;
	private int					m_iShieldLeft;
	
	public int					m_iCurFirePowerState;
	public int					m_iNbBomb;
	
	// Team power-up status: -1 none, 0 blinking in, 1 flying with the ship, 2 leaving
	public int					m_iTeamPowerUpStatus;
	
	private int 				m_iHappyRotationStartTimeDelay;
	private int					m_iShipFireDelay;
	private boolean				m_bStartedHappyRotation;
	private int					m_iGetReadyRotationSpeed;
	Sprite []	m_sprTeamSprite;
	
	//Following variables are for controlling time lines in a team power up duration...
	int					m_iTeamShipBlinkState,m_iTeamShipBlinkCurr;
	int					m_iTeamShipBlinkDelay = 40;
	int					m_iTeamShipBlinkStateDelayCurr,m_iTeamShipBlinkStateDelay = 1000;
	/**
	 * Times in the same units as GameVars.s_iFrameTick: team ships blink for 1000 in total, and
	 * 5000 after the power up the team leaves.
	 */
	int					m_iTeamPowerUpTotalDelayCurr = 0,m_iTeamPowerUpTotalDelay = 5000;
			
	
	
	
	/***********************************************************
	 * Method  : isHappyRotationFinished()              
	 * Purpose : PUBLIC Function to check if the happy rotation
	 * 			is completed or not
	 * Return  : false if rotation is in progess else true       
	 **********************************************************/
	public final boolean isHappyRotationFinished()
	{
		// True once the ship's bottom edge is above the top of the screen. The ship is then reset
		// to state 0, so the next Think call repeats the entry sequence.
		if((m_sprShip.m_iY >> 16) + m_sprShip.m_iCY <= 0)
		{
			m_sprShip.setFrame(2);
			m_sprShip.setTargetFrame(2, false);
			m_sprShip.m_iDelayFrame	= GameConst.s_iAnimationDelay;
			m_iInnerState = GameConst.SHIP_STATE_GET_READY;
			
			m_bStartedHappyRotation = false;
			
			return true;
		}
		return false;
	}	
	
	
	
	
	/***********************************************************
	 * Method  : setHappyRotationState()                    
	 * Purpose : PUBLIC Function to set StartTime Delay For
	 * 			Happy Rotation Start PAUSE and set Inner State
	 * Return  : none        
	 **********************************************************/
	public final void setHappyRotationState()
	{
		m_iInnerState = INNER_STATE_HAPPYROTATION_START_PAUSE;
		// Pause of 2000 ticks before the rotation starts. applyDamage ignores all damage during
		// both phases.
		m_iHappyRotationStartTimeDelay = 2000;
	}
	
	
	public final boolean isInHappyRotation()
	{
		return (m_iInnerState == INNER_STATE_HAPPYROTATION_START_PAUSE || m_iInnerState == INNER_STATE_HAPPYROTATION);
	}
	
	/**
	 * True when another pickup of this kind would change nothing. The limits match the clamps in
	 * applyPowerUp. Score (1001) is never capped.
	 */
	public final boolean havePower(int PowerID)
	{
		int Return = 0;
		
		// Checks whether the ship already holds the given power up at its maximum
		switch(PowerID)
		{
			case GameConst.s_iPowerUpMedal:
			{
				Return = 0;
			}
			break;
			
			case GameConst.s_iPowerUpLife:
			{
				if(m_iLivesLeft >= GameConst.s_iShipMaxLife)
				{
					Return = 1;
				}
				else
				{
					Return = 0;
				}
			}
			break;
			
			case GameConst.s_iPowerUpFire:
			{
				if(m_iCurFirePowerState >= 2)
				{
					Return = 1;
				}
				else
				{
					Return = 0;
				}
			}
			break;
			
			case GameConst.s_iPowerUpBomb:
			{
				if(m_iNbBomb >= GameConst.s_iMaxNbBomb)
				{
					Return = 1;
				}
				else
				{
					Return = 0;
				}
			}
			break;
			
			case GameConst.s_iPowerUpTeam:
			{
				if(m_iTeamPowerUpStatus != GameConst.s_iTeamNoTeam)
				{
					Return = 1;
				}
				else
				{
					Return = 0;
				}
			}
			break;
			
			case GameConst.s_iPowerUpShield:
			{
				if(m_iShieldLeft >= GameVars.s_iShipLife[GameVars.s_iDifficulty][GameVars.s_iShip])
				{
					Return = 1;
				}
				else
				{
					Return = 0;
				}
			}
			break;
			
			default:
				Return = 0;
		}
		
		// Any nonzero Return means true.
		return(Return == 0 ? false : true);
	}
	
	public PlayerShip()
	{
		m_sprShip		= Sprite.createSprite("ship" + GameVars.s_iShip, 1, 10);
	}
	
	public final void Init()
	{
		switch(GameVars.s_iShip)
		{
			
			// set the sub-collision rectangles for the current ship
			case 0:
			{
				m_sprShip.setSubCollisionRectangle(0, 8, 12, 16, 8);
				m_sprShip.setSubCollisionRectangle(1, 14,  4, 4, 20);
			}
			break;
				
			case 1:
			{
				m_sprShip.setSubCollisionRectangle(0, 7, 8, 18, 6);
				m_sprShip.setSubCollisionRectangle(1, 14, 3, 4, 24);
			}
			break;
				
			case 2:
			{
				m_sprShip.setSubCollisionRectangle(0, 6, 8, 20, 6);
				m_sprShip.setSubCollisionRectangle(1, 14, 3, 4, 23);				
			}
			break;
				
		}
		
		m_iShipFireDelay= GameVars.s_iShipFireDelay[GameVars.s_iDifficulty][GameVars.s_iShip];
		
		m_sprShip.m_iDelayFrame		= GameConst.s_iAnimationDelay;
		
		// Speed ratio scaled by 60. For example, a factor pair {3, 2} gives 90.
		m_iMoveFactorMul	= (60 * GameVars.s_iShipSpeedFactor[GameVars.s_iDifficulty][GameVars.s_iShip][0]) / GameVars.s_iShipSpeedFactor[GameVars.s_iDifficulty][GameVars.s_iShip][1];
		
		m_sprShip.m_iDelayFrame		= GameConst.s_iAnimationDelay;
		
		m_iCurFirePowerState		= 0;
		
		// Spare lives. Render draws one icon per spare life, and the ship is removed only when
		// this goes below zero.
		m_iLivesLeft				= 2;
		
		// Restore the shield as per the selected ship
		m_iShieldLeft				= GameVars.s_iShipLife[GameVars.s_iDifficulty][GameVars.s_iShip];
		
		// 153600 in 16.16 is about 2.34 pixels per Think call. It does not scale with the frame
		// tick.
		m_iGetReadyRotationSpeed	= 1536 * 100;
		
		m_iNbBomb					= 1;		
		m_sprShip.setFrame(2);
		
		m_iTeamPowerUpStatus		= GameConst.s_iTeamNoTeam;
		
		//Init the related structures & sprites...
		int							i;
		
		m_sprTeamSprite				= new Sprite[3];
		
		// One sprite per ship type. The entry at the player's own ship index is built but never
		// positioned or drawn.
		for(i = 0 ; i < 3 ; i++)
		{
			m_sprTeamSprite[i]		= Sprite.createSprite("ship" + i, 1, 10);	
		}
	}
	
	/*
	 * Returns -1 if the ship has to be removed
	 */
	
	public final int Think(int iCurState)
	{
		int			iMoveDelta,i;
		Enemy		enemyBullet;
		
		// The caller removes the ship on -1.
		if(m_iLivesLeft < 0) return -1;
		
		iMoveDelta				= GameVars.s_iFrameTick * m_iMoveFactorMul;
		iMoveDelta				<<= 6;	// positions are in 16.16 fixed point
		
		// do state-based actions
		switch (m_iInnerState)
		{
			case GameConst.SHIP_STATE_GET_READY:
			{
				// Centered horizontally, just below the bottom edge of the screen.
				m_sprShip.setNormalPosition((GameVars.s_iScreenX - m_sprShip.m_iCX)>>1, GameVars.s_iScreenY);
				m_sprShip.setFrame(2);
				m_iInnerState				 = GameConst.SHIP_STATE_GET_READY_UP;
			}
			break;
			
			case GameConst.SHIP_STATE_GET_READY_UP:
			{
				// Rises at twice the settle speed until its top passes 3/4 of the screen height
				// minus half its height.
				m_sprShip.m_iY				-= m_iGetReadyRotationSpeed<<1;
				// check if we are now at the right position on screen
				if(m_sprShip.m_iY < (GameVars.s_iHalfScreenY + (GameVars.s_iHalfScreenY>>1) - (m_sprShip.m_iCY >> 1)) << 16)
				{
					m_iInnerState = GameConst.SHIP_STATE_GET_READY_DOWN;
				}
			}
			break;
			
			case GameConst.SHIP_STATE_GET_READY_DOWN:
			{
				m_sprShip.m_iY			+= m_iGetReadyRotationSpeed;
				if((m_sprShip.m_iY >> 16) + m_sprShip.m_iCY > GameVars.s_iScreenY)
				{
					m_sprShip.m_iY			 = (GameVars.s_iScreenY - m_sprShip.m_iCY) << 16;
					m_iInnerState			 = INNER_STATE_FLY;
					// Returning 3 tells the caller that the entry sequence has ended.
					return INNER_STATE_FLY;
				}				
			}
			break;
				
			case INNER_STATE_BLINK:
			{
				// While blinking, any team ships are sent away
				if(m_iTeamPowerUpStatus >= GameConst.s_iTeamBlinking)
				{
					m_iTeamPowerUpStatus = GameConst.s_iTeamGoingAway;
				}
				
				m_iCurBlinkDelay		-= GameVars.s_iFrameTick;
				// Each blink step lasts at least 60 ticks. After 16 steps the state is back to 0
				// and the ship is visible again. Render hides the ship on odd steps.
				if(m_iCurBlinkDelay < 0)
				{
					m_iCurBlinkDelay		 = 60;
					m_iBlinkState 			+= 1;
					if(m_iBlinkState > 15)
					{
						m_iInnerState			 = INNER_STATE_FLY;
						m_iBlinkState			 = 0;
						m_iCurBlinkDelay		 = 60;
					}
				}
			}
			break;
			
			case INNER_STATE_HAPPYROTATION:
			{
				// Target is centered horizontally and 20 pixels below the vertical center.
				int		iEndX		= (GameVars.s_iHalfScreenX - (m_sprShip.m_iCX>>1)) << 16;
				int		iEndY		= ((GameVars.s_iHalfScreenY - (m_sprShip.m_iCY>>1)) + 20) << 16;
				
				// the ship moves horizontally towards the middle of the screen, then up
				if(m_sprShip.m_iX < iEndX)
				{
						m_sprShip.m_iX += iMoveDelta;
						m_sprShip.m_bAnimate = false;
						m_sprShip.setFrame(4);
										
						if(m_sprShip.m_iX >= iEndX)
						{
							m_sprShip.setFrame(2);
							m_sprShip.m_iX = iEndX; 
						}
				}
				else if(m_sprShip.m_iX > iEndX)
				{
						m_sprShip.m_iX -= iMoveDelta;
						m_sprShip.m_bAnimate = false;
						m_sprShip.setFrame(0);
					
						if(m_sprShip.m_iX <= iEndX)
						{
							m_sprShip.setFrame(2);
							m_sprShip.m_iX = iEndX; 
						}
				}
				else
				{
					if(!m_bStartedHappyRotation)
					{
						m_sprShip.m_bAnimate = false;
						m_sprShip.setFrame(2);
					}
						
					m_sprShip.m_iY -= m_iGetReadyRotationSpeed<<1;
				}
				
				// The rotation starts only once, after the ship is centered and has risen to
				// iEndY. The flag keeps it from restarting on later calls.
				if((m_sprShip.m_iX == iEndX) && (m_sprShip.m_iY <= iEndY) && !m_bStartedHappyRotation)
				{
					m_sprShip.m_iDelayFrame = GameConst.s_iHappyRotationAnimDelay;
					m_sprShip.setFrame(0);
					m_sprShip.setTargetFrame(9, true);
					m_sprShip.setFrame(2);
					
					m_bStartedHappyRotation = true;								
				}				
			}
			break;
				
			case INNER_STATE_HAPPYROTATION_START_PAUSE:
			{
				if(m_iHappyRotationStartTimeDelay > 0)
 					m_iHappyRotationStartTimeDelay -= GameVars.s_iFrameTick;

				if(m_iHappyRotationStartTimeDelay <= 0)
				m_iInnerState = INNER_STATE_HAPPYROTATION;
			}
			break;
			
			default:
			{
				// In any other inner state, including flying, the logic's get-ready state (2)
				// restarts the entry sequence from state 0.
				if(iCurState == GameConst.LOGIC_STATE_GETREADY)
				{
					m_iInnerState			= GameConst.SHIP_STATE_GET_READY;
				}
			}
				
		}
		
		if ((m_iInnerState == INNER_STATE_FLY)||(m_iInnerState == INNER_STATE_BLINK)||(m_iInnerState == INNER_STATE_HAPPYROTATION_START_PAUSE))
		{
			//	Program bomb code here
			if(!GameVars.s_bCheatPad) if (GameVars.s_bKeyPress[GameConst.KEY_PREV] && !GameVars.s_bOldKeyPress[GameConst.KEY_PREV]) 
			{
				if (m_iNbBomb > 0)
				{
					--m_iNbBomb;
					
					// Shake the screen
					GameVars.s_bShakeOn 	= true;
					GameVars.s_iShakeDuration 	= 500;
					GameVars.s_iShakeCurDuration	= 0;
					GameVars.s_logic.applyDamageToAllEnemies();
				}
			}
			
			if(m_iTeamPowerUpStatus != GameConst.s_iTeamNoTeam)
			{
				// keep the team ships aligned with the player ship
				if((m_iTeamPowerUpStatus == GameConst.s_iTeamBlinking) || (m_iTeamPowerUpStatus == GameConst.s_iTeamFollow))
				{
					// First team ship sits half a ship width left of the player and 18 pixels
					// lower. Each next one is one ship width further right. With width 24 they
					// land at -12 and +12.
					int		ix	= (0 - (m_sprShip.m_iCX>>1))<<16,iy = 18<<16;;
					
					for(i = 0 ; i < 3 ; i++)
					{
							if(GameVars.s_iShip == i)
								continue;
							
							m_sprShip.copyTo(m_sprTeamSprite[i]);
							m_sprTeamSprite[i].setFixedPosition(m_sprShip.m_iX + ix, m_sprShip.m_iY + iy);
							
							ix += m_sprShip.m_iCX<<16;
					}
				}
				
				switch(m_iTeamPowerUpStatus)
				{
					/*
					 * In this case process stuff related to the team ships animation, that is blinking 
					 */
					
					case GameConst.s_iTeamBlinking:
					{
						// The blink step advances every 40 ticks. Render hides the team on odd
						// steps. After 1000 ticks the team stays visible.
						m_iTeamShipBlinkCurr +=	GameVars.s_iFrameTick;
						
						if(m_iTeamShipBlinkCurr > m_iTeamShipBlinkDelay)
						{
							m_iTeamShipBlinkCurr = 0;
							m_iTeamShipBlinkState += 1;
						}
						
						m_iTeamShipBlinkStateDelayCurr  +=GameVars.s_iFrameTick;
						if(m_iTeamShipBlinkStateDelayCurr > m_iTeamShipBlinkStateDelay)
						{
							m_iTeamShipBlinkStateDelayCurr = 0;
							m_iTeamPowerUpStatus = GameConst.s_iTeamFollow;
						}
					}
					break;
					
					case GameConst.s_iTeamFollow:
					{
						//Nothing to do for the time being
					}
					break;
					
					/*
					 * The team ships leave; the power up ends once they are all off screen
					 */
					
					case GameConst.s_iTeamGoingAway:
					{
						boolean		bOutScreen	= true,bFirst = true;
						
						for(i = 0 ; i < 3 ; i++)
						{
								if(GameVars.s_iShip == i)
									continue;
								
								
								m_sprTeamSprite[i].update();
								
								if(bFirst == true)
								{
									// The first team ship must be fully past the left edge and the
									// other past the right edge. Only then does the power up end.
									bOutScreen &= (((m_sprTeamSprite[i].m_iX>>16)+m_sprTeamSprite[i].m_iCX) < 0);
								}
								else
								{
									bOutScreen &= (((m_sprTeamSprite[i].m_iX>>16)) > GameVars.s_iScreenX);
								}
								
								bFirst = false;
						}
						
						if(bOutScreen == true)
						{
							m_iTeamPowerUpStatus = GameConst.s_iTeamNoTeam;
						}
					}
					
					break;
				}
				
				// Position and speed setup for leaving
				
				m_iTeamPowerUpTotalDelayCurr += GameVars.s_iFrameTick;
				if(m_iTeamPowerUpTotalDelayCurr > m_iTeamPowerUpTotalDelay)
				{
					m_iTeamPowerUpTotalDelayCurr = 0;
					
					// So set the team sprite about to leave...                                     
					int			iYPos		= 40,iXPos = -40;
					int			iAnim		= 0;
					
					for(i = 0 ; i < 3 ; i++)
					{
							if(GameVars.s_iShip == i)
								continue;
							
							m_sprTeamSprite[i].setAnimation(2, iAnim, false, 200);
								
							m_sprTeamSprite[i].setSpeed((iXPos - (m_sprTeamSprite[i].m_iX>>16))/10,(iYPos - (m_sprTeamSprite[i].m_iY>>16))/10,100);
							
							iXPos = 200;
							iAnim = 4;
					}
					
					m_iTeamPowerUpStatus = GameConst.s_iTeamGoingAway;
				}
			}
			/************************************************************/
			// Move left or right
			// key-left (or keys 1, 4, 7)
			if(GameVars.s_bKeyPress[Canvas.LEFT] || (!GameVars.s_bCheatPad && (GameVars.s_bKeyPress[Canvas.KEY_NUM1] ||
																   GameVars.s_bKeyPress[Canvas.KEY_NUM4] ||
																   GameVars.s_bKeyPress[Canvas.KEY_NUM7]
																	))) 
			{
				// Changing direction snaps back to the neutral frame 2 first, so the lean
				// animation starts from center.
				if (m_sprShip.m_iCurFrame > 2) {
					m_sprShip.setFrame(2);
				}
			
				if (m_sprShip.m_iX > 0)
				{                
					m_sprShip.setTargetFrame(0, false);                    
					m_sprShip.m_iX -= iMoveDelta;
				
					// Clamped so the ship never goes past the left edge.
					if (m_sprShip.m_iX < 0) {
						m_sprShip.m_iX = 0;
					}
				}
			}
			// key-right (or keys 3, 6, 9)
			else if(GameVars.s_bKeyPress[Canvas.RIGHT] || (!GameVars.s_bCheatPad && (GameVars.s_bKeyPress[Canvas.KEY_NUM3] || GameVars.s_bKeyPress[Canvas.KEY_NUM6] ||
														GameVars.s_bKeyPress[Canvas.KEY_NUM9])))
			{
				if (m_sprShip.m_iCurFrame < 2) {
					m_sprShip.setFrame(2);
				}
				if ((m_sprShip.m_iX >> 16) + m_sprShip.m_iCX < GameVars.s_iScreenX) 
				{
					m_sprShip.setTargetFrame(4, false);                    
					m_sprShip.m_iX += iMoveDelta;
					if ((m_sprShip.m_iX >> 16) + m_sprShip.m_iCX > GameVars.s_iScreenX) {
						m_sprShip.m_iX = (GameVars.s_iScreenX - m_sprShip.m_iCX) << 16;
					}
				}
			}
			else
				m_sprShip.setTargetFrame(2, false);
				
		/************************************************************/
				
		// Move up or down
		/************************************************************/
		// key-up (or keys 1, 2, 3)
		if (GameVars.s_bKeyPress[Canvas.UP] || (!GameVars.s_bCheatPad && (GameVars.s_bKeyPress[Canvas.KEY_NUM1] || GameVars.s_bKeyPress[Canvas.KEY_NUM2] 
																|| GameVars.s_bKeyPress[Canvas.KEY_NUM3] )))
		{
			if (m_sprShip.m_iY > 0) 
			{
				// Up moves 3/4 of the delta, down 5/4, and with no vertical key the ship drifts
				// down 1/4. For a delta of 400 that is 300, 500 and 100.
				m_sprShip.m_iY -= iMoveDelta - (iMoveDelta>>2);
				if (m_sprShip.m_iY < 0) {
					m_sprShip.m_iY = 0;
				}
			}
		}
		// key-down (or keys 7, 8, 9)
		else if (GameVars.s_bKeyPress[Canvas.DOWN] || (!GameVars.s_bCheatPad && (GameVars.s_bKeyPress[Canvas.KEY_NUM7] || GameVars.s_bKeyPress[Canvas.KEY_NUM8] || GameVars.s_bKeyPress[Canvas.KEY_NUM9] )))
		{

			if ((m_sprShip.m_iY >> 16) + m_sprShip.m_iCY < GameVars.s_iScreenY) 
			{
				m_sprShip.m_iY		+= iMoveDelta + (iMoveDelta>>2);
				if ((m_sprShip.m_iY >> 16) + m_sprShip.m_iCY > GameVars.s_iScreenY) 
				{
					m_sprShip.m_iY = (GameVars.s_iScreenY - m_sprShip.m_iCY) << 16;
				}
			}
		}
		// no vertical key: the ship slowly drifts down
		else
		{
			m_sprShip.m_iY		+= iMoveDelta >> 2;
			if ((m_sprShip.m_iY >> 16) + m_sprShip.m_iCY > GameVars.s_iScreenY) 
			{
				m_sprShip.m_iY = (GameVars.s_iScreenY - m_sprShip.m_iCY) << 16;
			}
		}
				
			if(s_bShipFire)
			{
				if (iCurState == GameConst.LOGIC_STATE_PLAYING)
				{
					// The delay counts down only in the logic's playing state (3). The counter
					// starts at 0, so the first shot comes at once.
					m_iCurFireDelay			-= GameVars.s_iFrameTick;
					
					if(m_iCurFireDelay <= 0)
					{
						m_iCurFireDelay		 = m_iShipFireDelay;
						//This part supports multi directional firing in a frame by frame level(wave) system
						int iBPD[][][] = GameVars.s_iBPD;
						// One bullet per offset row of the current fire power's pattern. Each row
						// adds an x and y offset to the ship position.
						for(int index = (iBPD[GameVars.s_iFirePowerUpgrades[GameVars.s_iShip][m_iCurFirePowerState]].length - 1) ; index >= 0 ;index--)
						{
							enemyBullet	= GameVars.s_enemyShipBullet.Clone();
							
							enemyBullet.m_byShipBulletWaveID = m_byShipBulletWaveID;
							
							enemyBullet.setPosition(m_sprShip.m_iX + iBPD[GameVars.s_iFirePowerUpgrades[GameVars.s_iShip][m_iCurFirePowerState]][index][0], m_sprShip.m_iY + iBPD[GameVars.s_iFirePowerUpgrades[GameVars.s_iShip][m_iCurFirePowerState]][index][1]);
							GameVars.s_logic.addEnemy(enemyBullet);
						}
						
						m_byShipBulletWaveID++;
						
					}
				}
			}
		}
				
		m_sprShip.update();
				
		return (iCurState);
	}
		
	/*
	 * Returns true once the last life is lost
	 */
		
	public final boolean applyDamage(int Damage)
	{		
		// No damage while blinking, invincible, or in either happy rotation phase.
		if ((m_iInnerState != INNER_STATE_BLINK) && (!GameVars.s_bInvincible) 
			&& (m_iInnerState != INNER_STATE_HAPPYROTATION_START_PAUSE)
			&& (m_iInnerState != INNER_STATE_HAPPYROTATION))
		{
			m_iShieldLeft -= Damage;
			// The shield must drop below zero to cost a life, so a shield of exactly 0 still
			// holds.
			if (m_iShieldLeft < 0) 
			{	
				if (--m_iLivesLeft < 0) 
				{					
					return true;
				}
				// properly restores bombs/shield, and only shot level is ship-dependent
				m_iNbBomb			= 1;
				// Fire power drops one level but never below 0. Bombs are reset to 1 and the
				// shield is refilled.
				if (--m_iCurFirePowerState < 0) m_iCurFirePowerState			= 0;
				m_iShieldLeft			= GameVars.s_iShipLife[GameVars.s_iDifficulty][GameVars.s_iShip];
				m_iInnerState			= INNER_STATE_BLINK;
				// Respawns centered at the bottom and blinks through INNER_STATE_BLINK.
				m_sprShip.setNormalPosition(GameVars.s_iHalfScreenX - (m_sprShip.m_iCX>>1), GameVars.s_iScreenY - m_sprShip.m_iCY);
			}
		}
		return false;
	}
	
	
	/*******************************************
	 * Class   : PlayerShip                    
	 * Method  : applyPowerUp()                    
	 * Purpose : Update player ship's values
	 * 			based on value of enemy parameter
	 * Return  : none                    
	 ******************************************/
	public final void applyPowerUp(Enemy enemy)
	{
		// The pickup type is carried in the enemy's m_iLife.
		switch(enemy.m_iLife)
		{
			// Score - enemy->m_iValue is the added score value
			case GameConst.s_iPowerUpMedal:
			{
				GameVars.s_iCurrentLevelScore		+= enemy.m_iValue;
				++GameVars.s_iMedals;
			}
			break;
				
			case GameConst.s_iPowerUpLife:
			{
				if (++m_iLivesLeft > GameConst.s_iShipMaxLife) m_iLivesLeft = GameConst.s_iShipMaxLife;
			}
			break;
					
			case GameConst.s_iPowerUpShield:
			{
				// Two shield points equal one icon in Render.
				m_iShieldLeft += (2);					
				if (m_iShieldLeft > GameVars.s_iShipLife[GameVars.s_iDifficulty][GameVars.s_iShip]) {					
					m_iShieldLeft = GameVars.s_iShipLife[GameVars.s_iDifficulty][GameVars.s_iShip];
				}
			}
			break;
		
			case GameConst.s_iPowerUpFire:
			{
				if (++m_iCurFirePowerState > 2) m_iCurFirePowerState = 2;
			}
			break;
			
			case GameConst.s_iPowerUpBomb:
			{
				if (++m_iNbBomb > GameConst.s_iMaxNbBomb)
				{
					m_iNbBomb				= GameConst.s_iMaxNbBomb;
				}
			}
			break;				
			
			// Team power up
			case GameConst.s_iPowerUpTeam:
			{
				//Set inner status for team powerups..
				m_iTeamPowerUpStatus			=GameConst.s_iTeamBlinking;
				// place the team ships around the player ship
				int			i,ix = (0 - (m_sprShip.m_iCX>>1))<<16,iy = 18<<16;;
				
				for(i = 0 ; i < 3 ; i++)
				{
						if(GameVars.s_iShip == i)
							continue;
						
						m_sprShip.copyTo(m_sprTeamSprite[i]);
						m_sprTeamSprite[i].setFixedPosition(m_sprShip.m_iX + ix, m_sprShip.m_iY + iy);
						
						ix += m_sprShip.m_iCX<<16;
				}
			}
			break;
		}
	}
	
	
	public final void Destroy()
	{
		GameVars.safeDestroySprite(m_sprShip);
		for(int i = 0 ; i < 3 ; i++)
			GameVars.safeDestroySprite(m_sprTeamSprite[i]);
	}

	
	public final void Render(Graphics g)
	{
		if ((m_iBlinkState & 1) == 0)
		{        	
			m_sprShip.draw(g);
		}

		// Draw game informaton / status bar
		int		iYPos, iXPos;

		//****Render Game Information****/
		//Draw the base image for the MedalBase
		 GameVars.s_sprMiscItems.drawNormal(g, 2, 2, 2, Graphics.TOP | Graphics.LEFT);

		//Render the Score string
		GameVars.s_sprScoreFontNBullet.drawDigits(g, GameVars.s_strScore, 2 + GameVars.s_sprMiscItems.m_iCX , 2, Graphics.TOP | Graphics.LEFT);

		//****Render The Team Powerup Related Sprites and blinking animation*****/
		
		switch(m_iTeamPowerUpStatus)
		{
			case GameConst.s_iTeamBlinking:
			{
			int			i;
				
				for(i = 0 ; i < 3 ; i++)
				{
						if(GameVars.s_iShip == i)
							continue;
						
						if((m_iTeamShipBlinkState & 1) != 1)
						{
							//Simply Render
							m_sprTeamSprite[i].draw(g);
						}
				}				
			}
			break;
			
			case GameConst.s_iTeamFollow:
			{
				//Simply Render
				int			i;
				
				for(i = 0 ; i < 3 ; i++)
				{
						if(GameVars.s_iShip == i)
							continue;
						m_sprTeamSprite[i].draw(g);
				}				
			}
			break;
			
			case GameConst.s_iTeamGoingAway:
			{
				//Simply Render
				int			i;
				
				for(i = 0 ; i < 3 ; i++)
				{
						if(GameVars.s_iShip == i)
							continue;
						m_sprTeamSprite[i].draw(g);
				}				
			}
			break;
		}
		
		//****Render The Extra ships information ****/
		int			iSpacingX = GameVars.s_sprMiscItems.m_iCX - 5,iSpacingY = GameVars.s_sprMiscItems.m_iCY - 7;
								
		iXPos = GameVars.s_iScreenX  - 1; // aligned on the top right of the screen
		iYPos = 0;
								
		for(int i = m_iLivesLeft - 1 ; i >= 0 ; i--)
		{
				iXPos -= iSpacingX;
				GameVars.s_sprMiscItems.drawNormal(g, iXPos, iYPos, 6, Graphics.TOP | Graphics.LEFT);
		}
	
		//****Render The Bomb information ****
		iSpacingX		= GameVars.s_sprMiscItems.m_iCX - 7;
		iSpacingY		= GameVars.s_sprMiscItems.m_iCY - 7;
		
		iXPos	= 2;
		iYPos	= GameVars.s_iScreenY - 2 - iSpacingY;
		
		for (int i = m_iNbBomb - 1; i >= 0; i--) {
			
			GameVars.s_sprMiscItems.drawNormal(g, iXPos, iYPos, 3, Graphics.TOP | Graphics.LEFT);
			iXPos += iSpacingX;
		}
	
		//****Render The Shields information ****/	

		int			iSpacingX1 = GameVars.s_sprMiscItems.m_iCX - 7,iSpacingY1 = GameVars.s_sprMiscItems.m_iCY - 7;;
						
		iXPos	= GameVars.s_iScreenX - 1;
		iYPos	= GameVars.s_iScreenY - 2 - iSpacingY1;
						
		// One shield icon per two points. For example, a shield of 5 shows 2 icons.
		for(int i = (m_iShieldLeft>>1) - 1 ; i >= 0 ; i--)
		{
				iXPos -= iSpacingX1;
				GameVars.s_sprMiscItems.drawNormal(g, iXPos, iYPos, 12, Graphics.TOP | Graphics.LEFT);
		}
	}
}
