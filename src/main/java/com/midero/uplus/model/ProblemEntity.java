/*
 * Serializable container for a problem's content and analysis. It holds the text, source,
 * difficulty, points, type, category, knowledge ids, index entries, an optional English word, and
 * several explanation texts. Child entities can be nested through addSubProblem or
 * setSubProblemEntitys, forming a tree in which each node has its own fields. Several fields have
 * package-private or public access, so code in the same package can read them without the getters.
 */
package com.midero.uplus.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProblemEntity implements Serializable
{
    String content;
    String originalType;
    /**
     * Distinct from problemSource: setProblemSource does not change this field, and toString
     * prints only problemSource.
     */
    public String problem_source; 
    String problemSource;
    private int points;

	private int degree;
    private String categoryKey;
    
    private int problemType;
    /**
     * Stored by reference, so setIndexs keeps the caller's array itself.
     */
    ProblemIndex[] indexs;

    String[] knowledgeIds;
    
    private String summary;

    /**
     * Lets a problem carry an EnglishWord, whose cached phonetic and meaning text is serialized
     * along with it.
     */
    private EnglishWord word;
    String testRequiment;
    String testApproache;
    String stepsOfSolution;
    String analysisOfFallibilities;
   
    /**
     * subjectId and phaseId start at 103 and 141 for every new instance. Both are public, so they
     * can be changed with or without the setters.
     */
    public int subjectId=103;
    public int phaseId=141;
    /**
     * Null until the first addSubProblem or setSubProblemEntitys call.
     */
    private List<ProblemEntity> subProblemEntitys;
    
    /**
     * Creates the child list on first use and then appends to it. Duplicates and null entries are
     * added as given, in call order.
     */
    public void addSubProblem(ProblemEntity pe)
    {
    	if(subProblemEntitys == null)
    	{
    		subProblemEntitys = new ArrayList<ProblemEntity>();
    	}
    	subProblemEntitys.add(pe);
    }

    /**
     * Returns the live list, or null if no child has been added. Callers must therefore check for
     * null, and any edits they make change this entity.
     */
    public List<ProblemEntity> getSubProblemEntitys()
    {
    	return subProblemEntitys;
    }
    
	public void setSubProblemEntitys(List<ProblemEntity> subProblemEntitys)
	{
		this.subProblemEntitys = subProblemEntitys;
	}

	 public String getSummary()
	    {
	        return summary;
	    }

	    public void setSummary(String summary)
	    {
	        this.summary = summary;
	    }
	    
	    public int getPhaseId() {
			return phaseId;
		}

		public void setPhaseId(int phaseId) {
			this.phaseId = phaseId;
		}

		 public int getSubjectId()
		    {
		        return subjectId;
		    }

		    public void setSubjectId(int subjectId)
		    {
		        this.subjectId = subjectId;
		    }

	public EnglishWord getWord()
    {
        return word;
    }

    public void setWord(EnglishWord word)
    {
        this.word = word;
    }

    public String getContent()
    {
        return content;
    }
	public int getDegree()
	{
		return degree;
	}
	public void setDegree(int degree)
	{
		this.degree = degree;
	}
	  public int getPoints()
	    {
	        return points;
	    }

	 public void setPoints(int points)
	    {
	        this.points = points;
	    }
	 
	 public int getProblemType()
		{
			return problemType;
		}
		public void setProblemType(int problemType)
		{
			this.problemType = problemType;
		}

		public String getCategoryKey()
		{
			return categoryKey;
		}
		public void setCategoryKey(String categoryKey)
		{
			this.categoryKey = categoryKey;
		}

		public String[] getKnowledgeIds()
		{
			return knowledgeIds;
		}
		public void setKnowledgeIds(String[] knowledgeIds)
		{
			this.knowledgeIds = knowledgeIds;
		}

	public void setContent(String content)
    {
        this.content = content;
    }

    public String getOriginalType()
    {
        return originalType;
    }

    public void setOriginalType(String originalType)
    {
        this.originalType = originalType;
    }

    public ProblemIndex[] getIndexs()
    {
        return indexs;
    }

    public void setIndexs(ProblemIndex[] indexs)
    {
        this.indexs = indexs;
    }

    public String getTestRequiment()
    {
        return testRequiment;
    }

    public void setTestRequiment(String testRequiment)
    {
        this.testRequiment = testRequiment;
    }

    public String getTestApproache()
    {
        return testApproache;
    }

    public void setTestApproache(String testApproache)
    {
        this.testApproache = testApproache;
    }

    public String getStepsOfSolution()
    {
        return stepsOfSolution;
    }

    public void setStepsOfSolution(String stepsOfSolution)
    {
        this.stepsOfSolution = stepsOfSolution;
    }

    public String getAnalysisOfFallibilities()
    {
        return analysisOfFallibilities;
    }

    public void setAnalysisOfFallibilities(String analysisOfFallibilities)
    {
        this.analysisOfFallibilities = analysisOfFallibilities;

    }
    
	public String getProblemSource() {
		return problemSource;
	}

	public void setProblemSource(String problemSource) {
		this.problemSource = problemSource;
	}

	public String getEnglishWordAnalyse() {
		return englishWordAnalyse;
	}

	public void setEnglishWordAnalyse(String englishWordAnalyse) {
		this.englishWordAnalyse = englishWordAnalyse;
	}

	private String englishWordAnalyse;

    /**
     * Arrays.toString prints a null array as "null". Subject, phase, summary, word and
     * sub-problems are left out of the text.
     */
    @Override
    public String toString()
    {
        return "ProblemEntity [content=" + content + ", originalType=" + originalType + ", points=" + points + ", problemType=" + problemType + ", degree=" + degree + ", categoryKey="
                + categoryKey + ", indexs=" + Arrays.toString(indexs) + ", knowledgeIds=" + Arrays.toString(knowledgeIds) + ", testRequiment=" + testRequiment + ", testApproache="
                + testApproache + ", stepsOfSolution=" + stepsOfSolution + ", analysisOfFallibilities=" + analysisOfFallibilities + ", problemSource=" + problemSource 
                + ", englishWordAnalyse=" +englishWordAnalyse+ "]";
    }

    

}
