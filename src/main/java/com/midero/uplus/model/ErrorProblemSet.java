/*
 * A problem-set node that carries error statistics, a category key, a type drawn from the
 * PROBLEM_SET_TYPE constants, and a sort order. Its compareTo sorts sets by ascending order value.
 */
package com.midero.uplus.model;

public class ErrorProblemSet extends UPlusNode
{

    private static final long serialVersionUID = -5825295267850055607L;

    /**
     * These are the values for problemSetType. An unset field reads as PROBLEM_SET_TYPE_DEFAULT,
     * since int fields start at 0.
     */
    public static final int PROBLEM_SET_TYPE_DEFAULT = 0;
    public static final int PROBLEM_SET_TYPE_WORD = 1;
    public static final int PROBLEM_SET_TYPE_READ = 2;
    public static final int PROBLEM_SET_TYPE_CLOZE = 3;
    private int problemNum;

    private int repeatCount;
    private int errorRate;
    private int errorCount;
    private String categoryKey;

    /**
     * This is the only field compareTo reads.
     */
    private int order;

    private int problemSetType;

    public int getProblemNum()
    {
        return problemNum;
    }

    public int getRepeatCount()
    {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount)
    {
        this.repeatCount = repeatCount;
    }

    public void setProblemNum(int problemNum)
    {
        this.problemNum = problemNum;
    }

    public int getErrorCount()
    {
        return errorCount;
    }

    public void setErrorCount(int errorCount)
    {
        this.errorCount = errorCount;
    }

    public int getErrorRate()
    {
        return errorRate;
    }

    public void setErrorRate(int errorRate)
    {
        this.errorRate = errorRate;
    }

    public String getCategoryKey()
    {
        return categoryKey;
    }

    public void setCategoryKey(String categoryKey)
    {
        this.categoryKey = categoryKey;
    }

    public int getOrder()
    {
        return order;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }

    /**
     * Returns the difference of the two order values, so order 2 against order 5 gives -3 and this
     * set sorts first. A null argument or any other node type gives 1, which places this set after
     * it. Two sets with equal order compare as 0.
     */
    @Override
    public int compareTo(UPlusNode another)
    {
        if (another != null && another instanceof ErrorProblemSet)
        {
            ErrorProblemSet eps = (ErrorProblemSet) another;
            return getOrder() - eps.getOrder();
        }
        else
        {
            return 1;
        }
    }

    public int getProblemSetType()
    {
        return problemSetType;
    }

    public void setProblemSetType(int problemSetType)
    {
        this.problemSetType = problemSetType;
    }

}
