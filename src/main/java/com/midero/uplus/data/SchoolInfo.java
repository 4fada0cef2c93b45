/*
 * Plain holder for a province, city and school; the constructor sets each id to -1 to mark it as
 * not yet set, while the names stay null until assigned.
 */
package com.midero.uplus.data;

public class SchoolInfo {
	public int provinceId;
	public String provinceName;
	public int cityId;
	public String cityName;
	public int schoolId;
	public String schoolName;

	public SchoolInfo() {
		provinceId = -1;
		cityId = -1;
		schoolId = -1;
	}

	@Override
	public String toString() {
		return "SchoolInfo [provinceId=" + provinceId + ", provinceName="
				+ provinceName + ", cityId=" + cityId + ", cityName="
				+ cityName + ", schoolId=" + schoolId + ", schoolName="
				+ schoolName + "]";
	}

}
