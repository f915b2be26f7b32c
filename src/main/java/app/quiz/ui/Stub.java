/*
 * Declares an empty public class with no members.
 */
package app.quiz.ui;

public class Stub {
}
