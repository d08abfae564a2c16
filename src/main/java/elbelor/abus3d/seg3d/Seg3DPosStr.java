package elbelor.abus3d.seg3d;

import java.util.StringJoiner;

import elbelor.cmn.Enums;
import elbelor.geom.Pt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds human-readable lesion location text from a nearest segment point, the nipple position and
 * the breast bounding box, per mammography view.
 */
public class Seg3DPosStr {
	protected static Logger log = LoggerFactory.getLogger(Seg3DPosStr.class);
	/**
	 * Radius around the nipple counted as Subareolar, in the same units as the coordinates.
	 */
	public static final double nippleRadius = 5.0;

	public static final String strERROR = "";
	public static final String strOUTOFRANGE = "-";
	public static final double angleMLO = 45.0;

	/**
	 * define nipple position and roi bounding box using x,z coord.
	 * 
	 * @param segNear : nearest point to nipple position (x,y,z)
	 * @param nipplePos : nipple position (x,y,z)
	 * @param breastBound : breast bounding box (minx,maxx,miny,maxy,minz,maxz)
	 * @return
	 */
	public static String GetPositionStr(Enums.MGViewPosition type, double[] segNear, double[] nipplePos,
			double[] breastBound) {
		if (segNear == null || nipplePos == null || breastBound == null) {
			return strERROR;
		}
		// Exactly 3 coordinates per point and 6 bounds are required. Anything else yields strERROR
		// rather than an exception.
		if (segNear.length != 3 || nipplePos.length != 3 || breastBound.length != 6) {
			return strERROR;
		}

		// swap
		if (breastBound[1] < breastBound[0]) {
			swap(breastBound, 1, 0);
		}
		if (breastBound[3] < breastBound[2]) {
			swap(breastBound, 3, 2);
		}
		if (breastBound[5] < breastBound[4]) {
			swap(breastBound, 5, 4);
		}

		// switch type
		switch (type) {
		case RCC:
			return GetRCCPositionStr(segNear, nipplePos, breastBound);
		case LCC:
			return GetLCCPositionStr(segNear, nipplePos, breastBound);
		case RMLO:
			return GetRMLOPositionStr(segNear, nipplePos, breastBound);
		case LMLO:
			return GetLMLOPositionStr(segNear, nipplePos, breastBound);
		case RAP:
			return GetRAPPositionStr(segNear, nipplePos, breastBound);
		case LAP:
			return GetLAPPositionStr(segNear, nipplePos, breastBound);
		default:
			break;
		}
		return "not implemented yet";
	}

	/**
	 * define nipple position and roi bounding box using x,z coord.
	 * 
	 * @param segNear : nearest point to nipple position (x,y,z)
	 * @param nipplePos : nipple position (x,y,z)
	 * @param breastBound : breast bounding box (minx,maxx,miny,maxy,minz,maxz)
	 * @return
	 */
	public static String GetSimplePositionStr(Enums.MGViewPosition type, double[] segNear, double[] nipplePos,
			double[] breastBound) {
		if (segNear == null || nipplePos == null || breastBound == null) {
			return strERROR;
		}
		if (segNear.length != 3 || nipplePos.length != 3 || breastBound.length != 6) {
			return strERROR;
		}

		// swap
		if (breastBound[1] < breastBound[0]) {
			swap(breastBound, 1, 0);
		}
		if (breastBound[3] < breastBound[2]) {
			swap(breastBound, 3, 2);
		}
		if (breastBound[5] < breastBound[4]) {
			swap(breastBound, 5, 4);
		}

		// Distance and clock position come from the z,y plane, matching the view-specific methods.
		double lengthseg = length2d(nipplePos[2], nipplePos[1], segNear[2], segNear[1]);
		int posClock = clockpos(nipplePos[2], nipplePos[1], segNear[2], segNear[1]);

		StringBuilder sb = new StringBuilder();
		// A view that is neither left nor right gets no side prefix.
		if (type.isLeft()) {
			sb.append("L ");
		}
		else if (type.isRight()) {
			sb.append("R ");
		}
		// Clock, then distance divided by 10 and rounded. For example, an L view with length 34 and
		// clock 2 gives "L 2-3".
		sb.append(Integer.toString(posClock) + "-");
		sb.append(Integer.toString((int) Math.round(lengthseg / 10)));

		return sb.toString();
	}

