/*
 * Turns the action, item and document notifications of one editing control into a single
 * onControlChanged call, so one instance can be registered as each kind of listener. Key events
 * call nothing here.
 */
package merlin.mv.gui.propConnections;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Listens to an editing control (actions, item changes, text edits, keys): every change calls onControlChanged. */
public abstract class APropEditorListener implements ActionListener, ItemListener, DocumentListener, KeyListener {
	/**
	 * Document changes arrive while the document is still notifying its listeners, so an
	 * implementation must not edit that same document here; Swing refuses that with an
	 * IllegalStateException.
	 */
	public abstract void onControlChanged();

	@Override
	public void actionPerformed(ActionEvent e) {
		onControlChanged();
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		onControlChanged();
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		onControlChanged();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		onControlChanged();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		onControlChanged();
	}

	/**
	 * The three key methods are empty, so registering only as a KeyListener reports nothing. Typed
	 * text is seen through the document callbacks instead.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}
}
