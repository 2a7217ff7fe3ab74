package lorlalor.voip;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

import javax.imageio.ImageIO;

/*
Draws the jitter / packet loss graph of one VoIP test as a GIF: the x axis is the packet number,
each packet's jitter is a line against a ms scale, and each lost packet is a mark across the graph.
*/
public class VoIPGraph
{
	private static final Color BACKGROUND = Color.WHITE;
	private static final Color AXES = Color.BLACK;
	private static final Color GRID = new Color(0xC0C0C0);
	private static final Color JITTER = Color.BLUE;
	private static final Color LOSS = Color.RED;
	private static final Color[] PALETTE = {BACKGROUND, AXES, GRID, JITTER, LOSS};
	/**
	 * This has to come after PALETTE, because static fields are set in the order they are written.
	 */
	private static final IndexColorModel COLORMODEL = colorModel();
	private static final int TICKS = 4;

	private final float[] m_jitter;
	private final boolean[] m_loss;

	public VoIPGraph(float[] jitter, boolean[] loss)
	{
		m_jitter = jitter;
		m_loss = loss;
	}

	private static IndexColorModel colorModel()
	{
		byte[] r = new byte[PALETTE.length], g = new byte[PALETTE.length], b = new byte[PALETTE.length];
		for ( int i = 0; i < PALETTE.length; i++ )
		{
			r[i] = (byte)PALETTE[i].getRed();
			g[i] = (byte)PALETTE[i].getGreen();
			b[i] = (byte)PALETTE[i].getBlue();
		}
		// Eight bits per pixel with five entries; drawing in a colour outside PALETTE stores the
		// nearest entry.
		return new IndexColorModel(8, PALETTE.length, r, g, b);
	}

	/** The GIF of the graph, or null when there are no packets or the image can't be written. */
	public byte[] drawVoIPGraph(int w, int h, boolean drawJitter, boolean drawLoss, String xLabel)
	{
		// m_loss must be at least as long as m_jitter.
		int n = m_jitter.length;
		if ( n == 0 )
			return null;

		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, COLORMODEL);
		Graphics2D gr = image.createGraphics();
		gr.setColor(BACKGROUND);
		gr.fillRect(0, 0, w, h);

		// The ms scale runs from 0 to the highest jitter of a packet that came, rounded up to 1, 2 or 5 times a power of ten
		double max = 0;
		for ( int i = 0; i < n; i++ )
			if ( !m_loss[i] )
				max = Math.max(max, m_jitter[i]);
		double top = 1;
		// The top is never below 1: a max of 0.4 gives 1, 3 gives 5, 7.25 gives 10 and 12 gives
		// 20.
		for ( double decade = 1; top < max; decade *= 10 )
			top = max <= 2 * decade ? 2 * decade : max <= 5 * decade ? 5 * decade : 10 * decade;

		DecimalFormat format = new DecimalFormat("0.#");
		FontMetrics fm = gr.getFontMetrics();
		int left = fm.stringWidth(format.format(top) + " ms") + 8;
		int right = 10;
		int plotTop = fm.getHeight() / 2 + 2;
		// Math.max keeps the sizes at 1 or more on images too small for the labels.
		int plotWidth = Math.max(1, w - left - right);
		int plotHeight = Math.max(1, h - plotTop - 2 * fm.getHeight() - 8);
		int bottom = plotTop + plotHeight - 1;

		for ( int t = 0; t <= TICKS; t++ )
		{
			// With plotHeight 101 the grid lines lie 25 px apart.
			int y = bottom - t * (plotHeight - 1) / TICKS;
			gr.setColor(GRID);
			gr.drawLine(left, y, left + plotWidth - 1, y);
			gr.setColor(AXES);
			String label = format.format(top * t / TICKS) + " ms";
			gr.drawString(label, left - 4 - fm.stringWidth(label), y + fm.getAscent() / 2);
		}

		int[] x = new int[n];
		for ( int i = 0; i < n; i++ )
			x[i] = left + (n == 1 ? 0 : (int)((long)i * (plotWidth - 1) / (n - 1)));

		if ( drawLoss )
		{
			gr.setColor(LOSS);
			for ( int i = 0; i < n; i++ )
				if ( m_loss[i] )
					gr.drawLine(x[i], plotTop, x[i], bottom);
		}

		if ( drawJitter )
		{
			// The line joins the packets that came; a lost packet has no jitter to show
			gr.setColor(JITTER);
			int lastX = -1, lastY = -1;
			for ( int i = 0; i < n; i++ )
			{
				if ( m_loss[i] )
					continue;
				// Jitter above the top is drawn at the top.
				int y = bottom - (int)Math.round(Math.min(m_jitter[i], top) / top * (plotHeight - 1));
				// The first packet that came gives a line of zero length, a single dot.
				gr.drawLine(lastX < 0 ? x[i] : lastX, lastX < 0 ? y : lastY, x[i], y);
				lastX = x[i];
				lastY = y;
			}
		}

		gr.setColor(AXES);
		gr.drawLine(left, plotTop, left, bottom);
		gr.drawLine(left, bottom, left + plotWidth - 1, bottom);
		int labelY = bottom + 4 + fm.getAscent();
		gr.drawString("0", left, labelY);
		String last = String.valueOf(n - 1);
		gr.drawString(last, left + plotWidth - fm.stringWidth(last), labelY);
		gr.drawString(xLabel, left + (plotWidth - fm.stringWidth(xLabel)) / 2, labelY + fm.getHeight());
		gr.dispose();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			return ImageIO.write(image, "gif", out) ? out.toByteArray() : null;
		}
		catch ( IOException e )
		{
			return null;
		}
	}
}
