/*
 * Callback interface with two hooks, one taking an int percentage and the other taking a
 * TestArchive.
 */
package app.bank;

public interface ProgressListener {
	public void progressed(int perc);
	public void done(TestArchive arc);
}
