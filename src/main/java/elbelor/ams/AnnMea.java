/*
 * Holds the annotation objects of one image plane, identified by a fixed series number, instance
 * number and MPR plane; delAll empties the object list while that identity stays unchanged.
 */
package elbelor.ams;

import java.util.ArrayList;
import java.util.List;

import elbelor.vm.ViewportMpr;

/**
 * Annotations and measurements of one image plane.
 */
public class AnnMea {
	private final int srn, iin;
	private final ViewportMpr.MPRPLANE pln;
	private final List<Object> objs = new ArrayList<>();

	public AnnMea(int srn, int iin, ViewportMpr.MPRPLANE pln) {
		this.srn = srn;
		this.iin = iin;
		this.pln = pln;
	}

	public int getSrn() { return srn; }
	public int getIin() { return iin; }
	public ViewportMpr.MPRPLANE getPln() { return pln; }

	public void delAll() {
		objs.clear();
	}
}
