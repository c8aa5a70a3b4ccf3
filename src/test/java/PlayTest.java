/*
 * Each test runs in one game launched once for the class and starts from the main menu, mostly
 * through newGame. After each test, backToMenu clears invincibility and quits any play. Game
 * objects are changed only inside onGame, on the game's event thread between frames. onShip drops
 * copies of objects on the ship and returns after the frame that picks them up. Positions and
 * speeds are 16.16 fixed point, hence the shifts by 16.
 */
import java.util.Random;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 4 to 8 of the game (stage intro, play, power-ups, bomb, pause) and the rules they rest on,
 * each from the main menu, in one running game.
 */
public class PlayTest
{
	@BeforeClass
	public static void start()
	{
		GameDriver.start();
	}

	@After
	public void backToMenu()
	{
		GameDriver.backToMenu();
	}

	@Test
	public void stageIntroLoadsTheStageAndRaisesTheShip()
	{
		GameDriver.press(GameDriver.NEXT);
		GameDriver.waitState(GameConst.LOGIC_STATE_CHOOSEPLANE);
		// The cursor is still on the first ship, so NEXT picks it
		GameDriver.press(GameDriver.NEXT);
		GameDriver.waitState(GameConst.LOGIC_STATE_GETREADY);
		// The first stage holds 5 events once loaded
		assertEquals(5, GameDriver.get(GameDriver.level(), "m_iNbEvents"));
		// The ship comes from below its place, rises above it, then settles there
		Sprite spr = GameVars.s_shipPlayer.m_sprShip;
		int iTop = Integer.MAX_VALUE;
		boolean bBelow = false;
		// Samples the sprite as fast as it can, off the game thread, for as long as the intro
		// lasts; m_iY >> 16 gives whole pixels, e.g. 0x00C80000 gives 200
		while (GameDriver.state() == GameConst.LOGIC_STATE_GETREADY)
		{
			// Only once the ship has been seen below its resting place s_iScreenY - m_iCY is the
			// highest point it reaches tracked
			bBelow |= (spr.m_iY >> 16) > GameVars.s_iScreenY - spr.m_iCY;
			if (bBelow)
				iTop = Math.min(iTop, spr.m_iY >> 16);
		}
		GameDriver.waitState(GameConst.LOGIC_STATE_PLAYING);
		assertTrue("the ship rose to " + iTop, iTop < GameVars.s_iScreenY - spr.m_iCY - 10);
		assertEquals(GameVars.s_iScreenY - spr.m_iCY, spr.m_iY >> 16);
	}

	@Test
	public void playKillsScoreAndHitsCostShieldThenALife()
	{
		GameDriver.newGame(0);
		PlayerShip ship = GameVars.s_shipPlayer;
		GameDriver.onShip(GameVars.s_enemyBullet, 1);
		// One bullet costs shield only: 3 left and both lives kept
		assertEquals(3, GameDriver.get(ship, "m_iShieldLeft"));
		assertEquals(2, ship.m_iLivesLeft);
		GameDriver.onShip(GameVars.s_enemyBullet, 2);
		// Two more bullets empty the shield and cost a life; the shield is refilled to 5 and the
		// inner state becomes 4
		assertEquals(1, ship.m_iLivesLeft);
		assertEquals(5, GameDriver.get(ship, "m_iShieldLeft"));
		assertEquals(4, GameDriver.get(ship, "m_iInnerState"));

		// The first formation flies into the ship's fire
		GameDriver.waitFor("a kill", () -> GameVars.s_iKilled > 0);
		// Each kill is worth at least 10 points
		assertTrue(GameVars.s_iCurrentLevelScore >= 10 * GameVars.s_iKilled);

		// An enemy that can fire shoots at the ship, at 4 px a step even from the far corner
		GameVars.s_bInvincible = true;
		GameDriver.onGame(() ->
		{
			// With the ship at the left edge and the shooter at the top right, the shot must go
			// left (negative X) and down (positive Y)
			ship.m_sprShip.m_iX = 0;
			Enemy shooter = Enemy.createEnemy("plane_small", 1, 18, GameConst.LAYER_AIR, 5, 10, 0, 1, 80, false, true, null);
			shooter.setPosition((GameVars.s_iScreenX - 20) << 16, 0);
			GameVars.s_logic.addEnemy(shooter);
			return null;
		});
		GameDriver.waitFor("a shot", () -> GameDriver.count(GameConst.LAYER_ENEMYBULLET) > 0);
		Enemy shot = GameDriver.enemy(GameConst.LAYER_ENEMYBULLET, 0);
		int iSpeedX = (Integer)GameDriver.get(shot, "m_iSpeedX");
		int iSpeedY = (Integer)GameDriver.get(shot, "m_iSpeedY");
		assertTrue(iSpeedX < 0);
		assertTrue(iSpeedY > 0);
		// Dividing by 65536 turns the 16.16 speed into pixels: 4 px is 262144
		assertEquals(4.0, Math.hypot(iSpeedX, iSpeedY) / 65536, 0.1);
	}

