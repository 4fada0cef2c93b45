/*
 * Declares an empty class with no fields or methods.
 */
package com.midero.teaching.reservelesson;

public class ReserveLessonStub {
}
