/*
 * Groups a flat list of classification items into a lookup from subject, to grade-and-fascicule,
 * to publisher. The constructor sends each item to a per-subject SubjectCatalog, which keys
 * publishers by a joined grade/fascicule id. Callers walk down in order: getSubjects, then
 * getGradeFasciculeIds for one of those subjects, then getPublishers with one of the returned ids.
 */
package com.midero.uplus.model;

import com.midero.uplus.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProblemPackageCatalog {

	private Map<String, SubjectCatalog> subjectCatalogs;

	public ProblemPackageCatalog(List<PackageClassficationItem> catalog) {
		super();
		this.subjectCatalogs = new HashMap<String, SubjectCatalog>();
		for (PackageClassficationItem item : catalog) {
			// Creates a subject's catalog the first time that subject is seen; later items of the
			// same subject reuse it.
			if (!this.subjectCatalogs.containsKey(item.subject)) {
				this.subjectCatalogs.put(item.subject, new SubjectCatalog());
			}
			this.subjectCatalogs.get(item.subject).add(item);
		}
	}

	public String[] getSubjects() {
		Set<String> subjects = subjectCatalogs.keySet();
		return subjects.toArray(new String[subjects.size()]);
	}

	/**
	 * subject must be one returned by getSubjects; for any other value get returns null and this
	 * call throws NullPointerException, as does getPublishers.
	 */
	public String[] getGradeFasciculeIds(String subject) {
		return this.subjectCatalogs.get(subject).getGradeFasciculeIds();
	}

	public String[] getPublishers(String subject, String gradeFasciculeId) {
		return this.subjectCatalogs.get(subject).getPublishers(gradeFasciculeId);
	}

	class SubjectCatalog {
		private Map<String, List<String>> gradeCatalog;

		public SubjectCatalog() {
			super();
			this.gradeCatalog = new HashMap<String, List<String>>();
		}

		public void add(PackageClassficationItem item) {
			// Items with these two grade ids are dropped; if every item of a subject is dropped,
			// the subject still appears in getSubjects but has no ids.
			if(item.gradeId==331||item.gradeId ==223)
				return;
			String id = CollectionUtils.joinIds("" + item.gradeId, "" + item.fasciculeId);
			if (!this.gradeCatalog.containsKey(id)) {
				List<String> publishers = new ArrayList<String>();
				this.gradeCatalog.put(id, publishers);
			}
			// Publishers are appended without a duplicate check, so repeated items give repeated
			// names.
			this.gradeCatalog.get(id).add(item.publisher);
		}

		public String[] getGradeFasciculeIds() {
			ArrayList<String> list = new ArrayList<String>();
			list.addAll( this.gradeCatalog.keySet());
			// sort by grade id, then by fascicule id
			Collections.sort(list, new Comparator<String>() {

				@Override
				public int compare(String idsL, String idsR) {
					int[] idsArrL = CollectionUtils.splitToInts(idsL);
					int[] idsArrR = CollectionUtils.splitToInts(idsR);
					// Orders by element 0, then element 1, as whole numbers: for example 2 and 1
					// sorts before 10 and 1 because 2 - 10 is negative.
					if (idsArrL[0] != idsArrR[0]) {
						return idsArrL[0] - idsArrR[0];
					} else {
						return idsArrL[1] - idsArrR[1];
					}
				}
			});
			return list.toArray(new String[list.size()]);
		}

		public String[] getPublishers(String gradeFasciculeId) {
			List<String> publishers = this.gradeCatalog.get(gradeFasciculeId);
			return publishers.toArray(new String[publishers.size()]);
		}
	}

}
