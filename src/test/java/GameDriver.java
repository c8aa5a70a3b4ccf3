import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's headless host, with the game's device
 * description, presses keys as the device sends them and reads the game's state.
 */
class GameDriver
{
	// Key codes as the game's device sends them
	static final int NEXT = -21;
	static final int MENU = -22;
	static final int PREV = -20;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int POUND = 35;

	static final long WAIT = 60000;

	private static final ByteArrayOutputStream s_output = new ByteArrayOutputStream();

	// Starts the MIDlet and waits for the main menu
	static void start()
	{
		launch();
		waitState(GameConst.LOGIC_STATE_MENU);
	}

	static void launch()
	{
		System.setOut(new PrintStream(new Tee(System.out), true));
		System.setErr(new PrintStream(new Tee(System.err), true));
		Headless.main(new String[] { "--device", "res/device.xml", "--appclassloader", "system", "Siberian" });
	}

	static void assertNothingThrown()
	{
		synchronized (s_output)
		{
			assertFalse(s_output.toString(), s_output.toString().contains("Exception"));
		}
	}

	// Holds the key until the game's key snapshot has it down, then leaves it up until the snapshot
	// has it up: by then the frame that read the press has run
	static void press(int p_iKey)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(p_iKey);
		waitFor("the key read down", () -> keyDown());
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(p_iKey);
		waitFor("the key read up", () -> !keyDown());
	}

	private static boolean keyDown()
	{
		for (boolean bKey : GameVars.s_bKeyPress)
			if (bKey)
				return true;
		return false;
	}

	static void press(int p_iKey, int p_iTimes)
	{
		for (int i = 0; i < p_iTimes; i++)
			press(p_iKey);
	}

	static int state()
	{
		return GameVars.s_logic == null ? -2 : ((Integer)get(GameVars.s_logic, "m_iCurState")).intValue();
	}

	static int count(int p_iLayer)
	{
		return ((int[])get(GameVars.s_logic, "m_iNbEnemy"))[p_iLayer];
	}

	static Enemy enemy(int p_iLayer, int p_iNo)
	{
		return ((Enemy[][])get(GameVars.s_logic, "m_enemyArray"))[p_iLayer][p_iNo];
	}

	// Puts a copy of the given object on the ship, as if it flew there, and waits for the next frame,
	// which picks it up: the one that moves the stage's time on
	static void onShip(final Enemy p_enemy, final int p_iTimes)
	{
		final Object time = onGame(() ->
		{
			Sprite spr = GameVars.s_shipPlayer.m_sprShip;
			for (int i = 0; i < p_iTimes; i++)
				GameVars.s_logic.addEnemy(p_enemy.CloneAt(spr.m_iX + (8 << 16), spr.m_iY + (8 << 16)));
			return get(level(), "m_iLevelTime");
		});
		waitFor("the next frame", () -> !time.equals(get(level(), "m_iLevelTime")));
	}

	// Adds a still copy of the stage's first enemy definition, with the given life
	static Enemy target(final int p_iX, final int p_iY, final int p_iLife)
	{
		return onGame(() ->
		{
			Enemy e = ((Enemy[])get(level(), "m_enemyDefs"))[0].CloneAt(p_iX << 16, p_iY << 16);
			e.m_iLife = p_iLife;
			GameVars.s_logic.addEnemy(e);
			return e;
		});
	}

	// Reads the state between two frames, so that the frame that entered it has run
	static void waitState(final int p_iState)
	{
		waitFor("state " + p_iState, () -> state() == p_iState);
	}

	static void waitFor(String p_strWhat, Callable<Boolean> p_cond)
	{
		long lEnd = System.currentTimeMillis() + WAIT * 2;
		while (!onGame(p_cond).booleanValue())
		{
			if (System.currentTimeMillis() > lEnd)
				fail(p_strWhat + " did not happen");
			sleep(20);
		}
	}

	// Runs the call on the game's event thread, between two frames, and returns its result
	static <T> T onGame(final Callable<T> p_call)
	{
		final Object[] result = new Object[2];
		final CountDownLatch latch = new CountDownLatch(1);
		Display.getDisplay(GameVars.s_siberian).callSerially(new Runnable()
		{
			public void run()
			{
				try
				{
					result[0] = p_call.call();
				}
				catch (Throwable t)
				{
					result[1] = t;
				}
				latch.countDown();
			}
		});
		try
		{
			assertTrue("the game's thread did not answer", latch.await(WAIT, TimeUnit.MILLISECONDS));
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
		if (result[1] instanceof Error)
			throw (Error)result[1];
		if (result[1] != null)
			throw new RuntimeException((Throwable)result[1]);
		return (T)result[0];
	}

	// From the main menu: New Game, the given ship, then play
	static void newGame(int p_iShip)
	{
		assertEquals(GameConst.LOGIC_STATE_MENU, state());
		press(NEXT);
		waitState(GameConst.LOGIC_STATE_CHOOSEPLANE);
		press(DOWN, p_iShip);
		press(NEXT);
		waitState(GameConst.LOGIC_STATE_PLAYING);
	}

	// From play: pause, second option, back to the main menu
	static void quitToMenu()
	{
		press(NEXT);
		press(DOWN);
		press(NEXT);
		waitState(GameConst.LOGIC_STATE_MENU);
	}

	// Ends a test in the main menu, checking that nothing was thrown
	static void backToMenu()
	{
		GameVars.s_bInvincible = false;
		if (state() == GameConst.LOGIC_STATE_GETREADY)
			waitState(GameConst.LOGIC_STATE_PLAYING);
		if (state() == GameConst.LOGIC_STATE_PLAYING)
			quitToMenu();
		assertNothingThrown();
	}

	// With the cheat pad: NEXT in play skips to the debriefing of the next stage
	static void skipStage()
	{
		press(POUND);
		press(NEXT);
		waitState(GameConst.LOGIC_STATE_DEBRIEFING);
		press(POUND);
	}

	static Object level()
	{
		return get(GameVars.s_logic, "m_objLevel");
	}

	// An instance's field, or a class's static field when given the class
	static Object get(Object p_obj, String p_strName)
	{
		try
		{
			if (p_obj instanceof Class)
				return field((Class)p_obj, p_strName).get(null);
			return field(p_obj.getClass(), p_strName).get(p_obj);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}

	static void set(Object p_obj, String p_strName, Object p_value)
	{
		try
		{
			field(p_obj.getClass(), p_strName).set(p_obj, p_value);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}

	private static Field field(Class p_class, String p_strName)
	{
		for (Class c = p_class; c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(p_strName);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
			}
		}
		throw new RuntimeException("no field " + p_strName);
	}

	static void sleep(long p_lMs)
	{
		try
		{
			Thread.sleep(p_lMs);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	// Copies the game's output to the console and keeps it for assertNothingThrown
	private static class Tee extends OutputStream
	{
		private final OutputStream m_out;

		Tee(OutputStream p_out)
		{
			m_out = p_out;
		}

		public void write(int p_iByte) throws java.io.IOException
		{
			synchronized (s_output)
			{
				s_output.write(p_iByte);
			}
			m_out.write(p_iByte);
		}
	}
}
