/*
 * Lays out a container's children on a fixed grid of equal cells, placing each child by the
 * TableConstraints it was added with, kept in a map keyed by component. The three size methods
 * share one formula: the largest per-cell share of any child's size times the cell count, plus the
 * parent's border insets and one gap before, between and after each column or row. layoutContainer
 * splits the parent's current size the same way and sets each child's bounds from its row, column
 * and span. Adding a child without a TableConstraints is refused.
 */
package belleto.scanmanager.view.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

public class TableLayout implements LayoutManager2 {

	final private int rows;
	final private int columns;
	final private int hgap;
	final private int vgap;
	/**
	 * Adding a component that is already present replaces its constraints; removeLayoutComponent
	 * drops its entry.
	 */
	final private Map<Component, TableConstraints> componentConstraints = new HashMap<>();

	public TableLayout(int theRows, int theColumns, int theHGap, int theVGap) {
		rows = theRows;
		columns = theColumns;
		hgap = theHGap;
		vgap = theVGap;
	}

	@Override
	@Deprecated
	final public void addLayoutComponent(String name, Component comp) {
		// Name-only adds are refused, so children must be added with a TableConstraints object.
		throw new RuntimeException("Not implemented");
	}

	@Override
	final public void addLayoutComponent(Component comp, Object constraints) {
		// A null or foreign constraint object throws here, before the map is changed.
		if ((constraints == null) || (!(constraints instanceof TableConstraints))) {
			throw new IllegalArgumentException("cannot add to layout: constraint must be a TableConstraints");
		}
		componentConstraints.put(comp, (TableConstraints) constraints);
	}

	@Override
	final public void removeLayoutComponent(Component comp) {
		componentConstraints.remove(comp);
	}

	@Override
	final public Dimension preferredLayoutSize(Container parent) {
		int cellWidth = 0;
		for (Map.Entry<Component, TableConstraints> entry : componentConstraints.entrySet()) {
			// A child spanning several cells needs only its share per cell: 300 pixels over a span
			// of 3 asks for 100 per cell, with integer division rounding down. Spans are divisors
			// here, so they must be at least 1.
			cellWidth = Math.max(cellWidth, entry.getKey().getPreferredSize().width / entry.getValue().getWidth());
		}
		int cellHeight = 0;
		for (Map.Entry<Component, TableConstraints> entry : componentConstraints.entrySet()) {
			cellHeight = Math.max(cellHeight, entry.getKey().getPreferredSize().height / entry.getValue().getHeight());
		}
		int borderWidth;
		int borderHeight;
		// Only a Swing border is counted; a plain AWT container or one without a border adds
		// nothing, and getInsets is not consulted.
		if ((parent instanceof JComponent) && (((JComponent) parent).getBorder() != null)) {
			Insets borderInsets = ((JComponent) parent).getBorder().getBorderInsets(parent);
			borderWidth = borderInsets.left + borderInsets.right;
			borderHeight = borderInsets.top + borderInsets.bottom;
		}
		else {
			borderWidth = borderHeight = 0;
		}
		// With 3 columns and hgap 4 there are 4 gaps, 16 pixels: one on each outer side and one
		// between each pair of columns.
		int totalHGap = (columns + 1) * hgap;
		int totalVGap = (rows + 1) * vgap;
		// Example: cellWidth 100, 3 columns, border 2 and gaps 16 give a width of 318; an empty
		// layout yields only borders plus gaps.
		return new Dimension(cellWidth * columns + borderWidth + totalHGap, cellHeight * rows + borderHeight + totalVGap);
	}

