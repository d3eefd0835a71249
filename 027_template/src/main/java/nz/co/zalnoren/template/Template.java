package nz.co.zalnoren.template;

import java.io.IOException;

/**
 * Template is the root of the template hierarchy.
 */
class Template extends CompoundStatement {
	long lastModified;

	protected void parse(TemplateTokeniser tokeniser) throws IOException {
		super.parse(tokeniser, this);
	}
}
