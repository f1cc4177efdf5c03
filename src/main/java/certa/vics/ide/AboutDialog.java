/*
 * Shows a modal about box with the product name, the version and the running JVM and operating
 * system. A mouse press or the Escape, Enter or Space key hides it.
 */
package certa.vics.ide;

import certa.vics.Version;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;

import javax.swing.JDialog;
import javax.swing.JLabel;

public class AboutDialog extends IdeUtils.IdeDialog {
    private static final long serialVersionUID = 1L;

    public AboutDialog() {
        super(MainFrame.instance, "\u041e \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0435");
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // APPLICATION_MODAL blocks input to every other window of the application while the box is
        // shown.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

        // The runtime bean supplies the VM name, spec version, VM version and vendor; the OS bean
        // supplies the name, version and architecture.
        RuntimeMXBean rtb = ManagementFactory.getRuntimeMXBean();
        OperatingSystemMXBean osb = ManagementFactory.getOperatingSystemMXBean();
        // JLabel renders the string as HTML. One div centres the product block and a second
        // left-aligns the environment details.
        add(new JLabel("<html>" +
                "<div style=\"text-align:center;padding:20px;\">" +
                "<h1>" + "ViCS" + "</h1>" +
                "(Virtual Commands System)<br>" +
                "<br>" +
                "<h3>" + "\u0420\u0435\u0434\u0430\u043a\u0442\u043e\u0440 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c \u0434\u043b\u044f \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u043b\u0435\u0440\u043e\u0432 Acme" + "</h3>" +
                "<br>" +
                "<br>" +
                "\u0412\u0435\u0440\u0441\u0438\u044f" + " <b>" + Version.version + "</b><br>" +
                "(" + Version.date + ")" +
                "<br>" +
                "<br>" +
                "www.vendor.example" +
                "<br>" +
                "</div>" +
                "<div style=\"text-align:left;padding:10px;\">" +
                "Java:<br>" +
                rtb.getVmName() + " " + rtb.getSpecVersion() + " (" + rtb.getVmVersion() + ")" + " by " + rtb.getVmVendor() +
                "<br><br>" +
                "\u041e\u043f\u0435\u0440\u0430\u0446\u0438\u043e\u043d\u043d\u0430\u044f \u0441\u0438\u0441\u0442\u0435\u043c\u0430" + ":<br>" +
                osb.getName() + " (" + osb.getVersion() + ")" + ", " + osb.getArch() +
                "<br>" +
                "</div>" +
                "</html>"), BorderLayout.CENTER);

        // Packing after the label is added sizes the dialog to the rendered HTML.
        pack();

        // A press anywhere on the dialog only hides it; DISPOSE_ON_CLOSE applies to the window's
        // own close action.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                setVisible(false);
            }
        });

        // The listener is on the dialog itself, so it receives keys only while the dialog has
        // focus.
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int key = e.getKeyCode();
                if (key == KeyEvent.VK_ESCAPE || key == KeyEvent.VK_ENTER || key == KeyEvent.VK_SPACE)
                    setVisible(false);
            }
        });
    }
}
