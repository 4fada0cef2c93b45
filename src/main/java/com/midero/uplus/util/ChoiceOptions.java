/*
 * Builds the fixed option lists for school phase, subject and grade pickers, pairing each numeric
 * id with a display label. Phase and subject labels come from string resources through the
 * supplied Context, while grade labels are literal Chinese text and need no Context. Every call
 * creates a new list of new objects, so callers can sort or change a result without affecting
 * later calls.
 */
package com.midero.uplus.util;

import android.content.Context;

import com.midero.teaching.R;
import com.midero.uplus.model.Grade;
import com.midero.uplus.model.Phase;
import com.midero.uplus.model.Subject;

import java.util.ArrayList;
import java.util.List;

public class ChoiceOptions {

	/**
	 * Returns three phases in the order primary, junior, senior, with ids 140, 141 and 142.
	 */
	public static List<Phase> getPhases(Context context) {
		List<Phase> phases = new ArrayList<Phase>();
		Phase phase1 = new Phase();
		phase1.setPhaseId(140);
		phase1.setPhaseStr(context.getString(R.string.primary));
		phases.add(phase1);
		Phase phase2 = new Phase();
		phase2.setPhaseId(141);
		phase2.setPhaseStr(context.getString(R.string.junior));
		phases.add(phase2);
		Phase phase3 = new Phase();
		phase3.setPhaseId(142);
		phase3.setPhaseStr(context.getString(R.string.senior));
		phases.add(phase3);
		return phases;
	}

	/**
	 * Returns Chinese, math and English with ids 100, 103 and 104; these are also the first three
	 * entries of getSubjectsFull.
	 */
	public static List<Subject> getThreeSubjects(Context context) {
		List<Subject> subjects = new ArrayList<Subject>();
		Subject subject1 = new Subject();
		subject1.setSubjectId(100);
		subject1.setSubjectStr(context.getString(R.string.chinese));
		subjects.add(subject1);

		Subject subject2 = new Subject();
		subject2.setSubjectId(103);
		subject2.setSubjectStr(context.getString(R.string.math));
		subjects.add(subject2);

		Subject subject3 = new Subject();
		subject3.setSubjectId(104);
		subject3.setSubjectStr(context.getString(R.string.english));
		subjects.add(subject3);
		return subjects;
	}

	/**
	 * Returns nine subjects in display order. The ids are not sorted: history (265) comes before
	 * geography (166), and political (105) is last. Look subjects up by id, not by position.
	 */
	public static List<Subject> getSubjectsFull(Context context) {
		List<Subject> subjects = new ArrayList<Subject>();
		Subject subject1 = new Subject();
		subject1.setSubjectId(100);
		subject1.setSubjectStr(context.getString(R.string.chinese));
		subjects.add(subject1);

		Subject subject2 = new Subject();
		subject2.setSubjectId(103);
		subject2.setSubjectStr(context.getString(R.string.math));
		subjects.add(subject2);

		Subject subject3 = new Subject();
		subject3.setSubjectId(104);
		subject3.setSubjectStr(context.getString(R.string.english));
		subjects.add(subject3);

		Subject subject4 = new Subject();
		// Entries four to nine extend the three-subject list: physics 106, chemistry 107,
		// biological 165, history 265, geography 166, political 105.
		subject4.setSubjectId(106);
		subject4.setSubjectStr(context.getString(R.string.physics));
		subjects.add(subject4);

		Subject subject5 = new Subject();
		subject5.setSubjectId(107);
		subject5.setSubjectStr(context.getString(R.string.chemistry));
		subjects.add(subject5);

		Subject subject6 = new Subject();
		subject6.setSubjectId(165);
		subject6.setSubjectStr(context.getString(R.string.biological));
		subjects.add(subject6);

		Subject subject7 = new Subject();
		subject7.setSubjectId(265);
		subject7.setSubjectStr(context.getString(R.string.history));
		subjects.add(subject7);

		Subject subject8 = new Subject();
		subject8.setSubjectId(166);
		subject8.setSubjectStr(context.getString(R.string.geography));
		subjects.add(subject8);

		Subject subject9 = new Subject();
		subject9.setSubjectId(105);
		subject9.setSubjectStr(context.getString(R.string.political));
		subjects.add(subject9);
		return subjects;
	}
	
