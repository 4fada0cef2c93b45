/*
 * Jackson-mapped record that ties an exam point to a chapter, a section and a package, with an
 * ordering number. Each field binds to the JSON key of the same name through @JsonProperty and is
 * read and written only through plain getters and setters.
 */
package com.midero.uplus.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Keys in the incoming JSON that match no field are skipped instead of making the whole parse
 * fail.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ChapterExamPoint
{
	@JsonProperty("packageId")
    private String packageId;
	
	@JsonProperty("sectionId")
    private String sectionId;
	@JsonProperty("chapterId")
	private String chapterId;
	@JsonProperty("chapterName")
	private String chapterName;
	@JsonProperty("examPointId")
	private String examPointId;
	/**
	 * This is an int, so it reads as 0 when the JSON has no order key.
	 */
	@JsonProperty("order")
	private int order;
	
	public String getChapterName(){
		return chapterName;
	}
	public void setChapterName(String chapterName){
		this.chapterName=chapterName;
	}
	public String getPackageId()
	{
		return packageId;
	}
	public void setPackageId(String packageId)
	{
		this.packageId = packageId;
	}
	
	
	public String getChapterId()
	{
		return chapterId;
	}
	public void setChapterId(String chapterId)
	{
		this.chapterId = chapterId;
	}
	public String getSectionId()
	{
		return sectionId;
	}
	public void setSectionId(String sectionId)
	{
		this.sectionId = sectionId;
	}
	public String getExamPointId()
	{
		return examPointId;
	}
	public void setExamPointId(String examPointId)
	{
		this.examPointId = examPointId;
	}
	public int getOrder()
	{
		return order;
	}
	public void setOrder(int order)
	{
		this.order = order;
	}
	
	
	
}
