/*
 * A problem package that collects the ids of several source packages, with its identity decided by
 * its descriptive fields instead of by those ids. Ids can be appended one at a time, as a list, or
 * taken from nodes, and the list is created on the first add.
 */
package com.midero.uplus.model;

import java.util.ArrayList;
import java.util.List;

public class ErrorProblemPacakge extends ProblemPackage
{
    private static final long serialVersionUID = 9056287978570578813L;
    private List<String> packageIds;

    public List<String> getPackageIds()
    {
        return packageIds;
    }

    public void setPackageIds(List<String> packageIds)
    {
        this.packageIds = packageIds;
    }

    public void addPackageId(String packageId)
    {
        if (packageIds == null)
        {
            packageIds = new ArrayList<String>();
        }
        packageIds.add(packageId);
    }

    /**
     * The argument must be non-null, since addAll is called on it directly.
     */
    public void addPackageId(List<String> packageIds)
    {
        if (this.packageIds == null)
        {
            this.packageIds = new ArrayList<String>();
        }
        this.packageIds.addAll(packageIds);
    }

    public void addPackageIds(List<UPlusNode> packageNodes)
    {
        if (packageNodes == null || packageNodes.isEmpty())
        {
            return;
        }

        for (UPlusNode node : packageNodes)
        {
            addPackageId(node.getId());
        }
    }

    /**
     * A constant hash puts every instance in one bucket, which stays consistent with equals
     * whatever fields equals compares.
     */
    @Override
    public int hashCode()
    {
        return 1;
    }

    /**
     * Compares study phase, subject, publisher, grade and fascicule only; the package ids and the
     * inherited id are ignored. Two null strings count as equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof ErrorProblemPacakge)
        {
            ErrorProblemPacakge other = (ErrorProblemPacakge) o;

            return (other.getStudyPhase() == getStudyPhase() && isStrEquals(getSubject(), other.getSubject()) && isStrEquals(getPublisher(), other.getPublisher())
                    && isStrEquals(getGrade(), other.getGrade()) && isStrEquals(getFascicule(), other.getFascicule()));
        }

        return false;
    }

    private boolean isStrEquals(String s1, String s2)
    {
        if (s1 == null && s2 == null)
        {
            return true;
        }
        else if (s1 == null)
        {
            return false;
        }
        else
        {
            return s1.equals(s2);
        }
    }
}
