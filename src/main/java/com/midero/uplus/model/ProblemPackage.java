/*
 * Node that describes a problem package by publisher, version, subject, grade and fascicule. Each
 * of these has a display string, and grade, fascicule and subject also have a numeric id. The
 * constructor sets the inherited nodeType to 1. compareTo ranks packages by category type, then
 * grade id, then fascicule id; the string fields play no part in ordering.
 */
package com.midero.uplus.model;

public class ProblemPackage extends UPlusNode
{

    private static final long serialVersionUID = 2972192348860338363L;
    private String publisher;
    private String packageVersion;
    private String grade;
    /**
     * This is the grade key that compareTo reads; the grade string is not used there.
     */
    private int gradeId;
    private String subject;
    private int categoryType;
    private String fascicule;
    private int fasciculeId;

    private int subjectId;

    public String getCover()
    {
        return cover;
    }

    public void setCover(String cover)
    {
        this.cover = cover;
    }

    private boolean needUpdate;
    private String cover;
	/**
	 * Starts false, so a new package is not marked deleted until setDelete(true) is called.
	 */
	private boolean isDelete = false;

    public boolean isDelete() {
		return isDelete;
	}
	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}
    public ProblemPackage()
    {
        nodeType = 1;
    }

    public String getPublisher()
    {
        return publisher;
    }

    public void setPublisher(String publisher)
    {
        this.publisher = publisher;
    }

    public String getPackageVersion()
    {
        return packageVersion;
    }

    public void setPackageVersion(String packageVersion)
    {
        this.packageVersion = packageVersion;
    }

    public String getGrade()
    {
        return grade;
    }

    public void setGrade(String grade)
    {
        this.grade = grade;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public int getCategoryType()
    {
        return categoryType;
    }

    public void setCategoryType(int categoryType)
    {
        this.categoryType = categoryType;
    }

    public String getFascicule()
    {
        return fascicule;
    }

    public void setFascicule(String fascicule)
    {
        this.fascicule = fascicule;
    }

    public int getFasciculeId()
    {
        return fasciculeId;
    }

    public void setFasciculeId(int fasciculeId)
    {
        this.fasciculeId = fasciculeId;
    }

    public int getGradeId()
    {
        return gradeId;
    }

    public void setGradeId(int gradeId)
    {
        this.gradeId = gradeId;
    }

    public boolean isNeedUpdate()
    {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate)
    {
        this.needUpdate = needUpdate;
    }

    public int getSubjectId()
    {
        return subjectId;
    }

    public void setSubjectId(int subjectId)
    {
        this.subjectId = subjectId;
    }

    /**
     * Compares category type first, then grade id, then fascicule id, each ascending, and returns
     * only -1, 0 or 1. For example, categoryType 1, gradeId 3, fasciculeId 2 against 1, 3, 5 ties
     * on the first two keys and returns -1 on the fascicule. The argument is cast directly, so a
     * null or a non-ProblemPackage node throws instead of comparing.
     */
    @Override
    public int compareTo(UPlusNode another)
    {
        ProblemPackage pobp = (ProblemPackage) another;
        int ret = 0;
        if (getCategoryType() > pobp.getCategoryType())
        {
            ret = 1;
        } else if (getCategoryType() < pobp.getCategoryType())
        {
            ret = -1;
        } else
        {
            if (getGradeId() > pobp.getGradeId())
            {
                ret = 1;
            } else if (getGradeId() < pobp.getGradeId())
            {
                ret = -1;
            } else
            {
                if (getFasciculeId() > pobp.getFasciculeId())
                {
                    ret = 1;
                } else if (getFasciculeId() < pobp.getFasciculeId())
                {
                    ret = -1;
                } else
                {
                    // All three keys tie here, so packages with different names or publishers can
                    // still compare as 0.
                    ret = 0;
                }
            }
        }
        return ret;
    }



    /**
     * Also prints inherited fields such as id, name, description, studyPhase, childNodes and
     * examPoints, alongside every field declared here except subjectId.
     */
    @Override
    public String toString()
    {
        return "ProblemPackage [publisher=" + publisher + ", packageVersion=" + packageVersion + ", grade=" + grade + ", gradeId=" + gradeId + ", subject=" + subject + ", categoryType="
                + categoryType + ", fascicule=" + fascicule + ", fasciculeId=" + fasciculeId + ", needUpdate=" + needUpdate + ", cover=" + cover + ", isDelete=" + isDelete + ", id=" + id
                + ", name=" + name + ", description=" + description + ", nodeType=" + nodeType + ", studyPhase=" + studyPhase + ", childNodes=" + childNodes + ", examPoints=" + examPoints
                + "]";
    }

}
