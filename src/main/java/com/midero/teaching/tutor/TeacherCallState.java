package com.midero.teaching.tutor;

/**
 * Whether the teacher side has an incoming or running call. TutorManager sets it when an offer
 * opens the answer screen.
 */
public class TeacherCallState {
	private static TeacherCallState instance;
	private volatile boolean calling = false;

	private TeacherCallState() {
	}

	public static synchronized TeacherCallState getInstance() {
		if (instance == null) {
			instance = new TeacherCallState();
		}
		return instance;
	}

	public void setCalling(boolean calling) {
		this.calling = calling;
	}
}
