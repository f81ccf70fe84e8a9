/*
 * Gives number spinners a transparent body, a framed, padded border and custom arrow buttons.
 * createUI writes the border into the UIManager defaults and clears opacity on the spinner, its
 * editor and the editor's direct children. The base class later calls createNextButton and
 * createPreviousButton while installing, and each returned button is a ScanManagerArrowButton
 * colored from Spinner.foreground.
 */
package belleto.scanmanager.view.plaf;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSpinnerUI;

import belleto.scanmanager.view.ResourcesManager;

public class ScanManagerSpinnerUI extends BasicSpinnerUI
{
    public static ComponentUI createUI(JComponent c)
    {
        ScanManagerSpinnerUI spinnerUI = new ScanManagerSpinnerUI();

        JSpinner s = (JSpinner)c;

        s.setOpaque(false);
        UIManager.getDefaults().put("Spinner.border", BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(ResourcesManager.getInstance().getColor("Spinner.border")),
            BorderFactory.createEmptyBorder(
                ResourcesManager.getInstance().getInt("Spinner.borderInsets.top"),
                ResourcesManager.getInstance().getInt("Spinner.borderInsets.left"),
                ResourcesManager.getInstance().getInt("Spinner.borderInsets.bottom"),
                ResourcesManager.getInstance().getInt("Spinner.borderInsets.right")
            )
        ));
        ((JSpinner.NumberEditor)s.getEditor()).setOpaque(false);
        // The cast requires a JSpinner.NumberEditor; a spinner with any other editor makes it
        // throw ClassCastException. Only direct JComponent children, such as the editor's text
        // field, are made transparent.
        for(Component comp : ((JSpinner.NumberEditor)s.getEditor()).getComponents())
        {
            if(comp instanceof JComponent)
            {
                ((JComponent) comp).setOpaque(false);
            }
        }

        return spinnerUI;
    }

    @Override
    protected final Component createNextButton()
    {
        Component c = new ScanManagerArrowButton(SwingConstants.NORTH);
        c.setForeground(ResourcesManager.getInstance().getColor("Spinner.foreground"));
        c.setName("Spinner.nextButton");
        // Without these listeners the arrow would paint but never step the value.
        installNextButtonListeners(c);
        return c;
    }

    @Override
    protected final Component createPreviousButton()
    {
        Component c = new ScanManagerArrowButton(SwingConstants.SOUTH);
        c.setForeground(ResourcesManager.getInstance().getColor("Spinner.foreground"));
        c.setName("Spinner.previousButton");
        // Same wiring as the next button, so the south arrow steps the value the other way.
        installPreviousButtonListeners(c);
        return c;
    }
}