	// swap two entries of an array in place
	private static void swap(double[] values, int i, int j) {
		double tmp = values[i];
		values[i] = values[j];
		values[j] = tmp;
	}

	/**
	 * LCC position
	 * 
	 * @param segNear
	 * @param nipplePos
	 * @param breastBound
	 * @return
	 */
	public static String GetLCCPositionStr(double[] segNear, double[] nipplePos, double[] breastBound) {
		StringJoiner sj = new StringJoiner(", ");

		// get position 2d
		// bound2d = (z, y)
		double[] bound = { breastBound[4], breastBound[5], breastBound[2], breastBound[3] };
		String posXY = position2d(nipplePos[2], nipplePos[1], segNear[2], segNear[1], bound);
		double degree = degree2d(nipplePos[2], nipplePos[1], segNear[2], segNear[1]);
		String quadrantXY = "";
		if (0 <= degree && degree < 90) { // <1>
			quadrantXY = "Upper Outer quadrant";
		}
		else if (90 <= degree && degree < 180) { // <2>
			quadrantXY = "Upper Inner quadrant";
		}
		else if (180 <= degree && degree < 270) { // <3>
			quadrantXY = "Lower Inner quadrant";
		}
		else {// <4>
			quadrantXY = "Lower Outer quadrant";
		}

		if (posXY != "") {
			sj.add(posXY);
			if (!quadrantXY.isBlank()) {
				sj.add(quadrantXY);
			}
			int posClock = clockpos(nipplePos[2], nipplePos[1], segNear[2], segNear[1]);
			sj.add(String.format("%d o'clock position from nipple", posClock));
		}

		// get position z
		String posZ = depthcc(segNear, nipplePos, breastBound);
		if (posZ != "")
			sj.add(posZ);

		return sj.toString();
	}

	/**
	 * RCC position
	 * 
	 * @param segNear
	 * @param nipplePos
	 * @param breastBound
	 * @return
	 */
	protected static String GetRCCPositionStr(double[] segNear, double[] nipplePos, double[] breastBound) {
		StringJoiner sj = new StringJoiner(", ");

		// get position 2d
		// bound2d = (z, y)
		double[] bound = { breastBound[4], breastBound[5], breastBound[2], breastBound[3] };
		String posXY = position2d(nipplePos[2], nipplePos[1], segNear[2], segNear[1], bound);
		double degree = degree2d(nipplePos[2], nipplePos[1], segNear[2], segNear[1]);
		String quadrantXY = "";
		// Right-side quadrants are mirrored from the left-side methods: 0 to 90 degrees is inner
		// here but outer on the left.
		if (0 <= degree && degree < 90) { // <1>
			quadrantXY = "Upper Inner quadrant";
		}
		else if (90 <= degree && degree < 180) { // <2>
			quadrantXY = "Upper Outer quadrant";
		}
		else if (180 <= degree && degree < 270) { // <3>
			quadrantXY = "Lower Outer quadrant";
		}
		else {// <4>
			quadrantXY = "Lower Inner quadrant";
		}

		if (posXY != "") {
			sj.add(posXY);
			if (!quadrantXY.isBlank()) {
				sj.add(quadrantXY);
			}

			// clock position
			int posClock = clockpos(nipplePos[2], nipplePos[1], segNear[2], segNear[1]);
			sj.add(String.format("%d o'clock position from nipple", posClock));
		}

		// get position z
		String posZ = depthcc(segNear, nipplePos, breastBound);
		if (posZ != "")
			sj.add(posZ);

		return sj.toString();
	}

