/*
 * Every test runs in one game launched once for the class, starts from the main menu and ends
 * there through backToMenu. The save, a record store named LevelData, and the high score table
 * outlive each test, so a test that continues a game first writes the save it reads. Stages are
 * cleared either by aiming the ship under live enemies with invincibility on, or by skipping them
 * with the cheat pad. Game over is forced by dropping enemy bullets on the ship with its fire
 * turned off.
 */
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.microedition.rms.RecordStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 9 to 11, 13 (with a save) and 14: clearing stages, the save, game over, name entry and
 * the end of a run, each from the main menu, in one running game.
 */
public class StageTest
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

	private static String save()
	{
		// Read on the game's thread, so it never races a write from the game
		return GameDriver.onGame(() ->
		{
			// Creating the store when missing means an empty store reads as no save; record ids
			// start at 1, so record 1 is the first
			RecordStore rs = RecordStore.openRecordStore("LevelData", true);
			String strSave = rs.getNumRecords() == 0 ? null : new String(rs.getRecord(1));
			rs.closeRecordStore();
			return strSave;
		});
	}

	// Keeps the ship's guns under the lowest enemy that can be shot, as a player aims
	private static void aimUntil(int p_iState)
	{
		while (GameDriver.state() == GameConst.LOGIC_STATE_PLAYING)
		{
			GameDriver.onGame(() ->
			{
				// Skips dead enemies, enemies still shielded by children and any above the top
				// edge; of those that qualify, the last one set wins, the one with the lowest
				// layer and index
				for (int iLayer = 3; iLayer >= 0; iLayer--)
					for (int i = GameDriver.count(iLayer) - 1; i >= 0; i--)
					{
						Enemy e = GameDriver.enemy(iLayer, i);
						Sprite spr = e.m_sprEnemy;
						if (e.m_iLife > 0 && e.m_iNbChilds == 0 && spr.m_iY > 0)
							GameVars.s_shipPlayer.m_sprShip.m_iX = spr.m_iX + (spr.m_iCX << 15) - (15 << 16);
					}
				return null;
			});
			// Aims about ten times a second until play ends, then waits for the state that follows
			GameDriver.sleep(100);
		}
		GameDriver.waitState(p_iState);
	}

	@Test
	public void clearedStageLeadsToTheDebriefingAndTheNextStage()
	{
		GameDriver.newGame(0);
		// Keeps the ship alive until the stage is cleared
		GameVars.s_bInvincible = true;
		aimUntil(GameConst.LOGIC_STATE_DEBRIEFING);
		assertTrue(GameVars.s_iKilled > 0);
		assertEquals(Integer.toString(GameVars.s_iKilled), Menu.s_strDebriefingStatsStrings[0]);
		// Integer percent of the stage's enemies killed, e.g. 7 of 20 gives 35%
		assertEquals(GameVars.s_iKilled * 100 / GameVars.s_iLevelEnemies + "%", Menu.s_strDebriefingStatsStrings[1]);
		assertEquals(Integer.toString(GameVars.s_iTotalScore), Menu.s_strDebriefingStatsStrings[3]);
		// The save is written by the time the debriefing shows
		assertTrue(save().startsWith("01"));

		GameDriver.press(GameDriver.NEXT);
		// NEXT in the debriefing starts the next stage, index 1
		GameDriver.waitState(GameConst.LOGIC_STATE_PLAYING);
		assertEquals(1, GameVars.s_logic.m_iCurLevel);
	}

	@Test
	public void continueRestoresTheTotalTheDebriefingShowed()
	{
		GameDriver.newGame(0);
		GameDriver.waitFor("a kill", () -> GameVars.s_iCurrentLevelScore > 0);
		GameDriver.skipStage();
		String strTotal = Menu.s_strDebriefingStatsStrings[3];
		// The stage earned points, so the total shown is not 0
		assertFalse("0".equals(strTotal));
		GameDriver.press(GameDriver.NEXT);
		GameDriver.waitState(GameConst.LOGIC_STATE_PLAYING);
		GameDriver.quitToMenu();

		// Entry 1 of the main menu continues the saved game
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.NEXT);
		GameDriver.waitState(GameConst.LOGIC_STATE_GETREADY);
		// Checked during the intro, before play adds to the score
		assertEquals(strTotal, Integer.toString(GameVars.s_iTotalScore));
	}

	@Test
	public void continueRestoresStageShipAndPowers()
	{
		GameDriver.newGame(2);
		// Fire, bomb and life power-ups, picked up before the stage is skipped and saved
		GameDriver.onShip(GameVars.s_enemyPowerups[2], 1);
		GameDriver.onShip(GameVars.s_enemyPowerups[3], 1);
		GameDriver.onShip(GameVars.s_enemyPowerups[1], 1);
		GameDriver.skipStage();
		GameDriver.press(GameDriver.NEXT);
		GameDriver.waitState(GameConst.LOGIC_STATE_PLAYING);
		GameDriver.quitToMenu();
		// A new game with another ship that clears nothing leaves the save as it was
		GameDriver.newGame(0);
		GameDriver.quitToMenu();

		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.NEXT);
		GameDriver.waitState(GameConst.LOGIC_STATE_PLAYING);
		PlayerShip ship = GameVars.s_shipPlayer;
		assertEquals(1, GameVars.s_logic.m_iCurLevel);
		assertEquals(2, GameVars.s_iShip);
		assertEquals("ship2", ship.m_sprShip.m_bmpBitmap.m_strName);
		// The shield is restored to the full value for ship 2, along with the saved lives, fire
		// and bombs
		assertEquals(GameVars.s_iShipLife[0][2], GameDriver.get(ship, "m_iShieldLeft"));
		assertEquals(3, ship.m_iLivesLeft);
		assertEquals(1, ship.m_iCurFirePowerState);
		assertEquals(2, ship.m_iNbBomb);
	}

	// A new game, skipped with the cheat pad to the last stage
	private static void playLastStage()
	{
		GameDriver.newGame(0);
		// Six skips take the run from stage 0 to stage 6, which the end-of-run tests play
		for (int i = 0; i < 6; i++)
		{
			GameDriver.skipStage();
			GameDriver.press(GameDriver.NEXT);
			GameDriver.waitState(GameConst.LOGIC_STATE_PLAYING);
		}
	}

	// Turns the ship's fire off with the cheat pad, so kills stop adding to the score
	private static void holdFire()
	{
		GameDriver.press(GameDriver.POUND);
		// '9' entered while the cheat pad is on, which is closed again after
		GameDriver.press('9');
		GameDriver.press(GameDriver.POUND);
	}

	private static void loseEveryLife()
	{
		// Three bullets per frame until the ship's inner state leaves 0; NEXT then moves on from
		// there
		while (GameDriver.get(GameVars.s_logic, "m_iInnerState").equals(0))
			GameDriver.onShip(GameVars.s_enemyBullet, 3);
		GameDriver.press(GameDriver.NEXT);
	}

	@Test
	public void lostGameWithARankingScoreGoesToNameEntry()
	{
		GameDriver.newGame(0);
		holdFire();
		// Three medals at 100 each give a score of at least 300 while the fire is off
		GameDriver.onShip(GameVars.s_enemyPowerups[0], 3);
		loseEveryLife();
		GameDriver.waitState(GameConst.LOGIC_STATE_REGISTER_NAME);
		int iPos = Menu.s_iHighscoreCurrentPos;
		int iScore = GameVars.s_iCurrentLevelScore;
		assertTrue(iScore >= 300);
		assertEquals(Integer.toString(iScore), Menu.s_strRegisterStrings[3]);
		// The place with its suffix, e.g. position 2 shows 3rd and position 3 shows 4th
		assertEquals((iPos + 1) + new String[] { "st", "nd", "rd" , "th", "th", "th", "th", "th", "th" }[iPos], Menu.s_strRegisterStrings[5]);

		// Letters wrap within A to Z, the cursor within the three letters
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.RIGHT, 2);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.UP, 3);
		GameDriver.press(GameDriver.NEXT);
		GameDriver.waitState(GameConst.LOGIC_STATE_HIGHSCORES);
		assertEquals(iPos, Menu.s_iHighscoreCurrentPos);
		GameDriver.onGame(() ->
		{
			// Reloaded, so the checks below read what was stored rather than what the game holds
			// in memory
			Menu.loadHighscores();
			return null;
		});
		int[] aiScore = (int[])GameDriver.get(Menu.class, "s_iRecordScore");
		assertEquals("BZD", ((String[])GameDriver.get(Menu.class, "s_strRecordPlayerNames"))[iPos]);
		assertEquals(iScore, aiScore[iPos]);
		assertTrue(iPos == 0 || aiScore[iPos - 1] >= iScore);
		// The row below must rank lower, so the new score sits in a place that fits the order
		assertTrue(aiScore[iPos + 1] < iScore);
		GameDriver.press(GameDriver.NEXT);
		GameDriver.waitState(GameConst.LOGIC_STATE_MENU);
	}

	@Test
	public void lostGameWithoutARankingScoreGoesToTheMenu()
	{
		GameDriver.newGame(0);
		holdFire();
		// With the fire off nothing scores, and the game goes straight to the menu without name
		// entry
		loseEveryLife();
		GameDriver.waitState(GameConst.LOGIC_STATE_MENU);
	}

	@Test
	public void clearingTheLastStageEndsTheRunAndDeletesTheSave()
	{
		playLastStage();
		assertEquals(6, GameVars.s_logic.m_iCurLevel);
		// A save exists before the last stage is cleared
		assertTrue(save() != null);
		GameVars.s_bInvincible = true;
		aimUntil(GameConst.LOGIC_STATE_DEBRIEFING);
		assertEquals(7, GameVars.s_logic.m_iCurLevel);
		// Clearing the last stage moves the index to 7 and deletes the save
		assertEquals(null, save());
		GameDriver.press(GameDriver.NEXT);
		GameDriver.waitState(GameConst.LOGIC_STATE_REGISTER_NAME);
		GameDriver.press(GameDriver.NEXT);
		GameDriver.waitState(GameConst.LOGIC_STATE_HIGHSCORES);
		GameDriver.press(GameDriver.NEXT);
		GameDriver.waitState(GameConst.LOGIC_STATE_MENU);
	}

	@Test
	public void endOfRunRanksAndStoresTheDebriefingTotal()
	{
		playLastStage();
		// Ten medals at 100 each make the stage score at least 1000
		GameDriver.onShip(GameVars.s_enemyPowerups[0], 10);
		GameDriver.skipStage();
		assertTrue(Integer.parseInt(Menu.s_strDebriefingStatsStrings[2]) >= 1000);
		String strTotal = Menu.s_strDebriefingStatsStrings[3];
		GameDriver.press(GameDriver.NEXT);
		GameDriver.waitState(GameConst.LOGIC_STATE_REGISTER_NAME);
		// The total shown in the debriefing is what name entry shows and what is stored at the new
		// place
		assertEquals(strTotal, Menu.s_strRegisterStrings[3]);
		int iPos = Menu.s_iHighscoreCurrentPos;
		GameDriver.press(GameDriver.NEXT);
		GameDriver.waitState(GameConst.LOGIC_STATE_HIGHSCORES);
		assertEquals(strTotal, Integer.toString(((int[])GameDriver.get(Menu.class, "s_iRecordScore"))[iPos]));
		GameDriver.press(GameDriver.NEXT);
		GameDriver.waitState(GameConst.LOGIC_STATE_MENU);
	}
}
