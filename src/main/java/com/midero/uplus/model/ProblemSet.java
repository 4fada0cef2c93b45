/*
 * Holds one problem set's data: its problems or problem ids, scoring, timing, commit and medal
 * counts, and the preset package it belongs to. It is a UPlusNode whose default constructor sets
 * nodeType to the problem-set type. The copy constructor builds a fresh copy of another set that
 * keeps its structure but resets progress. The rest are plain getters and setters with no checks,
 * so any value, including a null list, is stored as given.
 */
package com.midero.uplus.model;

import java.util.List;

public class ProblemSet extends UPlusNode {

	/**
	 * Used by Java serialization's compatibility check; changing it makes instances serialized
	 * with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = -6097508146974979307L;
	private List<Problem> problemList;
	private String area;
	private List<String> relationIds;
	private String year;
	private String version;
	private int recommendation;
	private int orderNum;
	private String cover;
	private boolean preset;
	private int spendTime;
	private int limiteTime;
	private int score;
	private int fullMark;
	private int state = 0;
	private int categoryType;
	/**
	 * The copy constructor resets both commit fields to -1 again, so a new set and a copy start
	 * with the same commit values.
	 */
	private int commitNum = -1;
	private long commitTime = -1;
	private int correctCount;
	private String parentId;
	private String packageId;
	private int goldNum = 0;
	private int silverNum = 0;
	private int bronzeNum = 0;
	private int degree = 10;
	/**
	 * Applies unless setSubjectId is called; the copy constructor does not copy it, so a copy
	 * carries this value rather than the source's.
	 */
	private int subjectId = 103;
	private boolean isEnglishWordsProblemset = false;
	private int latestVisitedFlag;
	private int lastAnswerIndex;
	private String[] problemIds;
	private boolean needUpdate;
	private List<ProblemEntity> englishWordEntitys;

	public ProblemSet() {
		nodeType = UPLUS_PROBLEMSET_NODE;
	}

	/**
	 * Copies only nodeType, version, limiteTime, fullMark, categoryType, parentId, packageId and
	 * degree from the source. id, name, problems, problem ids, area, year, cover and medal counts
	 * are not copied and keep their defaults. Progress is reset: orderNum -1, score and spendTime
	 * 0, recommendation 0 and preset false.
	 */
	public ProblemSet(ProblemSet problemSet) {
		this.nodeType = problemSet.nodeType;
		this.version = problemSet.version;
		this.orderNum = -1;
		this.recommendation = 0;
		this.preset = false;
		this.spendTime = 0;
		this.limiteTime = problemSet.limiteTime;
		this.score = 0;
		this.fullMark = problemSet.fullMark;
		// Differs from the field default of 0, so a copy's state is distinguishable from that of a
		// set built by the default constructor.
		this.state = 2;
		this.categoryType = problemSet.categoryType;
		this.commitNum = -1;
		this.commitTime = -1;
		this.parentId = problemSet.parentId; // 属于预置题集
		this.packageId = problemSet.packageId; // 属于那个包
		this.degree = problemSet.degree;
	}

	public int getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}

	public List<Problem> getProblemList() {
		return problemList;
	}

	public void setProblemList(List<Problem> problemList) {
		this.problemList = problemList;
	}

	public boolean isEnglishWordsProblemset() {
		return isEnglishWordsProblemset;
	}

	public void setEnglishWordsProblemset(boolean isEnglishWordsProblemset) {
		this.isEnglishWordsProblemset = isEnglishWordsProblemset;
	}

	public int getDegree() {
		return degree;
	}

	public void setDegree(int degree) {
		this.degree = degree;
	}

	public int getGoldNum() {
		return goldNum;
	}

	public void setGoldNum(int goldNum) {
		this.goldNum = goldNum;
	}

	public int getSilverNum() {
		return silverNum;
	}

	public void setSilverNum(int silverNum) {
		this.silverNum = silverNum;
	}

	public int getBronzeNum() {
		return bronzeNum;
	}

	public void setBronzeNum(int bronzeNum) {
		this.bronzeNum = bronzeNum;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getYear() {
		return year;
	}

	public boolean isNeedUpdate() {
		return needUpdate;
	}

	public void setNeedUpdate(boolean needUpdate) {
		this.needUpdate = needUpdate;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(int orderNum) {
		this.orderNum = orderNum;
	}

	public int getRecommendation() {
		return recommendation;
	}

	public void setRecommendation(int recommendation) {
		this.recommendation = recommendation;
	}

	public boolean getPreset() {
		return preset;
	}

	public void setPreset(boolean preset) {
		this.preset = preset;
	}

	public int getSpendTime() {
		return spendTime;
	}

	public void setSpendTime(int spendTime) {
		this.spendTime = spendTime;
	}

	public int getLimiteTime() {
		return limiteTime;
	}

	public void setLimiteTime(int limiteTime) {
		this.limiteTime = limiteTime;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getFullMark() {
		return fullMark;
	}

	public void setFullMark(int fullMark) {
		this.fullMark = fullMark;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public int getLatestVisitedFlag() {
		return latestVisitedFlag;
	}

	public void setLatestVisitedFlag(int latestVisitedFlag) {
		this.latestVisitedFlag = latestVisitedFlag;
	}

	/**
	 * Returns the stored array itself, so any change the caller makes to it shows up in this set.
	 */
	public String[] getProblemIds() {
		return problemIds;
	}

	public void setProblemIds(String[] problemIds) {
		this.problemIds = problemIds;
	}

	public int getLastAnswerIndex() {
		return lastAnswerIndex;
	}

	public void setLastAnswerIndex(int lastAnswerIndex) {
		this.lastAnswerIndex = lastAnswerIndex;
	}

	public int getCategoryType() {
		return categoryType;
	}

	public void setCategoryType(int categoryType) {
		this.categoryType = categoryType;
	}

	public int getCommitNum() {
		return commitNum;
	}

	public void setCommitNum(int commitNum) {
		this.commitNum = commitNum;
	}

	public long getCommitTime() {
		return commitTime;
	}

	public void setCommitTime(long commitTime) {
		this.commitTime = commitTime;
	}

	public int getCorrectCount() {
		return correctCount;
	}

	public void setCorrectCount(int correctCount) {
		this.correctCount = correctCount;
	}

	@Override
	public String toString() {
		// Prints only parentId, packageId and the inherited id and name, so problem lists are not
		// expanded in log output.
		return "ProblemSet [parentId=" + parentId + ", packageId=" + packageId + ", id=" + id + ", name=" + name
				+ "]";
	}

	public List<String> getRelationIds() {
		return relationIds;
	}

	public void setRelationIds(List<String> relationIds) {
		this.relationIds = relationIds;
	}
}