	@Test
	public void powerUpsApplyAndStopAtTheirCaps()
	{
		GameDriver.newGame(0);
		PlayerShip ship = GameVars.s_shipPlayer;
		Enemy[] powerUps = GameVars.s_enemyPowerups;
		int iScore = GameVars.s_iCurrentLevelScore;
		// powerUps[0] is worth 100 points and one medal
		GameDriver.onShip(powerUps[0], 1);
		assertEquals(iScore + 100, GameVars.s_iCurrentLevelScore);
		assertEquals(1, GameVars.s_iMedals);

		// Three pickups of each kind, so lives stop at 4 (from the 2 a new game starts with), fire
		// power at 2 and bombs at 3
		GameDriver.onShip(powerUps[1], 3);
		assertEquals(4, ship.m_iLivesLeft);
		GameDriver.onShip(powerUps[2], 3);
		assertEquals(2, ship.m_iCurFirePowerState);
		GameDriver.onShip(powerUps[3], 3);
		assertEquals(3, ship.m_iNbBomb);

		GameDriver.onShip(GameVars.s_enemyBullet, 1);
		assertEquals(3, GameDriver.get(ship, "m_iShieldLeft"));
		// Two pickups after one hit end at 5, the full shield a lost life restores
		GameDriver.onShip(powerUps[5], 2);
		assertEquals(5, GameDriver.get(ship, "m_iShieldLeft"));

		// The team blinks in, flies along, then leaves
		GameDriver.onShip(powerUps[4], 1);
		assertEquals(0, ship.m_iTeamPowerUpStatus);
		// Each status is polled in turn; a phase that passed between two polls would make its wait
		// time out
		GameDriver.waitFor("the team flying along", () -> ship.m_iTeamPowerUpStatus == 1);
		GameDriver.waitFor("the team leaving", () -> ship.m_iTeamPowerUpStatus == 2);
		GameDriver.waitFor("the team gone", () -> ship.m_iTeamPowerUpStatus == -1);
	}

	@Test
	public void bombSpendsOneAndHurtsEveryEnemy()
	{
		GameDriver.newGame(0);
		// Both targets start with 5 life, one 50 px below the other
		Enemy fresh = GameDriver.target(10, 40, 5);
		Enemy shot = GameDriver.target(10, 90, 5);
		GameDriver.onGame(() ->
		{
			// Placed 4 px right and 6 px down from the target's corner so that it lands on it; it
			// takes shot from 5 to 4
			Enemy bullet = GameVars.s_enemyShipBullet.CloneAt(shot.m_sprEnemy.m_iX + (4 << 16), shot.m_sprEnemy.m_iY + (6 << 16));
			bullet.m_byShipBulletWaveID = 100;
			GameVars.s_logic.addEnemy(bullet);
			return null;
		});
		GameDriver.waitFor("the volley hit", () -> shot.m_iLife == 4);

		// PREV fires the one bomb a new game has: 2 life off each target, fresh 5 to 3 and shot 4
		// to 2
		GameDriver.press(GameDriver.PREV);
		assertEquals(0, GameVars.s_shipPlayer.m_iNbBomb);
		assertTrue(GameVars.s_bShakeOn);
		assertEquals(3, fresh.m_iLife);
		assertEquals(2, shot.m_iLife);

		// With no bomb left, PREV changes nothing
		GameDriver.press(GameDriver.PREV);
		assertEquals(3, fresh.m_iLife);
	}

