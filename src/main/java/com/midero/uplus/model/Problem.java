/*
 * Node for a single problem within a package and problem set. It holds answer history counts,
 * scoring, categorisation, exam point ids, and an optional ProblemEntity with the full content.
 * The constructor sets the inherited nodeType to 3. Identity combines the inherited id with
 * packageId and problemSetId, so the same problem id in two sets gives two distinct objects.
 */
package com.midero.uplus.model;

public class Problem extends UPlusNode
{
    private static final long serialVersionUID = -6447915189458679977L;
    private long updateTime;

    public long getUpdateTime()
    {
        return updateTime;
    }

    public void setUpdateTime(long updateTime)
    {
        this.updateTime = updateTime;
    }

    public String getSummary()
    {
        return summary;
    }

    public void setSummary(String summary)
    {
        this.summary = summary;
    }

    private String summary;
    private String packageId;
    private String problemSetId;
    private String area;
    private String year;

    private int repeatCount;
    private int failedCount;
    /**
     * Starts at 103 for every new instance.
     */
    private int subjectId = 103;
    /**
     * Starts at -1, so a fresh Problem reports -1 from getAnswerSate until setAnswerSate stores
     * another value.
     */
    private int answerSate=-1;

    private int state;
    private int points;

    private String latestWrongAnswer;

    private int orderNum=0;

    private int problemType;
    private String categoryKey;


    /**
     * Holds the full problem content apart from the summary fields. It may be null until
     * setProblemEntity is called.
     */
    private ProblemEntity problemEntity;
    private boolean isCollected;
    /**
     * Read and written as a whole array; it is null until set.
     */
    private String[] examPointIds;

    private boolean needUpdate;
    public boolean isNeedUpdate()
    {
		return needUpdate;
	}

	public void setNeedUpdate(boolean needUpdate) {
		this.needUpdate = needUpdate;
	}


    private String answerContent;

    /**
     * Marks the node kind through the inherited nodeType field, which ProblemPackage sets to 1.
     */
    public Problem()
    {
        nodeType = 3;
    }

    public String[] getExamPointIds()
    {
        return examPointIds;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through
     * getExamPointIds.
     */
    public void setExamPointIds(String[] examPointIds)
    {
        this.examPointIds = examPointIds;
    }

    public String getPackageId()
    {
        return packageId;
    }

    public void setPackageId(String packageId)
    {
        this.packageId = packageId;
    }

    public String getProblemSetId()
    {
        return problemSetId;
    }

    public void setProblemSetId(String problemSetId)
    {
        this.problemSetId = problemSetId;
    }

    public int getRepeatCount()
    {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount)
    {
        this.repeatCount = repeatCount;
    }

    public int getFailedCount()
    {
        return failedCount;
    }

    public void setFailedCount(int failedCount)
    {
        this.failedCount = failedCount;
    }

    public int getState()
    {
        return state;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public String getCategoryKey()
    {
        return categoryKey;
    }

    public void setCategoryKey(String categoryKey)
    {
        this.categoryKey = categoryKey;
    }
    
    

	public String getAnswerContent()
    {
        return answerContent;
    }
	public void setAnswerContent(String answerContent)
    {
		this.answerContent = answerContent;
	}

	public int getAnswerSate(){
		return answerSate;
	}
	public void setAnswerSate(int answerSate){
		this.answerSate = answerSate;
	}
	

	public int getProblemType()
	{
		return problemType;
	}
	public void setProblemType(int problemType)
	{
		this.problemType = problemType;
	}
	
	
	public String getLatestWrongAnswer()
	{
		return latestWrongAnswer;
	}
	public void setLatestWrongAnswer(String latestWrongAnswer)
	{
		this.latestWrongAnswer = latestWrongAnswer;
	}

	public int getOrderNum()
    {
        return orderNum;
    }

    public void setOrderNum(int orderNum)
    {
        this.orderNum = orderNum;
    }

    /**
     * Prints the inherited id and name along with a few of this class's own fields; content,
     * scores and answers are left out.
     */
    @Override
    public String toString()
    {
        return "Problem [packageId=" + packageId + ", problemSetId=" + problemSetId + ", repeatCount=" + repeatCount + ", failedCount=" + failedCount + ", problemType=" + problemType
                + ", categoryKey=" + categoryKey + ", needUpdate=" + needUpdate + ", id=" + id + ", name=" + name + "]";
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

	public void setYear(String year) {
		this.year = year;
	}

	public boolean isCollected() {
		return isCollected;
	}

	public void setCollected(boolean isCollected) {
		this.isCollected = isCollected;
	}

	public ProblemEntity getProblemEntity() {
		return problemEntity;
	}

	public void setProblemEntity(ProblemEntity problemEntity) {
		this.problemEntity = problemEntity;
	}

    /**
     * Uses packageId and problemSetId but not id. Since equals also requires both of them to
     * match, equal problems always hash alike, while problems that differ only by id share a
     * bucket.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((packageId == null) ? 0 : packageId.hashCode());
        result = prime * result + ((problemSetId == null) ? 0 : problemSetId.hashCode());
        return result;
    }

    /**
     * Requires id, packageId and problemSetId all to match, treating two nulls as equal and a null
     * against a non-null as different. The exact class is checked, so a subclass instance never
     * equals a plain Problem.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Problem other = (Problem) obj;
        if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
        if (packageId == null)
        {
            if (other.packageId != null)
                return false;
        } else if (!packageId.equals(other.packageId))
            return false;
        if (problemSetId == null)
        {
            if (other.problemSetId != null)
                return false;
        } else if (!problemSetId.equals(other.problemSetId))
            return false;
        return true;
    }

}
