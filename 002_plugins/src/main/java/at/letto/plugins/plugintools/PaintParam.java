/*
 * Immutable pair of doubles, handed to the preparePaint and calcSize methods of Paintable objects.
 */
package at.letto.plugins.plugintools;

public class PaintParam {
    public final double x;
    public final double y;
    public PaintParam (double x,double y) {
		this.x = x;
		this.y = y;
	}
}
