/*
 * Builds a level from a packed int table and then runs its spawn timeline while scrolling a
 * background bitmap. LoadLevel unpacks the ints into the byte buffer and reads a map number, enemy
 * definitions, waves, events and a finish time, in that order, all through the shared cursor pos.
 * Waves and events point back by index at the sections read before them, so the order of the
 * loaders matters. Each Think call advances level time and scroll, fires due events, and steps
 * active waves until they have spawned every enemy.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Level implements IActor
{
    /**
     * Byte stream and read cursor shared by the read helpers; they are only valid during
     * LoadLevel, which drops the buffer at the end.
     */
    private byte data[];
    private int pos;

    private Image m_imgBack;
    private Bitmap m_bmpBack;
    /**
     * Vertical scroll offset in pixels, raised by one whenever the delay below runs out, which it
     * does every 60 ticks.
     */
    private int m_iBackY;
    private int m_iCurBackYDelay;
    private Enemy m_enemyDefs[];
    private int m_iNbEnemyDef;
    /**
     * Pending events sit in the first m_iNbEvents slots; fired ones are removed by moving the last
     * pending event into their slot.
     */
    private Event m_eventArray[];
    private int m_iNbEvents;
    private Wave m_waveArray[];
    private int m_iNbWave;
    private int m_iFinishTime;
    /**
     * Fixed-capacity list of waves still spawning enemies one at a time.
     */
    private Wave m_waveActive[] = new Wave[GameConst.s_iNbMaxActiveWave];
    private int m_iNbActiveWave;
    private int m_iLevelTime;

    public final boolean isLevelFinished()
    {
        // Counts only pending events and spawning waves, so enemies already on screen and
        // m_iFinishTime play no part here.
        return m_iNbActiveWave == 0 && m_iNbEvents == 0;
    }

    // Reads a little-endian 32-bit value from the level data
    private final int readInteger()
    {
        int iByte0 = data[pos++];
        // Turns the signed byte into 0..255, so -1 becomes 255.
        if(iByte0 < 0)
            iByte0 += 256;
        int iByte1 = data[pos++];
        if(iByte1 < 0)
            iByte1 += 256;
        int iByte2 = data[pos++];
        if(iByte2 < 0)
            iByte2 += 256;
        int iByte3 = data[pos++];
        if(iByte3 < 0)
            iByte3 += 256;
        // The first byte read is the lowest, so bytes 16,0,0,0 give 16.
        return iByte3 << 24 | iByte2 << 16 | iByte1 << 8 | iByte0;
    }

    private final short readShort()
    {
        short shLow = data[pos++];
        if(shLow < 0)
            shLow += 256;
        short shHigh = data[pos++];
        if(shHigh < 0)
            shHigh += 256;
        // Low byte comes first, and the cast back to short keeps the sign, so bytes 255,255 give
        // -1.
        return (short)(shHigh << 8 | shLow);
    }

    private final String readString()
    {
        // The length prefix is one signed byte, and the bytes are decoded with the platform
        // default charset.
        int iLength = data[pos++];
        String str = new String(data, pos, iLength);
        pos += iLength;
        return str;
    }

    public final void LoadLevel(int iLevel)
    {
        System.gc();
        int iLevelData[] = LevelData.LEVELS[iLevel];
        int iNbInts = iLevelData.length;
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
        data = new byte[iNbInts << 2];
        int iPos = 0;
        for(int i = 0; i < iNbInts; i++)
        {
            int iValue = iLevelData[i];
            data[iPos++] = (byte)(iValue >> 24);
            data[iPos++] = (byte)(iValue >> 16 & 255);
            data[iPos++] = (byte)(iValue >> 8 & 255);
            data[iPos++] = (byte)(iValue & 255);
        }

        pos = 0;
        // The first byte picks the background bitmap; the sections that follow must be read in
        // exactly this order.
        loadMap(data[pos++]);
        LoadEnemies();
        LoadWaves();
        LoadEvents();
        m_iFinishTime = readInteger();
        // After this the read helpers can no longer be used.
        data = null;
        m_iBackY = 0;
    }

    private final void loadMap(int iMap)
    {
        m_bmpBack = Bitmap.createBitmap("lv".concat(String.valueOf(iMap)));
    }

    private final void LoadEnemies()
    {
        m_iNbEnemyDef = readInteger();
        m_enemyDefs = new Enemy[m_iNbEnemyDef];
        // Declared outside the loop so they keep earlier values, but they are only applied when
        // bCollisionRect is set.
        byte byX1 = 0;
        byte byY1 = 0;
        byte byX2 = 0;
        byte byY2 = 0;
        int iFireDelayUnit = 80;
        for(int j = 0; j < m_iNbEnemyDef; j++)
        {
            String strName = readString();
            // Layer comes from substrings of the name, default 0; children get one layer above
            // their parent.
            int iLayer = 0;
            if(strName.indexOf("plane") >= 0)
                iLayer = 2;
            else
            if(strName.indexOf("iceberg") >= 0)
                iLayer = 2;
            else
            if(strName.indexOf("medal") >= 0)
                iLayer = 3;
            else
            if(strName.indexOf("life") >= 0)
                iLayer = 3;
            else
            if(strName.indexOf("boss_1b") >= 0)
                iLayer = 2;
            int iNbFrameY = readInteger();
            int iLife = readInteger();
            int iValue = readInteger();
            int iDamage = readInteger();
            int iAutoFireDamage = readInteger();
            int iFireDelay = readInteger();
            boolean bEndLevel = data[pos++] == 1;
            boolean bCollisionRect = data[pos++] == 1;
            if(bCollisionRect)
            {
                byX1 = data[pos++];
                byY1 = data[pos++];
                byX2 = data[pos++];
                byY2 = data[pos++];
            }
            // A child refers to an earlier definition by index; m_enemyDefs[j] is only filled at
            // the end of this pass, so iChildDef must be below j.
            int iNbChilds = data[pos++];
            Enemy enemyChilds[] = new Enemy[iNbChilds];
            for(int iChild = 0; iChild < iNbChilds; iChild++)
            {
                int iChildDef = readInteger();
                int iOffsetX = data[pos++];
                int iOffsetY = data[pos++];
                // One byte and a length-prefixed block are read past and ignored.
                pos++;
                int iSkipLength = data[pos++];
                pos += iSkipLength;
                Enemy enemyChild = m_enemyDefs[iChildDef].Clone();
                enemyChild.m_iLayer = iLayer + 1;
                // Offsets are stored as 16.16 fixed point, so 5 becomes 327680.
                enemyChild.setOffset(iOffsetX << 16, iOffsetY << 16);
                enemyChilds[iChild] = enemyChild;
            }

            // The fire delay is stored in units of 80 ticks, so 3 becomes 240.
            Enemy enemy = Enemy.createEnemy(strName, 1, iNbFrameY, iLayer, iLife, iValue, iDamage, iAutoFireDamage, iFireDelay * iFireDelayUnit, bEndLevel, iFireDelay > 20 && iNbChilds == 0, enemyChilds);
            // Sub-rectangle 0 first covers the whole sprite; the name-based overrides follow and
            // the rectangle from the data is applied last, so it wins.
            enemy.m_sprEnemy.setSubCollisionRectangle(0, 0, 0, enemy.m_sprEnemy.m_iCX, enemy.m_sprEnemy.m_iCY);
            if(strName.indexOf("plane_medium") != -1)
            {
                enemy.m_sprEnemy.setSubCollisionRectangle(0, 0, 16, 64, 13);
                enemy.m_sprEnemy.setSubCollisionRectangle(1, 25, 32, 14, 18);
            }
            if(strName.indexOf("boss_1b") != -1)
            {
                enemy.m_sprEnemy.setSubCollisionRectangle(0, 50, 38, 20, 30);
                enemy.m_sprEnemy.setSubCollisionRectangle(1, 0, 16, 120, 20);
            }
            if(strName.indexOf("boss_2c") != -1)
                enemy.m_sprEnemy.setSubCollisionRectangle(0, 6, 0, 56, 65);
            if(bCollisionRect)
                enemy.m_sprEnemy.setSubCollisionRectangle(0, byX1, byY1, byX2 - byX1, byY2 - byY1);
            m_enemyDefs[j] = enemy;
        }

    }

    private final void LoadWaves()
    {
        m_iNbWave = readInteger();
        m_waveArray = new Wave[m_iNbWave];
        int iDelayUnit = 70;
        for(int j = 0; j < m_iNbWave; j++)
        {
            int iEnemyDef = readInteger();
            byte byNbEnemy = data[pos++];
            // Spawn spacing is stored in units of 70 ticks, so 2 becomes 140; 0 makes the wave
            // spawn all at once in Start.
            int iDelay = data[pos++] * iDelayUnit;
            boolean bCyclic = data[pos++] != 0;
            byte byNbWayPoint = data[pos++];
            Wave wave = new Wave(m_enemyDefs[iEnemyDef], byNbEnemy, iDelay, byNbWayPoint, bCyclic);
            for(int i = 0; i < byNbWayPoint; i++)
                wave.m_wayptArray[i] = new WayPoint(readShort() << 16, readShort() << 16, readInteger(), data[pos++]);

            // A count byte followed by index, x and y bytes; enemies not listed keep offset 0.
            for(int i = data[pos++] - 1; i >= 0; i--)
            {
                int iEnemy = data[pos++];
                wave.m_iOffsetX[iEnemy] = data[pos++] << 16;
                wave.m_iOffsetY[iEnemy] = data[pos++] << 16;
            }
            m_waveArray[j] = wave;
        }

    }

    private final void LoadEvents()
    {
        int iTimeUnit = 90;
        int iNbEventDef = readInteger();
        m_eventArray = new Event[iNbEventDef];
        for(int k = 0; k < iNbEventDef; k++)
        {
            // Trigger times are stored in units of 90 ticks, so 10 becomes 900.
            int iTriggerTime = readInteger() * iTimeUnit;
            byte byType = data[pos++];
            int iWave = readInteger();
            // Only type 0 becomes an event; other records are still consumed, so m_iNbEvents can
            // end below the array length.
            if(byType == 0)
                m_eventArray[m_iNbEvents++] = new Event(iTriggerTime, m_waveArray[iWave]);
        }

    }

    public final void Init()
    {
    }

    public final int Think(int iCurState)
    {
        // Level time advances in every state, not only while playing.
        m_iLevelTime += GameVars.s_iFrameTick;
        m_iCurBackYDelay -= GameVars.s_iFrameTick;
        // One pixel per frame at most: a tick over 60 leaves the delay negative, so the scroll
        // catches up over the following frames.
        if(m_iCurBackYDelay < 0)
        {
            m_iBackY++;
            m_iCurBackYDelay += 60;
        }
        if(iCurState == GameConst.LOGIC_STATE_PLAYING)
        {
            // Walking backwards means the event swapped into slot j has already been checked.
            int j = m_iNbEvents - 1;
            do
            {
                if(j < 0)
                    break;
                Event event = m_eventArray[j];
                if(event.m_iTriggerTime <= m_iLevelTime)
                {
                    // Start returns true when it has already spawned the whole wave; otherwise the
                    // wave is queued, or dropped with a message if the list is full.
                    if(!event.m_waveWave.Start())
                        if(m_iNbActiveWave < GameConst.s_iNbMaxActiveWave)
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
                // Update returns true once every enemy of the wave has been spawned, and the wave
                // is then removed by the same swap.
                if(m_waveActive[j].Update())
                {
                    m_waveActive[j] = m_waveActive[--m_iNbActiveWave];
                    m_waveActive[m_iNbActiveWave] = null;
                }
                j--;
            } while(true);
        }
        return iCurState;
    }

    public final void Render(Graphics g)
    {
        // Wraps the scroll and draws a second copy above to fill the gap; with height 320 and
        // m_iBackY 330, copies go at 10 and -310.
        int iBackY = m_iBackY % m_bmpBack.getHeight();
        m_bmpBack.draw(g, 0, iBackY, Graphics.TOP | Graphics.LEFT);
        if(iBackY > 0)
            m_bmpBack.draw(g, 0, iBackY - m_bmpBack.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    public final void Destroy()
    {
        // Dereferences the definition, event and wave arrays, so LoadLevel must have run first.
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

    public static final int levelRatio(int iValue)
    {
        // Scales by s_iLevelRatio/32 after dropping the low 5 bits: 320 with ratio 48 gives
        // (10*48)>>5 = 15.
        return (iValue >> 5) * GameVars.s_iLevelRatio >> 5;
    }

    public Level()
    {
    }

    /**
     * Spawns clones of one enemy definition along a shared waypoint array, each with its own
     * offset.
     */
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

        /**
         * With zero delay all enemies are cloned, given their offset and waypoints, and handed to
         * the game logic at once.
         */
        public boolean Start()
        {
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

        /**
         * The countdown starts at m_iDelay from the constructor, so the first enemy appears once a
         * full delay has gone below zero.
         */
        public boolean Update()
        {
            m_iCurDelay -= GameVars.s_iFrameTick;
            if(m_iCurDelay < 0)
            {
                m_iStarted++;
                Enemy enemy = m_enemy.Clone();
                // m_iStarted-1 is the index of the enemy just spawned, which selects its offset.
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

        public Wave(Enemy enemy, int iNbEnemy, int iDelay, int iNbWayPoint, boolean bCyclic)
        {
            m_enemy = enemy;
            m_iNbEnemy = iNbEnemy;
            m_iNbWayPoint = iNbWayPoint;
            m_iDelay = iDelay;
            m_bCyclic = bCyclic;
            m_wayptArray = new WayPoint[m_iNbWayPoint];
            m_iOffsetX = new int[m_iNbEnemy];
            m_iOffsetY = new int[m_iNbEnemy];
            m_iCurDelay = m_iDelay;
        }
    }

    /**
     * Ties a trigger time in ticks to the wave it starts.
     */
    private class Event
    {

        int m_iTriggerTime;
        Wave m_waveWave;

        public Event(int iTriggerTime, Wave wave)
        {
            m_iTriggerTime = iTriggerTime;
            m_waveWave = wave;
        }
    }

}
