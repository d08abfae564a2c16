package elbelor.vm;

/**
 * Base of the MPR layout cells.
 */
public abstract class LayoutCellMprBase implements IBaseLayoutCell {
	// order fixed: MprLayoutCell names and icons are indexed by ordinal
	public enum MPRCELL_TYPE { MPR_QUAD, MPR_ORTH, MPR_LADV, MPR_LADH, MPR_FULL }

	/**
	 * Moves the section to the model point (mm); (-1,-1,-1) keeps the position and forces a re-slice and redraw.
	 */
	public abstract void setSectionPos(double x, double y, double z);
}
