/*
 * Implements a dialog that asks for a new object's name and, optionally, an existing object of the
 * same type to base it on. The "Based On:" checkbox is linked to a MerlinComboBox of that type.
 * The caller reads the results through getName and getBaseObject.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JTextField;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;

public class NewDlg<T extends IMerlinObj> extends guiDialog{

	private static final long serialVersionUID = -5931834330362930648L;

	private final JTextField d_nameFld;
	private final guiCheckBox d_baseObjCheckBox;
	private final MerlinComboBox<T> d_baseCB;

	public NewDlg(	Window owner,
					MerlinData md,
					String title,
					String suggestedName,
					Class<T> clazz){
		super(owner, title, 9);

		d_nameFld = new JTextField(suggestedName);
		d_baseObjCheckBox = new guiCheckBox(Intl.intl("Based On:"));
		d_baseCB = new MerlinComboBox<T>(md, clazz);

		// LinkStatus ties the combo box to the checkbox's state.
		LinkStatus.link(d_baseObjCheckBox, new Component[]{d_baseCB});

		GridBagHelper gb = new GridBagHelper(getDialogPane());
		gb.addRow(Intl.intl("Name:"), d_nameFld, 1.0);
		gb.addRow(d_baseObjCheckBox, d_baseCB, 1.0);
		gb.finalizeRows();

		d_baseObjCheckBox.setSelected(false);
		d_baseObjCheckBox.requestFocusInWindow();
		// The suggested name is preselected so typing replaces it.
		d_nameFld.selectAll();
	}

	@Override
	public String getName(){ return d_nameFld.getText(); }

	public T getBaseObject(){
		// Returns null whenever the checkbox is unticked, whatever the combo box shows.
		return d_baseObjCheckBox.isSelected() ? (T) d_baseCB.getSelectedItem() : null;
	}
}
