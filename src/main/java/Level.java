import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Level implements IActor
{
    private byte data[];
    private int pos;

    private Image m_imgBack;
    private Bitmap m_bmpBack;
    private int m_iBackY;
    private int m_iCurBackYDelay;
    private Enemy m_enemyDefs[];
    private int m_iNbEnemyDef;
    private Event m_eventArray[];
    private int m_iNbEvents;
    private Wave m_waveArray[];
    private int m_iNbWave;
    private int m_iFinishTime;
    private Wave m_waveActive[] = new Wave[5];
    private int m_iNbActiveWave;
    private int m_iLevelTime;

    public final boolean isLevelFinished()
    {
        // m_iFinishTime plays no part here; only pending events and active waves count.
        return m_iNbActiveWave == 0 && m_iNbEvents == 0;
    }

    // Reads a little-endian 32-bit value from the level data
    private final int readInteger()
    {
        int i = data[pos++];
        if(i < 0)
            i += 256;
        int j = data[pos++];
        if(j < 0)
            j += 256;
        int k = data[pos++];
        if(k < 0)
            k += 256;
        int l = data[pos++];
        if(l < 0)
            l += 256;
        return l << 24 | k << 16 | j << 8 | i;
    }

    /**
     * Little-endian; the final cast keeps the sign, and callers shift the result into 16.16 fixed
     * point.
     */
    private final short readShort()
    {
        short word0 = (short)data[pos++];
        if(word0 < 0)
            word0 += 256;
        short word1 = (short)data[pos++];
        if(word1 < 0)
            word1 += 256;
        return (short)(word1 << 8 | word0);
    }

    private final String readString()
    {
        // The length is a signed byte, so strings can be at most 127 bytes.
        int i = data[pos++];
        String s = new String(data, pos, i);
        pos += i;
        return s;
    }

    public final void LoadLevel(int i)
    {
        System.gc();
        int ai[] = LevelData.LEVELS[i];
        int j = ai.length;
        GameVars.s_iCurrentLevelScore = 0;
        GameVars.s_iKilled = 0;
        GameVars.s_iLevelEnemies = 0;
        GameVars.s_iMedals = 0;
        GameVars.s_iOldScore = -1;
        m_iLevelTime = 0;
        m_iNbEvents = 0;
        m_iNbEnemyDef = 0;
        m_iNbWave = 0;
        m_iNbActiveWave = 0;
        // Unpack the level ints into a big-endian byte stream
        data = new byte[j << 2];
        int k = 0;
        for(int l = 0; l < j; l++)
        {
            int i1 = ai[l];
            data[k++] = (byte)(i1 >> 24);
            data[k++] = (byte)(i1 >> 16 & 255);
            data[k++] = (byte)(i1 >> 8 & 255);
            data[k++] = (byte)(i1 & 255);
        }

        // The first byte selects the background bitmap "lv<n>".
        pos = 0;
        loadMap(data[pos++]);
        LoadEnemies();
        LoadWaves();
        LoadEvents();
        m_iFinishTime = readInteger();
        // Everything is parsed by now, so the byte stream is released.
        data = null;
        m_iBackY = 0;
    }

    private final void loadMap(int i)
    {
        m_bmpBack = Bitmap.createBitmap("lv".concat(String.valueOf(i)));
    }

    private final void LoadEnemies()
    {
        m_iNbEnemyDef = readInteger();
        m_enemyDefs = new Enemy[m_iNbEnemyDef];
        byte byte0 = 0;
        byte byte1 = 0;
        byte byte2 = 0;
        byte byte3 = 0;
        int i = 80;
        for(int j = 0; j < m_iNbEnemyDef; j++)
        {
            String s = readString();
            int k = 0;
            // The first matching name decides the layer value, so any name containing "plane" gets
            // 2.
            if(s.indexOf("plane") >= 0)
                k = 2;
            else
            if(s.indexOf("iceberg") >= 0)
                k = 2;
            else
            if(s.indexOf("medal") >= 0)
                k = 3;
            else
            if(s.indexOf("life") >= 0)
                k = 3;
            else
            if(s.indexOf("boss_1b") >= 0)
                k = 2;
            int l = readInteger();
            int i1 = readInteger();
            int j1 = readInteger();
            int k1 = readInteger();
            int l1 = readInteger();
            int i2 = readInteger();
            // These flag bytes count as true only when exactly 1.
            boolean flag = data[pos++] == 1;
            boolean flag1 = data[pos++] == 1;
            if(flag1)
            {
                // The corners are signed bytes. They persist across definitions but are only used
                // when this definition sets the flag.
                byte0 = data[pos++];
                byte1 = data[pos++];
                byte2 = data[pos++];
                byte3 = data[pos++];
            }
            int j2 = data[pos++];
            Enemy aenemy[] = new Enemy[j2];
            for(int k2 = 0; k2 < j2; k2++)
            {
                // A child refers to a definition by index, so it must point to an earlier, already
                // built entry in m_enemyDefs.
                int l2 = readInteger();
                int i3 = data[pos++];
                int j3 = data[pos++];
                // One byte and a length-prefixed block are skipped for each child.
                pos++;
                int k3 = data[pos++];
                pos += k3;
                Enemy enemy1 = m_enemyDefs[l2].Clone();
                enemy1.m_iLayer = k + 1;
                enemy1.setOffset(i3 << 16, j3 << 16);
                aenemy[k2] = enemy1;
            }

            // The speed value is scaled by 80, so 3 becomes 240.
            Enemy enemy = Enemy.createEnemy(s, 1, l, k, i1, j1, k1, l1, i2 * i, flag, i2 > 20 && j2 == 0, aenemy);
            // By default sub-rectangle 0 covers the whole sprite; later calls overwrite it for
            // specific names.
            enemy.m_sprEnemy.setSubCollisionRectangle(0, 0, 0, enemy.m_sprEnemy.m_iCX, enemy.m_sprEnemy.m_iCY);
            if(s.indexOf("plane_medium") != -1)
            {
                enemy.m_sprEnemy.setSubCollisionRectangle(0, 0, 16, 64, 13);
                enemy.m_sprEnemy.setSubCollisionRectangle(1, 25, 32, 14, 18);
            }
            if(s.indexOf("boss_1b") != -1)
            {
                enemy.m_sprEnemy.setSubCollisionRectangle(0, 50, 38, 20, 30);
                enemy.m_sprEnemy.setSubCollisionRectangle(1, 0, 16, 120, 20);
            }
            if(s.indexOf("boss_2c") != -1)
                enemy.m_sprEnemy.setSubCollisionRectangle(0, 6, 0, 56, 65);
            if(flag1)
                enemy.m_sprEnemy.setSubCollisionRectangle(0, byte0, byte1, byte2 - byte0, byte3 - byte1);
            m_enemyDefs[j] = enemy;
        }

    }

    private final void LoadWaves()
    {
        m_iNbWave = readInteger();
        m_waveArray = new Wave[m_iNbWave];
        int i = 70;
        for(int j = 0; j < m_iNbWave; j++)
        {
            int k = readInteger();
            byte byte0 = data[pos++];
            // The spawn interval is stored in units of 70 ticks, so 3 gives 210.
            int l = data[pos++] * i;
            boolean flag = data[pos++] != 0;
            byte byte1 = data[pos++];
            Wave wave = new Wave(m_enemyDefs[k], byte0, l, byte1, flag);
            for(int i1 = 0; i1 < byte1; i1++)
                wave.m_wayptArray[i1] = new WayPoint(readShort() << 16, readShort() << 16, readInteger(), data[pos++]);

            // Offsets are stored as index, x and y triples; each index must be below the wave's
            // enemy count.
            for(int i1 = data[pos++] - 1; i1 >= 0; i1--)
            {
                int j1 = data[pos++];
                wave.m_iOffsetX[j1] = data[pos++] << 16;
                wave.m_iOffsetY[j1] = data[pos++] << 16;
            }
            m_waveArray[j] = wave;
        }

    }

    private final void LoadEvents()
    {
        int i = 90;
        int j = readInteger();
        m_eventArray = new Event[j];
        for(int k = 0; k < j; k++)
        {
            // The trigger time is stored in units of 90 ticks, so 10 fires at 900.
            int l = readInteger() * i;
            byte byte0 = data[pos++];
            int i1 = readInteger();
            // Events of any other type are skipped, but their bytes are still consumed, so
            // m_iNbEvents can end up below the array length.
            if(byte0 == 0)
                m_eventArray[m_iNbEvents++] = new Event(l, m_waveArray[i1]);
        }

    }

    public final void Init()
    {
    }

    public final int Think(int i)
    {
        // Level time also runs outside state 3, so triggers count from load.
        m_iLevelTime += GameVars.s_iFrameTick;
        m_iCurBackYDelay -= GameVars.s_iFrameTick;
        if(m_iCurBackYDelay < 0)
        {
            m_iBackY++;
            // This moves the background one pixel per 60 ticks, and the leftover delay carries
            // over to the next step.
            m_iCurBackYDelay += 60;
        }
        if(i == 3)
        {
            // The loop walks backwards so that an entry swapped in from the end has already been
            // checked.
            int j = m_iNbEvents - 1;
            do
            {
                if(j < 0)
                    break;
                Event event = m_eventArray[j];
                if(event.m_iTriggerTime <= m_iLevelTime)
                {
                    // A wave with zero delay spawns all its enemies at once and is done. Timed
                    // waves are kept active, but at most 5; beyond that the wave is left out of
                    // the active list.
                    if(!event.m_waveWave.Start())
                        if(m_iNbActiveWave < 5)
                            m_waveActive[m_iNbActiveWave++] = event.m_waveWave;
                        else
                            System.out.println("Level::Think too many wave active at the same time");
                    m_eventArray[j] = m_eventArray[--m_iNbEvents];
                    m_eventArray[m_iNbEvents] = null;
                }
                j--;
            } while(true);
            j = m_iNbActiveWave - 1;
            do
            {
                if(j < 0)
                    break;
                if(m_waveActive[j].Update())
                {
                    m_waveActive[j] = m_waveActive[--m_iNbActiveWave];
                    m_waveActive[m_iNbActiveWave] = null;
                }
                j--;
            } while(true);
        }
        return i;
    }

    public final void Render(Graphics g)
    {
        // For example, with height 200 and m_iBackY 250 this gives 50, so a second copy is drawn
        // at -150 to fill the top.
        int i = m_iBackY % m_bmpBack.getHeight();
        m_bmpBack.draw(g, 0, i, 20);
        if(i > 0)
            m_bmpBack.draw(g, 0, i - m_bmpBack.getHeight(), 20);
    }

    public final void Destroy()
    {
        data = null;
        m_imgBack = null;
        m_bmpBack = GameVars.safeDestroyBitmap(m_bmpBack);
        for(int i = m_enemyDefs.length - 1; i >= 0; i--)
        {
            m_enemyDefs[i].Destroy();
            m_enemyDefs[i] = null;
        }

        m_enemyDefs = null;
        for(int i = m_eventArray.length - 1; i >= 0; i--)
            m_eventArray[i] = null;

        m_eventArray = null;
        for(int i = m_waveArray.length - 1; i >= 0; i--)
            m_waveArray[i] = null;

        m_waveArray = null;
        for(int i = m_iNbActiveWave - 1; i >= 0; i--)
            m_waveActive[i] = null;

    }

    public static final int levelRatio(int i)
    {
        // Shifting before multiplying keeps the product within int range at the cost of the low 5
        // bits. For example, 640 with ratio 64 gives 40.
        return (i >> 5) * GameVars.s_iLevelRatio >> 5;
    }

    public Level()
    {
    }

    private class Wave
    {

        private int m_iCurDelay;
        Enemy m_enemy;
        int m_iNbEnemy;
        int m_iDelay;
        int m_iNbWayPoint;
        WayPoint m_wayptArray[];
        boolean m_bActive;
        int m_iStarted;
        boolean m_bCyclic;
        int m_iOffsetX[];
        int m_iOffsetY[];

        public boolean Start()
        {
            // Reset so that Update counts spawns from zero.
            m_iStarted = 0;
            if(m_iDelay != 0)
                return false;
            for(int i = 0; i < m_iNbEnemy; i++)
            {
                Enemy enemy = m_enemy.Clone();
                enemy.setOffset(m_iOffsetX[i], m_iOffsetY[i]);
                enemy.setWayPoints(m_wayptArray, m_bCyclic);
                GameVars.s_logic.addEnemy(enemy);
            }

            GameVars.s_iLevelEnemies += m_iNbEnemy;
            return true;
        }

        public boolean Update()
        {
            // The first enemy appears after one full delay, and the wave completes once m_iNbEnemy
            // clones have been spawned.
            m_iCurDelay -= GameVars.s_iFrameTick;
            if(m_iCurDelay < 0)
            {
                m_iStarted++;
                Enemy enemy = m_enemy.Clone();
                enemy.setOffset(m_iOffsetX[m_iStarted - 1], m_iOffsetY[m_iStarted - 1]);
                enemy.setWayPoints(m_wayptArray, m_bCyclic);
                GameVars.s_logic.addEnemy(enemy);
                m_iCurDelay = m_iDelay;
                GameVars.s_iLevelEnemies++;
            }
            if(m_iStarted >= m_iNbEnemy)
                return true;
            else
                return false;
        }

        public Wave(Enemy enemy, int i, int j, int k, boolean flag)
        {
            m_enemy = enemy;
            m_iNbEnemy = i;
            m_iNbWayPoint = k;
            m_iDelay = j;
            m_bCyclic = flag;
            m_wayptArray = new WayPoint[m_iNbWayPoint];
            m_iOffsetX = new int[m_iNbEnemy];
            m_iOffsetY = new int[m_iNbEnemy];
            m_iCurDelay = m_iDelay;
        }
    }

    private class Event
    {

        int m_iTriggerTime;
        Wave m_waveWave;

        public Event(int i, Wave wave)
        {
            m_iTriggerTime = i;
            m_waveWave = wave;
        }
    }

}
