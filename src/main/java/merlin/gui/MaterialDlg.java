/*
 * Backs the material editor dialog for the current model: it creates materials from a typed name
 * or from image files, deletes the selected material or every unused local one, and writes edited
 * attributes back. Each action wraps its work in an AMerlinOp that UIHook.run executes. Every step
 * that changes data runs between md.beginWrite() and md.endWrite(), with
 * Undo.insertEntry_breakChain called before any change. Exceptions raised inside an op are
 * collected in a local list and reported once UIHook.run has returned. Unit, image-button and undo
 * details are supplied to the AMaterialDialog base through the overridden getters at the end.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.unitsystem.UnitSystem;
import merlin.util.Dependencies;

import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.scene3d.geom.IAdvancedMaterial;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.scene3d.gui.materialdlg.AMaterialDialog;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;

public class MaterialDlg extends AMaterialDialog<Material, MaterialDB> {

	private static final long serialVersionUID = 1L;

	public MaterialDlg(JFrame parent, MaterialDB texDB, Material init, boolean includeNull) {
		super(parent, Intl.intl("Materials"),
			  MerlinApp.getApp().getData().getEvents(),
			  Material.class, texDB, init, includeNull);
	}

	/**
	 * Returns early when preSave() reports false. The name prompt runs inside the op, and
	 * cancelling it returns before the write lock is taken.
	 */
	public void actionNew(ActionEvent e) {
		if (!preSave()) return;
		List<Exception> exceptions = new ArrayList<>();
		AMerlinOp op = new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData md) {
				String name = JOptionPane.showInputDialog(MaterialDlg.this, Intl.intl("Enter material name:"));
				if (name == null) return;
				
				md.beginWrite();
				Undo.insertEntry_breakChain(md);
				try {
					// An empty but confirmed name becomes the translated "untitled", so no
					// material is created with a blank name.
					if (name.equals("")) name = Intl.intl("untitled");
					MatAttrs matAttrs = newAttrs(null);
					Material newMat = new Material(name, matAttrs);
				
					// The material is added to d_texDB and imported before it is selected, so
					// setChoice always sees an entry that is already in the list.
					d_texDB.add(newMat);
					d_texDB.importToDB(newMat);
					setChoice(newMat);
				} catch (Exception ioe) {
					exceptions.add(ioe);
				}
				md.endWrite();
			}
		};
		UIHook.run(UIHook.getComponent(e), Intl.intl("Create New Materials"), op, 2);

		// Only the first collected exception is shown, even if more were recorded.
		if (!exceptions.isEmpty()) {
			showException(exceptions.get(0), Intl.intl("Error creating material."));
		}
	}

	public void actionImport(ActionEvent e) {
		if (!preSave()) return;
		// Multi-selection lets one import create a material for each chosen image file.
		guiFileChooser chooser = guiUtil.getChooser(MerlinPrefs.OPEN_DIR_PREF, Optional.empty(), d_texDB.getFileFilters());
		chooser.setMultiSelectionEnabled(true);
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		final File[] texfiles = chooser.getSelectedFiles();

		final List<Material> newMaterials = new ArrayList<>(texfiles.length);
		List<Exception> exceptions = new ArrayList<>();

		AMerlinOp op = new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData md) {
				File newDefaultDir = null;
				md.beginWrite();
				Undo.insertEntry_breakChain(md);
				try {
					boolean selected = false;
					// Each file becomes one material: its image is loaded and wrapped in a
					// repeated texture on the "uvset" set, and the first element of
					// FilenameManager.splitFilename of the file name becomes the material's name.
					// Any exception ends the loop, and materials made from earlier files stay in
					// the database.
					for (File texFile : texfiles) {
						IImage img = ImageManager.getImage(
							texFile.getAbsolutePath(),
							3,
							0);
						String name = FilenameManager.splitFilename(texFile.getName())[0];
						Texture diffTex = Texture.repeated(img, "uvset");
						IMatAttrs matAttrs = newAttrs(diffTex);
						Material newMat = new Material(name, matAttrs);
						// TODO: add to the database only if successful
						d_texDB.add(newMat);
						d_texDB.importToDB(newMat);
						newMaterials.add(newMat);
						if (!selected) {
							setChoice(newMat); // Only set the first as selected.
							selected = true;
							// The first imported file is remembered so it can become the image
							// button's default file once the import ends.
							newDefaultDir = texFile;
						}
					}
				} catch (Exception ioe) {
					exceptions.add(ioe);
				}

				md.endWrite();
				if (newDefaultDir != null) {
					File dir = newDefaultDir;
					// Deferred with md.uiLater and run only after endWrite, so the listener is
					// updated outside the write section.
					md.uiLater(() -> MaterialDlg.this.getImageBtnListener().setDefaultFile(dir));
				}
			}
		};

		UIHook.run(UIHook.getComponent(e), Intl.intl("Import Materials"), op, 2);

		if (!exceptions.isEmpty()) {
			showException(exceptions.get(0), Intl.intl("Error importing material."));
		}
	}

	public void actionRemoveUnused(ActionEvent e) {
		AMerlinOp op = new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData md) {
				List<Material> unused = new ArrayList<>();
				md.beginRead();
				// Under the read lock, the filter keeps materials that are not in use and are
				// local to md.materials, so materials held only in the global database are never
				// offered for deletion.
				try {
					Set<Material> inuse = md.getMaterialsInUse();

					Predicate<Material> filter = Filters.reject(inuse)
						.and(mat -> md.materials.isLocal(mat));
					unused = new ArrayList<>(md.materials.flatten(Material.class, filter));
				} finally {
					md.endRead();
				}

				// An empty result means nothing is both unused and local, so a warning is shown in
				// place of a delete.
				if (unused.isEmpty()) {
					JOptionPane.showMessageDialog(MaterialDlg.this, Intl.intl("All unused materials are stored in the global database and will not be deleted."), Intl.intl("Delete Warning"), JOptionPane.WARNING_MESSAGE);
					return;
				}
				Delete.uiDelete(app, md, unused, true);
			}
		};

		UIHook.run(UIHook.getComponent(e), "MaterialDlg.RemoveUnusedAction.actionPerformed", op, 0);
	}

	public void actionRemove(ActionEvent e) {
		// With no current choice there is nothing to delete, so no op is started.
		if (d_choice == null) return;

		AMerlinOp op = new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData md) {
				// d_choice is read when the op runs, not when the button was pressed.
				Material toRemove = d_choice;

				Delete.uiDelete(app, md, Arrays.asList(toRemove), true);
			}
		};

		UIHook.run(UIHook.getComponent(e), "MaterialDlg.RemoveAction.actionPerformed", op, 0);
	}

	protected void commitMaterial(final IAdvancedMaterial entry, final IMatAttrs previewAttrs, final Component source) {
		AMerlinOp op = new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData md) {
				md.beginWrite();
				Undo.insertEntry_breakChain(md);

				try {
					// The preview attributes are merged over the entry's current ones for every
					// attribute group (IMatAttrs.ALL) and set back on the entry. The cast assumes
					// the entry's attributes are a MatAttrs.
					MatAttrs attrs = (MatAttrs) entry.getAttributes();
					attrs = attrs.mergeWith(previewAttrs, IMatAttrs.ALL);
					entry.setAttributes(attrs);

					// notify objects which reference the changed material.
					Set<IMerlinObj> referencing = new LinkedIdentityHashSet<>();

					// Matches by identity (o == entry). The LinkedIdentityHashSet gives each
					// referencing object a single changedEvt, in the order it was found.
					Dependencies.getObjReferences(md, o -> o == entry, (r, e) -> referencing.add(r));

					for (IMerlinObj ref : referencing) {
						ref.changedEvt();
					}

					md.materials.updateFile((Material) entry);
				} catch (final Exception exp) {
					// The error dialog is queued onto the Swing event thread with the caller's
					// component as its parent, so it never opens while the write lock is held.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							guiUtil.showError(source, Intl.intl("Error"), Intl.intl("Error saving material to file."), exp);
						}
					});
				}

				md.endWrite();
			}
		};

		UIHook.run(this, Intl.intl("Edit Material"), op, 2);
	}

	@Override
	protected ImageBtnListener getImageBtnListener() {
		// Every dialog of this class returns the same shared listener instance.
		return ImageBtnListener.INSTANCE;
	}

	protected IUnitSrc getLengthUnit() {
		return UnitSystem.getType(0, false);
	}

	protected IUnitSrc getPercentageUnit() {
		return UnitSystem.getType(10, false);
	}

	protected IUnitSrc getUnitlessUnit() {
		return UnitSystem.getType(11, false);
	}
}
