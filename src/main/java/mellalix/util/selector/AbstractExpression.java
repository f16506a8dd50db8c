package mellalix.util.selector;

/**
 * A section selector: tells whether a section, given by its annotation id, name and categories,
 * is selected.
 */
public abstract class AbstractExpression {

	/**
	 * @param id         the section annotation's id
	 * @param name       the section's name feature, may be null
	 * @param categories the section's categories feature, may be null
	 */
	public abstract boolean matches(int id, String name, String categories);
}
