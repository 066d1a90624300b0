/*
 * Checked exception thrown to stop an update when the user cancels.
 */
package updater.implementation;

public class AbortException extends Exception {
	
	public AbortException(String text) {
		super(text);
	}

}
