/**
 * Holds one path point: a position, a speed and a behaviour code, all set once at construction.
 */
public class WayPoint {
	int m_iX;
	int m_iY;
	int m_iSpeed;
	int m_iBehaviour;
	public WayPoint(int p_iX, int p_iY, int p_iSpeed, int p_iBehaviour) {
		this.m_iX = p_iX;
		this.m_iY = p_iY;
		this.m_iSpeed = p_iSpeed;
		this.m_iBehaviour = p_iBehaviour;
	}
}
