/* Stand-in for the maker's library class thunderheadeng.scene3d.gui.materialdlg.AMaterialDialog (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.gui.materialdlg;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import thunderheadeng.Intl;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.IAdvancedMaterial;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;

/**
 * The materials dialog: the list of the database's materials (and "none" if allowed) and, for the chosen one, an image button
 * per channel; a chosen image replaces the channel's texture once the edits are committed (when the choice changes, the
 * dialog closes or preSave() is called). Materials are assumed to hold MatAttrs. The application supplies the actions on the database and the image chooser.
 */
public abstract class AMaterialDialog<M extends IAdvancedMaterial, DB extends AMaterialDialog.IMaterialDB> extends JDialog {
    private static final long serialVersionUID = 1L;

    /** The materials the dialog lists. */
    public interface IMaterialDB {
        <X> List<X> flatten(Class<X> type);
    }

    /** A button holding an image; the image button listener sets it when the user chooses a file. */
    public static class ImageButton extends JButton {
        private static final long serialVersionUID = 1L;

        private IImage d_image;

        public IImage getImage() {
            return d_image;
        }

        public void setImage(IImage image) {
            d_image = image;
            setText(image == null ? Intl.intl("None") : String.valueOf(image.getFilename()));
            fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "imageChanged"));
        }
    }

    private final Class<M> d_type;
    private final boolean d_includeNull;
    protected final DB d_texDB;
    protected M d_choice;
    private final DefaultListModel<M> d_listModel = new DefaultListModel<>();
    private final JList<M> d_list = new JList<>(d_listModel);
    private final Map<MatChannel, ImageButton> d_imageBtns = new EnumMap<>(MatChannel.class);
    private final JLabel d_texLbl = new JLabel();
    private MatAttrs d_edits;
    private final Set<MatChannel> d_edited = EnumSet.noneOf(MatChannel.class);

    /** events: the application's event source (the list is re-read when the choice changes instead). */
    protected AMaterialDialog(JFrame parent, String title, Object events, Class<M> type, DB db, M init, boolean includeNull) {
        super(parent, title, ModalityType.APPLICATION_MODAL);
        d_type = type;
        d_texDB = db;
        d_includeNull = includeNull;
        d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        d_list.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && d_list.getSelectedValue() != d_choice)
                choose(d_list.getSelectedValue());
        });
        JPanel attrs = new JPanel(new GridLayout(0, 2, 6, 6));
        attrs.add(new JLabel(Intl.intl("Texture:")));
        attrs.add(d_texLbl);
        for (MatChannel ch : MatChannel.values()) {
            ImageButton b = new ImageButton();
            b.setText(Intl.intl("Choose..."));
            b.addActionListener(e -> {
                if ("imageChanged".equals(e.getActionCommand()))
                    imageChosen(ch, b.getImage());
                else
                    getImageBtnListener().actionPerformed(e);
            });
            d_imageBtns.put(ch, b);
            attrs.add(new JLabel(ch.name().charAt(0) + ch.name().substring(1).toLowerCase() + ":"));
            attrs.add(b);
        }
        JPanel right = new JPanel(new BorderLayout());
        right.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));
        right.add(attrs, BorderLayout.NORTH);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(button(Intl.intl("New..."), this::actionNew));
        buttons.add(button(Intl.intl("Import..."), this::actionImport));
        buttons.add(button(Intl.intl("Remove"), this::actionRemove));
        buttons.add(button(Intl.intl("Remove Unused"), this::actionRemoveUnused));
        buttons.add(button(Intl.intl("Close"), e -> close()));
        JPanel pane = new JPanel(new BorderLayout(0, 6));
        pane.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        pane.add(new JScrollPane(d_list), BorderLayout.WEST);
        pane.add(right, BorderLayout.CENTER);
        pane.add(buttons, BorderLayout.SOUTH);
        setContentPane(pane);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        setChoice(init);
        pack();
        setLocationRelativeTo(parent);
    }

    private static JButton button(String text, ActionListener l) {
        JButton b = new JButton(text);
        b.addActionListener(l);
        return b;
    }

    private void close() {
        if (preSave())
            dispose();
    }

    private void imageChosen(MatChannel ch, IImage img) {
        if (d_choice == null || img == null)
            return;
        if (d_edits == null)
            d_edits = new MatAttrs();
        d_edits = d_edits.applyTexture(ch, Texture.repeated(img, "uvset"));
        d_edited.add(ch);
    }

    private void choose(M mat) {
        if (!preSave())
            return;
        d_choice = mat;
        d_edits = null;
        d_edited.clear();
        d_texLbl.setText(mat == null ? "" : mat.getAttributes().hasTexture() ? Intl.intl("Yes") : Intl.intl("No"));
        for (ImageButton b : d_imageBtns.values()) {
            b.setText(Intl.intl("Choose..."));
            b.setEnabled(mat != null);
        }
    }

    /** The material chosen (null for none, where allowed). */
    public M getChoice() {
        return d_choice;
    }

    /** Re-reads the materials and selects mat. */
    public void setChoice(M mat) {
        d_listModel.clear();
        if (d_includeNull)
            d_listModel.addElement(null);
        for (M m : d_texDB.flatten(d_type))
            d_listModel.addElement(m);
        choose(mat);
        d_list.setSelectedValue(mat, true);
    }

    /** Commits the pending edits of the chosen material; false if that is not possible now. */
    protected boolean preSave() {
        if (d_choice != null && d_edits != null) {
            commitMaterial(d_choice, ((MatAttrs) d_choice.getAttributes()).mergeWith(d_edits, d_edited), this);
            d_edits = null;
            d_edited.clear();
        }
        return true;
    }

    /** Attributes of a new material: the texture (if any) on the diffuse channel, the ambient channel following it. */
    protected MatAttrs newAttrs(Texture diffuse) {
        MatAttrs attrs = new MatAttrs();
        if (diffuse != null)
            attrs = attrs.applyTexture(MatChannel.DIFFUSE, diffuse).applyRedirect(MatChannel.AMBIENT, MatChannel.DIFFUSE);
        return attrs;
    }

    protected void showException(Exception e, String msg) {
        JOptionPane.showMessageDialog(this, msg + "\n" + e.getMessage(), Intl.intl("Error"), JOptionPane.ERROR_MESSAGE);
    }

    /** Lets the user choose the image of an {@link ImageButton} (the event's source) and sets it. */
    protected abstract ActionListener getImageBtnListener();

    /** Stores the edited attributes previewAttrs (for the channels edited) into the material. */
    protected abstract void commitMaterial(IAdvancedMaterial entry, IMatAttrs previewAttrs, Component source);

    public abstract void actionNew(ActionEvent e);

    public abstract void actionImport(ActionEvent e);

    public abstract void actionRemove(ActionEvent e);

    public abstract void actionRemoveUnused(ActionEvent e);
}
