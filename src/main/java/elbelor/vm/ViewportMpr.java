package elbelor.vm;

import elbelor.mod.StudyModel;

/**
 * Base of the MPR viewports: the study, the viewport number and the series number.
 */
public abstract class ViewportMpr implements IFinalViewport {
	// XY = slice across z, ZY = across x, XZ = across y
	public enum MPRPLANE { XY, ZY, XZ }

	protected StudyModel smo = null;
	protected int vpn = 0;
	protected int srn = 0;

	public ViewportMpr(StudyModel smo, int vpn, int srn) {
		this.smo = smo;
		this.vpn = vpn;
		this.srn = srn;
	}

	public StudyModel getSmo() {
		return smo;
	}

	public int getVpn() {
		return vpn;
	}

	@Override
	public int getSrn() {
		return srn;
	}
}
