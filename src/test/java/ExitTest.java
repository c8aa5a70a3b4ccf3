import org.junit.Test;

import org.microemu.MIDletBridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

/**
 * Job 16: Exit in the main menu ends the MIDlet.
 */
public class ExitTest
{
	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		GameDriver.start();
		Thread loop = (Thread)GameDriver.get(GameDriver.get(GameVars.s_siberian, "m_canvas"), "m_threadGameLoop");
		GameDriver.press(GameDriver.UP);
		// The key stays down: the game ends before it could read it up
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameDriver.NEXT);
		loop.join(GameDriver.WAIT);
		ExitTest.assertEnded(loop);
	}

	// The loop stopped, destroyApp freed the game and the host took back the screen
	static void assertEnded(Thread p_loop)
	{
		assertFalse(p_loop.isAlive());
		assertNull(GameDriver.get(GameVars.s_logic, "m_menu"));
		assertNotSame(GameVars.s_siberian, MIDletBridge.getCurrentMIDlet());
		GameDriver.assertNothingThrown();
	}
}
