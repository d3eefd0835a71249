package nz.co.aldazo.hms2.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The scrolling log of the client's window: headings, texts, tasks with their
 * outcome, warnings and progress lines. Each line shown gets a number by which
 * it can be changed later.
 */
public class SomeWidget extends JScrollPane {

	private static final long serialVersionUID = -7005962599806707286L;

	public static final Font HEADING_FONT = new Font("Dialog", Font.BOLD, 12);

	public static final Font TEXT_FONT = new Font("Dialog", Font.PLAIN, 11);

	public static final Color TEXT_COLOR = new Color(7, 53, 90);

	public static final Font WARNING_FONT = new Font("Dialog", Font.BOLD, 11);

	public static final Color WARNING_COLOR = new Color(180, 0, 0);

	private static final Color SUCCESS_COLOR = new Color(0, 120, 0);

	private final JPanel lines = new JPanel();

	private final List<JLabel> labels = new ArrayList<JLabel>();

	// the text and total of a progress line, by line number
	private final List<Object[]> progress = new ArrayList<Object[]>();

	private boolean autoscrollEnabled = true;

	public SomeWidget(int x, int y, int width, int height) {
		lines.setLayout(new BoxLayout(lines, BoxLayout.Y_AXIS));
		lines.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		lines.setBackground(Color.WHITE);
		setViewportView(lines);
		setBounds(x, y, width, height);
		setPreferredSize(new java.awt.Dimension(width, height));
	}

	public void setAutoscrollEnabled(boolean autoscrollEnabled) {
		this.autoscrollEnabled = autoscrollEnabled;
	}

	private synchronized int add(String text, Font font, Color color, boolean autoscroll, Object[] progressLine) {
		final JLabel label = new JLabel(text);
		label.setFont(font);
		label.setForeground(color);
		labels.add(label);
		progress.add(progressLine);
		lines.add(label);
		lines.revalidate();
		if (autoscroll && autoscrollEnabled) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					lines.scrollRectToVisible(new Rectangle(0, lines.getHeight(), 1, 1));
				}
			});
		}
		return labels.size() - 1;
	}

	private synchronized JLabel get(int id) {
		return id >= 0 && id < labels.size() ? labels.get(id) : null;
	}

	public void clear() {
		synchronized (this) {
			labels.clear();
			progress.clear();
			lines.removeAll();
		}
		lines.revalidate();
		lines.repaint();
	}

	public int showBlank() {
		return add(" ", TEXT_FONT, TEXT_COLOR, true, null);
	}

	public int showHeading(String text, boolean autoscroll) {
		return add(text, HEADING_FONT, TEXT_COLOR, autoscroll, null);
	}

	public int showText(String text, boolean autoscroll) {
		return add(text, TEXT_FONT, TEXT_COLOR, autoscroll, null);
	}

	public int showSuccessText(String text, boolean autoscroll) {
		return add(text, TEXT_FONT, SUCCESS_COLOR, autoscroll, null);
	}

	public int showWarning(String text, boolean autoscroll) {
		return add(text, WARNING_FONT, WARNING_COLOR, autoscroll, null);
	}

	/**
	 * A task line: the text, then the outcome once {@link #updateTask(int, boolean)} tells it.
	 */
	public int showTask(String text, String detail, boolean autoscroll) {
		return add(detail == null || detail.length() == 0 ? text : text + " " + detail, TEXT_FONT, TEXT_COLOR, autoscroll, null);
	}

	public void updateTask(int id, boolean succeeded) {
		JLabel label = get(id);
		if (label != null) {
			label.setText(label.getText() + (succeeded ? " - done" : " - failed"));
			label.setForeground(succeeded ? SUCCESS_COLOR : WARNING_COLOR);
		}
	}

	public int showProgress(String text, int total, boolean autoscroll) {
		return add(text + " 0/" + total, TEXT_FONT, TEXT_COLOR, autoscroll, new Object[] { text, Integer.valueOf(total), Boolean.FALSE });
	}

	public int showProgressPercentage(String text, int total, boolean autoscroll) {
		return add(text + " 0%", TEXT_FONT, TEXT_COLOR, autoscroll, new Object[] { text, Integer.valueOf(total), Boolean.TRUE });
	}

	public void updateProgress(int id, int done) {
		JLabel label = get(id);
		Object[] line = id >= 0 && id < progress.size() ? progress.get(id) : null;
		if (label == null || line == null) {
			return;
		}
		int total = ((Integer) line[1]).intValue();
		if (((Boolean) line[2]).booleanValue()) {
			label.setText(line[0] + " " + (total <= 0 ? 100 : done * 100L / total) + "%");
		} else {
			label.setText(line[0] + " " + done + "/" + total);
		}
	}

	public void updateProgressCount(int id, int count) {
		JLabel label = get(id);
		Object[] line = id >= 0 && id < progress.size() ? progress.get(id) : null;
		if (label != null && line != null) {
			label.setText(line[0] + " " + count);
		}
	}

	public void updateText(int id, String text) {
		JLabel label = get(id);
		if (label != null) {
			label.setText(text);
		}
	}

	public void updateWarning(int id, String text) {
		updateWarning(id, text, true);
	}

	/**
	 * Change a line into a warning.
	 * 
	 * @return whether there was such a line
	 */
	public boolean updateWarning(int id, String text, boolean autoscroll) {
		JLabel label = get(id);
		if (label == null) {
			return false;
		}
		label.setText(text);
		label.setFont(WARNING_FONT);
		label.setForeground(WARNING_COLOR);
		return true;
	}


}
