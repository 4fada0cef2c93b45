package com.midero.uplus.model;

/**
 * One classification row of a problem package: subject, grade, fascicule and publisher.
 * ProblemPackageCatalog reads the fields directly.
 */
public class PackageClassficationItem {
	public String subject;
	public int gradeId;
	public int fasciculeId;
	public String publisher;
}
