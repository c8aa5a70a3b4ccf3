/*
 * Game actor contract driven by GameCanvas: Init at start, Think then Render on each paint,
 * Destroy at shutdown.
 */
import javax.microedition.lcdui.Graphics;

//------------------------------------------------------------------------------

//	Interface for game actors
interface IActor
{
	public void Init();
	public int Think(int iCurState);
	public void Render(Graphics g);
	public void Destroy();
}
