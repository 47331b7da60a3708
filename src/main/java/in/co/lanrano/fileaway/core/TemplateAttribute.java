package in.co.lanrano.fileaway.core;

/**
 * One row of fatemplates: the attribute a template shows, its place and whether it can be edited
 * (1).
 */
public final class TemplateAttribute {
	public final int id;
	public final int attributeId;
	public final int displayOrder;
	public final int editable;

	public TemplateAttribute(int id, int attributeId, int displayOrder, int editable) {
		this.id = id;
		this.attributeId = attributeId;
		this.displayOrder = displayOrder;
		this.editable = editable;
	}
}
