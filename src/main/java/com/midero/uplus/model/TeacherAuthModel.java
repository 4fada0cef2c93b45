/*
 * Plain, unannotated holder that groups a teacher's chosen Phase, Subject and School with work
 * years, a work start year, an identity number and image paths. Every setter stores the value as
 * given, with no checks. workYears and workBeginYear are separate fields, and nothing here derives
 * one from the other. Likewise, the single certificatePath and the certificatePaths list are kept
 * apart. toString relies on the nested objects' own text forms: School prints its name and Subject
 * its subjectStr.
 */
package com.midero.uplus.model;

import java.util.List;

public class TeacherAuthModel {
    
    private Phase phase;
    private Subject subject;
    private School school;
    /**
     * Independent of workBeginYear; setting one leaves the other unchanged.
     */
    private int workYears;
    private int workBeginYear;
    private String identityPath;
    private String identityNumber;
    private String avatarPath;
    
    /**
     * Separate from certificatePaths; updating one does not touch the other.
     */
    private String certificatePath;
    private List<String> certificatePaths;

    public Phase getPhase() {
        return phase;
    }

    public void setPhase(Phase phase) {
        this.phase = phase;
    }

    public Subject getSubject() {
        return subject;
    }

    public void setSubject(Subject subject) {
        this.subject = subject;
    }

    public School getSchool() {
        return school;
    }

    public void setSchool(School school) {
        this.school = school;
    }

    public int getWorkYears() {
        return workYears;
    }

    public void setWorkYears(int workYears) {
        this.workYears = workYears;
    }

    public String getIdentityPath() {
        return identityPath;
    }

    public void setIdentityPath(String identityPath) {
        this.identityPath = identityPath;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public String getCertificatePath() {
        return certificatePath;
    }

    public void setCertificatePath(String certificatePath) {
        this.certificatePath = certificatePath;
    }

    /**
     * Returns the stored list itself, not a copy, and it may be null.
     */
    public List<String> getCertificatePaths() {
        return certificatePaths;
    }

    public void setCertificatePaths(List<String> certificatePaths) {
        this.certificatePaths = certificatePaths;
    }

    public String getIdentityNumber() {
        return identityNumber;
    }

    public void setIdentityNumber(String identityNumber) {
        this.identityNumber = identityNumber;
    }
    
    public int getWorkBeginYear() {
        return workBeginYear;
    }
    
    public void setWorkBeginYear(int workBeginYear) {
        this.workBeginYear = workBeginYear;
    }

    /**
     * Prints school and subject through their toString, giving the school name and the subject
     * text rather than their ids.
     */
    @Override
    public String toString() {
        return "TeacherAuthModel [phase=" + phase + ", subject=" + subject + ", school=" + school + ", workYears="
                + workYears + ", workBeginYear=" + workBeginYear + ", identityPath=" + identityPath + ", identityNumber=" + identityNumber
                + ", avatarPath=" + avatarPath + ", certificatePath=" + certificatePath + ", certificatePaths="
                + certificatePaths + "]";
    }
}
