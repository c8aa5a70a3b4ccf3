/*
 * Holds the game's shared state as static fields: frame timing and FPS limits read by the game
 * loop, current and previous key arrays, screen size, score, tuning tables, screen-shake values,
 * and cached sprites and enemy templates. preCache builds the bullet and power-up templates and
 * two sprites, and cleanCache destroys them. cleanCache reads the power-up array and both bullets
 * without null checks, so preCache must have run before it. updateScore keeps s_strScore in step
 * with the score, rebuilding the string only when the level score changes.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;

//------------------------------------------------------------------------------

public class GameVars
{
	// Application state, true = started, false = closed
	static boolean s_bAppStarted = false;
	
	// Fps limitation
	public static boolean s_bLimitFPS = true;
	/**
	 * Frames per second the loop aims for. The loop divides 1000 by this for the ideal tick, so 50
	 * gives 20 ms per frame, and the value must not be zero.
	 */
	public static int s_iLimitFPS = 50;
	
	// Debug stuff
	public static boolean s_bDrawStats = false;
	/**
	 * The three flags below only take effect while s_bDrawStats is true, because paint checks that
	 * flag first.
	 */
	public static boolean s_bDrawUpdateTime = false;
	public static boolean s_bDrawRenderTime = false;
	public static boolean s_bDrawFPS = false;
	
	// Misc vars
	public static int s_iFrameTick;
	/**
	 * Each frame the loop swaps these two arrays and copies the canvas's live key array into the
	 * new current one. Comparing current with old then shows which keys changed since the last
	 * frame.
	 */
	public static boolean[] s_bKeyPress = new boolean[GameConst.s_iNumKeys];
	public static boolean[] s_bOldKeyPress = new boolean[GameConst.s_iNumKeys];
	public static boolean s_bCheatPad = false;
	public static boolean s_bInvincible;	//	Player will not be affected by enemies
	
	public static boolean s_bDrawCollisionRect = false;
	
	public static int s_iScreenX;
	public static int s_iScreenY;
	public static int s_iHalfScreenX;
	public static int s_iHalfScreenY;
	
	/**
	 * Set each frame to the measured frame tick times GameConst.s_iLevelFPS (10), so a 20 ms tick
	 * gives 200.
	 */
	public static int s_iLevelRatio;
	
	public static String s_strScore = new String();
	public static Font s_ftMedium;
	public static Font s_ftSmall;
	public static Font s_ftMediumBold;
	public static Font s_ftSmallBold;
	public static int s_iOldScore;
	
	public static int s_iShip;	//	Selected ship
	public static int s_iCurrentLevelScore;
	public static int s_iTotalScore = 0;
	public static int s_iMedals;
	public static int s_iLevelEnemies;	//	Enemy count required to win
	public static int s_iKilled;
	
	public static int s_iDifficulty = 0;
	public static int s_iDifficultyLevels = 2;
	
	public static Random s_rndRandom = new Random();
	
	public static PlayerShip s_shipPlayer = null;
	
	public static Logic s_logic = null;
	public static Siberian s_siberian = null;
	
	public static int[][] s_iBitmapFontFrameDescriptor;
	
	static final int [][] s_iEnemyLifeFactor = {{1,1},{3,2}};
	static final int [][] s_iEnemyBulletDamageFactor = {{1,1},{3,2}};
	static final int [][] s_iEnemyFireRateFactor = {{1,1},{3,2}}; //	Delay between fire
	
	static int[][] s_iPowerupRatio = {{10,3,5,10,0,5}, {10,4,5,10,0,5}};
	static final int [][][] s_iShipSpeedFactor = {	{{4,3},{1,1},{9,10}},
													{{3,2},{1,1},{4,5}}
														};
	static final int [][] s_iShipFireDelay = {{350, 350, 350}, {350, 350, 350}};
	static final int [][] s_iShipLife = { {5, 7, 9},
										{7, 9, 11}};
	
	static final int [][] s_iFirePowerUpgrades = { {GameConst.FIRE_2_NORMAL, GameConst.FIRE_2_WIDE, GameConst.FIRE_3_NORMAL},
								   {	GameConst.FIRE_2_NORMAL, GameConst.FIRE_2_WIDE, GameConst.FIRE_4_NORMAL},
								   {	GameConst.FIRE_2_NORMAL, GameConst.FIRE_3_NORMAL, GameConst.FIRE_4_NORMAL}
								    };//	Posible combinations of ship power upgrades
	
	/**
	 * Rows follow the FIRE_* constants (FIRE_2_NORMAL = 0 through FIRE_5_NORMAL = 4). Each row
	 * holds one {x, y} pair per gun, so its length equals the bullet count.
	 */
	static final int [][][] s_iBPD = 
	{	//	Bullet Position -- Gun disposition (centered across ship center)
		{ {12,13}, {18,13} },//  2 Guns, Normal
		{ {8,13}, {22,13} },//  2 Guns, Wide
		{ {5,13}, {15,8}, {23,13} },//  3 Guns, Normal
		{ {5,13}, {12,8}, {18,8}, {25,13} },//  4 Guns, Normal
		{ {5,13}, {9,8},  {15,6}, {21,8}, {25,13} } //  5 Guns, Normal
	};
	
	static final int s_iShipBulletSpeed = 20;	//	Bullet speed
	
	static boolean s_bShakeOn;	// 	Shaking, On/Off
	static int s_iShakeDuration;			//	Shaking
	static int s_iShakeCurDuration;
	static int s_iShakeOffsetX;	//	Screen shaking offset
	static int s_iShakeOffsetY;
	
	static int s_iShakeCurTime;
	static final int s_iShakeDelay = 50;

	static Sprite s_sprMiscItems;
	static Sprite s_sprScoreFontNBullet;
	static Enemy s_enemyShipBullet;
	static Enemy[] s_enemyPowerups;
	static Enemy s_enemyBullet;
