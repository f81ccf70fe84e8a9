package belleto.scanmanager.view.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.apache.log4j.lf5.LogLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belleto.scanmanager.control.LogLevelAction;
import belleto.scanmanager.view.ResourcesManager;

/**
 * Shows a log, each line coloured by its level, with a button copying it to the clipboard. For a
 * slave, it also offers the choice of the slave's log level.<br>
 */
public class LogDialog extends JDialog {
  /** The serial version UID. */
  private static final long serialVersionUID = 4446117232104640317L;
  /** The logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(LogDialog.class);
  /** The levels a line can show, with the key of their colour. */
  private static final String[][] LINE_LEVELS = {{"ERROR", "error"}, {"FATAL", "error"}, {"WARN", "warn"}, {"INFO", "info"}, {"DEBUG", "debug"}};

  /** The log text. */
  private final JTextPane textPane = new JTextPane();

  /**
   * Creates and shows a new log dialog.<br>
   * 
   * @param panel The slaves panel.
   * @param ip The IP address of the slave, or "Master" for the master's own log.
   * @param name The name of the slave, null for the master.
   * @param reader The log, read to its end and closed.
   * @param level The current log level.
   */
  public LogDialog(final SlavesPanel panel, final String ip, final String name, final BufferedReader reader, final LogLevel level) {
    super(SwingUtilities.getWindowAncestor(panel), ResourcesManager.getInstance().getString("title.logDialog", ip));
    setContentPane(new ContentPanel());
    getContentPane().setLayout(new BorderLayout());

    textPane.setEditable(false);
    textPane.setBackground(ResourcesManager.getInstance().getColor("LogPanel.background"));
    readLog(reader);
    final JScrollPane scrollPane = new JScrollPane(textPane);
    scrollPane.setPreferredSize(new Dimension(ResourcesManager.getInstance().getInt("LogPanel.width"),
        ResourcesManager.getInstance().getInt("LogPanel.height")));
    getContentPane().add(scrollPane, BorderLayout.CENTER);

    final JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
    buttonsPanel.setOpaque(false);
    final JComponent levelComponent;
    if (name == null) {
      levelComponent = new JLabel(level == null ? "" : level.getLabel());
    } else {
      // The chosen level goes to the slave through the action: the level as source, the slave's
      // name as command.
      final JComboBox<LogLevel> levels = new JComboBox<>((LogLevel[]) LogLevel.getLog4JLevels().toArray(new LogLevel[0]));
      levels.setSelectedItem(level);
      levels.addActionListener(evt -> new LogLevelAction(panel.getMaster())
          .actionPerformed(new ActionEvent(levels.getSelectedItem(), ActionEvent.ACTION_PERFORMED, name)));
      levelComponent = levels;
    }
    buttonsPanel.add(levelComponent);
    final JButton copyButton = new JButton(ResourcesManager.getInstance().getString("button.copyToClipboard"));
    copyButton.addActionListener(evt -> Toolkit.getDefaultToolkit().getSystemClipboard()
        .setContents(new StringSelection(textPane.getText()), null));
    buttonsPanel.add(copyButton);
    getContentPane().add(buttonsPanel, BorderLayout.SOUTH);

    pack();
    setLocationRelativeTo(getOwner());
    setVisible(true);
  }

  /**
   * Adds the lines of the log to the text, each in the colour of its level.
   */
  private void readLog(final BufferedReader reader) {
    final StyledDocument document = textPane.getStyledDocument();
    try (BufferedReader in = reader) {
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        final SimpleAttributeSet attributes = new SimpleAttributeSet();
        StyleConstants.setForeground(attributes, lineColor(line));
        document.insertString(document.getLength(), line + "\n", attributes);
      }
    } catch (final IOException | BadLocationException e) {
      GuiUtils.showWarning(e, this);
      LOGGER.warn(e.getMessage(), e);
    }
  }

  private static Color lineColor(final String line) {
    for (final String[] lineLevel : LINE_LEVELS) {
      if (line.contains(lineLevel[0])) {
        return ResourcesManager.getInstance().getColor("LogPanel.foreground." + lineLevel[1]);
      }
    }
    return ResourcesManager.getInstance().getColor("LogPanel.foreground.other");
  }
}