	@Test
	public void pauseFreezesPlayThenResumesOrQuits()
	{
		GameDriver.newGame(0);
		// The ship bitmap's reference count in the first game, checked against the next game's
		Object iRefs = GameDriver.get(GameVars.s_shipPlayer.m_sprShip.m_bmpBitmap, "m_iRefCount");
		GameDriver.press(GameDriver.NEXT);
		assertEquals(Boolean.TRUE, GameDriver.get(GameVars.s_logic, "m_bPause"));
		// Level time must stay frozen while the pause cursor moves; UP from 0 wraps to 1, so the
		// pause menu has two entries
		Object iTime = GameDriver.get(GameDriver.level(), "m_iLevelTime");
		GameDriver.press(GameDriver.UP);
		assertEquals(1, GameDriver.get(GameVars.s_logic, "m_iCurPauseMenu"));
		GameDriver.press(GameDriver.DOWN);
		assertEquals(0, GameDriver.get(GameVars.s_logic, "m_iCurPauseMenu"));
		assertEquals(iTime, GameDriver.get(GameDriver.level(), "m_iLevelTime"));

		// Entry 0 resumes, and level time moves on again
		GameDriver.press(GameDriver.NEXT);
		assertEquals(Boolean.FALSE, GameDriver.get(GameVars.s_logic, "m_bPause"));
		assertEquals(GameConst.LOGIC_STATE_PLAYING, GameDriver.state());
		assertFalse(iTime.equals(GameDriver.get(GameDriver.level(), "m_iLevelTime")));

		// After a quit, the next game frees the last ship and its pause starts on resume again
		GameDriver.press(GameDriver.NEXT);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.NEXT);
		GameDriver.waitState(GameConst.LOGIC_STATE_MENU);
		GameDriver.newGame(0);
		// The same count in the new game shows the quit game's ship was released
		assertEquals(iRefs, GameDriver.get(GameVars.s_shipPlayer.m_sprShip.m_bmpBitmap, "m_iRefCount"));
		GameDriver.press(GameDriver.NEXT);
		// The pause cursor starts on entry 0 again, so the second NEXT resumes
		GameDriver.press(GameDriver.NEXT);
		assertEquals(Boolean.FALSE, GameDriver.get(GameVars.s_logic, "m_bPause"));
		assertEquals(GameConst.LOGIC_STATE_PLAYING, GameDriver.state());
	}

	@Test
	public void everyStageParsesAndRunsOutOfEvents()
	{
		for (int i = 0; i < LevelData.LEVELS.length; i++)
		{
			final int iStage = i;
			// Loads each stage apart from the running game, on the game's thread
			GameDriver.onGame(() ->
			{
				Level level = new Level();
				level.LoadLevel(iStage);
				// Each data entry counts as 4 in the reader's pos, and fewer than 4 may be left
				// unread
				assertTrue("stage " + iStage + " read to its end", LevelData.LEVELS[iStage].length * 4 - (Integer)GameDriver.get(level, "pos") < 4);
				// Up to 100000 steps, so a stage that never ends fails rather than hangs
				for (int k = 0; k < 100000 && !level.isLevelFinished(); k++)
					level.Think(GameConst.LOGIC_STATE_PLAYING);
				assertTrue("stage " + iStage + " finished", level.isLevelFinished());
				assertTrue(GameVars.s_iLevelEnemies > 0);
				// Removes what the stage spawned into the running game before its own Destroy
				GameVars.s_logic.destroyEveryObject();
				level.Destroy();
				return null;
			});
		}
	}

	@Test
	public void dropTableFollowsTheRatiosAndSkipsPowersAtTheirCap()
	{
		GameDriver.newGame(0);
		GameVars.s_bInvincible = true;
		// Kept so that the finally block restores the real generator for later tests
		Random random = GameVars.s_rndRandom;
		try
		{
			// nextInt() % 50000 + 50000: 5000 is a medal, 12000 a life, 40000 nothing
			assertEquals(1001, drop(-45000));
			assertEquals(1002, drop(-38000));
			// With lives at the cap of 4, the same life roll drops nothing
			GameVars.s_shipPlayer.m_iLivesLeft = 4;
			assertEquals(0, drop(-38000));
			assertEquals(0, drop(-10000));
		}
		finally
		{
			GameVars.s_rndRandom = random;
		}
	}

	// Kills a fresh enemy with the given roll and returns the id of what dropped, or 0
	private int drop(final int p_iRoll)
	{
		return GameDriver.onGame(() ->
		{
			GameVars.s_rndRandom = new Random()
			{
				public int nextInt()
				{
					return p_iRoll;
				}
			};
			int iCount = GameDriver.count(GameConst.LAYER_POWERUPS);
			Enemy e = ((Enemy[])GameDriver.get(GameDriver.level(), "m_enemyDefs"))[0].CloneAt(10 << 16, 10 << 16);
			// One point of damage kills the clone, and Destroy is where the drop is made
			assertTrue(e.applyDamage(1));
			e.Destroy();
			// An unchanged count on the power-up layer means nothing dropped
			if (GameDriver.count(GameConst.LAYER_POWERUPS) == iCount)
				return 0;
			Enemy powerUp = GameDriver.enemy(GameConst.LAYER_POWERUPS, iCount);
			// Removing the drop restores the count, so the next roll starts from the same point;
			// its id is held in m_iLife
			GameVars.s_logic.removeEnemy(iCount, GameConst.LAYER_POWERUPS);
			return powerUp.m_iLife;
		});
	}

	@Test
	public void turretsFaceTheShipAndShieldTheirParentUntilShot()
	{
		GameDriver.newGame(0);
		GameDriver.onGame(() ->
		{
			Level level = new Level();
			level.LoadLevel(2);
			// The third enemy definition of stage 2 carries ground turrets as its children
			Enemy boat = ((Enemy[])GameDriver.get(level, "m_enemyDefs"))[2].Clone();
			level.Destroy();
			Enemy[] turrets = boat.m_enemyChilds.clone();
			assertEquals(GameConst.LAYER_GROUNDTURRET, turrets[0].m_iLayer);
			// A turret turns to face the ship, here down and to its left
			Sprite ship = GameVars.s_shipPlayer.m_sprShip;
			Sprite turret = turrets[0].m_sprEnemy;
			turrets[0].Think(GameConst.LOGIC_STATE_PLAYING);
			// Moving the boat moves its turret: it ends 40 px right of and 40 px above the ship,
			// which turns it to frame 7
			GameDriver.set(boat, "m_iX", (Integer)GameDriver.get(boat, "m_iX") + ship.m_iX - turret.m_iX + (40 << 16));
			GameDriver.set(boat, "m_iY", (Integer)GameDriver.get(boat, "m_iY") + ship.m_iY - turret.m_iY - (40 << 16));
			turrets[0].Think(GameConst.LOGIC_STATE_PLAYING);
			assertEquals(7, turret.m_iCurFrame);
			// While a turret stands, the boat takes no damage and stays at 4 life
			assertFalse(boat.applyDamage(10));
			assertEquals(4, boat.m_iLife);
			// Two damage kills a turret, yet one turret left still shields the boat
			assertTrue(turrets[0].applyDamage(2));
			assertFalse(boat.applyDamage(10));
			assertTrue(turrets[1].applyDamage(2));
			// With both turrets dead the boat has no children, and one damage takes it from 4 to 3
			assertEquals(0, boat.m_iNbChilds);
			assertFalse(boat.applyDamage(1));
			assertEquals(3, boat.m_iLife);
			// None of these were added to the game's lists, so they are released here
			turrets[0].Destroy();
			turrets[1].Destroy();
			boat.Destroy();
			return null;
		});
	}

	@Test
	public void oneVolleyHitsAnEnemyOnce()
	{
		GameDriver.newGame(0);
		Enemy target = GameDriver.target(10, 60, 5);
		// Two bullets of wave 7 take only one life, 5 to 4; a bullet of wave 8 takes the next, 4
		// to 3
		volley(target, 7, 2);
		GameDriver.waitFor("the volley hit", () -> target.m_iLife < 5);
		assertEquals(4, target.m_iLife);
		volley(target, 8, 1);
		GameDriver.waitFor("the next volley", () -> target.m_iLife == 3);
	}

	private void volley(final Enemy p_target, final int p_iWave, final int p_iBullets)
	{
		GameDriver.onGame(() ->
		{
			for (int i = 0; i < p_iBullets; i++)
			{
				Enemy bullet = GameVars.s_enemyShipBullet.CloneAt(p_target.m_sprEnemy.m_iX + (4 << 16), p_target.m_sprEnemy.m_iY + (6 << 16));
				// The wave id is stored as a byte, and bullets sharing it hit a target once
				bullet.m_byShipBulletWaveID = (byte)p_iWave;
				GameVars.s_logic.addEnemy(bullet);
			}
			return null;
		});
	}
}
