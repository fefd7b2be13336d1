// Stand-in for the PDF SDK's pdftron.SDF.DictIterator: the entry Obj.get(key) finds in a dictionary.
package pdftron.SDF;

public class DictIterator
{
	private final Obj value;

	DictIterator(Obj value)
	{
		this.value = value;
	}

	public Obj value()
	{
		return value;
	}
}
