package unnamed;

/**
 * Something a Form is applied to as an overlay, and that gives the owner it hangs from.
 */
public interface Modifier {
	
	public void apply(Form f);

	public Modifier getOwner();
}
