/*
 * Connects the update engine's progress and logging callbacks to the Swing UI. Log lines go to
 * both the base observer and the shared process panel. Each progress phase advances a segment
 * counter on the progress bar. Cancelling works through the static breakProcess flag, which other
 * code sets and which progressBreak polls. When the flag is set, the user is asked to confirm, and
 * the question depends on whether the update has been marked critical.
 */
package updater.implementation;

import tangram.swing.TngSwing;

import updater.Core;
import updater.Observer;
import updater.TngProgressBar;
import updater.Updater;

public class xObserver extends Observer {

	private boolean isCritical = false;
	/**
	 * Static, so it is shared by all instances; the constructor clears it so a new update does not
	 * start already cancelled.
	 */
	public static boolean breakProcess = false;
	private TngProgressBar progressBar;
	private int segment = 0;
	
	public xObserver(TngProgressBar progressBar) {
		this.progressBar = progressBar;
		this.progressBar.setValue(0);
		breakProcess = false;
	}

	@Override
	public void log(String text) {
		super.log(text);
		Updater.getProcessPanel().addLine(text);
	}		

	@Override
	public boolean warningYesNo(String question) {
		return TngSwing.msgAsk(question);
	}	
	
	@Override
	public void progressStart(String info, long max) {
		// The segment is pre-incremented, so the first phase passes 1, the second 2, and so on.
		progressBar.setMaximum(Core.UPDATE_PROGRESS_COUNT, ++segment, max);
		progressBar.setString(info);
	}
	
	@Override
	public void progressEnd() {
	}

	@Override
	public void progressAdd(long value) {
		progressBar.addValue(value);
	}

	@Override
	public void progressBreak() throws Exception {
		// Returns at once unless a break was requested, so this is cheap to call often.
		if (!breakProcess) return;
		String question;
		if (isCritical) {
			question = "UPOZORNENIE: Aktualizácia nebola dokončená. Prípadné prerušenie aktualizácie v tomto okamihu spôsobí nefunkčnosť produktového balíka!!!"
				+ "\n\nNaozaj si želáte prerušiť aktualizáciu produktového balíka?";
		} else {
			question = "Naozaj si želáte prerušiť aktualizáciu produktového balíka?";
		}
		
		// Confirming throws AbortException, which unwinds the update; declining clears the flag so
		// the next poll does not ask again.
		if (TngSwing.msgAsk(question)) 
			throw new AbortException("Aktualizácia prerušená používateľom");
		breakProcess = false;
	}	
	
	@Override
	public void progressIsCritical() {
		// Stays set for the rest of this observer's life, so every later break request shows the
		// stronger warning.
		isCritical = true;
	}

}
