package belleto.scanmanager.view.gui;

import java.awt.Component;

import javax.swing.JOptionPane;

import belleto.scanmanager.view.ResourcesManager;

/**
 * Provides useful GUI methods.<br>
 */
public final class GuiUtils {
  /**
   * Creates some methods about GUI. Not used.
   */
  private GuiUtils() {
    // Do nothing.
  }

  /**
   * Displays a warning message box.<br>
   * 
   * @param message The message of the dialog.
   * @param parentComponent The parent component who calls.
   */
  public static void showWarning(final String message, final Component parentComponent) {
    // showMessageDialog is modal and blocks the caller until the dialog is closed.
    JOptionPane.showMessageDialog(parentComponent, message, ResourcesManager.getInstance().getString("title.warning"), JOptionPane.WARNING_MESSAGE);
  }

  /**
   * Displays an error message box.<br>
   * 
   * @param message The message of the dialog.
   * @param parentComponent The parent component who calls.
   */
  public static void showError(final String message, final Component parentComponent) {
    JOptionPane.showMessageDialog(parentComponent, message, ResourcesManager.getInstance().getString("title.error"), JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Displays a warning message box.<br>
   * 
   * @param message The message of the exception.
   * @param t The exception.
   * @param parentComponent The parent component who calls.
   */
  public static void showWarning(final String message, final Throwable t, final Component parentComponent) {
    // Each frame goes on its own line, indented with a tab. Only this throwable's frames are
    // listed, not those of its causes.
    String m = message;
    for (final StackTraceElement element : t.getStackTrace()) {
      m += "\n\t" + element;
    }

    showWarning(m, parentComponent);
  }

  /**
   * Displays an error message box.<br>
   * 
   * @param message The message of the exception.
   * @param t The exception.
   * @param parentComponent The parent component who calls.
   */
  public static void showError(final String message, final Throwable t, final Component parentComponent) {
    String m = message;
    for (final StackTraceElement element : t.getStackTrace()) {
      m += "\n\t" + element;
    }

    showError(m, parentComponent);
  }

  /**
   * Displays a warning message box.<br>
   * 
   * @param t The exception.
   * @param parentComponent The parent component who calls.
   */
  public static void showWarning(final Throwable t, final Component parentComponent) {
    // If the throwable has no message, string concatenation makes the text start with "null".
    String m = t.getLocalizedMessage();
    for (final StackTraceElement element : t.getStackTrace()) {
      m += "\n\t" + element;
    }

    showWarning(m, parentComponent);
  }

  /**
   * Displays an error message box.<br>
   * 
   * @param t The exception.
   * @param parentComponent The parent component who calls.
   */
  public static void showError(final Throwable t, final Component parentComponent) {
    // Same layout as showWarning(Throwable, Component), shown as an error instead.
    String m = t.getLocalizedMessage();
    for (final StackTraceElement element : t.getStackTrace()) {
      m += "\n\t" + element;
    }

    showError(m, parentComponent);
  }
}