//------------------------------------------------------------------------------

	static void updateScore()
	{
		// Only the level score is compared, so a change to s_iTotalScore alone leaves the string
		// as it was. For example, a total of 500 and a level score of 30 give "530".
		if (GameVars.s_iOldScore != GameVars.s_iCurrentLevelScore)
		{
			GameVars.s_strScore = Integer.toString(GameVars.s_iTotalScore + GameVars.s_iCurrentLevelScore);
			GameVars.s_iOldScore = GameVars.s_iCurrentLevelScore;
		}
	}
	
	static void preCache()
	{
		// Misc items
		s_sprMiscItems = Sprite.createSprite( "13x01_MiscItems", 13, 1 );
		
		s_sprScoreFontNBullet = Sprite.createSprite( "12x01_ScoreFontNBullet", 12, 1 );
		// Ship bullet creation
        s_enemyShipBullet = Enemy.createEnemy("13x01_MiscItems",
				13,
				1,
				GameConst.LAYER_SHIPBULLET,  // Layer
				1,  //  Id
				0,
				1,
				0,
				0,
				false,
				false,
				null
				);

		// 	Set the ship bullet image frame
		s_enemyShipBullet.m_sprEnemy.setAnimation( 8, 8, false, 0 );
		s_enemyShipBullet.m_sprEnemy.setSubCollisionRectangle( 0, 0, 0, 2, 7 );
		// Set bullet speed
		s_enemyShipBullet.setSpeed( 0, -s_iShipBulletSpeed<<GameConst.s_iFixedPoint );

		// Power-ups
		s_enemyPowerups = new Enemy[ 6 ];
		// Six templates get ids s_iPowerUpMedal + i, which gives 1001 to 1006 and matches the
		// s_iPowerUp* constants. Entry i cycles through frames 2i and 2i+1, so entry 3 (id 1004)
		// uses frames 6 and 7.
		for( int i = 0; i < s_enemyPowerups.length; i++ )
        {
			// Creation
			s_enemyPowerups[ i ] = Enemy.createEnemy("12x01_PowerUps",
					12,
					1,
					GameConst.LAYER_POWERUPS,  // Layer
					GameConst.s_iPowerUpMedal + i,  //  Id
					i == 0 ? 100 : 1,
					0,
					0,
					0,
					false,
					false,
					null
					);

			// Frames: i<<1, (i<<1) + 1 ( 0 1, 2 3, etc...)
			s_enemyPowerups[ i ].m_sprEnemy.setAnimation(i<<1, (i<<1) + 1, true, GameConst.s_iHappyRotationAnimDelay);
			s_enemyPowerups[ i ].m_sprEnemy.setSubCollisionRectangle( 0, 0, 0, s_enemyPowerups[ i ].m_sprEnemy.m_iCX, s_enemyPowerups[ i ].m_sprEnemy.m_iCY );

			// Set drop speed
			s_enemyPowerups[ i ].setSpeed( 0, GameConst.s_iPowerUpDropSpeed<<GameConst.s_iFixedPoint );
        }

		// Enemy bullet creation
        s_enemyBullet = Enemy.createEnemy("12x01_ScoreFontNBullet",
				12,
				1,
				GameConst.LAYER_ENEMYBULLET,  // Layer
				1,  //  Id
				0,
				2,
				0,
				0,
				false,
				false,
				null
				);
		// Subcollision rectangle
		s_enemyBullet.m_sprEnemy.setSubCollisionRectangle(0, 0, 0, s_enemyBullet.m_sprEnemy.m_iCX, s_enemyBullet.m_sprEnemy.m_iCY);
		s_enemyBullet.m_sprEnemy.setAnimation( 10, 11, true, 50);
	}
	
	/**
	 * The sprites go through safeDestroySprite, so those fields end up null. The enemy templates
	 * are destroyed but their fields still hold the references.
	 */
	static void cleanCache()
	{
		// Misc items
		s_sprMiscItems = safeDestroySprite( s_sprMiscItems );
		s_sprScoreFontNBullet = safeDestroySprite( s_sprScoreFontNBullet );
		// Clean power-ups
		for( int i = 0; i < s_enemyPowerups.length; i++ )
		{
			s_enemyPowerups[ i ].Destroy();
		}
		// Bullets
		s_enemyShipBullet.Destroy();
		s_enemyBullet.Destroy();
	}
	
	/**
	 * Returns null whether or not b was null. Callers assign the result back to clear their own
	 * field, because setting the parameter to null does not change the caller's variable.
	 */
	public static final Bitmap safeDestroyBitmap(Bitmap b)
	{
		if (b != null)
		{
			b.destroy();
			b = null;
		}

		return b;
	}
	
	public static final Sprite safeDestroySprite(Sprite s)
	{
		if (s != null)
		{
			s.destroy();
			s = null;
		}

		return s;
	}
}
