/*
 * Base type for a tree of packages, problem sets and problems. Each node carries an id, name,
 * description, a nodeType tag, optional child nodes and exam points. Subclasses such as ProblemSet
 * set nodeType to their own constant in their constructors, and getNodeType reports which of the
 * four UPLUS_*_NODE constants applies.
 */
package com.midero.uplus.model;

import java.io.Serializable;
import java.util.List;

public class UPlusNode implements Serializable,Comparable<UPlusNode>{
	private static final long serialVersionUID = 1L;
	public static final int UPLUS_BASE_NODE = 0;
	public static final int UPLUS_PACKAGE_NODE = 1;
	public static final int UPLUS_PROBLEMSET_NODE = 2;
	public static final int UPLUS_PROBLEM_NODE = 3;
	
	public static final int SECTION_TYPE_DEFAULT = 0; // 默认
	public static final int SECTION_TYPE_WORD = 456; // 单词
	public static final int SECTION_TYPE_READ = 4;
	public static final int SECTION_TYPE_CLOZE = 5;

	protected String id;
	protected String name;
	protected String description;
	/**
	 * Stays UPLUS_BASE_NODE unless a subclass constructor or setNodeType changes it.
	 */
	protected int nodeType = UPLUS_BASE_NODE;
	protected int studyPhase = 141;
	protected List<UPlusNode> childNodes;
	protected List<ExamPointInfo> examPoints;
	/**
	 * Private rather than protected like the other fields, so subclasses reach it only through the
	 * accessors.
	 */
	private int sectionType;

	public int getStudyPhase() {
		return studyPhase;
	}
	public void setStudyPhase(int studyPhase) {
		this.studyPhase = studyPhase;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getNodeType() {
		return nodeType;
	}
	public void setNodeType(int nodeType) {
		this.nodeType = nodeType;
	}
	
	
	public List<UPlusNode> getChildNodes() {
		return childNodes;
	}
	public void setChildNodes(List<UPlusNode> childNodes) {
		this.childNodes = childNodes;
	}
	
	@SuppressWarnings("unchecked")
	public <T extends UPlusNode> void setChildNodes1(List<T> childNodes){
		if(childNodes!=null){
			this.childNodes = (List<UPlusNode>) childNodes;
		}
		
	}
	public List<ExamPointInfo> getExamPoints() {
		return examPoints;
	}
	public void setExamPoints(List<ExamPointInfo> examPoints){
		this.examPoints = examPoints;
	}
	
	public int getExamPointSize(){
		// A null list counts as zero exam points.
		return this.examPoints==null?0:this.examPoints.size();
	}
	
	@Override
	public int compareTo(UPlusNode another) {
		// Every pair of nodes compares as equal, so Collections.sort, which is stable, leaves a
		// list of nodes in its existing order.
		return 0;
	}
	
	public int getSectionType() {
		return sectionType;
	}
	public void setSectionType(int sectionType) {
		this.sectionType = sectionType;
	}
	@Override
	public String toString() {
		// Prints childNodes through each child's own toString, so the output covers the whole
		// subtree.
		return "UPlusNode [id=" + id + ", name=" + name + ", description="
				+ description + ", nodeType=" + nodeType + ", studyPhase=" + studyPhase + ", childNodes="
				+ childNodes + ", examPoints=" + examPoints
				+ ", sectionType=" + sectionType + "]";
	}
	
}
