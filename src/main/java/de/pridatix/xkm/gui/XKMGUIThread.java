package de.pridatix.xkm.gui;

/**
 * Arbeits-Thread des XKM-Fensters; "Abbrechen" bittet ihn, aufzuhoeren.
 */
public class XKMGUIThread extends Thread {

	/**
	 * volatile, so the worker sees a flag set from the Swing thread without further locking.
	 */
	private volatile boolean m_bInterruptRequested = false;

	public XKMGUIThread(Runnable arbeit) {
		super(arbeit);
	}

	/**
	 * Bittet den Thread, nach dem laufenden Schritt aufzuhoeren.
	 */
	public void requestInterrupt() {
		m_bInterruptRequested = true;
	}

	/**
	 * @return true, wenn der Abbruch angefordert wurde
	 */
	public boolean interruptRequested() {
		return m_bInterruptRequested;
	}
}
