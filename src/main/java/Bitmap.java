/*
 * Keeps a cache of PNG images loaded by name from /res/img, with one reference-counted Bitmap
 * shared by every caller that asks for the same name. createBitmap first looks in the loaded
 * table, then reuses a pooled object, and allocates a new one only when the pool is empty. Each
 * load registers the object in the loaded table. destroy drops one reference; at zero it
 * unregisters the object, clears its image and returns it to the pool if there is room. The
 * accessors print a stack trace when used on a pooled object, but they carry on.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Bitmap
{
	private static int s_iNbPool = 0;
	/**
	 * Free objects waiting for reuse; only the first s_iNbPool slots hold them.
	 */
	private static Bitmap[] s_objPool = new Bitmap[GameConst.s_iNbMaxBitmapPool];
	private static int s_iNbLoaded = 0;
	/**
	 * Bitmaps currently loaded; each one's m_iIndex is its slot in this table.
	 */
	private static Bitmap[] s_objLoaded = new Bitmap[GameConst.s_iNbMaxBitmapLoaded];

	private int m_iRefCount;
	private int m_iIndex;
	String m_strName;
	private Image m_imgImage;
	private boolean m_bInPool = true;

	private Bitmap(){}

	private Bitmap(String strName)
	{
		setValue(strName);
	}

	static void initPool()
	{
		for(int i = 0; i < GameConst.s_iNbMaxBitmapPool; ++i)
		{
			s_objPool[i] = new Bitmap();
		}
		s_iNbPool = 24;
	}

	private static Bitmap findBitmap(String strName)
	{
		for(int i = 0; i < s_iNbLoaded; ++i)
		{
			if(s_objLoaded[i].m_strName.compareTo(strName) == 0)
				return s_objLoaded[i];
		}

		return null;
	}

	private static void addBitmap(Bitmap b)
	{
		if(s_iNbLoaded >= GameConst.s_iNbMaxBitmapLoaded)
		{
			System.out.println("Bitmap::addBitmap too many bitmap loaded");
			return;
		}
		b.m_iIndex = s_iNbLoaded;
		s_objLoaded[s_iNbLoaded++] = b;
	}

	private static void removeBitmap(Bitmap b)
	{
		System.out.println("Unloading bitmap (" + b.m_strName + ")");

		int index = b.m_iIndex;
		// A bitmap that addBitmap could not register holds no slot of its own.
		if(s_objLoaded[index] != b)
			return;
		// Moves the last entry into the freed slot and updates its index, so the table stays
		// dense. For example, removing slot 1 of 3 moves slot 2 into slot 1 and the count becomes
		// 2.
		s_objLoaded[index] = s_objLoaded[--s_iNbLoaded];
		s_objLoaded[index].m_iIndex = index;
		s_objLoaded[s_iNbLoaded] = null;
	}

	static Bitmap createBitmap(String strName)
	{
		Bitmap tmp = findBitmap(strName);
		if(tmp != null)
		{
			// A repeat request for a loaded name shares the existing image and only raises its
			// count.
			tmp.m_iRefCount++;
			return tmp;
		}

		if(s_iNbPool <= 0)
		{
			System.out.println("Bitmap::createBitmap (pool is empty, allocation a new object)");
			Bitmap created = new Bitmap(strName);
			created.m_bInPool = false;
			return created;
			
		}
		tmp = s_objPool[--s_iNbPool];
		s_objPool[s_iNbPool] = null;
		// setValue loads the image, registers the object and sets its count to 1.
		tmp.setValue(strName);
		tmp.m_bInPool = false;
		return tmp;
	}

	private final void setValue(String strName)
	{
		m_strName = strName;

		System.out.println("Loading bitmap (" + m_strName + ")");

		try
		{
			// If loading throws, the exception is only printed and no image is assigned.
			m_imgImage = Image.createImage("/res/img/" + m_strName + ".png");
		}
		catch(Exception e)
		{
			System.out.println("Exception: " + e);
		}

		addBitmap(this);
		m_iRefCount = 1;
	}
	
	public final int addRef()
	{
		if(m_bInPool)
		{
			try{throw new Exception("cannot access a pool object");}
			catch(Exception ex){ex.printStackTrace();}
		}
		return ++m_iRefCount;
	}

	public final void decRef()
	{
		m_iRefCount--;
	}

	public final int getWidth()
	{
		if(m_bInPool)
		{
			try{throw new Exception("cannot access a pool object");}
			catch(Exception ex){ex.printStackTrace();}
		}

		return m_imgImage.getWidth();
	}

	public final int getHeight()
	{
		if(m_bInPool)
		{
			try{throw new Exception("cannot access a pool object");}
			catch(Exception ex){ex.printStackTrace();}
		}

		return m_imgImage.getHeight();
	}
	
	public final String getName()
	{
		if(m_bInPool)
		{
			try{throw new Exception("cannot access a pool object");}
			catch(Exception ex){ex.printStackTrace();}
		}

		return m_strName;
	}

	public final void draw(Graphics g, int iX, int iY, int iFlags)
	{
		if(m_bInPool)
		{
			try{throw new Exception("cannot access a pool object");}
			catch(Exception ex){ex.printStackTrace();}
		}

		// The global shake offset is added on every draw, so all bitmaps move together.
		g.drawImage(m_imgImage, iX + GameVars.s_iShakeOffsetX, iY + GameVars.s_iShakeOffsetY, iFlags);
	}

	public final void destroy()
	{
		if(m_bInPool)
		{
			try{throw new Exception("cannot access a pool object");}
			catch(Exception ex){ex.printStackTrace();}
		}

		// Only the last holder's destroy unloads. After two createBitmap calls for one name, the
		// first destroy leaves the count at 1.
		if(--m_iRefCount > 0)
			return;

		removeBitmap(this);
		m_imgImage = null;

		// With the pool full, the object is unloaded but not pooled, and it stays marked as
		// outside the pool.
		if(s_iNbPool >= GameConst.s_iNbMaxBitmapPool)
		{
			System.out.println("Bitmap::destroy (pool overflow, allocate more space for pool!!)");
			return;
		}

		m_bInPool = true;
		s_objPool[s_iNbPool++] = this;
	}
}
