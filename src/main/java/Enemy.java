/*
 * An enemy actor pulled from a static free-list pool: createEnemy or Clone hands out an instance,
 * setPosition or setWayPoints places it, Think moves it and fires each frame, Render draws it, and
 * Destroy returns it to the pool. Positions and speeds are 16.16 fixed point, so shifting right by
 * 16 gives whole pixels. Movement follows waypoint legs, a straight line, a fixed offset from a
 * parent enemy, or a homing chase of the player ship. A parent can't take damage while it still
 * has live children, and a kill adds score and may drop a power-up.
 */
import javax.microedition.lcdui.Graphics;

public class Enemy
        implements IActor
{

    //Bullet wave IDs, so a single wave of ship bullets damages the enemy only once
    byte m_byShipBulletWaveID;
    /**
     * Starts at -2 while the current wave ID starts at -1, so the first wave after setValue is
     * never mistaken for one that already hit.
     */
    byte m_byPrevShipBulletWaveID;
    boolean m_bCyclicWaypoints;
    /**
     * Number of free objects at the bottom of s_objPool; createEnemy pops from index s_iNbPool - 1
     * and Destroy pushes onto index s_iNbPool.
     */
    private static int s_iNbPool = 0;
    private static Enemy s_objPool[] = new Enemy[GameConst.s_iNbMaxEnemyPool];
    /**
     * True while the object sits in the pool. Each guarded method only prints a stack trace when
     * this is set and then carries on.
     */
    private boolean m_bInPool;
    private Enemy m_enemyParent;
    /**
     * Slots are nulled by decChilds as children die, while m_iNbChilds counts the live ones left.
     */
    public Enemy m_enemyChilds[];
    public int m_iChildIndex;
    public int m_iNbChilds;
    private String m_strName;
    public Sprite m_sprEnemy;
    public int m_iLife;
    public int m_iValue;
    public int m_iDamage;
    private int m_iAutoFireDamage;
    private int m_iFireDelay;
    private boolean m_bCanFire;
    private boolean m_bEndLevel;
    private int m_iDistance;
    public int m_iLayer;
    private int m_iSpeedX;
    private int m_iSpeedY;
    /**
     * Waypoint or parent-relative base position; wayptMove draws the sprite at this plus the
     * offset, but childMove reads the parent's value without the parent's offset.
     */
    private int m_iX;
    private int m_iY;
    private int m_iOffsetY;
    private int m_iOffsetX;
    /**
     * Counts down by the frame tick in Think; isGhost is true while it stays above zero.
     */
    private int m_iGhostDelay;
    private WayPoint m_wayptArray[];
    /**
     * Index of the waypoint being headed to; the waypoint just before it is the capture point
     * whose speed and behaviour drive the current leg.
     */
    private int m_iTargetWayPoint;
    private int m_iCurFireDelay;

    public final boolean isBoss()
    {
        if(m_bInPool)
            try
            {
                throw new Exception("cannot access a pool object");
            }
            catch(Exception _ex)
            {
                _ex.printStackTrace();
            }
        return m_bEndLevel;
    }

    public final void setValue(String name, int nbFrameX, int nbFrameY, int layer, int life, int value,
            int damage, int autoFireDamage, int fireDelay, boolean endLevel, boolean canFire, Enemy childs[])
    {
        // A pooled object reused by createEnemy may still hold a sprite, which is released here
        // before a new one is created.
        if(m_sprEnemy != null)
        {
            System.out.println("Enemy::setValue m_sprEnemy not null!");
            m_sprEnemy.destroy();
        }
        m_sprEnemy = Sprite.createSprite(name, nbFrameX, nbFrameY);
        m_iDamage = damage;
        m_iAutoFireDamage = autoFireDamage;
        m_iFireDelay = fireDelay;
        m_strName = name;
        m_bCanFire = canFire;
        m_iLife = life;
        m_iValue = value;
        m_enemyParent = null;
        m_bEndLevel = endLevel;
        m_iLayer = layer;
        m_wayptArray = null;
        m_iTargetWayPoint = 0;
        m_iOffsetY = 0;
        m_iOffsetX = 0;
        m_iY = 0;
        m_iX = 0;
        m_iSpeedY = 0;
        m_iSpeedX = 0;
        m_iDistance = 0;
        m_byPrevShipBulletWaveID = -2;
        m_byShipBulletWaveID = -1;
        // Java's remainder keeps the sign of the dividend, so the first shot waits a random value
        // in -(delay-1)..delay-1. With a delay of 1000 this gives -999..999, and a value at or
        // below zero fires on the first Think that can fire.
        if(m_iFireDelay != 0)
            m_iCurFireDelay = GameVars.s_rndRandom.nextInt() % m_iFireDelay;
        else
            m_iCurFireDelay = 0;
        // The caller's array is kept as is, and each child gets a back-pointer and its slot index
        // so it can report its death through decChilds.
        m_enemyChilds = childs;
        if(m_enemyChilds != null)
        {
            m_iNbChilds = m_enemyChilds.length;
            for(int i = m_iNbChilds - 1; i >= 0; i--)
                m_enemyChilds[i].setParent(this, i);

        } else
        {
            m_iNbChilds = 0;
        }
    }

    public final void setOffset(int x, int y)
    {
        if(m_bInPool)
            try
            {
                throw new Exception("cannot access a pool object");
            }
            catch(Exception _ex)
            {
                _ex.printStackTrace();
            }
        m_iOffsetX = x;
        m_iOffsetY = y;
    }

    public final void setParent(Enemy enemyParent, int index)
    {
        if(m_bInPool)
            try
            {
                throw new Exception("cannot access a pool object");
            }
            catch(Exception _ex)
            {
                _ex.printStackTrace();
            }
        m_enemyParent = enemyParent;
        m_iChildIndex = index;
    }

    public final boolean isChild()
    {
        if(m_bInPool)
            try
            {
                throw new Exception("cannot access a pool object");
            }
            catch(Exception _ex)
            {
                _ex.printStackTrace();
            }
        return m_enemyParent != null;
    }

    /**
     * Sets each remaining child's life to -1 so its next Think returns a dead status, then drops
     * the array. m_iNbChilds is left unchanged.
     */
    public final void destroyChilds()
    {
        if(m_bInPool)
            try
            {
                throw new Exception("cannot access a pool object");
            }
            catch(Exception _ex)
            {
                _ex.printStackTrace();
            }
        if(m_enemyChilds == null)
            return;
        for(int i = m_enemyChilds.length - 1; i >= 0; i--)
            if(m_enemyChilds[i] != null)
                m_enemyChilds[i].m_iLife = -1;

        m_enemyChilds = null;
    }

    /**
     * Called from a dying child's applyDamage with that child's slot. Once the count reaches zero,
     * applyDamage stops refusing hits on this parent.
     */
    public final void decChilds(int iIndex)
    {
        if(m_bInPool)
            try
            {
                throw new Exception("cannot access a pool object");
            }
            catch(Exception _ex)
            {
                _ex.printStackTrace();
            }
        m_iNbChilds--;
        m_enemyChilds[iIndex] = null;
        if(m_iNbChilds < 0)
            try
            {
                throw new Exception("decChild problem");
            }
            catch(Exception _ex)
            {
                _ex.printStackTrace();
            }
    }

    /**
     * Needs at least two waypoints. Targeting index 1 makes the first leg run from waypoint 0 to
     * waypoint 1, and it also snaps the position to waypoint 0.
     */
    public final void setWayPoints(WayPoint wayptArray[], boolean bCyclicWayPoints)
    {
        if(m_bInPool)
            try
            {
                throw new Exception("cannot access a pool object");
            }
            catch(Exception _ex)
            {
                _ex.printStackTrace();
            }
        m_bCyclicWaypoints = bCyclicWayPoints;
        m_wayptArray = wayptArray;
        setTargetWayPoint(1);
    }

    /**
     * Sets both the logical position and the sprite, with no offset added.
     */
    public final void setPosition(int x, int y)
    {
        if(m_bInPool)
            try
            {
                throw new Exception("cannot access a pool object");
            }
            catch(Exception _ex)
            {
                _ex.printStackTrace();
            }
        m_iX = x;
        m_iY = y;
        m_sprEnemy.setFixedPosition(x, y);
    }

    public final void Init()
    {
        if(m_bInPool)
            try
            {
                throw new Exception("cannot access a pool object");
            }
            catch(Exception _ex)
            {
                _ex.printStackTrace();
            }
    }

    /**
     * Starts a new leg toward the given index and sets its speed, its start frame and a zero
     * travelled distance.
     */
    public final void setTargetWayPoint(int iTargetWayPoint)
    {
        if(m_bInPool)
            try
            {
                throw new Exception("cannot access a pool object");
            }
            catch(Exception _ex)
            {
                _ex.printStackTrace();
            }
        m_iTargetWayPoint = iTargetWayPoint;
        WayPoint wayptTarget = m_wayptArray[m_iTargetWayPoint];
        WayPoint wayptCapture = m_wayptArray[m_iTargetWayPoint - 1];
        // A homing target keeps the previous speed. The homing case below sets its own speed when the
        // capture point is homing.
        if(wayptTarget.m_iBehaviour != GameConst.BEHAVE_HOMING)
        {
            // The shift binds looser than the minus, so the pixel delta is scaled by the capture
            // speed. A target 40 px right of the capture point with speed s gives m_iSpeedX = 40 *
            // s, so the whole 40 px is covered as m_iDistance grows by 0x10000 in steps of s.
            m_iSpeedX = (wayptTarget.m_iX - wayptCapture.m_iX >> 16) * wayptCapture.m_iSpeed;
            m_iSpeedY = (wayptTarget.m_iY - wayptCapture.m_iY >> 16) * wayptCapture.m_iSpeed;
        }
        // Only the first leg snaps to its start point; later legs carry on from wherever the
        // previous leg ended.
        if(iTargetWayPoint == 1)
        {
            m_iX = wayptCapture.m_iX;
            m_iY = wayptCapture.m_iY;
        }
        // The start frame and animation come from the capture point's behaviour, not the target's.
        switch(wayptCapture.m_iBehaviour)
        {

        default:
            break;

        case GameConst.BEHAVE_NORMAL:
            m_sprEnemy.setFrame(getOrientedFrame(m_iSpeedX, m_iSpeedY));
            break;

        case GameConst.BEHAVE_FIXED:
            m_sprEnemy.setFrame(GameConst.s_iEnemyFrameDown);
            break;

        case GameConst.BEHAVE_SLIDE:
            if(m_iSpeedX > 0)
            {
                m_sprEnemy.setFrame(GameConst.s_iEnemyFrameSlideDownRight0);
                m_sprEnemy.setTargetFrame(GameConst.s_iEnemyFrameSlideDownRight1, false);
            } else
            {
                m_sprEnemy.setFrame(GameConst.s_iEnemyFrameSlideDownLeft0);
                m_sprEnemy.setTargetFrame(GameConst.s_iEnemyFrameSlideDownLeft1, false);
            }
            m_sprEnemy.m_iDelayFrame = GameConst.s_iAnimationDelay;
            break;

        case GameConst.BEHAVE_INVERTED:
            m_sprEnemy.setFrame(GameConst.s_iEnemyFrameInvertedFrame0);
            m_sprEnemy.setTargetFrame(GameConst.s_iEnemyFrameInvertedFrame5, false);
            m_sprEnemy.m_iDelayFrame = GameConst.s_iAnimationDelay;
            break;

        case GameConst.BEHAVE_HOMING:
            m_iSpeedX = 2000;
            m_iSpeedY = 2000;
            break;
        }
        // wayptMove ends the leg once this passes 0x10000.
        m_iDistance = 0;
    }

    /**
     * Picks one of eight facing frames for a direction vector. With Y negated so that up is
     * positive, frames run counter-clockwise from 0 = down, 2 = right and 4 = up to 6 = left, and
     * a component at least twice the other pulls toward the axis. For example (1, 0) gives 3 - 1 =
     * 2, (0, 5) gives 1 - 1 = 0, (-1, 5) gives 7 + 1 = 8 and wraps to 0, and (0, 0) gives 2.
     */
    private static final byte getOrientedFrame(int iDirX, int iDirY)
    {
        byte byTargetFrame = 0;
        iDirY = -iDirY;
        if(iDirX >= 0)
        {
            if(iDirY >= 0)
            {
                byTargetFrame = 3;
                if(iDirX >= iDirY << 1)
                    byTargetFrame--;
                else
                if(iDirY >= iDirX << 1)
                    byTargetFrame++;
            } else
            {
                byTargetFrame = 1;
                if(iDirX >= -iDirY << 1)
                    byTargetFrame++;
                else
                if(-iDirY >= iDirX << 1)
                    byTargetFrame--;
            }
        } else
        if(iDirY >= 0)
        {
            byTargetFrame = 5;
            if(-iDirX >= iDirY << 1)
                byTargetFrame++;
            else
            if(iDirY >= -iDirX << 1)
                byTargetFrame--;
        } else
        {
            byTargetFrame = 7;
            if(-iDirX >= -iDirY << 1)
                byTargetFrame--;
            else
            if(-iDirY >= -iDirX << 1)
                byTargetFrame++;
        }
        return byTargetFrame &= 7;
    }

    public final void setSpeed(int iSpeedX, int iSpeedY)
    {
        if(m_bInPool)
            try
            {
                throw new Exception("cannot access a pool object");
            }
            catch(Exception _ex)
            {
                _ex.printStackTrace();
            }
        m_iSpeedX = iSpeedX;
        m_iSpeedY = iSpeedY;
    }

    /**
     * Returns true only on the hit that kills. A kill adds the value to the level score and may
     * spawn one power-up at the enemy's position.
     */
    public final boolean applyDamage(int damage)
    {
        if(m_bInPool)
            try
            {
                throw new Exception("cannot access a pool object");
            }
            catch(Exception _ex)
            {
                _ex.printStackTrace();
            }
        // A parent stays invulnerable until every child has reported its death through decChilds.
        if(m_iNbChilds > 0)
            return false;
        // The ship sets m_byShipBulletWaveID per wave, so a second bullet from the same wave is
        // ignored.
        if(m_byPrevShipBulletWaveID == m_byShipBulletWaveID)
            return false;
        m_byPrevShipBulletWaveID = m_byShipBulletWaveID;
        m_iLife -= damage;
        if(m_iLife <= 0)
        {
            GameVars.s_iCurrentLevelScore += m_iValue;
            
            // Only top-level enemies count as kills; a child instead notifies its parent.
            if(m_enemyParent == null)
            {
                GameVars.s_iKilled++;
            } else
            {
            
                if((m_enemyParent.m_strName == "13x01_MiscItems" || m_enemyParent.m_strName.indexOf("boat") == -1) && m_enemyParent.m_strName.indexOf("boss") == -1)
                
                	System.out.println("criss dans apply damage");
                m_enemyParent.decChilds(m_iChildIndex);
            }
            // nextInt() % 50000 lies in -49999..49999, so rnd lies in 1..99999.
            int rnd = GameVars.s_rndRandom.nextInt() % 50000 + 50000;
            int powerUpDropRatio[] = GameVars.s_iPowerupRatio[GameVars.s_iDifficulty];
            int dropRatio = 0;
            // Each power-up i owns the interval from the sum of the earlier ratios up to that sum
            // plus its own ratio. With ratios {1000, 500}, rnd 1..999 drops power-up 0, 1000..1499
            // drops power-up 1, and anything higher drops nothing.
            int iNextRatio = powerUpDropRatio[0];
            for(int i = 0; i < powerUpDropRatio.length; i++)
            {
                // If the player already has the power-up the roll landed on, no later interval can
                // match, so nothing drops.
                if(rnd >= dropRatio && rnd < iNextRatio && !GameVars.s_shipPlayer.havePower(GameConst.s_iPowerUpMedal + i))
                {
                    GameVars.s_logic.addEnemy(GameVars.s_enemyPowerups[i].CloneAt(m_iX, m_iY));
                    return true;
                }
                dropRatio = iNextRatio;
                if(i != powerUpDropRatio.length - 1)
                    iNextRatio += powerUpDropRatio[i + 1];
            }
            return true;
        }
        return false;
    }

    public void resetGhostDelay()
    {
        if(m_bInPool)
            try
            {
                throw new Exception("cannot access a pool object");
            }
            catch(Exception _ex)
            {
                _ex.printStackTrace();
            }
        m_iGhostDelay = GameConst.s_iEnemyGhostDelay;
    }

    public boolean isGhost()
    {
        if(m_bInPool)
            try
            {
                throw new Exception("cannot access a pool object");
            }
            catch(Exception _ex)
            {
                _ex.printStackTrace();
            }
        return m_iGhostDelay > 0;
    }

    /**
     * Falls straight down by levelRatio(4.0) per tick and slides toward the player's x by up to
     * levelRatio(3.0), clamped so it never overshoots. It dies once its top pixel row reaches the
     * screen bottom, and offsets aren't applied.
     */
    private final int homingMove()
    {
        if(m_bInPool)
            try
            {
                throw new Exception("cannot access a pool object");
            }
            catch(Exception _ex)
            {
                _ex.printStackTrace();
            }
        if(m_iY >> 16 >= GameVars.s_iScreenY)
            return GameConst.ENEMY_DEAD;
        Sprite sprCoord = GameVars.s_shipPlayer.m_sprShip;
        if(m_iX > sprCoord.m_iX)
        {
            m_iX -= Level.levelRatio(0x30000);
            if(m_iX < sprCoord.m_iX)
                m_iX = sprCoord.m_iX;
            m_sprEnemy.setFrame(GameConst.s_iEnemyFrameSlideDownLeft1);
        } else
        if(m_iX < sprCoord.m_iX)
        {
            m_iX += Level.levelRatio(0x30000);
            if(m_iX > sprCoord.m_iX)
                m_iX = sprCoord.m_iX;
            m_sprEnemy.setFrame(GameConst.s_iEnemyFrameSlideDownRight1);
        } else
        {
            m_sprEnemy.setFrame(GameConst.s_iEnemyFrameDown);
        }
        m_iY += Level.levelRatio(0x40000);
        m_sprEnemy.setFixedPosition(m_iX, m_iY);
        return 0;
    }

    /**
     * Advances along the current leg and returns 0, or returns a dead or end-level status when a
     * non-cyclic path runs out.
     */
    private final int wayptMove()
    {
        if(m_bInPool)
            try
            {
                throw new Exception("cannot access a pool object");
            }
            catch(Exception _ex)
            {
                _ex.printStackTrace();
            }
        WayPoint wayptCapture = m_wayptArray[m_iTargetWayPoint - 1];
        // The leg toward a homing waypoint is handled by homingMove for the rest of the enemy's
        // life, because the target index never advances from there.
        if(m_wayptArray[m_iTargetWayPoint].m_iBehaviour == GameConst.BEHAVE_HOMING)
            return homingMove();
        m_iX += Level.levelRatio(m_iSpeedX);
        m_iY += Level.levelRatio(m_iSpeedY);
        // Travel is measured in capture-point speed units, and the leg ends once it passes 0x10000
        // (1.0).
        m_iDistance += Level.levelRatio(wayptCapture.m_iSpeed);
        if(m_iDistance > 0x10000)
            if(m_iTargetWayPoint + 1 < m_wayptArray.length)
            {
                setTargetWayPoint(m_iTargetWayPoint + 1);
            } else
            {
                if(!m_bCyclicWaypoints)
                {
                    m_iLife = -1;
                    if(m_bEndLevel)
                        return GameConst.ENEMY_ENDLEVEL;
                    else
                        return GameConst.ENEMY_DEAD;
                }
                // Cyclic paths restart at the leg from waypoint 1 to waypoint 2 without snapping,
                // so waypoint 0 is only an entry point and the path needs at least three
                // waypoints.
                setTargetWayPoint(2);
            }
        m_sprEnemy.setFixedPosition(m_iX + m_iOffsetX, m_iY + m_iOffsetY);
        return 0;
    }

    /**
     * Moves in a straight line at the current speed, and dies once it is wholly off screen.
     */
    private final int normalMove()
    {
        if(m_bInPool)
            try
            {
                throw new Exception("cannot access a pool object");
            }
            catch(Exception _ex)
            {
                _ex.printStackTrace();
            }
        m_iX += Level.levelRatio(m_iSpeedX);
        m_iY += Level.levelRatio(m_iSpeedY);
        int iRealX = m_iX >> 16;
        int iRealY = m_iY >> 16;
        // m_iCX and m_iCY are compared as pixels, so an enemy may extend its full size past the
        // left or top edge, but it is culled as soon as its origin passes the right or bottom
        // edge.
        if(iRealY < -m_sprEnemy.m_iCY || iRealX < -m_sprEnemy.m_iCX || iRealX > GameVars.s_iScreenX || iRealY > GameVars.s_iScreenY)
        {
            m_iLife = -1;
            return GameConst.ENEMY_DEAD;
        }
        m_sprEnemy.setFixedPosition(m_iX, m_iY);
        return 0;
    }

    /**
     * Rides on the parent at a fixed offset and turns its frame to face the player's ship; its own
     * speed is ignored.
     */
    private final int childMove()
    {
        if(m_bInPool)
            try
            {
                throw new Exception("cannot access a pool object");
            }
            catch(Exception _ex)
            {
                _ex.printStackTrace();
            }
        m_iX = m_enemyParent.m_iX + m_iOffsetX;
        m_iY = m_enemyParent.m_iY + m_iOffsetY;
        m_sprEnemy.setFixedPosition(m_iX, m_iY);
        Sprite sprCoord = GameVars.s_shipPlayer.m_sprShip;
        int iBiasX = sprCoord.m_iX - m_sprEnemy.m_iX;
        int iBiasY = sprCoord.m_iY - m_sprEnemy.m_iY;
        m_sprEnemy.setFrame(getOrientedFrame(iBiasX, iBiasY));
        return 0;
    }

    /**
     * Returns 0 to keep the enemy, or a dead or end-level status, otherwise echoing sceneCode back
     * unchanged.
     */
    public final int Think(int sceneCode)
    {
        // Checked before moving, so an enemy killed by damage, by destroyChilds or at a path end
        // reports its status on its next frame without moving.
        if(m_iLife <= 0)
        {
            if(m_bEndLevel)
                return GameConst.ENEMY_ENDLEVEL;
            else
                return GameConst.ENEMY_DEAD;
        }
        if(m_bInPool)
            try
            {
                throw new Exception("cannot access a pool object");
            }
            catch(Exception _ex)
            {
                _ex.printStackTrace();
            }
        // Waypoints take priority, so a child given waypoints follows them instead of its parent.
        int sceneSwitch;
        if(m_wayptArray != null)
            sceneSwitch = wayptMove();
        else
        if(m_enemyParent == null)
            sceneSwitch = normalMove();
        else
            sceneSwitch = childMove();
        // A move that returns a status skips the ghost countdown, firing and the sprite update for
        // that frame.
        if(sceneSwitch != 0)
            return sceneSwitch;
        if(m_iGhostDelay > 0)
            m_iGhostDelay -= GameVars.s_iFrameTick;
        if(m_bCanFire)
        {
            m_iCurFireDelay -= GameVars.s_iFrameTick;
            if(m_iCurFireDelay <= 0)
            {
                // The delay resets to its full value after each shot; only the first delay is
                // randomized.
                m_iCurFireDelay = m_iFireDelay;
                Enemy enemyBullet = GameVars.s_enemyBullet.Clone();
                // m_iCX << 15 is half the width in 16.16, so the bullet starts at the sprite's
                // horizontal centre.
                enemyBullet.setPosition(m_sprEnemy.m_iX + (m_sprEnemy.m_iCX << 15), m_sprEnemy.m_iY);
                Sprite sprCoord = GameVars.s_shipPlayer.m_sprShip;
                int iBiasX = sprCoord.m_iX - m_sprEnemy.m_iX;
                int iBiasY = sprCoord.m_iY - m_sprEnemy.m_iY;
                enemyBullet.m_iDamage = m_iAutoFireDamage;
                // An auto-fire damage above 2000 means an inaccurate shot: the aim point is
                // jittered by up to ±30 px (0x1E0000) on each axis and 2000 is removed. So 2005
                // shoots loosely for 5 damage, and 5 aims straight at the ship.
                if(m_iAutoFireDamage > 2000)
                {
                    int iOffset = 0x1e0000;
                    iBiasX += GameVars.s_rndRandom.nextInt() % iOffset;
                    iBiasY += GameVars.s_rndRandom.nextInt() % iOffset;
                    enemyBullet.m_iDamage -= 2000;
                }
                // One factor is shifted to whole pixels and the other to 24.8, so each product is
                // the square / 256 in 16.16 and stays in int range up to about 2900 px; the root is
                // 1/16 of the length, so it is shifted back by 4. A 30 px offset gives
                // 30 * 0x1E00, which is 3.515625 (900 / 256), whose root 1.875 gives 30.0.
                int iLength = Logic.SqrtF((iBiasX >> 16) * (iBiasX >> 8) + (iBiasY >> 16) * (iBiasY >> 8)) << 4;
                // Each bias component is divided by the length through Logic.DivF and shifted left
                // by 2, giving the bullet a direction toward the aim point.
                enemyBullet.setSpeed(Logic.DivF(iBiasX, iLength) << 2, Logic.DivF(iBiasY, iLength) << 2);
                GameVars.s_logic.addEnemy(enemyBullet);
            }
        }
        m_sprEnemy.update();
        return sceneCode;
    }

    /**
     * Dead enemies are skipped even before Think has reported them.
     */
    public final void Render(Graphics g)
    {
        if(m_bInPool)
            try
            {
                throw new Exception("cannot access a pool object");
            }
            catch(Exception _ex)
            {
                _ex.printStackTrace();
            }
        if(m_iLife > 0)
            m_sprEnemy.draw(g);
    }

    /**
     * Children are killed before the pool check, and the sprite is always released. When the pool
     * is full the object isn't pushed and stays marked as in use.
     */
    public final void Destroy()
    {
        destroyChilds();
        if(m_bInPool)
            try
            {
                throw new Exception("cannot access a pool object");
            }
            catch(Exception _ex)
            {
                _ex.printStackTrace();
            }
        m_sprEnemy = GameVars.safeDestroySprite(m_sprEnemy);
        if(s_iNbPool >= GameConst.s_iNbMaxEnemyPool)
        {
            System.out.println("Enemy::destroy (pool overflow, allocate more space for pool!!)");
            return;
        }
        m_enemyParent = null;
        m_bInPool = true;
        s_objPool[s_iNbPool++] = this;

    }

    /**
     * Pool-only instance with no sprite; setValue fills it when createEnemy hands it out.
     */
    private Enemy()
    {
        m_bInPool = true;
    }

    /**
     * Builds a new enemy with the same stats and its current life through createEnemy, cloning
     * children recursively so each copy has its own. Offset, speed and sprite state are copied
     * afterwards, but position and waypoints start empty.
     */
    public final Enemy Clone()
    {
        if(m_bInPool)
            try
            {
                throw new Exception("cannot access a pool object");
            }
            catch(Exception _ex)
            {
                _ex.printStackTrace();
            }
        Enemy childs[] = null;
        if(m_iNbChilds > 0)
        {
            childs = new Enemy[m_iNbChilds];
            for(int i = m_iNbChilds - 1; i >= 0; i--)
                childs[i] = m_enemyChilds[i].Clone();

        }
        Enemy o = createEnemy(m_strName, m_sprEnemy.m_iNbFrameX, m_sprEnemy.m_iNbFrameY, m_iLayer, m_iLife, m_iValue, m_iDamage, m_iAutoFireDamage, m_iFireDelay, m_bEndLevel, m_bCanFire, childs);
        o.setOffset(m_iOffsetX, m_iOffsetY);
        o.setSpeed(m_iSpeedX, m_iSpeedY);
        m_sprEnemy.copyTo(o.m_sprEnemy);
        return o;
    }

    public final Enemy CloneAt(int x, int y)
    {
        if(m_bInPool)
            try
            {
                throw new Exception("cannot access a pool object");
            }
            catch(Exception _ex)
            {
                _ex.printStackTrace();
            }
        Enemy o = Clone();
        o.setPosition(x, y);
        return o;
    }

    /**
     * Marked as pooled so the flag check in createEnemy passes before the flag is cleared.
     */
    private Enemy(String name, int nbFrameX, int nbFrameY, int layer, int life, int value, int damage,
            int autoFireDamage, int fireDelay, boolean endLevel, boolean canFire, Enemy childs[])
    {
        m_bInPool = true;
        setValue(name, nbFrameX, nbFrameY, layer, life,
        		 value , damage, autoFireDamage, fireDelay,
                endLevel, canFire, childs);
    }
    
    /**
     * Every slot is filled, but only the first 74 count as free, so createEnemy hands them out
     * from index 73 downward.
     */
    static final void initPool()
    {
        for(int i = 0; i < GameConst.s_iNbMaxEnemyPool; i++)
            s_objPool[i] = new Enemy();

        s_iNbPool = 74;
    }

    /**
     * Takes the newest free object and reinitializes it with setValue. When the pool is empty it
     * allocates a new one instead, and both paths return with m_bInPool cleared.
     */
    static final Enemy createEnemy(String name, int nbFrameX, int nbFrameY, int layer, int life, int value, int damage, int autoFireDamage, int fireDelay, boolean endLevel, boolean canFire, Enemy childs[])
    {
        if(s_iNbPool <= 0)
        {
            System.out.println("Enemy::createEnemy (pool is empty, allocating a new object)");
            Enemy obj = new Enemy(name, nbFrameX, nbFrameY, layer, life, value, damage, autoFireDamage, fireDelay, endLevel, canFire, childs);
            if(!obj.m_bInPool)
                try
                {
                    throw new Exception("cannot access a pool object");
                }
                catch(Exception _ex)
                {
                    _ex.printStackTrace();
                }
            obj.m_bInPool = false;
            return obj;
        }
        else
        {
            Enemy obj = s_objPool[--s_iNbPool];
            // Clearing the slot keeps the pool from holding a reference to an enemy that is in
            // use.
            s_objPool[s_iNbPool] = null;
            obj.setValue(name, nbFrameX, nbFrameY, layer, life, value, damage, autoFireDamage, fireDelay, endLevel, canFire, childs);
            obj.m_bInPool = false;
            return obj;
        }
    }
}
