package at.letto.tools;

import javax.swing.*;

/** Fenster, das Meldungen untereinander anzeigt, zb. während des Setups */
public class MessageFrame extends JFrame {

    private final JTextArea text = new JTextArea(25, 80);

    /** wirft eine HeadlessException, wenn kein Bildschirm vorhanden ist */
    public MessageFrame(String titel) {
        super(titel);
        text.setEditable(false);
        add(new JScrollPane(text));
        // Until setCloseable is called, the close button has no effect.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    public void addMsg(String msg) {
        // The text is appended on the Swing event thread, so addMsg may be called from any thread.
        SwingUtilities.invokeLater(() -> text.append(msg + "\n"));
    }

    /** erst danach kann das Fenster geschlossen werden */
    public void setCloseable() {
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }
}
