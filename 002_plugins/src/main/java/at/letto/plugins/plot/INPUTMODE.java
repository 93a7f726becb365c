/*
 * Lists 22 input-mode constants; OFF has ordinal 0 and ALL comes last.
 */
package at.letto.plugins.plot;

public enum INPUTMODE {
	OFF,MEASURE,LINE,LINES,ARROW,POINT,POINTS,POLYLINE,POLYGON,FUNCTION,POLYNOM,MC,MCXY,
	VLINE, HLINE, TOLINE, TOPOINT, TOARROW, IMAGE, VIEW, INPUT, ALL}