	@Override
	final public Dimension minimumLayoutSize(Container parent) {
		int cellWidth = 0;
		for (Map.Entry<Component, TableConstraints> entry : componentConstraints.entrySet()) {
			// Same per-cell share as the preferred size, taken from minimum sizes.
			cellWidth = Math.max(cellWidth, entry.getKey().getMinimumSize().width / entry.getValue().getWidth());
		}
		int cellHeight = 0;
		for (Map.Entry<Component, TableConstraints> entry : componentConstraints.entrySet()) {
			cellHeight = Math.max(cellHeight, entry.getKey().getMinimumSize().height / entry.getValue().getHeight());
		}
		int borderWidth;
		int borderHeight;
		if ((parent instanceof JComponent) && (((JComponent) parent).getBorder() != null)) {
			Insets borderInsets = ((JComponent) parent).getBorder().getBorderInsets(parent);
			borderWidth = borderInsets.left + borderInsets.right;
			borderHeight = borderInsets.top + borderInsets.bottom;
		}
		else {
			borderWidth = borderHeight = 0;
		}
		int totalHGap = (columns + 1) * hgap;
		int totalVGap = (rows + 1) * vgap;
		return new Dimension(cellWidth * columns + borderWidth + totalHGap, cellHeight * rows + borderHeight + totalVGap);
	}

	@Override
	final public Dimension maximumLayoutSize(Container parent) {
		int cellWidth = 0;
		for (Map.Entry<Component, TableConstraints> entry : componentConstraints.entrySet()) {
			// Same formula again, taken from maximum sizes.
			cellWidth = Math.max(cellWidth, entry.getKey().getMaximumSize().width / entry.getValue().getWidth());
		}
		int cellHeight = 0;
		for (Map.Entry<Component, TableConstraints> entry : componentConstraints.entrySet()) {
			cellHeight = Math.max(cellHeight, entry.getKey().getMaximumSize().height / entry.getValue().getHeight());
		}
		int borderWidth;
		int borderHeight;
		if ((parent instanceof JComponent) && (((JComponent) parent).getBorder() != null)) {
			Insets borderInsets = ((JComponent) parent).getBorder().getBorderInsets(parent);
			borderWidth = borderInsets.left + borderInsets.right;
			borderHeight = borderInsets.top + borderInsets.bottom;
		}
		else {
			borderWidth = borderHeight = 0;
		}
		int totalHGap = (columns + 1) * hgap;
		int totalVGap = (rows + 1) * vgap;
		return new Dimension(cellWidth * columns + borderWidth + totalHGap, cellHeight * rows + borderHeight + totalVGap);
	}

	@Override
	final public float getLayoutAlignmentX(Container target) {
		// Centered on both axes when an enclosing layout asks for alignment.
		return 0.5f;
	}

	@Override
	final public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	/**
	 * Nothing is cached, so there is nothing to clear; every size call recomputes from the map.
	 */
	@Override
	public void invalidateLayout(Container target) {
	}

	@Override
	final public void layoutContainer(Container parent) {
		Insets borderInsets = new Insets(0, 0, 0, 0);
		if ((parent instanceof JComponent) && (((JComponent) parent).getBorder() != null)) {
			borderInsets = ((JComponent) parent).getBorder().getBorderInsets(parent);
		}
		// The space left after the border and the columns+1 gaps is split evenly as a fractional
		// width: 318 wide, border 2 and gaps 16 give 100 per column.
		double cellWidth = (parent.getSize().getWidth() - (borderInsets.left + borderInsets.right) - (columns + 1) * hgap) / columns;
		double cellHeight = (parent.getSize().getHeight() - (borderInsets.top + borderInsets.bottom) - (rows + 1) * vgap) / rows;
		for (Component comp : componentConstraints.keySet()) {
			TableConstraints constraints = componentConstraints.get(comp);
			// A cell at column c starts after c cells and c+1 gaps, and a span of n covers n cells
			// plus the n-1 gaps inside it. Example: column 1, cellWidth 100, hgap 4, left border 1
			// gives x = 100 + 1 + 8 = 109. Each coordinate is rounded on its own.
			comp.setBounds(//
				(int) Math.round(cellWidth * constraints.getColumn() + borderInsets.left + (constraints.getColumn() + 1) * hgap), //
				(int) Math.round(cellHeight * constraints.getRow() + borderInsets.top + (constraints.getRow() + 1) * vgap), //
				(int) Math.round(cellWidth * constraints.getWidth() + (constraints.getWidth() - 1) * hgap), //
				(int) Math.round(cellHeight * constraints.getHeight() + (constraints.getHeight() - 1) * vgap));
		}
	}
}
