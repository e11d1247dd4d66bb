/* Stand-in for the maker's results viewer class results.nativebuffered.mv.ModelView (the native results viewer is not available): only the members this project calls, written from their callers. */
package results.nativebuffered.mv;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import results.api.IView;
import results.nativebuffered.session.SessionMediator;

/** The 3D results view: a blank panel saying the native viewer is not available. */
public class ModelView extends JPanel implements IView {
    private static final long serialVersionUID = 1L;

    public final SessionMediator mediator;

    public ModelView(SessionMediator mediator) {
        super(new BorderLayout());
        this.mediator = mediator;
        add(new JLabel("The native results viewer is not available.", SwingConstants.CENTER), BorderLayout.CENTER);
    }
}