	/**
	 * LMLO position
	 * 
	 * @param segNear
	 * @param nipplePos
	 * @param breastBound
	 * @return
	 */
	protected static String GetLMLOPositionStr(double[] segNear, double[] nipplePos, double[] breastBound) {
		StringJoiner sj = new StringJoiner(", ");

		// get position 2d
		// bound2d = (z, y)
		double[] bound = { breastBound[4], breastBound[5], breastBound[2], breastBound[3] };
		String posXY = position2d(nipplePos[2], nipplePos[1], segNear[2], segNear[1], bound);
		double degree = degree2d(nipplePos[2], nipplePos[1], segNear[2], segNear[1]);
		String quadrantXY = "";
		if (0 <= degree && degree < 90) { // <1>
			quadrantXY = "Upper Outer quadrant";
		}
		else if (90 <= degree && degree < 180) { // <2>
			quadrantXY = "Upper Inner quadrant";
		}
		else if (180 <= degree && degree < 270) { // <3>
			quadrantXY = "Lower Inner quadrant";
		}
		else {// <4>
			quadrantXY = "Lower Outer quadrant";
		}

		// Matches only because position2d returns the strOUTOFRANGE constant object. In this angle
		// range, for the left side, a point beyond the breast boundary is reported as Axillar with
		// no quadrant.
		if (posXY == strOUTOFRANGE && (0 < degree && degree < 90)) {
			posXY = "Axillar";
			quadrantXY = ""; // no quadrant describe
		}

		if (posXY != "") {
			sj.add(posXY);
			if (!quadrantXY.isBlank()) {
				sj.add(quadrantXY);
			}

			// clock position
			int posClock = clockpos(nipplePos[2], nipplePos[1], segNear[2], segNear[1]);
			sj.add(String.format("%d o'clock position from nipple", posClock));
		}

		// get position z
		String posZ = depthcc(segNear, nipplePos, breastBound);
		if (posZ != "")
			sj.add(posZ);

		return sj.toString();
	}

	/**
	 * RMLO position
	 * 
	 * @param segNear
	 * @param nipplePos
	 * @param breastBound
	 * @return
	 */
	protected static String GetRMLOPositionStr(double[] segNear, double[] nipplePos, double[] breastBound) {
		StringJoiner sj = new StringJoiner(", ");

		// get position 2d
		// bound2d = (z, y)
		double[] bound = { breastBound[4], breastBound[5], breastBound[2], breastBound[3] };
		String posXY = position2d(nipplePos[2], nipplePos[1], segNear[2], segNear[1], bound);
		double degree = degree2d(nipplePos[2], nipplePos[1], segNear[2], segNear[1]);
		String quadrantXY = "";
		if (0 <= degree && degree < 90) { // <1>
			quadrantXY = "Upper Inner quadrant";
		}
		else if (90 <= degree && degree < 180) { // <2>
			quadrantXY = "Upper Outer quadrant";
		}
		else if (180 <= degree && degree < 270) { // <3>
			quadrantXY = "Lower Outer quadrant";
		}
		else {// <4>
			quadrantXY = "Lower Inner quadrant";
		}

		// For the right side the Axillar range is 90 to 180 degrees, which is the side mapped to
		// the outer quadrants here.
		if (posXY == strOUTOFRANGE && (90 < degree && degree < 180)) {
			posXY = "Axillar";
			quadrantXY = ""; // no quadrant describe
		}

		if (posXY != "") {
			sj.add(posXY);
			if (!quadrantXY.isBlank()) {
				sj.add(quadrantXY);
			}

			// clock position
			int posClock = clockpos(nipplePos[2], nipplePos[1], segNear[2], segNear[1]);
			sj.add(String.format("%d o'clock position from nipple", posClock));
		}

		// get position z
		String posZ = depthcc(segNear, nipplePos, breastBound);
		if (posZ != "")
			sj.add(posZ);

		return sj.toString();
	}

	/**
	 * LAP position
	 * 
	 * @param segNear
	 * @param nipplePos
	 * @param breastBound
	 * @return
	 */
	protected static String GetLAPPositionStr(double[] segNear, double[] nipplePos, double[] breastBound) {
		StringJoiner sj = new StringJoiner(", ");

		// get position 2d
		double[] bound = { breastBound[4], breastBound[5], breastBound[2], breastBound[3] };
		String posXY = position2d(nipplePos[2], nipplePos[1], segNear[2], segNear[1], bound);
		double degree = degree2d(nipplePos[2], nipplePos[1], segNear[2], segNear[1]);
		String quadrantXY = "";
		if (0 <= degree && degree < 90) { // <1>
			quadrantXY = "Upper Outer quadrant";
		}
		else if (90 <= degree && degree < 180) { // <2>
			quadrantXY = "Upper Inner quadrant";
		}
		else if (180 <= degree && degree < 270) { // <3>
			quadrantXY = "Lower Inner quadrant";
		}
		else {// <4>
			quadrantXY = "Lower Outer quadrant";
		}

		if (posXY != "") {
			sj.add(posXY);
			if (!quadrantXY.isBlank()) {
				sj.add(quadrantXY);
			}

			// clock position
			int posClock = clockpos(nipplePos[2], nipplePos[1], segNear[2], segNear[1]);
			sj.add(String.format("%d o'clock position from nipple", posClock));
		}

		// get position z
		String posZ = depthap(segNear, nipplePos, breastBound);
		if (posZ != "")
			sj.add(posZ);

		return sj.toString();
	}

