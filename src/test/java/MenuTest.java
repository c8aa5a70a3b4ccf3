/*
 * Every test starts in the main menu of one game launched once for the class. Each drives the game
 * only through key presses and reads the menu cursor and game variables by reflection. After each
 * test the game must be back in the main menu with nothing thrown. The tests count their presses
 * from the first menu entry, so a test that left the cursor elsewhere would shift the presses of
 * those after it.
 */
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 2, 3, 12, 13 (no save) and 15, each from the main menu, in one running game.
 */
public class MenuTest
{
	/**
	 * Runs once, so the same MIDlet and its state carry over from one test to the next
	 */
	@BeforeClass
	public static void start()
	{
		GameDriver.start();
	}

	@After
	public void nothingThrown()
	{
		assertEquals(GameConst.LOGIC_STATE_MENU, GameDriver.state());
		GameDriver.assertNothingThrown();
	}

	/**
	 * The same menu field holds the main menu entry and the picked ship, as the ship choice below
	 * shows
	 */
	private static Object cursor()
	{
		return GameDriver.get(GameDriver.get(GameVars.s_logic, "m_menu"), "m_iCurMenu");
	}

	@Test
	public void mainMenuWrapsAndModeCyclesTheDifficulty()
	{
		// A character key of a full keyboard has no slot in the game's keys and is ignored
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(200);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(200);
		assertEquals(0, cursor());
		// UP from entry 0 gives 4 and DOWN from 4 gives 0, so the main menu wraps over five
		// entries
		GameDriver.press(GameDriver.UP);
		assertEquals(4, cursor());
		GameDriver.press(GameDriver.DOWN);
		assertEquals(0, cursor());

		// Entry 3 opens the difficulty setting, where each DOWN or UP flips s_iDifficulty between
		// 0 and 1; the test ends it at 0, as it found it
		GameDriver.press(GameDriver.DOWN, 3);
		GameDriver.press(GameDriver.NEXT);
		GameDriver.press(GameDriver.DOWN);
		assertEquals(1, GameVars.s_iDifficulty);
		GameDriver.press(GameDriver.DOWN);
		assertEquals(0, GameVars.s_iDifficulty);
		GameDriver.press(GameDriver.UP);
		assertEquals(1, GameVars.s_iDifficulty);
		GameDriver.press(GameDriver.UP);
		assertEquals(0, GameVars.s_iDifficulty);
		GameDriver.press(GameDriver.NEXT);
		// Three UPs from entry 3 give 0, so leaving the setting kept the cursor on entry 3
		GameDriver.press(GameDriver.UP, 3);
		assertEquals(0, cursor());
	}

	@Test
	public void chooseShipStartsTheStageWithThePickedShip()
	{
		GameDriver.press(GameDriver.NEXT);
		GameDriver.waitState(GameConst.LOGIC_STATE_CHOOSEPLANE);
		// MENU in the ship choice goes back to the main menu
		GameDriver.press(GameDriver.MENU);
		GameDriver.waitState(GameConst.LOGIC_STATE_MENU);

		GameDriver.press(GameDriver.NEXT);
		GameDriver.waitState(GameConst.LOGIC_STATE_CHOOSEPLANE);
		// UP from the first ship wraps to 2, so there are three ships; three DOWNs go 2, 0, 1, 2
		// and end on ship 2 again
		GameDriver.press(GameDriver.UP);
		assertEquals(2, cursor());
		GameDriver.press(GameDriver.DOWN, 3);
		GameDriver.press(GameDriver.NEXT);
		GameDriver.waitState(GameConst.LOGIC_STATE_GETREADY);
		// Read during the stage intro, before play starts
		assertEquals(2, GameVars.s_iShip);
		assertEquals("ship2", GameVars.s_shipPlayer.m_sprShip.m_bmpBitmap.m_strName);
		assertEquals(0, GameVars.s_logic.m_iCurLevel);
		GameDriver.waitState(GameConst.LOGIC_STATE_PLAYING);
		GameDriver.quitToMenu();
	}

	@Test
	public void hallOfFameShowsTheDefaultRows()
	{
		GameDriver.press(GameDriver.DOWN, 2);
		GameDriver.press(GameDriver.NEXT);
		GameDriver.waitState(GameConst.LOGIC_STATE_HIGHSCORES);
		assertEquals(9, Menu.s_iNbHighscores);
		assertEquals(-1, Menu.s_iHighscoreCurrentPos);
		// The table has to come to rest before MENU is pressed
		GameDriver.waitFor("the table in place", () -> GameDriver.get(GameDriver.get(GameVars.s_logic, "m_menu"), "m_iHighscoreOffsetY").equals(0));
		GameDriver.press(GameDriver.MENU);
		GameDriver.waitState(GameConst.LOGIC_STATE_MENU);
	}

	@Test
	public void continueWithNoSaveChoosesAShip()
	{
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.NEXT);
		GameDriver.waitState(GameConst.LOGIC_STATE_CHOOSEPLANE);
		GameDriver.press(GameDriver.MENU);
		GameDriver.waitState(GameConst.LOGIC_STATE_MENU);
	}

	@Test
	public void cheatPadTogglesInvincibility()
	{
		// POUND toggles the cheat pad, and '6' toggles invincibility only while the pad is on:
		// with the pad off, '6' leaves it set. The last round turns it off again
		GameDriver.press(GameDriver.POUND);
		assertTrue(GameVars.s_bCheatPad);
		GameDriver.press('6');
		assertTrue(GameVars.s_bInvincible);
		GameDriver.press(GameDriver.POUND);
		assertFalse(GameVars.s_bCheatPad);
		GameDriver.press('6');
		assertTrue(GameVars.s_bInvincible);
		GameDriver.press(GameDriver.POUND);
		GameDriver.press('6');
		GameDriver.press(GameDriver.POUND);
		assertFalse(GameVars.s_bInvincible);
	}
}
