import org.junit.Test;

import org.microemu.MIDletBridge;

/**
 * Job 16: the host closing the MIDlet calls destroyApp, which ends it as Exit does.
 */
public class HostCloseTest
{
	@Test
	public void hostClosingEndsTheMidlet() throws Exception
	{
		GameDriver.start();
		Thread loop = (Thread)GameDriver.get(GameDriver.get(GameVars.s_siberian, "m_canvas"), "m_threadGameLoop");
		MIDletBridge.getMIDletAccess().destroyApp(true);
		loop.join(GameDriver.WAIT);
		GameDriver.sleep(500);
		ExitTest.assertEnded(loop);
	}
}
