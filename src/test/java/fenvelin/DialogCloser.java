package fenvelin;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Test-only launcher: runs ProjetX.main and, on the event thread, prints the message of each
 * dialog that shows, then closes it, so the program runs to its exit without a user.
 */
public class DialogCloser {
    public static void main(String[] args) throws Exception {
        SwingUtilities.invokeAndWait(() -> new Timer(50, e -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    System.out.println("dialog: " + pane.getMessage());
                    w.dispose();
                }
            }
        }).start());
        ProjetX.main(args);
    }
}