	/**
	 * RAP position
	 * 
	 * @param segNear
	 * @param nipplePos
	 * @param breastBound
	 * @return
	 */
	protected static String GetRAPPositionStr(double[] segNear, double[] nipplePos, double[] breastBound) {
		StringJoiner sj = new StringJoiner(", ");

		// get position 2d
		double[] bound = { breastBound[4], breastBound[5], breastBound[2], breastBound[3] };
		String posXY = position2d(nipplePos[2], nipplePos[1], segNear[2], segNear[1], bound);
		double degree = degree2d(nipplePos[2], nipplePos[1], segNear[2], segNear[1]);
		String quadrantXY = "";
		if (0 <= degree && degree < 90) { // <1>
			quadrantXY = "Upper Inner quadrant";
		}
		else if (90 <= degree && degree < 180) { // <2>
			quadrantXY = "Upper Outer quadrant";
		}
		else if (180 <= degree && degree < 270) { // <3>
			quadrantXY = "Lower Outer quadrant";
		}
		else {// <4>
			quadrantXY = "Lower Inner quadrant";
		}

		if (posXY != "") {
			sj.add(posXY);
			if (!quadrantXY.isBlank()) {
				sj.add(quadrantXY);
			}
			// clock position
			int posClock = clockpos(nipplePos[2], nipplePos[1], segNear[2], segNear[1]);
			sj.add(String.format("%d o'clock position from nipple", posClock));
		}

		// get position z
		String posZ = depthap(segNear, nipplePos, breastBound);
		if (posZ != "")
			sj.add(posZ);

		return sj.toString();
	}

	// basic calculation
	/**
	 * length
	 * 
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @return
	 */
	public static double length2d(double x1, double y1, double x2, double y2) {
		// Plain Euclidean distance between the two points.
		return Math.sqrt(Math.pow(Math.abs(y2 - y1), 2) + Math.pow(Math.abs(x2 - x1), 2));
	}

	/**
	 * degree from 0 to 360
	 * 
	 * @param xo
	 * @param yo
	 * @param x
	 * @param y
	 * @return
	 */
	public static double degree2d(double xo, double yo, double x, double y) {
		// -1 is a sentinel for coincident points. Every real result is in [0, 360).
		if (xo == x && yo == y) { // xo,yo is same with x,y
			return -1;
		}

		// atan2 yields -180..180, so each loop below runs at most once.
		double degree = Math.toDegrees(Math.atan2(y - yo, x - xo));
		while (360 <= degree) {
			degree -= 360;
		}
		while (degree < 0) {
			degree += 360;
		}
		return degree;
	}

	/**
	 * clock position
	 * 
	 * @param xo
	 * @param yo
	 * @param x
	 * @param y
	 * @return
	 */
	public static int clockpos(double xo, double yo, double x, double y) {
		double degree = Seg3DPosStr.degree2d(xo, yo, x, y);
		// Coincident points have no direction, so 0 is returned, which is outside the normal 1..12
		// range.
		if (degree == -1) { // xo,yo, x,y is same
			return 0;
		}
		degree *= -1;
		degree += 90;
		// Maps the angle to a clock hour. 90 - degree turns counterclockwise-from-+x into
		// clockwise-from-up, and (h + 11) % 12 + 1 folds 0 to 12. Examples: degree 0 gives 3, 90
		// gives 12, 270 gives 6, 350 gives 3. degree lies in [0, 360), so the rounded h lies in
		// [-9, 3], h + 11 is never negative and the result is always 1..12.
		return ((int) Math.round(degree / 30) + 11) % 12 + 1;
	}

