import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 1: the host starts the MIDlet, the splash shows about a second, then the main menu.
 */
public class StartTest
{
	@Test
	public void splashThenMainMenu()
	{
		GameDriver.launch();
		GameDriver.waitState(GameConst.LOGIC_STATE_MENU);
		// The splash adds up its frame ticks and leaves once they pass a second
		assertTrue(((Long)GameDriver.get(GameVars.s_logic, "m_lElapsedTime")).longValue() >= 1000);
		assertEquals(GameVars.s_siberian.getClass(), org.microemu.MIDletBridge.getCurrentMIDlet().getClass());
		GameDriver.sleep(500);
		assertEquals(GameConst.LOGIC_STATE_MENU, GameDriver.state());
		GameDriver.assertNothingThrown();
	}
}
