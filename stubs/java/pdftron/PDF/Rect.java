// Stand-in for the PDF SDK's pdftron.PDF.Rect: a rectangle in page points (x1, y1 lower left; x2, y2 upper right).
package pdftron.PDF;

public class Rect
{
	private double x1, y1, x2, y2;

	public Rect()
	{
	}

	Rect(double x1, double y1, double x2, double y2)
	{
		set(x1, y1, x2, y2);
	}

	public void set(double x1, double y1, double x2, double y2)
	{
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	public double[] get()
	{
		return new double[] { x1, y1, x2, y2 };
	}

	public double getX1()
	{
		return x1;
	}

	public double getY1()
	{
		return y1;
	}

	public double getX2()
	{
		return x2;
	}

	public double getY2()
	{
		return y2;
	}
}
