//------------------------------------------------------------------------------

public class GameConst
{
	// Teams behavior
	final static int s_iTeamNoTeam = -1;
	final static int s_iTeamBlinking = 0;
	final static int s_iTeamFollow = 1;
	final static int s_iTeamGoingAway = 2;

	//	Number of levels
	final static int s_iStartingLevel = 0;
	final static int s_iMaxLevel = 7;
	final static int s_iMenuBlinkDelay = 100;

	// Number of Bombs max
	final static int s_iMaxNbBomb = 3;
	/**
	 * Whole units, shifted by s_iFixedPoint before being passed to setSpeed. For example, 4
	 * becomes 262144.
	 */
	final static int s_iPowerUpDropSpeed = 4;

	// Custom key constants
	final static int KEY_PREV = 64;
	/**
	 * These custom codes sit in the 128-slot key array above the game-action codes. They must stay
	 * below s_iNumKeys.
	 */
	final static int KEY_MENU = 65;
	final static int KEY_NEXT = 66;
	final static int s_iSplashDelay = 1000;

	//	Fixed point stuff
	final static int s_iFixedPoint = 16;//  (1<<s_iFixedPoint) = 1.0

	final static int s_iNbMaxSpritePool = 100;
	final static int s_iNbMaxBitmapPool = 25;
	final static int s_iNbMaxEnemyPool = 75;
	final static int s_iNbMaxActiveWave = 5;
	final static int s_iNbMaxBitmapLoaded = 25;
	final static int s_iMaxEnemy = 25;

	//	Port Version (Color / Gray) Compilation switch
	final static boolean s_bGrayPort = false;
	final static boolean s_bColorPort = true;

	/**
	 * The size of both key arrays. It must exceed the largest mapped code, which is KEY_NEXT at
	 * 66.
	 */
	final static int s_iNumKeys = 128;	//	Keys for the key array

	// Debug compilation switch
	final static boolean s_bDebug = true;

	// Dev Controls compilation switch
	final static boolean s_bDevControls = true;

	final static int s_iAnimationDelay = 60;		//	Delay between frame (by default)
	final static int s_iEnemyFireRatio = 800;
	final static int s_iWaveRatio = 700;
	final static int s_iBackYDelay = 60;
	final static int s_iEventRatio = 900;
	/**
	 * Multiplied by the real frame tick in the game loop: a 20 ms frame gives a level ratio of
	 * 200.
	 */
	final static int s_iLevelFPS = 10;
	
	final static int s_iNbShipSprite = 10;

	/**
	 * Logic state ids. They are distinct values, and their order carries no meaning in this class.
	 */
	final static int LOGIC_STATE_INTRO		= 0;
	final static int LOGIC_STATE_CHOOSEPLANE	= 1;
	final static int LOGIC_STATE_GETREADY	= 2;
	final static int LOGIC_STATE_PLAYING	= 3;
	final static int LOGIC_STATE_SPLASHSCREEN	= 4;
	final static int LOGIC_STATE_DEBRIEFING	= 5;
	final static int LOGIC_STATE_LEVELDONE	= 6;
	final static int LOGIC_STATE_VICTORY		= 7;
	final static int LOGIC_STATE_HIGHSCORES	= 8;
	final static int LOGIC_STATE_FIRSTTIME	= 9;
	final static int LOGIC_STATE_MENU		= 10;
	final static int LOGIC_STATE_SPLASH		= 11;
	final static int LOGIC_STATE_STORY		= 12;
	final static int LOGIC_STATE_REGISTER_NAME	= 13;
	final static int LOGIC_STATE_QUIT		= 14;
	final static int LOGIC_STATE_CONTINUE_GAME	= 15;

	final static int LAYER_GROUND		= 0;
	final static int LAYER_GROUNDTURRET	= 1;
	final static int LAYER_AIR			= 2;
	final static int LAYER_AIRTURRET	= 3;

	/**
	 * The bullet and power-up layers follow the LAYER_NUMBER world layers (0 to 3). LAYER_TOTAL
	 * counts indices 0 to 6.
	 */
	final static int LAYER_SHIPBULLET	= 4;
	final static int LAYER_POWERUPS		= 5;
	final static int LAYER_ENEMYBULLET	= 6;

	final static int LAYER_NUMBER		= 4;
	final static int LAYER_TOTAL		= 7;	//	Total number of layers

	final static int DAMAGE_NOCOLLISION = 5000;

	final static int s_iShipMaxLife = 4;	//	Maximum count of lives

	final static int SHIP_STATE_GET_READY = 0;
	final static int SHIP_STATE_GET_READY_UP = 1;
	final static int SHIP_STATE_GET_READY_DOWN = 2;
	final static int SHIP_STATE_NORMAL = 3;
	final static int SHIP_STATE_BLINKING = 4;
	final static int SHIP_STATE_HAPPY_ROTATION = 5;
	final static int SHIP_STATE_HAPPY_ROTATION_DELAY = 6;

