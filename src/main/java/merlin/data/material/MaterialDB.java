package merlin.data.material;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.swing.filechooser.FileFilter;

import merlin.Intl;
import merlin.data.Composite;

import thunderheadeng.io.ExampleFileFilter;
import thunderheadeng.scene3d.gui.materialdlg.AMaterialDialog;

/**
 * The model's materials. Materials imported into the global database are also written (attributes as JSON, texture images
 * beside them) to a folder shared by all models; the others are local to the model.
 */
public class MaterialDB extends Composite<Material> implements AMaterialDialog.IMaterialDB {
	private static final long serialVersionUID = 1L;

	public MaterialDB() {
		super(Intl.intl("Materials"));
	}

	/** The global database folder. */
	private static File dbDir() {
		return new File(System.getProperty("user.home"), ".merlin" + File.separator + "materials");
	}

	private static File dbFile(Material mat) {
		return new File(dbDir(), mat.getName().replaceAll("[\\\\/:*?\"<>|]", "_") + ".json");
	}

	/** Writes the material (and its texture images) to the global database. */
	public void importToDB(Material mat) throws IOException {
		File dir = dbDir();
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Cannot create " + dir);
		String json = mat.getAttributes().saveImagesTo(dir).toJson(img -> new File(img.getFilename()).getName()).toJSONString();
		try (Writer w = new FileWriter(dbFile(mat))) {
			w.write(json);
		}
	}

	/** Whether the material is only in the model (not in the global database). */
	public boolean isLocal(Material mat) {
		return !dbFile(mat).isFile();
	}

	/** Rewrites the global database copy of a changed material (local materials have none). */
	public void updateFile(Material mat) throws IOException {
		if (!isLocal(mat))
			importToDB(mat);
	}

	/** Filters for the image files a material's texture can be imported from. */
	public FileFilter[] getFileFilters() {
		return new FileFilter[] { new ExampleFileFilter(Intl.intl("Images"), new String[] { "png", "jpg", "jpeg", "bmp", "gif" }) };
	}
}
