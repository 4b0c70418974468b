package unnamed;

/**
 * Something applied to a Form that can also produce a copy.
 */
public interface Modifier {
	
	public void apply(Form f);

	public Modifier copy();
}