	/**
	 * Produces the same nine subjects, ids and order as getSubjectsFull; a change made to one
	 * method is not picked up by the other.
	 */
	public static List<Subject> getSubjectsFullAlt(Context context) {
		List<Subject> subjects = new ArrayList<Subject>();
		Subject subject1 = new Subject();
		subject1.setSubjectId(100);
		subject1.setSubjectStr(context.getString(R.string.chinese));
		subjects.add(subject1);

		Subject subject2 = new Subject();
		subject2.setSubjectId(103);
		subject2.setSubjectStr(context.getString(R.string.math));
		subjects.add(subject2);

		Subject subject3 = new Subject();
		subject3.setSubjectId(104);
		subject3.setSubjectStr(context.getString(R.string.english));
		subjects.add(subject3);

		Subject subject4 = new Subject();
		subject4.setSubjectId(106);
		subject4.setSubjectStr(context.getString(R.string.physics));
		subjects.add(subject4);

		Subject subject5 = new Subject();
		subject5.setSubjectId(107);
		subject5.setSubjectStr(context.getString(R.string.chemistry));
		subjects.add(subject5);

		Subject subject6 = new Subject();
		subject6.setSubjectId(165);
		subject6.setSubjectStr(context.getString(R.string.biological));
		subjects.add(subject6);

		Subject subject7 = new Subject();
		subject7.setSubjectId(265);
		subject7.setSubjectStr(context.getString(R.string.history));
		subjects.add(subject7);

		Subject subject8 = new Subject();
		subject8.setSubjectId(166);
		subject8.setSubjectStr(context.getString(R.string.geography));
		subjects.add(subject8);

		Subject subject9 = new Subject();
		subject9.setSubjectId(105);
		subject9.setSubjectStr(context.getString(R.string.political));
		subjects.add(subject9);
		return subjects;
	}

	/**
	 * Six primary grades in order. The ids are not one sequence: they run 10026, 10027, 10028 and
	 * then 115, 160, 161, so grade order cannot be derived from id order.
	 */
	public static List<Grade> getPrimaryGrades() {
		List<Grade> grades = new ArrayList<Grade>();
		
		Grade g1 = new Grade();
		g1.setGradeId(10026);
		// The grade labels are fixed literals, so unlike phases and subjects they stay Chinese
		// whatever the device language.
		g1.setGradeStr("一年级");
		grades.add(g1);

		Grade g2 = new Grade();
		g2.setGradeId(10027);
		g2.setGradeStr("二年级");
		grades.add(g2);

		Grade g3 = new Grade();
		g3.setGradeId(10028);
		g3.setGradeStr("三年级");
		grades.add(g3);

		Grade g4 = new Grade();
		g4.setGradeId(115);
		g4.setGradeStr("四年级");
		grades.add(g4);

		Grade g5 = new Grade();
		g5.setGradeId(160);
		g5.setGradeStr("五年级");
		grades.add(g5);

		Grade g6 = new Grade();
		g6.setGradeId(161);
		g6.setGradeStr("六年级");
		grades.add(g6);

		return grades;
	}

	/**
	 * Three junior grades with the consecutive ids 162, 163 and 164.
	 */
	public static List<Grade> getJuniorGrades() {
		List<Grade> grades = new ArrayList<Grade>();
		
		Grade g1 = new Grade();
		g1.setGradeId(162);
		// Junior ids continue directly after 161, the last primary id.
		g1.setGradeStr("七年级");
		grades.add(g1);

		Grade g2 = new Grade();
		g2.setGradeId(163);
		g2.setGradeStr("八年级");
		grades.add(g2);

		Grade g3 = new Grade();
		g3.setGradeId(164);
		g3.setGradeStr("九年级");
		grades.add(g3);
		return grades;
	}

	/**
	 * Three senior grades with the consecutive ids 220, 221 and 222.
	 */
	public static List<Grade> getSeniorGrades() {
		List<Grade> grades = new ArrayList<Grade>();
		
		Grade g1 = new Grade();
		g1.setGradeId(220);
		g1.setGradeStr("高一");
		grades.add(g1);

		Grade g2 = new Grade();
		g2.setGradeId(221);
		g2.setGradeStr("高二");
		grades.add(g2);

		Grade g3 = new Grade();
		g3.setGradeId(222);
		g3.setGradeStr("高三");
		grades.add(g3);
		return grades;
	}
	
}
