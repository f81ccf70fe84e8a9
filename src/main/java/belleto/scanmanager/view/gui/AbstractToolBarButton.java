package belleto.scanmanager.view.gui;

import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;

import belleto.scanmanager.view.ResourcesManager;

/**
 * Represents a button of the tool bar.<br>
 */
public abstract class AbstractToolBarButton extends JButton implements MouseListener {
  /** The serial version UID. */
  private static final long serialVersionUID = 8227963340844360461L;
  /** The icon when the mouse is not over the button. It also serves for the inactive state. */
  private Icon defaultIcon;
  /** The icon when the mouse is over the button. */
  private Icon overflyIcon;
  /** The icon when the button is active. */
  private Icon activeIcon;

  /**
   * Creates a new tool bar button.<br>
   * 
   * @param icon The icon.
   * @param tooltip The text appearing as a tool tip.
   */
  public AbstractToolBarButton(final Image icon, final String tooltip) {
    super();

    // The foreground must be set before the icons: the default icon is tinted with
    // getForeground().
    this.setForeground(ResourcesManager.getInstance().getColor("ToolBar.foreground"));

    this.setBorder(BorderFactory.createEmptyBorder(ResourcesManager.getInstance().getInt("Button.borderInsets.top"),
        ResourcesManager.getInstance().getInt("Button.borderInsets.left"), ResourcesManager.getInstance().getInt("Button.borderInsets.bottom"),
        ResourcesManager.getInstance().getInt("Button.borderInsets.right")));
    // With no fill and no opacity, the parent's background shows through behind the icon.
    this.setContentAreaFilled(false);
    this.setOpaque(false);

    // All three icons come from one image: the foreground tint for rest, "Button.active" for
    // hover, and a brighter shade of it for pressed.
    defaultIcon = new ImageIcon(ResourcesManager.colorize(icon, getForeground()));
    overflyIcon = new ImageIcon(ResourcesManager.colorize(icon, ResourcesManager.getInstance().getColor("Button.active")));
    activeIcon = new ImageIcon(ResourcesManager.colorize(icon, ResourcesManager.getInstance().getColor("Button.active").brighter()));

    this.setIcon(defaultIcon);
    this.setToolTipText(tooltip);
    this.addMouseListener(this);
  }

  /**
   * Defines the icon shown when the mouse is out of the button or when the button is inactive.<br>
   * 
   * @param newDefaultIcon The icon.
   */
  public final void setDefaultIcon(final Icon newDefaultIcon) {
    // The setters do not change the icon now shown; the new one appears when a mouse handler next
    // calls setIcon.
    defaultIcon = newDefaultIcon;
  }

  /**
   * Defines the icon shown when the mouse is onto the button.<br>
   * 
   * @param newOverflyIcon The icon.
   */
  public final void setOverflyIcon(final Icon newOverflyIcon) {
    overflyIcon = newOverflyIcon;
  }

  /**
   * Defines the icon shown when the mouse is clicked on the button.<br>
   * 
   * @param newActiveIcon The icon.
   */
  public final void setActiveIcon(final Icon newActiveIcon) {
    activeIcon = newActiveIcon;
  }

  @Override
  public final void mouseEntered(final MouseEvent evt) {
    // A disabled button ignores the mouse and keeps whatever icon it shows.
    if (isEnabled()) {
      setIcon(overflyIcon);
    }
  }

  @Override
  public final void mouseExited(final MouseEvent evt) {
    if (isEnabled()) {
      setIcon(defaultIcon);
    }
  }

  @Override
  public final void mouseClicked(final MouseEvent evt) {
    // Nothing to do here.
  }

  @Override
  public final void mousePressed(final MouseEvent evt) {
    if (isEnabled()) {
      setIcon(activeIcon);
    }
  }

  @Override
  public final void mouseReleased(final MouseEvent evt) {
    if (isEnabled()) {
      // After a press, the hover icon comes back only if the pointer is still over the button;
      // otherwise the rest icon does.
      if (contains(evt.getPoint())) {
        setIcon(overflyIcon);
      } else {
        setIcon(defaultIcon);
      }
    }
  }
}