	// ------------------- CC position
	protected static String depthcc(double[] segNear, double[] nipplePos, double[] bound3d) {
		String posZ = "";
		// Z position
		double halfdepth = bound3d[0] + (bound3d[1] - bound3d[0]) / 2.0; // 1:1 division
		double halfheight = bound3d[2] + (bound3d[3] - bound3d[2]) / 2.0;
		if ((bound3d[0] <= segNear[0] && segNear[0] <= halfdepth)) {
			if ((bound3d[2] <= segNear[1] && segNear[1] <= halfheight)) {
				posZ = "Posterior-Lateral";
			}
			else if ((halfheight < segNear[1] && segNear[1] <= bound3d[3])) {
				posZ = "Posterior-Medial";
			}
		}
		else if ((halfdepth <= segNear[0] && segNear[0] <= bound3d[1])) {
			if ((bound3d[2] <= segNear[1] && segNear[1] <= halfheight)) {
				posZ = "Anterior-Lateral";
			}
			else if ((halfheight < segNear[1] && segNear[1] <= bound3d[3])) {
				posZ = "Anterior-Medial";
			}
		}
		return posZ;
	}

	// ------------------- ML position
	protected static String depthml(double[] segNear, double[] nipplePos, double[] bound3d) {
		String posZ = "";
		// Z position
		double halfdepth = bound3d[0] + (bound3d[1] - bound3d[0]) / 2.0; // 1:1 division
		// Uses the z range (indices 4 and 5) for the second split instead of y.
		double halfheight = bound3d[4] + (bound3d[5] - bound3d[4]) / 2.0;
		if ((bound3d[0] <= segNear[0] && segNear[0] <= halfdepth)) {
			if ((bound3d[4] <= segNear[2] && segNear[2] <= halfheight)) {
				posZ = "Posterior-Lateral";
			}
			else if ((halfheight < segNear[2] && segNear[2] <= bound3d[5])) {
				posZ = "Posterior-Medial";
			}
		}
		else if ((halfdepth <= segNear[0] && segNear[0] <= bound3d[1])) {
			if ((bound3d[4] <= segNear[2] && segNear[2] <= halfheight)) {
				posZ = "Anterior-Lateral";
			}
			else if ((halfheight < segNear[2] && segNear[2] <= bound3d[5])) {
				posZ = "Anterior-Medial";
			}
		}
		return posZ;
	}

	// ------------------- MLO position
	protected static String depthmlo(double[] segNear, double[] nipplePos, double[] bound3d) {
		String posZ = "";
		// Z position
		double halfdepth = bound3d[0] + (bound3d[1] - bound3d[0]) / 2.0; // 1:1 division
		double halfheight = bound3d[2] + (bound3d[3] - bound3d[2]) / 2.0;
		if ((bound3d[0] <= segNear[0] && segNear[0] <= halfdepth)) {

			// Y position
			if ((bound3d[2] <= segNear[1] && segNear[1] <= halfheight)) {
				posZ = "Posterior-Lateral";
			}
			else if ((halfheight < segNear[1] && segNear[1] <= bound3d[3])) {
				posZ = "Posterior-Medial";
			}
		}
		else if ((halfdepth <= segNear[0] && segNear[0] <= bound3d[1])) {
			// Y position
			if ((bound3d[2] <= segNear[1] && segNear[1] <= halfheight)) {
				posZ = "Anterior-Lateral";
			}
			else if ((halfheight < segNear[1] && segNear[1] <= bound3d[3])) {
				posZ = "Anterior-Medial";
			}
		}
		return posZ;
	}

	// ------------------- AP position
	protected static String depthap(double[] segNear, double[] nipplePos, double[] bound3d) {
		String posZ = "";
		// Z position
		double halfdepth = bound3d[0] + (bound3d[1] - bound3d[0]) / 2.0; // 1:1 division
		double halfheight = bound3d[2] + (bound3d[3] - bound3d[2]) / 2.0;
		if ((bound3d[0] <= segNear[0] && segNear[0] <= halfdepth)) {
			if ((bound3d[2] <= segNear[1] && segNear[1] <= halfheight)) {
				posZ = "Posterior-Lateral";
			}
			else if ((halfheight < segNear[1] && segNear[1] <= bound3d[3])) {
				posZ = "Posterior-Medial";
			}
		}
		else if ((halfdepth <= segNear[0] && segNear[0] <= bound3d[1])) {
			if ((bound3d[2] <= segNear[1] && segNear[1] <= halfheight)) {
				posZ = "Anterior-Lateral";
			}
			else if ((halfheight < segNear[1] && segNear[1] <= bound3d[3])) {
				posZ = "Anterior-Medial";
			}
		}
		return posZ;
	}

