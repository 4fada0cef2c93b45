/*
 * Pairs a subject id with its display text, and toString returns only that text.
 */
package com.midero.uplus.model;

public class Subject
{
    private int subjectId;

    private String subjectStr;

    public int getSubjectId()
    {
        return subjectId;
    }

    public void setSubjectId(int subjectId)
    {
        this.subjectId = subjectId;
    }

    public String getSubjectStr()
    {
        return subjectStr;
    }

    public void setSubjectStr(String subjectStr)
    {
        this.subjectStr = subjectStr;
    }

    /**
     * Returns subjectStr, so a Subject prints as its text, including inside
     * TeacherAuthModel.toString, and as null when that text is unset.
     */
    public String toString()
    {
        return subjectStr;
    }
}
