package merlin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import merlin.Intl;

import thunderheadeng.image.ImageManager;
import thunderheadeng.scene3d.gui.materialdlg.AMaterialDialog;

/** Lets the user pick the image file of a material dialog's image button (the event source) and sets it. */
public class ImageBtnListener implements ActionListener {
	public static final ImageBtnListener INSTANCE = new ImageBtnListener();

	private File d_defaultFile;

	/** Where the file chooser starts (a directory or a file). */
	public void setDefaultFile(File file) {
		d_defaultFile = file;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		AMaterialDialog.ImageButton btn = (AMaterialDialog.ImageButton) e.getSource();
		JFileChooser fc = new JFileChooser(d_defaultFile);
		fc.setFileFilter(new FileNameExtensionFilter(Intl.intl("Images"), "png", "jpg", "jpeg", "gif", "bmp"));
		if (fc.showOpenDialog((Component) btn) != JFileChooser.APPROVE_OPTION)
			return;
		File f = fc.getSelectedFile();
		d_defaultFile = f.getParentFile();
		btn.setImage(ImageManager.getImage(f.getPath(), 3, 0));
	}
}
