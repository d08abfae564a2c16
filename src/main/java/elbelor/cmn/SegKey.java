/*
 * Identifies one loaded sweep by value: equals and hashCode compare all four fields, so keys can
 * be used in maps and sets. The constructor turns a null view position into Undefined and null
 * strings into empty text, so no field is ever null. toString joins the fields with a bar, and
 * str2key splits that text back into a key.
 */
package elbelor.cmn;

import java.util.Objects;

/** Identifies one loaded ABUS sweep: view position, series UID, series date-time, instance number. */
public class SegKey {
	public static final SegKey EMPTY = new SegKey(Enums.MGViewPosition.Undefined, "", "", 0);
	// never occurs in UIDs, DICOM dates or times
	private static final String SEP = "|";

	private final Enums.MGViewPosition type;
	private final String srsInstUid;
	private final String srsDateTime;
	private final int instanceNo;

	public SegKey(Enums.MGViewPosition type, String srsInstUid, String srsDateTime, int instanceNo) {
		this.type = type == null ? Enums.MGViewPosition.Undefined : type;
		this.srsInstUid = srsInstUid == null ? "" : srsInstUid;
		this.srsDateTime = srsDateTime == null ? "" : srsDateTime;
		this.instanceNo = instanceNo;
	}

	public Enums.MGViewPosition getType() { return type; }
	public String getSrsInstUID() { return srsInstUid; }
	public String getSrsDateTime() { return srsDateTime; }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof SegKey)) return false;
		SegKey k = (SegKey) o;
		return type == k.type && instanceNo == k.instanceNo && srsInstUid.equals(k.srsInstUid) && srsDateTime.equals(k.srsDateTime);
	}

	@Override
	public int hashCode() { return Objects.hash(type, srsInstUid, srsDateTime, instanceNo); }

	@Override
	public String toString() { return type.name() + SEP + srsInstUid + SEP + srsDateTime + SEP + instanceNo; }

	/** inverse of toString(); EMPTY when the text is not a key */
	public static SegKey str2key(String s) {
		// The -1 limit keeps trailing empty fields. EMPTY prints as "Undefined|||0", which still
		// splits into four parts and reads back as a key equal to EMPTY.
		String[] f = s == null ? new String[0] : s.split("\\|", -1);
		if (f.length != 4) return EMPTY;
		// An unknown view name makes valueOf throw IllegalArgumentException, and a bad number
		// makes parseInt throw NumberFormatException, which is a subtype of it. The single catch
		// handles both.
		try {
			return new SegKey(Enums.MGViewPosition.valueOf(f[0]), f[1], f[2], Integer.parseInt(f[3]));
		} catch (IllegalArgumentException e) {
			return EMPTY;
		}
	}
}