	// ------------------- 2D
	/**
	 * get position between nipple and skin (2dimension)
	 * 
	 * @param xo       : position of nipple (x)
	 * @param yo       : position of nipple (y)
	 * @param x        : position of segment (x)
	 * @param y        : position of segment (y)
	 * @param bound2d: bounding box of breast size {minx, maxx, miny, maxy}
	 * @return
	 */
	protected static String position2d(double xo, double yo, double x, double y, double[] bound2d) {
		// get a point which is collision point btw nipple and breast boundary(side)
		Pt bnd = extendline2d(xo, yo, x, y, bound2d);
		// No boundary point gives "". Callers then leave out the 2D part and the clock position
		// entirely.
		if (bnd == null)
			return "";

		double lengthbound = length2d(xo, yo, bnd.x, bnd.y);
		double lengthseg = length2d(xo, yo, x, y);
		if (lengthseg <= nippleRadius) { // <1> : subareolar (nipple)
			return "Subareolar";
		}
		// Bands exclude the nipple radius. With lengthbound 65 and nippleRadius 5: Center up to
		// 20, Middle up to 40, Peripheral up to 65. Anything farther is strOUTOFRANGE.
		if (lengthseg <= (lengthbound - nippleRadius) / 3.0) { // <2> : Center
			return "Center";
		}
		if (lengthseg <= (lengthbound - nippleRadius) * 2.0 / 3.0) { // <3> : Middle
			return "Middle";
		}
		if (lengthseg <= lengthbound) { // <4> : peripheral
			return "Peripheral";
		}

		// Callers compare against this constant by identity, so it must be returned as the
		// constant itself.
		return strOUTOFRANGE; // outlier
	}

	/**
	 * get an extension point of a line : point and point of line
	 * 
	 * @param xo
	 * @param yo
	 * @param x
	 * @param y
	 * @param bound2d
	 * @return
	 */
	public static Pt extendline2d(double xo, double yo, double x, double y, double[] bound2d) {
		// check if center of nipple (xo,yo) is inside or same to segment (x,y)
		if (xo <= bound2d[0] || bound2d[1] <= xo) {
			log.trace(String.format("extendline2d : xo(%.1f) is out of range (%.1f ~ %.1f)", xo, bound2d[0], bound2d[1]));
			return null;
		}
		if (yo <= bound2d[2] || bound2d[3] <= yo) {
			log.trace(String.format("extendline2d : yo(%.1f) is out of range (%.1f ~ %.1f)", yo, bound2d[2], bound2d[3]));
			return null;
		}
		if (x == xo && y == yo) {
			log.trace(String.format("extendline2d : xo(%.1f), yo(%.1f) is same point with x(%.1f), y(%.1f)", xo, yo, x,
					y));
			return null;
		}

		Pt pto = new Pt(xo, yo);
		// The same Pt instance is reused for every edge test and returned as is.
		Pt pt = new Pt();
		// Vertical and horizontal lines are handled first, so the slope below never divides by
		// zero and is never zero when divided by.
		if (x - xo == 0) { // straight up/down
			pt.x = x;
			if (y > yo)
				pt.y = bound2d[3];
			else
				pt.y = bound2d[2];
			return pt;
		}
		else if (y - yo == 0) { // straight left/right
			pt.y = y;

			if (x > xo)
				pt.x = bound2d[1];
			else
				pt.x = bound2d[0];

			return pt;
		}

		// (y=ax+b)
		double slope = (y - yo) / (x - xo);
		double b = yo - (slope * xo);

		// meet left/right: only the edges on the segment's side of the nipple
		pt.x = bound2d[0];
		pt.y = slope * pt.x + b;
		if (pt != pto && x < xo && pt.y >= bound2d[2] && pt.y <= bound2d[3]) {
			return pt;
		}

		pt.x = bound2d[1];
		pt.y = slope * pt.x + b;
		if (pt != pto && x > xo && pt.y >= bound2d[2] && pt.y <= bound2d[3]) {
			return pt;
		}

		// meet top/bottom
		pt.y = bound2d[2];
		pt.x = (pt.y - b) / slope;
		if (pt != pto && y < yo && pt.x >= bound2d[0] && pt.x <= bound2d[1]) {
			return pt;
		}

		pt.y = bound2d[3];
		pt.x = (pt.y - b) / slope;
		if (pt != pto && y > yo && pt.x >= bound2d[0] && pt.x <= bound2d[1]) {
			return pt;
		}

		return null;
	}

}
