/*
 * Holds a teacher's certification submission as exchanged in JSON: Jackson fills each field from
 * the snake_case key in its @JsonProperty, and plain getters and setters expose the fields. Most
 * submitted items have a boolean partner under the same key plus "_check", so one payload carries
 * both a value and a flag for it. A second status and reason pair, read from audit_status and
 * audit_reason, sits beside auth_status and reason. The only derived accessor is isInternship,
 * which turns the integer internship code into a boolean.
 */
package com.midero.uplus.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Unknown keys in the incoming JSON are skipped instead of failing deserialization. Keys that are
 * absent leave primitives at 0 or false and references at null.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class TeacherAuthMsg {
	@JsonProperty("account")
	private String account;//老师教学账号
	
	/**
	 * Plain int status code. An absent key also reads as 0, so 0 cannot be told apart from a
	 * missing value.
	 */
	@JsonProperty("auth_status")
	private int authStatus;//认证老师的状态
	
	@JsonProperty("phase_id")
	private int phaseId;//学段
	
	/**
	 * Boolean partner of phase_id. The same value-plus-check pairing repeats for school, subject,
	 * photo, certificates, ID number, ID card image and teaching years.
	 */
	@JsonProperty("phase_id_check")
	private boolean phaseIdCheck;
	
	@JsonProperty("school_id")
	private int schoolId;//学校
	
	@JsonProperty("school_id_check")
	private boolean schoolIdCheck;
	
	@JsonProperty("subject_id")
	private int subjectId;//学科
	
	@JsonProperty("subject_id_check")
	private boolean subjectIdCheck;
	
	@JsonProperty("photo_path")
	private String photoPath;//头像
	
	@JsonProperty("photo_path_check")
	private boolean photoPathCheck;
	
	/**
	 * Holds several paths from one JSON array, while the single certification_path_check flag
	 * covers the whole list.
	 */
	@JsonProperty("certification_path")
	private List<String> certificationPath;//资格证书
	
	@JsonProperty("certification_path_check")
	private boolean certificationPathCheck;
	
	/**
	 * The Java name differs from the JSON key id_card_num, so a rename on either side must keep
	 * the annotation in step. The getter and setter follow this field's spelling.
	 */
	@JsonProperty("id_card_num")
	private String idNumer;
	
	@JsonProperty("id_card_num_check")
	private boolean idNumCheck;
	
	@JsonProperty("id_card_path")
	private String idCardPath;//身份证
	
	@JsonProperty("id_card_path_check")
	private boolean idCardPathCheck;
	
	/**
	 * Read from start_year, not from a key matching the field name. work_year is a separate value,
	 * and only it has a check flag.
	 */
	@JsonProperty("start_year")
	private int workBeginYear;//参加工作时间
	
	@JsonProperty("work_year")
	private int workYear;//教龄
	
	@JsonProperty("work_year_check")
	private boolean workYearCheck;
	
	@JsonProperty("reason")
	private String reason;
	
	@JsonProperty("area_id")
	private int areaId;//地区ID
	
	/**
	 * phase, subject and school are text sent alongside phase_id, subject_id and school_id.
	 * Nothing in this class keeps a name and its id consistent.
	 */
	@JsonProperty("phase")
	private String phase;
	
	@JsonProperty("subject")
	private String subject;
	
	@JsonProperty("school")
	private String school;
	
	/**
	 * Mapped from audit_status and, below, audit_reason. This second status and reason pair is set
	 * independently of authStatus and reason.
	 */
	@JsonProperty("audit_status")
	private int infoCheckStatus;
	
	@JsonProperty("audit_reason")
	private String infoCheckReason;
	
	@JsonProperty("exam_count")
	private int examCount;//认证时的考试次数
	
	@JsonProperty("internship_count")
	private int internshipCount;
	
	@JsonProperty("internship_duration")
	private int internshipDuration;
	
	/**
	 * Integer code rather than a boolean. isInternship reads only 1 as true.
	 */
	@JsonProperty("internship")
	private int internship;
	
	
	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public int getAuthStatus() {
		return authStatus;
	}

	public void setAuthStatus(int authStatus) {
		this.authStatus = authStatus;
	}

	public int getPhaseId() {
		return phaseId;
	}

	public void setPhaseId(int phaseId) {
		this.phaseId = phaseId;
	}

	public boolean isPhaseIdCheck() {
		return phaseIdCheck;
	}

	public void setPhaseIdCheck(boolean phaseIdCheck) {
		this.phaseIdCheck = phaseIdCheck;
	}

	public int getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(int schoolId) {
		this.schoolId = schoolId;
	}

	public boolean isSchoolIdCheck() {
		return schoolIdCheck;
	}

	public void setSchoolIdCheck(boolean schoolIdCheck) {
		this.schoolIdCheck = schoolIdCheck;
	}

	public int getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}

	public boolean isSubjectIdCheck() {
		return subjectIdCheck;
	}

	public void setSubjectIdCheck(boolean subjectIdCheck) {
		this.subjectIdCheck = subjectIdCheck;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}

	public boolean isPhotoPathCheck() {
		return photoPathCheck;
	}

	public void setPhotoPathCheck(boolean photoPathCheck) {
		this.photoPathCheck = photoPathCheck;
	}

	public boolean isCertificationPathCheck() {
		return certificationPathCheck;
	}

	public List<String> getCertificationPath() {
		return certificationPath;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show through
	 * getCertificationPath.
	 */
	public void setCertificationPath(List<String> certificationPath) {
		this.certificationPath = certificationPath;
	}

	public void setCertificationPathCheck(boolean certificationPathCheck) {
		this.certificationPathCheck = certificationPathCheck;
	}

	public String getIdNumer() {
		return idNumer;
	}

	public void setIdNumer(String idNumer) {
		this.idNumer = idNumer;
	}

	public boolean isIdNumCheck() {
		return idNumCheck;
	}

	public void setIdNumCheck(boolean idNumCheck) {
		this.idNumCheck = idNumCheck;
	}

	public String getIdCardPath() {
		return idCardPath;
	}

	public void setIdCardPath(String idCardPath) {
		this.idCardPath = idCardPath;
	}

	public boolean isIdCardPathCheck() {
		return idCardPathCheck;
	}

	public void setIdCardPathCheck(boolean idCardPathCheck) {
		this.idCardPathCheck = idCardPathCheck;
	}

	public int getWorkBeginYear() {
		return workBeginYear;
	}

	public void setWorkBeginYear(int workBeginYear) {
		this.workBeginYear = workBeginYear;
	}

	public int getWorkYear() {
		return workYear;
	}

	public void setWorkYear(int workYear) {
		this.workYear = workYear;
	}

	public boolean isWorkYearCheck() {
		return workYearCheck;
	}

	public void setWorkYearCheck(boolean workYearCheck) {
		this.workYearCheck = workYearCheck;
	}

	public String getPhase() {
		return phase;
	}

	public void setPhase(String phase) {
		this.phase = phase;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSchool() {
		return school;
	}

	public void setSchool(String school) {
		this.school = school;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public int getAreaId() {
		return areaId;
	}

	public void setAreaId(int areaId) {
		this.areaId = areaId;
	}
	
	public int getInfoCheckStatus() {
		return infoCheckStatus;
	}

	public void setInfoCheckStatus(int infoCheckStatus) {
		this.infoCheckStatus = infoCheckStatus;
	}

	public String getInfoCheckReason() {
		return infoCheckReason;
	}

	public void setInfoCheckReason(String infoCheckReason) {
		this.infoCheckReason = infoCheckReason;
	}

	public int getExamCount() {
		return examCount;
	}

	public void setExamCount(int examCount) {
		this.examCount = examCount;
	}

	public int getInternshipCount() {
		return internshipCount;
	}

	public void setInternshipCount(int internshipCount) {
		this.internshipCount = internshipCount;
	}

	public int getInternshipDuration() {
		return internshipDuration;
	}

	public int getInternship() {
		return internship;
	}

	public void setInternship(int internship) {
		this.internship = internship;
	}
	@JsonIgnore
	public boolean isInternship(){
		return internship==1;
	}
	public void setInternshipDuration(int internshipDuration) {
		this.internshipDuration = internshipDuration;
	}
	
	@Override
	public String toString() {
		// Builds the text from every field using the Java field names rather than the JSON keys,
		// so the value read from id_card_num appears as idNumer and audit_status as
		// infoCheckStatus.
		return "TeacherAuthMsg [account=" + account + ", authStatus="
				+ authStatus + ", phaseId=" + phaseId + ", phaseIdCheck="
				+ phaseIdCheck + ", schoolId=" + schoolId + ", schoolIdCheck="
				+ schoolIdCheck + ", subjectId=" + subjectId
				+ ", subjectIdCheck=" + subjectIdCheck + ", photoPath="
				+ photoPath + ", photoPathCheck=" + photoPathCheck
				+ ", certificationPath=" + certificationPath
				+ ", certificationPathCheck=" + certificationPathCheck
				+ ", idNumer=" + idNumer + ", idNumCheck=" + idNumCheck
				+ ", idCardPath=" + idCardPath + ", idCardPathCheck="
				+ idCardPathCheck + ", workBeginYear=" + workBeginYear
				+ ", workYear=" + workYear + ", workYearCheck=" + workYearCheck
				+ ", phase=" + phase + ", subject=" + subject + ", school="
				+ school + ", reason=" + reason + ", areaId=" + areaId + ", infoCheckStatus=" + infoCheckStatus + ", infoCheckReason=" + infoCheckReason  
				+ ", examCount=" + examCount + ", internship=" + internship + ", internshipCount="+ internshipCount 
				+ ", internshipDuration=" + internshipDuration +"]";
				
	}
	
}
