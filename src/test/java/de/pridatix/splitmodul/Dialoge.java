package de.pridatix.splitmodul;

import java.awt.Window;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Beantwortet die naechsten Dialoge der Reihe nach (unter Xvfb) und merkt sich ihre Meldungen */
class Dialoge extends Thread {

	final List<String> m_meldungen = new CopyOnWriteArrayList<>();

	private final Deque<Integer> m_antworten;

	/**
	 * Starts at once as a daemon, so it must be created before the code that opens the dialogs,
	 * and it never keeps the JVM alive.
	 */
	Dialoge(Integer... antworten) {
		m_antworten = new ArrayDeque<>(Arrays.asList(antworten));
		setDaemon(true);
		start();
	}

	@Override
	public void run() {
		JOptionPane beantwortet = null;
		JOptionPane gesehen = null;
		try {
			// Stops after the last answer; any further dialog stays open.
			while (!m_antworten.isEmpty()) {
				Thread.sleep(50);
				for (Window w : Window.getWindows()) {
					if (!(w instanceof JDialog) || !w.isShowing())
						continue;
					// Assumes every showing JDialog holds a JOptionPane as its first component.
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					// Skips the dialog just answered while it is still closing.
					if (pane == beantwortet)
						continue;
					// Erst beim naechsten Durchlauf antworten: bis dahin hat der Dialog sein
					// COMPONENT_SHOWN verarbeitet, das den Wert sonst wieder zuruecksetzt.
					if (pane != gesehen) {
						gesehen = pane;
						continue;
					}
					beantwortet = pane;
					m_meldungen.add(pane.getMessage().toString());
					Integer antwort = m_antworten.poll();
					// setValue on the event thread closes the dialog with that option.
					SwingUtilities.invokeAndWait(() -> pane.setValue(antwort));
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