	/**
	 * Ship tilt frames run from 0 (leftmost) through 2 (middle) to 4 (rightmost).
	 */
	final static int s_iNormalFrame = 2;	//	Middle frame
	final static int s_iRightmostFrame = 4;	//	Rightmost frame
	final static int s_iLeftmostFrame = 0;	//	Leftmost frame
	final static int s_iLastFrame = 10;//  Last frame in the table

	final static int s_iShipMoveFactorShl = 10;
	final static int s_iShipMoveFactorMul = 60;

	final static int BEHAVE_NORMAL		= 0;	//	Normal enemy behavior
	final static int BEHAVE_FIXED			= 1;	//	Fixed enemy behavior. Works like creeps
	final static int BEHAVE_SLIDE			= 2;	//	Slide from side to side. Not shooting.
	final static int BEHAVE_INVERTED		= 3;	//	Normal enemy behavior. Inverted sprite.
	final static int BEHAVE_HOMING		= 4;	//	One frame. Homing missile.

	final static int MENU_MAIN			= 0;	//	Main Menu
	final static int MENU_SELECT_PLANE	= 1;	//	Plane Menu
	final static int MENU_DEBRIEFING	= 2;	//	Debriefing Menu
	final static int MENU_STORY			= 3;	//	Ending Story
	final static int MENU_HIGHSCORES	= 4;	//	High scores
	final static int MENU_REGISTER_NAME	= 5;	//	Register name

	final static int s_iMenuMoveFactorShl = 10;	//	Moving speed of the menu bird
	final static int s_iMenuMoveFactorMul = 60;
	final static int s_iMenuDelay = 150;//  Animation speed of the menu bird
	final static int s_iHappyRotationAnimDelay = 100;	//	Ship happy rotation animation delay

	final static int s_iEnemyGhostDelay	= 1000;

	/**
	 * These ids must stay consecutive: preCache builds each power-up as s_iPowerUpMedal + i, and
	 * its index also picks its frames and its column in s_iPowerupRatio.
	 */
	final static int s_iPowerUpMedal	= 1001;	//	Power-up incrementing medals
	final static int s_iPowerUpLife		= 1002;
	final static int s_iPowerUpFire		= 1003;
	final static int s_iPowerUpBomb		= 1004;
	final static int s_iPowerUpTeam		= 1005;
	final static int s_iPowerUpShield		= 1006;

	/**
	 * Eight direction frames in 45-degree steps, starting at Down and passing Right, Up and Left.
	 */
	final static int s_iEnemyFrameDown	= 0;	//	Direction frames of each enemy sprite
	final static int s_iEnemyFrameRightDown	= 1;
	final static int s_iEnemyFrameRight		= 2;
	final static int s_iEnemyFrameRightUp	= 3;
	final static int s_iEnemyFrameUp		= 4;
	final static int s_iEnemyFrameLeftUp	= 5;
	final static int s_iEnemyFrameLeft	= 6;
	final static int s_iEnemyFrameLeftDown	= 7;

	final static int s_iEnemyFrameSlideDownRight0	= 8; 	//Slide Down Right Frame 0
	final static int s_iEnemyFrameSlideDownRight1	= 9; 	//Slide Down Right Frame 1
	final static int s_iEnemyFrameSlideDownLeft0	= 10; 	//Slide Down Left Frame 0
	final static int s_iEnemyFrameSlideDownLeft1	= 11; 	//Slide Down Left Frame 1

	/**
	 * Inverted frames span 12 to 17, six frames in total.
	 */
	final static int s_iEnemyFrameInvertedFrame0	= 12;	//	First inverted frame
	final static int s_iEnemyFrameInvertedFrame5	= 17;	//	Last inverted frame


	final static int ENEMY_DEAD			= 1001;	//	Id of dead entities
	final static int ENEMY_ENDLEVEL		= 1002;

	final static int EV_WAVE				= 0;	//	Event types
	final static int EV_SPLASH			= 1;

	final static int s_iLetterIndex		= 1;	//  Indices in the letters table
	final static int s_iStageIndex 		= 0;

	/**
	 * Each value is a row index into GameVars.s_iBPD. The row lists one gun offset per bullet: 2,
	 * 2, 3, 4 and 5.
	 */
	final static int FIRE_2_NORMAL		= 0;	//	Number of bullets and their disposition.
	final static int FIRE_2_WIDE			= 1;
	final static int FIRE_3_NORMAL		= 2;
	final static int FIRE_4_NORMAL		= 3;
	final static int FIRE_5_NORMAL		= 4;
};
